/*
 * Converts an NV21 frame to RGBA pixels with the RenderScript YUV-to-RGB intrinsic, creating the
 * RenderScript context and script once per converter and reusing them on each call.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

/**
 * RenderScript：NV21帧转RGBA
 */
public class Nv21Converter {
    private final RenderScript rs;
    private final ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;

    public Nv21Converter(Context context) {
        rs = RenderScript.create(context);
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
    }

    /**
     * 返回width*height的RGBA Allocation，可直接copyTo同尺寸的Bitmap
     */
    public Allocation nv21ToBitmap(byte[] nv21, int width, int height) {
        // The input is a flat byte allocation as long as the frame, e.g. 1382400 bytes for 1280 by
        // 720, while the output is width by height four-byte pixels; both are new on every call.
        Allocation in = Allocation.createTyped(rs, new Type.Builder(rs, Element.U8(rs)).setX(nv21.length).create(), Allocation.USAGE_SCRIPT);
        Allocation out = Allocation.createTyped(rs, new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height).create(), Allocation.USAGE_SCRIPT);
        in.copyFrom(nv21);
        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        return out;
    }
}
