/*
 * Helpers for watermark transparency and for choosing camera preview and picture sizes by aspect
 * ratio.
 */
package io.dcloud.uniplugin.util;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Utils {
    /**
     * Orders sizes by pixel count, used both to prefer bigger sizes and to find the smallest
     * fitting one.
     */
    private static final Comparator<Camera.Size> BY_AREA = Comparator.comparingInt(size -> size.width * size.height);

    /**
     * 透明度百分比（0-100）转为0-255的不透明度：0完全不透明，100完全透明
     */
    public static int getAlphaValue255(int alpha) {
        int percent = Math.max(0, Math.min(100, alpha));
        // The percent is clamped first: 30 gives round(70*255/100) = round(178.5) = 179, and -5
        // acts as 0, giving 255.
        return Math.round((100 - percent) * 255 / 100f);
    }

    /**
     * 支持的预览尺寸中宽高比最接近w/h的一个，同比例时取较大的
     */
    public static Camera.Size getOptimalSizeByBest(Camera.Parameters parameters, int w, int h) {
        double targetRatio = (double) w / h;
        // Ties on ratio go to the larger area because the reversed comparator ranks it smaller;
        // for 1280 by 720, both 1920x1080 and 1280x720 match exactly and 1920x1080 wins. An empty
        // size list throws NoSuchElementException.
        return Collections.min(parameters.getSupportedPreviewSizes(),
                Comparator.comparingDouble((Camera.Size size) -> ratioDiff(size, targetRatio)).thenComparing(BY_AREA.reversed()));
    }

    /**
     * 与预览同比例的照片尺寸：high取最大的，否则取宽度不小于预览的最小的；没有同比例的时按全部尺寸选
     */
    public static Camera.Size getOptimalPictureSize(Camera.Parameters parameters, int previewWidth, int previewHeight, String quality) {
        double targetRatio = (double) previewWidth / previewHeight;
        List<Camera.Size> sizes = new ArrayList<>();
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            // The 0.01 tolerance accepts 16:9 sizes for a 1280 by 720 preview but drops 1600x1200,
            // whose ratio differs by about 0.44.
            if (ratioDiff(size, targetRatio) < 0.01) {
                sizes.add(size);
            }
        }
        if (sizes.isEmpty()) {
            sizes = parameters.getSupportedPictureSizes();
        }
        Camera.Size largest = Collections.max(sizes, BY_AREA);
        if ("high".equals(quality)) {
            return largest;
        }
        // With sizes 3840x2160, 1920x1080 and 1280x720 and preview width 1280, this returns
        // 1280x720; if none is that wide, it falls back to the largest.
        return sizes.stream().filter(size -> size.width >= previewWidth).min(BY_AREA).orElse(largest);
    }

    private static double ratioDiff(Camera.Size size, double targetRatio) {
        return Math.abs((double) size.width / size.height - targetRatio);
    }
}
