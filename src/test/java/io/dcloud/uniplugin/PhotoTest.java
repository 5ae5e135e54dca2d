/*
 * Checks the photo path from capture to file. The tests cover turning the picture upright, scaling
 * it to the saved size, burning in the watermark, mirroring on the front lens, rotating with the
 * device, saving a copy without the watermark, setting JPEG quality by compression level, saving
 * to the album through MediaStore, and reporting a picture that will not decode. Each photo is
 * taken through takePhoto, which idles the looper before decoding the saved file. Colours are
 * found with the base class's tolerant pixel count.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import com.blankj.utilcode.util.PathUtils;

import io.dcloud.uniplugin.device.ShadowPhoneCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends CameraTestBase {
    /**
     * The colour these tests look for to tell whether the watermark is present.
     */
    private static final int GREEN = Color.parseColor("#00c853");

    private Bitmap takePhoto() throws Exception {
        camera.takePhoto();
        // Saving finishes only after the looper runs. Decoding the file before idling would read
        // nothing.
        CameraPageExample.idle();
        return decode(camera.imageSavePath);
    }

    private static Rect whole(Bitmap bitmap) {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Test
    public void aPhotoIsTurnedUprightScaledToTheSurfaceWaterMarkedAndSaved() throws Exception {
        ShadowPhoneCamera.setPicture(CameraPageExample.picture(1600, 1200));
        open(Manifest.permission.CAMERA);
        camera.setTextWaterMark(CameraPageExample.textWaterMark());
        CameraPageExample.idle();

        Bitmap photo = takePhoto();
        assertTrue(lastEvent().startsWith("onTakePhotoSuccess 200"));
        assertEquals(new File(PathUtils.getExternalAppPicturesPath()), new File(camera.imageSavePath).getParentFile());
        // 1200x1600 upright, scaled to fit the 320x414 surface
        float zoom = Math.min(App.saveWidth / 1200f, App.saveHeight / 1600f);
        assertEquals(Math.round(1200 * zoom), photo.getWidth());
        assertEquals(Math.round(1600 * zoom), photo.getHeight());
        // the picture's left (red) half is on top once upright; the watermark sits at the bottom-left
        assertTrue(count(photo, new Rect(0, 0, photo.getWidth(), photo.getHeight() / 2), Color.RED) > photo.getWidth() * photo.getHeight() / 3);
        // Looks in a 200x80 box at the bottom-left corner. The same colour must be absent from the
        // top half.
        assertTrue(count(photo, new Rect(0, photo.getHeight() - 80, 200, photo.getHeight()), GREEN) > 300);
        assertEquals(0, count(photo, new Rect(0, 0, photo.getWidth(), photo.getHeight() / 2), GREEN));
    }

    @Test
    public void highQualityKeepsThePicturesSizeAndTheFrontLensMirrors() throws Exception {
        ShadowPhoneCamera.setPicture(CameraPageExample.picture(1600, 1200));
        open(Manifest.permission.CAMERA);
        camera.quality("high");
        Bitmap photo = takePhoto();
        // High quality skips scaling, so the upright photo keeps the picture's full 1200x1600.
        assertEquals(1200, photo.getWidth());
        assertEquals(1600, photo.getHeight());

        camera.quality("normal");
        camera.openFront();
        photo = takePhoto();
        // The same picture from the front lens has blue rather than red in its top half, which
        // shows the mirror.
        assertTrue(count(photo, new Rect(0, 0, photo.getWidth(), photo.getHeight() / 2), Color.BLUE) > photo.getWidth() * photo.getHeight() / 3);
    }

    @Test
    public void withLandscapeAllowedThePhotoTurnsWithTheDevice() throws Exception {
        ShadowPhoneCamera.setPicture(CameraPageExample.picture(1600, 1200));
        open(Manifest.permission.CAMERA);
        camera.isAbleLandscape(true);
        // A reading of (9.8, 0) means the device is turned to the left, as described on turn().
        turn(9.8f, 0);
        Bitmap photo = takePhoto();
        // turned 90 degrees to the left: wider than tall, the red half now on the left
        assertTrue(photo.getWidth() > photo.getHeight());
        assertTrue(count(photo, new Rect(0, 0, photo.getWidth() / 2, photo.getHeight()), Color.RED) > photo.getWidth() * photo.getHeight() / 3);
    }

    @Test
    public void theCopyWithoutWaterMarkIsSavedBesideThePhoto() throws Exception {
        open(Manifest.permission.CAMERA);
        // No photo has been taken yet, so the query reports 400.
        camera.getOriginalImagePath();
        assertTrue(lastEvent().startsWith("onGetOriginalImagePath 400"));

        camera.setTextWaterMark(CameraPageExample.textWaterMark());
        camera.setSaveOriginalImage(true);
        CameraPageExample.idle();
        Bitmap photo = takePhoto();
        camera.getOriginalImagePath();
        // The path is read from the event text after its fixed prefix.
        String originalPath = lastEvent().substring("onGetOriginalImagePath 200 ".length());
        assertNotEquals(camera.imageSavePath, originalPath);
        Bitmap original = decode(originalPath);
        // The copy has the same width as the watermarked photo, but none of the watermark's green.
        assertEquals(photo.getWidth(), original.getWidth());
        assertTrue(count(photo, whole(photo), GREEN) > 300);
        assertEquals(0, count(original, whole(original), GREEN));
    }

    @Test
    public void compressionLevelsSetTheJpegQuality() throws Exception {
        open(Manifest.permission.CAMERA);
        // Level 1 maps to 97% quality and level 4 to 90%.
        camera.setCompressLevel(1);
        assertTrue(lastEvent().endsWith("(保存质量: 97%)"));
        camera.setCompressLevel(4);
        assertTrue(lastEvent().endsWith("(保存质量: 90%)"));
        // Levels outside 0 to 10 are rejected with 400. The -1 call below is also out of range and
        // leaves the level at 4.
        camera.setCompressLevel(11);
        assertEquals("onReceiveInfo 400 压缩等级必须在0-10之间", lastEvent());
        camera.setCompressLevel(-1);
        camera.getCompressLevel();
        assertEquals("onGetCompressLevel 200 4", lastEvent());
        camera.getCompressionInfo();
        assertEquals("onReceiveInfo 200 压缩等级: 4 (保存质量: 90%)", lastEvent());

        ShadowPhoneCamera.setPicture(CameraPageExample.picture(1600, 1200));
        takePhoto();
        // File size at 90%, compared below against level 0, which maps to 100% and must give a
        // larger file.
        long at90 = new File(camera.imageSavePath).length();
        camera.setCompressLevel(0);
        takePhoto();
        assertTrue(lastEvent().contains("100%"));
        assertTrue(new File(camera.imageSavePath).length() > at90);
    }

    @Test
    public void toTheAlbumThePhotoGoesThroughMediaStore() throws Exception {
        // Saving to the album is tested with every example permission granted.
        open(CameraPageExample.ALL_PERMISSIONS);
        camera.isSave2Album(true);
        camera.takePhoto();
        CameraPageExample.idle();
        assertTrue(lastEvent().startsWith("onTakePhotoSuccess 200"));
        // The saved path is a MediaStore content URI rather than a file path, so it is read back
        // through the ContentResolver.
        assertTrue(camera.imageSavePath.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        try (InputStream in = page.getContext().getContentResolver().openInputStream(Uri.parse(camera.imageSavePath))) {
            assertEquals(App.saveHeight, BitmapFactory.decodeStream(in).getHeight());
        }
    }

    @Test
    public void picturesThatDoNotDecodeReport2004() {
        open(Manifest.permission.CAMERA);
        // Three bytes that no image decoder accepts, so saving fails with code 2004.
        ShadowPhoneCamera.setPicture(new byte[]{1, 2, 3});
        camera.takePhoto();
        CameraPageExample.idle();
        assertTrue(lastEvent().startsWith("onReceiveInfo 2004 拍照图片保存失败"));
    }
}
