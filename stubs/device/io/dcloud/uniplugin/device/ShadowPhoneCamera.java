/*
 * Stand-in for the phone's camera device (a device is not rebuilt), registered as a Robolectric
 * shadow of android.hardware.Camera in robolectric.properties. Each opened camera starts with a
 * phone's parameters and keeps what setParameters gives it; takePicture hands the JPEG callback
 * the picture that the run gave (setPicture), else a plain grey frame of the set picture size;
 * autoFocus answers on the main thread a moment later, with success unless the run asked for a
 * failed focus (setFocusFails), and cancelAutoFocus drops an answer not yet given.
 * Opening a camera also registers the phone's hardware H.264 encoder with Robolectric's
 * ShadowMediaCodec: buffers that hold a preview frame, each frame passed through.
 */
package io.dcloud.uniplugin.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    private static final String PHONE_PARAMETERS = "preview-size=1280x720;"
            + "preview-size-values=1920x1080,1280x720,960x720,640x480,320x240;"
            + "preview-format=yuv420sp;preview-format-values=yuv420sp;"
            + "preview-frame-rate=30;preview-fps-range=15000,30000;preview-fps-range-values=(15000,30000);"
            + "picture-size=1920x1080;picture-size-values=1920x1080,1600x1200,1280x720,1280x960,640x480;"
            + "picture-format=jpeg;jpeg-quality=95;"
            + "whitebalance=auto;whitebalance-values=auto,daylight;"
            + "focus-mode=continuous-picture;focus-mode-values=continuous-video,continuous-picture,auto,fixed,infinity;"
            + "flash-mode=off;flash-mode-values=off,on,auto,torch;"
            + "zoom=0;zoom-supported=true;max-zoom=30;"
            + "exposure-compensation=0;min-exposure-compensation=-12;max-exposure-compensation=12;exposure-compensation-step=0.166667;"
            + "auto-exposure-lock-supported=true;auto-exposure-lock=false;"
            + "auto-whitebalance-lock-supported=true;auto-whitebalance-lock=false;"
            + "max-num-focus-areas=1;max-num-metering-areas=1;"
            + "scene-mode=auto;scene-mode-values=auto,landscape,night;"
            + "antibanding=auto;antibanding-values=off,50hz,60hz,auto;"
            + "effect=none;effect-values=none,mono;"
            + "video-stabilization-supported=true;video-stabilization=false";
    // 最大预览帧（1920x1080 NV21）的字节数
    private static final int LARGEST_FRAME = 1920 * 1080 * 3 / 2;
    // 一次对焦所需的时间（毫秒）
    public static final int FOCUS_TIME = 300;

    private static byte[] picture;
    private static boolean focusFails;
    private static Camera lastOpened;

    @RealObject
    private Camera camera;
    private String parameters = PHONE_PARAMETERS;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable focusing;

    @Implementation
    protected static Camera open(int cameraId) {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(LARGEST_FRAME, LARGEST_FRAME, (in, out) -> out.put(in)));
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    /**
     * The camera that was opened last, for the host to deliver preview frames to.
     */
    public static Camera getLastOpened() {
        return lastOpened;
    }

    /**
     * The JPEG that the next takePicture hands over; null for a grey frame.
     */
    public static void setPicture(byte[] jpeg) {
        picture = jpeg;
    }

    /**
     * Whether the focuses that follow fail, as on a subject too close or too dark.
     */
    public static void setFocusFails(boolean fails) {
        focusFails = fails;
    }

    /**
     * A fresh phone: no picture given, focus succeeding, no camera opened.
     */
    public static void reset() {
        picture = null;
        focusFails = false;
        lastOpened = null;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters result = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, camera));
        result.unflatten(parameters);
        return result;
    }

    @Implementation
    protected void setParameters(Camera.Parameters params) {
        parameters = params.flatten();
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        boolean success = !focusFails;
        focusing = () -> callback.onAutoFocus(success, camera);
        mainHandler.postDelayed(focusing, FOCUS_TIME);
    }

    @Implementation
    protected void cancelAutoFocus() {
        mainHandler.removeCallbacks(focusing);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] data = picture != null ? picture : greyFrame(getParameters().getPictureSize());
        // 与设备一样，回调稍后在主线程到达
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, camera);
            }
        });
    }

    private static byte[] greyFrame(Camera.Size size) {
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
