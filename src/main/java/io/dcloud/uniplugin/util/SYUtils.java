/*
 * Byte-level conversions for the NV21 layout: w*h luma bytes followed by w*h/2 bytes of
 * interleaved V,U pairs at half resolution. Callers pass output buffers of at least w*h*3/2 bytes,
 * which the methods fill in place.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;

/**
 * YUV帧处理：NV21旋转、Bitmap转NV21、NV21转NV12
 */
public class SYUtils {
    /**
     * NV21帧（宽w高h）顺时针旋转90度，写入output，结果宽h高w
     */
    public static byte[] rotateYUV420Degree90(byte[] data, byte[] output, int imageWidth, int imageHeight) {
        return rotate(data, output, imageWidth, imageHeight, true);
    }

    /**
     * NV21帧（宽w高h）顺时针旋转270度，写入output，结果宽h高w
     */
    public static byte[] rotateYUV420Degree270(byte[] data, byte[] output, int imageWidth, int imageHeight) {
        return rotate(data, output, imageWidth, imageHeight, false);
    }

    private static byte[] rotate(byte[] data, byte[] output, int w, int h, boolean clockwise) {
        int i = 0;
        // 亮度：输出的第r行是原图的第r列（顺时针）或第w-1-r列（逆时针）
        for (int r = 0; r < w; r++) {
            int x = clockwise ? r : w - 1 - r;
            for (int c = 0; c < h; c++) {
                int y = clockwise ? h - 1 - c : c;
                // For w=4, h=2 clockwise, output row 0 is data[4] then data[0], the first column
                // read bottom to top.
                output[i++] = data[y * w + x];
            }
        }
        // 色度：VU成对移动，按半分辨率旋转
        for (int r = 0; r < w / 2; r++) {
            // Doubled because each chroma sample is a two-byte V,U pair; a chroma row is w bytes
            // long, which is why y is multiplied by w.
            int x = (clockwise ? r : w / 2 - 1 - r) * 2;
            for (int c = 0; c < h / 2; c++) {
                int y = clockwise ? h / 2 - 1 - c : c;
                output[i++] = data[w * h + y * w + x];
                output[i++] = data[w * h + y * w + x + 1];
            }
        }
        return output;
    }

    /**
     * Bitmap转NV21（BT.601），使用传入的缓冲区
     */
    public static byte[] bitmapToNv21(Bitmap bitmap, int width, int height, byte[] nv21, int[] argb) {
        // argb must hold width*height ints and nv21 at least width*height*3/2 bytes.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[j * width + i];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // Studio range: white (255,255,255) gives (56100+128)>>8 + 16 = 235, and black
                // gives 16.
                nv21[j * width + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One V,U pair per 2 by 2 block, taken from its top-left pixel; V is written
                // first, as NV21 requires.
                if (j % 2 == 0 && i % 2 == 0) {
                    nv21[uvIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uvIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    /**
     * NV21转NV12（YUV420SemiPlanar）：亮度不变，色度VU互换为UV
     */
    public static void NV21toI420SemiPlanar(byte[] nv21bytes, byte[] i420bytes, int width, int height) {
        int ySize = width * height;
        System.arraycopy(nv21bytes, 0, i420bytes, 0, ySize);
        // Swaps each two-byte chroma pair; for width 4 and height 2 that is ySize 8, limit 12, so
        // i takes 8 and 10.
        for (int i = ySize; i + 1 < ySize * 3 / 2; i += 2) {
            i420bytes[i] = nv21bytes[i + 1];
            i420bytes[i + 1] = nv21bytes[i];
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
