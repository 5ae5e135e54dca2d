/*
 * Gives Robolectric camera tests a shared setup, teardown and set of helpers. Before each test,
 * the fake phone camera is reset and the example page is started. After each test, any opened
 * camera is destroyed and static settings that would otherwise leak into the next test are put
 * back. The helpers let a test open the camera with chosen permissions, grant more later, read the
 * device and its parameters, read the page's last event, turn the device with accelerometer
 * readings, and count coloured pixels in a bitmap.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import io.dcloud.uniplugin.device.ShadowPhoneCamera;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Each test opens the example's page; the page is destroyed and the process-wide settings put
 * back afterwards.
 */
public abstract class CameraTestBase {
    protected CameraPageExample.Page page;
    /**
     * Stays null until open() runs. A test that destroys the camera itself sets this back to null
     * so teardown does not destroy it a second time.
     */
    protected LuanQingCamera camera;

    @Before
    public void startPage() {
        // Runs before the page starts, so a picture or focus failure set by an earlier test cannot
        // carry over.
        ShadowPhoneCamera.reset();
        page = CameraPageExample.startPage();
    }

    @After
    public void closePage() {
        if (camera != null) {
            camera.onActivityDestroy();
        }
        // These are static fields, so values set by one test, such as the bit rate and frame rate
        // in VideoTest, would otherwise remain for the next test.
        BaseCamera.cameraType = 0;
        BaseCamera.isAutoRotate = false;
        App.bitRate = 1;
        App.FRAME_RATE = 25;
    }

    protected void open(String... granted) {
        camera = CameraPageExample.open(page, granted);
    }

    protected void grant(String... permissions) {
        // Grants through the application's shadow, so a later startPreviewByUser call sees the new
        // permissions without the page reopening.
        shadowOf(((Activity) page.getContext()).getApplication()).grantPermissions(permissions);
    }

    protected Camera device() {
        // Returns null when no camera has been opened, and a test can assert on that.
        return ShadowPhoneCamera.getLastOpened();
    }

    protected Camera.Parameters params() {
        // Throws NullPointerException if no camera has been opened yet.
        return device().getParameters();
    }

    protected String lastEvent() {
        // Throws if the page has recorded no events yet.
        return page.events.get(page.events.size() - 1);
    }

    protected <T extends View> T find(int id) {
        return ((Activity) page.getContext()).findViewById(id);
    }

    /**
     * The accelerometer's reading as the device is held: (0, 9.8) upright, (-9.8, 0) turned to
     * the right (90 degrees), (9.8, 0) to the left (270 degrees).
     */
    protected void turn(float x, float y) {
        SensorManager sensorManager = page.getContext().getSystemService(SensorManager.class);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The reading goes to every registered listener with z set to 0. Idling afterwards lets
        // any work those listeners posted run before the test checks the result.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 0}).build());
        CameraPageExample.idle();
    }

    protected static Bitmap draw(View view) {
        // The view must already be laid out, because a zero width or height makes
        // Bitmap.createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected static Bitmap decode(String path) {
        // Returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * How many pixels inside the rect are within 24 of the colour on each channel.
     */
    protected static int count(Bitmap bitmap, Rect rect, int color) {
        int found = 0;
        // The rect is clipped to the bitmap's bounds, so a rect that runs off the edge is allowed.
        // An empty rect gives 0.
        for (int y = Math.max(0, rect.top); y < Math.min(bitmap.getHeight(), rect.bottom); y++) {
            for (int x = Math.max(0, rect.left); x < Math.min(bitmap.getWidth(), rect.right); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Each difference must be strictly under 24, and alpha is ignored. For example,
                // #00c853 matches any green value from 177 to 223.
                if (Math.abs(Color.red(pixel) - Color.red(color)) < 24 && Math.abs(Color.green(pixel) - Color.green(color)) < 24
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 24) {
                    found++;
                }
            }
        }
        return found;
    }
}
