package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.uniplugin.device.ShadowPhoneCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, as the uni-app runtime plays it on a phone: a page (an Activity) with the
 * camera component, the permissions a user grants, the surface brought up through the holder's
 * callbacks, and a short page's calls. Every event the component fires is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPageExample {
    public static final String[] ALL_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The page's instance: prints each event and keeps it for whoever reads the page.
     */
    public static class Page extends UniSDKInstance {
        public final List<String> events = new ArrayList<>();

        public Page(Activity activity) {
            super(activity);
        }

        @Override
        public void fireEvent(String type, Map<String, Object> params) {
            super.fireEvent(type, params);
            events.add(type + " " + params.get("code") + " " + params.get("message"));
        }
    }

    /**
     * A phone's page: an Activity with an accelerometer and mounted storage.
     */
    public static Page startPage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return new Page(activity);
    }

    /**
     * Puts the component on the page with the permissions the user granted, and brings the
     * surface up as the system does.
     */
    public static LuanQingCamera open(Page page, String... granted) {
        Activity activity = (Activity) page.getContext();
        shadowOf(activity.getApplication()).grantPermissions(granted);
        LuanQingCamera component = new LuanQingCamera(page, null, new AbsComponentData());
        activity.setContentView(component.createView());
        idle();
        SurfaceView surfaceView = activity.findViewById(R.id.mSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
        }
        idle();
        return component;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Preview frames from the camera, one each 40 ms as at 25 fps, until the recording holds
     * `count` encoded frames (each as long as one frame) or 10 s have passed.
     */
    public static void deliverFrames(byte[] frame, int count) throws InterruptedException {
        File video = new File(BaseCamera.videoPath);
        long deadline = System.currentTimeMillis() + 10000;
        while (video.length() < (long) count * frame.length && System.currentTimeMillis() < deadline) {
            shadowOf(ShadowPhoneCamera.getLastOpened()).invokePreviewCallback(frame.clone());
            idle();
            Thread.sleep(40);
        }
    }

    /**
     * A picture as the lens would see it: left half red, right half blue.
     */
    public static byte[] picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.setPixels(filled(width / 2 * height, Color.RED), 0, width / 2, 0, 0, width / 2, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static int[] filled(int length, int color) {
        int[] pixels = new int[length];
        Arrays.fill(pixels, color);
        return pixels;
    }

    public static Map<String, Object> textWaterMark() {
        Map<String, Object> row = new HashMap<>();
        row.put("key", "项目");
        row.put("value", "一号楼");
        row.put("color", "#ffffff");
        Map<String, Object> data = new HashMap<>();
        data.put("title", "施工记录");
        data.put("titleBackground", "#1565c0");
        data.put("titleAlpha", 0);
        data.put("background", "#00c853");
        data.put("alpha", 0);
        data.put("width", 200);
        data.put("positionHorizontal", "left");
        data.put("positionVertical", "bottom");
        data.put("content", new ArrayList<>(Arrays.asList(row)));
        return data;
    }

    @Test
    public void run() throws Exception {
        ShadowPhoneCamera.setPicture(picture(1600, 1200));
        Page page = startPage();
        LuanQingCamera camera = open(page, ALL_PERMISSIONS);
        System.out.println("preview " + App.previewWidth + "x" + App.previewHeight + " on a surface of "
                + App.saveWidth + "x" + App.saveHeight + ", previewing: " + camera.isPreviewing);

        camera.setTextWaterMark(textWaterMark());
        idle();
        camera.setCompressLevel(2);
        camera.takePhoto();
        idle();
        System.out.println("photo " + camera.imageSavePath);

        camera.startRecord();
        deliverFrames(new byte[App.previewWidth * App.previewHeight * 3 / 2], 3);
        camera.stopRecord();
        System.out.println("video " + camera.videoSavePath + " " + new File(camera.videoSavePath).length() + " bytes");

        camera.setZoomLevel(4);
        camera.getZoomLevel();
        camera.onActivityDestroy();
    }
}
