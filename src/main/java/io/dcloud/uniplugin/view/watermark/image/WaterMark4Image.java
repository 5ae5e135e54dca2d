/*
 * Image watermark whose panel is the view itself, holding one ImageView stretched to the panel's
 * width. updateData decodes the page's base64 image, drops a PNG or JPEG data-URL prefix, rounds
 * its corners by a density-scaled radius, fades it by imageAlpha, and then passes the data to the
 * base panel update with 100. The watermark name, also the preview tag, is the class name.
 */
package io.dcloud.uniplugin.view.watermark.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.Map;

/**
 * 水印：图片
 */
public class WaterMark4Image extends BaseWaterMark implements WaterMarkCallBack {
    private final ImageView mWaterMarkImage;

    public WaterMark4Image(Context context) {
        super(context);
        mWaterMarkImage = new ImageView(context);
        // 图片按水印宽度等比缩放
        mWaterMarkImage.setAdjustViewBounds(true);
        addView(mWaterMarkImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void initWaterMark() {

    }

    @Override
    public void updateData(Map<String, Object> data) {
        String base64 = DataUtil.getStringValue(data, "base64");
        // A missing or empty base64 keeps the current image, but the panel is still updated.
        if (base64 != null && !"".equals(base64)) {
            // Only the two listed data-URL prefixes are removed. The radius is the page's corner
            // value times density, the four corner values act as on/off flags, and imageAlpha is a
            // transparency percentage.
            byte[] img = Base64.decode(base64.replace("data:image/png;base64,", "")
                    .replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
            // 图片与背景使用相同的圆角，imageAlpha为图片透明度
            mWaterMarkImage.setImageBitmap(BitmapUtil.fillet(
                    BitmapFactory.decodeByteArray(img, 0, img.length),
                    (int) (DataUtil.getIntValue(data, "corner", 0) * density),
                    DataUtil.getIntValue(data, "cornerLeftTop", 0),
                    DataUtil.getIntValue(data, "cornerRightTop", 0),
                    DataUtil.getIntValue(data, "cornerRightBottom", 0),
                    DataUtil.getIntValue(data, "cornerLeftBottom", 0),
                    DataUtil.getIntValue(data, "imageAlpha", 0)));
        }
        updatePanel(this, data, 100);
    }

    @Override
    public String getWaterMarkName() {
        // The fully qualified class name, so every instance of this class shares one name.
        return getClass().getName();
    }

    @Override
    protected boolean isMoveWhenRotate() {
        // Returns true, so the base class treats this watermark as one that moves when the device
        // rotates.
        return true;
    }

    @Override
    protected View getWaterMarkPanelView() {
        // The panel is this view itself, not a child.
        return this;
    }
}
