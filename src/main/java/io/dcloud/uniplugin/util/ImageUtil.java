/*
 * Draws the preview's watermark overlay view onto bitmaps, scaled from the view's size to the
 * bitmap's size so positions match the preview.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import io.dcloud.uniplugin.App;

public class ImageUtil {
    /**
     * 把预览上的水印层按水印层到照片的比例画在照片上，水印位置与预览一致
     */
    public static void mergeWaterMark2Photo(Bitmap photo, View waterMarkRootView) {
        // A view not yet laid out has zero size, which would make the scale divide by zero, so
        // nothing is drawn.
        if (waterMarkRootView.getWidth() == 0 || waterMarkRootView.getHeight() == 0) {
            return;
        }
        Canvas canvas = new Canvas(photo);
        // For example, a 360 by 640 overlay drawn onto a 720 by 1280 photo is scaled by 2 on both
        // axes.
        canvas.scale((float) photo.getWidth() / waterMarkRootView.getWidth(), (float) photo.getHeight() / waterMarkRootView.getHeight());
        waterMarkRootView.draw(canvas);
    }

    /**
     * 录像用：水印层画成竖向编码帧大小（previewHeight x previewWidth）的位图
     */
    public static Bitmap viewToBitmap4Video(View waterMarkRootView) {
        // Width and height are swapped, giving 720 by 1280 with the default preview size, to match
        // portrait frames.
        Bitmap bitmap = Bitmap.createBitmap(App.previewHeight, App.previewWidth, Bitmap.Config.ARGB_8888);
        mergeWaterMark2Photo(bitmap, waterMarkRootView);
        return bitmap;
    }
}
