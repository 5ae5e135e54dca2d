package io.dcloud.uniplugin.util;

import android.hardware.Camera;

import java.util.List;

public class Utils {
    /**
     * 透明度百分比（0-100）转为0-255的不透明度：0完全不透明，100完全透明
     */
    public static int getAlphaValue255(int alpha) {
        int percent = Math.max(0, Math.min(100, alpha));
        return Math.round((100 - percent) * 255 / 100f);
    }

    /**
     * 支持的预览尺寸中宽高比最接近w/h的一个，同比例时取较大的
     */
    public static Camera.Size getOptimalSizeByBest(Camera.Parameters parameters, int w, int h) {
        double targetRatio = (double) w / h;
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || ratioDiff(size, targetRatio) < ratioDiff(best, targetRatio)
                    || (ratioDiff(size, targetRatio) == ratioDiff(best, targetRatio) && size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * 与预览同比例的照片尺寸：high取最大的，否则取不小于预览的最小的；没有同比例的时按全部尺寸选
     */
    public static Camera.Size getOptimalPictureSize(Camera.Parameters parameters, int previewWidth, int previewHeight, String quality) {
        double targetRatio = (double) previewWidth / previewHeight;
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        boolean hasSameRatio = false;
        for (Camera.Size size : sizes) {
            hasSameRatio |= ratioDiff(size, targetRatio) < 0.01;
        }
        Camera.Size largest = null;
        Camera.Size fitting = null;
        for (Camera.Size size : sizes) {
            if (hasSameRatio && ratioDiff(size, targetRatio) >= 0.01) {
                continue;
            }
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
            if (size.width >= previewWidth && (fitting == null || size.width * size.height < fitting.width * fitting.height)) {
                fitting = size;
            }
        }
        return "high".equals(quality) || fitting == null ? largest : fitting;
    }

    private static double ratioDiff(Camera.Size size, double targetRatio) {
        return Math.abs((double) size.width / size.height - targetRatio);
    }
}
