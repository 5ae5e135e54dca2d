/*
 * Builds a watermark panel holding one line of text whose content, colour, size and boldness all
 * come from the data map. Each call to the public constructor makes a new panel, with no shared
 * instance. updateData restyles the text view in place, then hands itself and the data to
 * updatePanel.
 */
package io.dcloud.uniplugin.view.watermark.tag;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Map;

/**
 * 水印：标签，一行文字
 */
public class WaterMark4Tag extends BaseWaterMark implements WaterMarkCallBack {
    private final TextView mWaterMarkTag;

    public WaterMark4Tag(Context context) {
        super(context);
        mWaterMarkTag = new TextView(context);
        addView(mWaterMarkTag, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void initWaterMark() {

    }

    @Override
    public void updateData(Map<String, Object> data) {
        mWaterMarkTag.setText(DataUtil.getStringValue(data, "text", ""));
        // An unparseable colour string makes Color.parseColor throw. A missing key falls back to
        // white.
        mWaterMarkTag.setTextColor(Color.parseColor(DataUtil.getStringValue(data, "color", "#ffffff")));
        mWaterMarkTag.setTextSize(DataUtil.getIntValue(data, "fontSize", 14));
        // Any positive "bold" value turns fake bold on. Zero, a negative value or a missing key
        // turns it off.
        mWaterMarkTag.getPaint().setFakeBoldText(DataUtil.getIntValue(data, "bold", 0) > 0);
        updatePanel(this, data, 100);
    }

    @Override
    public String getWaterMarkName() {
        return getClass().getName();
    }

    @Override
    protected boolean isMoveWhenRotate() {
        return true;
    }

    @Override
    protected View getWaterMarkPanelView() {
        return this;
    }
}
