/*
 * Checks the live camera preview. The tests cover opening it once the surface and permissions are
 * in place, the manual start and stop paths, tap-to-focus with its fallbacks, the autofocus
 * switches, pinch and programmatic zoom, lens and flash changes, exposure limits, teardown on
 * destroy, and the size-choosing helpers. Most assertions read the fake device's current
 * Camera.Parameters through params(), or read the last event the page recorded. Focus results
 * arrive on the main looper after ShadowPhoneCamera.FOCUS_TIME, so tests idle that long before
 * reading them. Taps and pinches are sent as synthetic MotionEvents to the surface view.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import io.dcloud.uniplugin.device.ShadowPhoneCamera;
import io.dcloud.uniplugin.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest extends CameraTestBase {

    @Test
    public void previewOpensOnceTheSurfaceIsUpAndTheCameraGranted() {
        open(Manifest.permission.CAMERA);

        assertTrue(camera.isPreviewing);
        assertTrue(shadowOf(device()).isPreviewing());
        Camera.Parameters parameters = params();
        // a 320x414 surface is closest in shape to 4:3, the largest 4:3 size wins
        assertEquals(960, parameters.getPreviewSize().width);
        assertEquals(720, parameters.getPreviewSize().height);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());
        assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, parameters.getWhiteBalance());
    }

    @Test
    public void withoutEveryPermissionThePreviewStaysOffUntilStartedByUser() {
        // With no permissions granted, no device is opened and taking a photo reports 400.
        open();
        assertFalse(camera.isPreviewing);
        assertNull(device());
        camera.takePhoto();
        assertTrue(lastEvent().startsWith("onReceiveInfo 400"));

        // the recording module asks for audio and storage too
        camera.isNeedRecordModule(1);
        grant(Manifest.permission.CAMERA);
        camera.startPreviewByUser();
        assertFalse(camera.isPreviewing);

        grant(CameraPageExample.ALL_PERMISSIONS);
        camera.startPreviewByUser();
        assertTrue(camera.isPreviewing);
        // A second start while already previewing only reports that state and changes nothing.
        camera.startPreviewByUser();
        assertEquals("onReceiveInfo 200 当前已是预览状态，无需重复开启", lastEvent());

        Camera opened = device();
        // A manual stop releases the device, not only the preview, so the old Camera object is
        // checked for release.
        camera.stopPreviewByUser();
        assertTrue(shadowOf(opened).isReleased());
        assertEquals("onReceiveInfo 200 手动预览模式：用户主动停止预览", lastEvent());
        camera.stopPreviewByUser();
        assertEquals("onReceiveInfo 200 当前不是预览状态，无需停止预览", lastEvent());
    }

    @Test
    public void eachTapFocusesOnItsAreaAFailedFocusIsRetriedOnceAndTheFrameHidesAfterThreeSeconds() throws Exception {
        open(Manifest.permission.CAMERA);
        SurfaceView surfaceView = find(R.id.mSurfaceView);
        View focusFrame = find(R.id.mClickFocusView);

        tap(surfaceView, surfaceView.getWidth() / 2f, surfaceView.getHeight() / 2f);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params().getFocusMode());
        // Focus and metering share one box, 160 wide, in Camera.Area's -1000..1000 space. A centre
        // tap gives a box around (0, 0).
        assertEquals(new Rect(-80, -80, 80, 80), params().getFocusAreas().get(0).rect);
        assertEquals(new Rect(-80, -80, 80, 80), params().getMeteringAreas().get(0).rect);
        assertEquals(View.VISIBLE, focusFrame.getVisibility());

        // a tap while focusing is dropped
        tap(surfaceView, 0, 0);
        assertEquals(new Rect(-80, -80, 80, 80), params().getFocusAreas().get(0).rect);
        // Advances the main looper by the fake focus duration, so the focus callback fires.
        ShadowLooper.idleMainLooper(ShadowPhoneCamera.FOCUS_TIME, TimeUnit.MILLISECONDS);
        assertEquals("onReceiveInfo 200 手动对焦成功！目标已清晰", lastEvent());

        // the next tap focuses on its own area: the top-left corner maps to camera (-1000, 1000),
        // and the box is clipped, not shifted
        Thread.sleep(120);
        tap(surfaceView, 0, 0);
        // A box around (-1000, 1000) would span -1080..-920 and 920..1080. Clipping each edge to
        // the ±1000 range gives (-1000, 920, -920, 1000).
        assertEquals(new Rect(-1000, 920, -920, 1000), params().getFocusAreas().get(0).rect);
        ShadowLooper.idleMainLooper(ShadowPhoneCamera.FOCUS_TIME, TimeUnit.MILLISECONDS);
        assertEquals("onReceiveInfo 200 手动对焦成功！目标已清晰", lastEvent());

        ShadowPhoneCamera.setFocusFails(true);
        // Only the events recorded after this point are compared below.
        int events = page.events.size();
        Thread.sleep(120);
        tap(surfaceView, 0, 0);
        // Three seconds covers the failed focus, its single retry and the frame's timeout. Even
        // so, exactly one failure event appears.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("onReceiveInfo 400 对焦失败，请尝试点击其他位置"), page.events.subList(events, page.events.size()));
        assertEquals(View.GONE, focusFrame.getVisibility());
    }

    @Test
    public void withoutFocusAreasOrTheAutoModeEachTapIsStillAnswered() throws Exception {
        open(Manifest.permission.CAMERA);
        SurfaceView surfaceView = find(R.id.mSurfaceView);
        Camera.Parameters parameters = params();
        // A camera that reports zero focus areas falls back to focusing on the centre, and every
        // tap still gets a result.
        parameters.set("max-num-focus-areas", 0);
        device().setParameters(parameters);
        for (int i = 0; i < 2; i++) {
            Thread.sleep(120);
            page.events.clear();
            tap(surfaceView, 10, 10);
            ShadowLooper.idleMainLooper(ShadowPhoneCamera.FOCUS_TIME, TimeUnit.MILLISECONDS);
            assertEquals(Arrays.asList("onReceiveInfo 200 中心对焦成功"), page.events);
        }

        parameters.set("max-num-focus-areas", 1);
        // Without "auto" among the supported modes, each tap is refused at once with 400, with no
        // looper idling needed.
        parameters.set("focus-mode-values", "continuous-picture,fixed");
        device().setParameters(parameters);
        for (int i = 0; i < 2; i++) {
            Thread.sleep(120);
            page.events.clear();
            tap(surfaceView, 10, 10);
            assertEquals(Arrays.asList("onReceiveInfo 400 设备不支持手动对焦模式"), page.events);
        }
    }

    @Test
    public void autoFocusOnOffAndReset() {
        open(Manifest.permission.CAMERA);
        // Closing autofocus sets FIXED, opening it restores CONTINUOUS_VIDEO, and reset chooses
        // CONTINUOUS_PICTURE.
        camera.closeAutoFocus();
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, params().getFocusMode());
        camera.openAutoFocus();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params().getFocusMode());
        camera.resetFocusMode();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params().getFocusMode());
        assertEquals("onReceiveInfo 200 已重置为连续聚焦模式", lastEvent());
    }

    @Test
    public void pinchAndSetZoomStayWithinTheCamerasRange() {
        open(Manifest.permission.CAMERA);
        SurfaceView surfaceView = find(R.id.mSurfaceView);

        // fingers going from 100 to 300 apart double the zoom
        surfaceView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        surfaceView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 300));
        assertEquals(2, params().getZoom());

        // Out-of-range levels are clamped to the camera's limits: 100 becomes the maximum of 30,
        // and 0.5 becomes the minimum of 1.
        camera.setZoomLevel(100);
        assertEquals(30, params().getZoom());
        camera.setZoomLevel(0.5f);
        assertEquals(1, params().getZoom());
        camera.getZoomLevel();
        assertEquals("onReceiveInfo 200 当前缩放级别：1", lastEvent());
        camera.getMaxZoomLevel();
        assertEquals("onReceiveInfo 200 最大缩放级别：30", lastEvent());
        camera.getMinZoomLevel();
        assertEquals("onReceiveInfo 200 最小缩放级别：1", lastEvent());
    }

    @Test
    public void lensAndFlashReopenTheCamera() {
        open(Manifest.permission.CAMERA);
        // A null mode means the flash is turned on.
        camera.openFlash(null);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, params().getFlashMode());
        camera.closeFlash();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params().getFlashMode());

        // only the back lens gets the flash mode
        camera.openFront();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // TORCH is not applied on the front lens, but it is remembered and applied when the back
        // lens reopens.
        camera.openFlash(Camera.Parameters.FLASH_MODE_TORCH);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params().getFlashMode());
        camera.openBack();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params().getFlashMode());
    }

    @Test
    public void exposureIsClampedReportedAndReset() {
        open(Manifest.permission.CAMERA);
        // Requests beyond the camera's range of -12 to 12 are clamped to its ends.
        camera.setExposureCompensation(20);
        assertEquals(12, params().getExposureCompensation());
        camera.setExposureCompensation(-20);
        assertEquals(-12, params().getExposureCompensation());
        camera.getExposureInfo();
        assertTrue(lastEvent().contains("当前曝光补偿: -12") && lastEvent().contains("曝光补偿范围: -12 到 12"));
        camera.resetExposureToOptimal();
        assertEquals(0, params().getExposureCompensation());
        camera.testCoordinateMapping();
        assertEquals("onReceiveInfo 200 坐标转换测试完成，请查看日志", lastEvent());

        camera.stopPreviewByUser();
        // Once the preview is stopped by hand, the camera is released, so exposure queries report
        // it as not initialised.
        camera.getExposureInfo();
        assertEquals("onReceiveInfo 400 相机未初始化", lastEvent());
    }

    @Test
    public void destroyStopsTheRecordingClearsWaterMarksAndReleasesTheCamera() {
        open(CameraPageExample.ALL_PERMISSIONS);
        camera.setTextWaterMark(CameraPageExample.textWaterMark());
        // Recording needs every permission granted by the ALL_PERMISSIONS open above.
        camera.startRecord();
        // Pausing the activity stops the preview, and the resume call is answered with a lifecycle
        // event.
        camera.onActivityPause();
        assertFalse(camera.isPreviewing);
        camera.onActivityResume();
        assertEquals("onReceiveInfo 200 组件生命周期 onActivityResume", lastEvent());

        Camera opened = device();
        camera.onActivityDestroy();
        // Cleared so that teardown does not destroy the camera a second time.
        camera = null;
        assertTrue(shadowOf(opened).isReleased());
        // Destroying the page while recording still stops the recording and reports it saved.
        assertTrue(page.events.contains("onRecordSuccess 200 录制视频保存成功！"));
        assertEquals(0, ((android.view.ViewGroup) find(R.id.mWaterMarkRootView)).getChildCount());
    }

    @Test
    public void optimalSizesFollowThePreviewsShape() {
        // Calls the helpers directly on the fake camera's parameters, without opening the page's
        // camera.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        Camera.Size size = Utils.getOptimalSizeByBest(parameters, 1920, 1080);
        assertEquals(1920, size.width);
        // A square 1000x1000 request matches no size exactly, so the closest shape wins: 4:3 at
        // 960x720.
        size = Utils.getOptimalSizeByBest(parameters, 1000, 1000);
        assertEquals(960, size.width);
        assertEquals(720, size.height);
        // pictures of the preview's shape: the largest for high, else the smallest as wide as the preview
        assertEquals(1600, Utils.getOptimalPictureSize(parameters, 960, 720, "high").width);
        assertEquals(1280, Utils.getOptimalPictureSize(parameters, 960, 720, null).width);
    }

    private static void tap(View view, float x, float y) {
        // Sends only ACTION_DOWN, with no UP, and that is enough to trigger focus here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * Pointer 0 stays at the origin and pointer 1 sits at (spacing, 0), so the distance between
     * the fingers equals spacing.
     */
    private static MotionEvent twoFingers(int action, float spacing) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = spacing;
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
