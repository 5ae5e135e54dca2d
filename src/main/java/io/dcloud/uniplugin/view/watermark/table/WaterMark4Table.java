/*
 * Builds a watermark panel that shows an optional bold title above a grid of text cells, and
 * rebuilds that content from a data map on each update. The constructor stacks the title and the
 * table vertically at full width. newInstance keeps one shared instance per Context and destroys
 * the previous one when the context changes. updateData applies one colour and size to everything,
 * clears and refills the table row by row, then passes itself and the data to updatePanel.
 */
package io.dcloud.uniplugin.view.watermark.table;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.List;
import java.util.Map;

/**
 * 水印：表格，标题和按行排列的单元格
 */
public class WaterMark4Table extends BaseWaterMark implements WaterMarkCallBack {
    /**
     * Hidden with GONE when the title is empty, so the table moves up into its space.
     */
    private final TextView mWaterMarkTitle;
    /**
     * Cleared and rebuilt from the "rows" list on every updateData call.
     */
    private final TableLayout mWaterMarkTable;

    /**
     * Private so that callers go through newInstance, which keeps the shared instance in step with
     * the current context.
     */
    private WaterMark4Table(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mWaterMarkTitle = new TextView(context);
        mWaterMarkTable = new TableLayout(context);
        // 各列平分宽度，单元格对齐成网格
        mWaterMarkTable.setStretchAllColumns(true);
        layout.addView(mWaterMarkTitle);
        layout.addView(mWaterMarkTable);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The one shared instance that newInstance hands out. Because it is static, it outlives the
     * page that created it until a different context replaces it.
     */
    protected static WaterMark4Table instance;

    /**
     * 同一个context返回同一个实例；context变了（页面重建）时重新创建，旧实例停止方向监听
     */
    public static WaterMark4Table newInstance(Context context) {
        // Compares contexts by identity, so an equal but distinct context still counts as a
        // change.
        if (instance == null || instance.getContext() != context) {
            if (instance != null) {
                // The old instance is destroyed before it is replaced, so it does not keep running
                // beside the new one.
                instance.destroyWaterMark();
            }
            instance = new WaterMark4Table(context);
        }
        return instance;
    }

    @Override
    public void initWaterMark() {

    }

    @Override
    public void updateData(Map<String, Object> data) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. A missing
        // key falls back to white.
        int color = Color.parseColor(DataUtil.getStringValue(data, "color", "#ffffff"));
        // TextView.setTextSize(float) reads this number as sp. Both the title and the cells are
        // sized from it.
        int fontSize = DataUtil.getIntValue(data, "fontSize", 14);

        String title = DataUtil.getStringValue(data, "title", "");
        mWaterMarkTitle.setVisibility("".equals(title) ? View.GONE : View.VISIBLE);
        mWaterMarkTitle.setText(title);
        mWaterMarkTitle.setTextColor(color);
        // The title is two sizes larger than the cells. With the default of 14, the cells are 14sp
        // and the title is 16sp.
        mWaterMarkTitle.setTextSize(fontSize + 2);
        mWaterMarkTitle.getPaint().setFakeBoldText(true);

        // 每行是一组单元格
        mWaterMarkTable.removeAllViews();
        List<List<Object>> rows = (List<List<Object>>) data.get("rows");
        if (rows != null) {
            for (List<Object> row : rows) {
                TableRow tableRow = new TableRow(getContext());
                for (Object cell : row) {
                    TextView cellView = new TextView(getContext());
                    // String.valueOf turns a null cell into the text "null" and a number into its
                    // toString form.
                    cellView.setText(String.valueOf(cell));
                    cellView.setTextColor(color);
                    cellView.setTextSize(fontSize);
                    tableRow.addView(cellView);
                }
                // Rows may differ in length. The table takes as many columns as its longest row,
                // and setStretchAllColumns spreads them across the width.
                mWaterMarkTable.addView(tableRow);
            }
        }
        updatePanel(this, data, 300);
    }

    @Override
    public String getWaterMarkName() {
        // The fully qualified class name serves as the name, so every instance of this class
        // reports the same one.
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
