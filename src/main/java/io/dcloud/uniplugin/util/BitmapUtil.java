/*
 * Bitmap drawing helper that returns a new ARGB_8888 copy rounded at chosen corners and faded by a
 * transparency percentage, leaving the source unchanged.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class BitmapUtil {
    /**
     * 按标记大于0的角切圆角（半径corner像素），并应用透明度百分比
     */
    public static Bitmap fillet(Bitmap bitmap, int corner, int leftTop, int rightTop, int rightBottom, int leftBottom, int alpha) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Each flag only switches its corner on; with corner 20 and flags 1, 0, 1, 0, only
        // top-left and bottom-right get a 20-pixel radius.
        float lt = leftTop > 0 ? corner : 0;
        float rt = rightTop > 0 ? corner : 0;
        float rb = rightBottom > 0 ? corner : 0;
        float lb = leftBottom > 0 ? corner : 0;
        Path path = new Path();
        // The radii come in x,y pairs in order top-left, top-right, bottom-right, bottom-left.
        path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new float[]{lt, lt, rt, rt, rb, rb, lb, lb}, Path.Direction.CW);
        canvas.clipPath(path);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The value is a transparency percentage, so 0 keeps the image fully opaque and 100 hides
        // it.
        paint.setAlpha(Utils.getAlphaValue255(alpha));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }
}
