/*
 * Checks video recording end to end. Raw NV21 preview frames go in, the watermark is burned into
 * each one, and encoded frames are written to the video file. The tests read that file as
 * back-to-back blocks of one frame's length each, and judge the watermark by sampling luma at a
 * point inside the tag. settle waits on the file's size, because encoding finishes off the main
 * thread. One test swaps in a pass-through encoder to capture the configured MediaFormat. The last
 * test checks the rotation and chroma-swap helpers on a 4x2 frame.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import io.dcloud.uniplugin.util.SYUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends CameraTestBase {

    private byte[] frame() {
        // A YUV 4:2:0 frame is a full-size luma plane plus half as many chroma bytes. For example,
        // a 960x720 frame takes 1,036,800 bytes.
        return new byte[App.previewWidth * App.previewHeight * 3 / 2];
    }

    /**
     * A green (#00c853) tag at the top-left of the preview.
     */
    private void setGreenTag() {
        Map<String, Object> tag = new HashMap<>();
        // The tag has empty text and alpha 0. Only its #00c853 background at the top-left is used,
        // as the patch to sample.
        tag.put("text", "");
        tag.put("background", "#00c853");
        tag.put("alpha", 0);
        tag.put("positionHorizontal", "left");
        tag.put("positionVertical", "top");
        camera.setTagWaterMark(new ArrayList<>(Arrays.asList(tag)));
        // Idling lets the tag be laid out before frames arrive, because lumaInTag depends on the
        // root view's width.
        CameraPageExample.idle();
    }

    /**
     * The luma inside the tag in an encoded frame, upright (previewHeight wide) as NV12.
     */
    private int lumaInTag(byte[] encoded) {
        // An upright frame is rotated a quarter turn, so its width is previewHeight.
        int width = App.previewHeight;
        float scale = width / (float) find(R.id.mWaterMarkRootView).getWidth();
        // Maps the view point (30, 30) into frame pixels, then indexes the luma plane by
        // row*width+column. For example, a scale of 2.25 samples (67, 67). The & 0xff mask reads
        // the byte as 0..255.
        return encoded[(int) (30 * scale) * width + (int) (30 * scale)] & 0xff;
    }

    private byte[] encodedFrame(int index) throws Exception {
        byte[] encoded = new byte[frame().length];
        try (RandomAccessFile file = new RandomAccessFile(camera.videoSavePath, "r")) {
            // Casting to long keeps index*length from overflowing int for large frames.
            file.seek((long) index * encoded.length);
            file.readFully(encoded);
        }
        return encoded;
    }

    /**
     * Waits until no more encoded frames arrive, and gives how many the recording holds.
     */
    private int settle() throws InterruptedException {
        File video = new File(BaseCamera.videoPath);
        long length;
        do {
            // The file's length must stay the same across a 300 ms sleep before the loop stops.
            // Dividing that length by the frame size drops any partial frame.
            length = video.length();
            Thread.sleep(300);
        } while (video.length() != length);
        return (int) (length / frame().length);
    }

    @Test
    public void aRecordingHoldsTheEncodedFramesWithTheWaterMarkBurnedIn() throws Exception {
        open(CameraPageExample.ALL_PERMISSIONS);
        setGreenTag();

        camera.startRecord();
        byte[] frame = frame();
        CameraPageExample.deliverFrames(frame, 1);
        // a frame of another length is dropped and the frames after it still arrive
        shadowOf(device()).invokePreviewCallback(new byte[frame.length / 2]);
        CameraPageExample.deliverFrames(frame, 3);
        camera.stopRecord();

        assertEquals("onRecordSuccess 200 录制视频保存成功！", lastEvent());
        long length = new File(camera.videoSavePath).length();
        // At least three whole frames are expected, and the length must be an exact multiple of
        // one frame.
        assertTrue(length >= 3L * frame.length);
        assertEquals(0, length % frame.length);
        // the first frame: black where no watermark is, the watermark's luma (125 for #00c853)
        // inside the tag
        byte[] encoded = encodedFrame(0);
        // The zeroed input frame encodes as luma 16 outside the tag. Inside the tag, luma must be
        // within 2 of 125.
        assertEquals(16, encoded[0] & 0xff);
        assertEquals(125, lumaInTag(encoded), 2);
    }

    @Test
    public void framesArrivingTogetherKeepTheirOwnWaterMarkAndNoneOnceCleared() throws Exception {
        open(CameraPageExample.ALL_PERMISSIONS);
        setGreenTag();
        camera.startRecord();
        CameraPageExample.deliverFrames(frame(), 1);
        // Counts the frames already written, so that the new ones can be located.
        int before = settle();

        // frames one right after another, the tag cleared before every second one
        for (int i = 0; i < 8; i++) {
            if (i % 2 == 0) {
                setGreenTag();
            } else {
                camera.setTagWaterMark(null);
            }
            // Frames are delivered directly with no idling in between, so each frame must keep the
            // watermark state that held when it arrived.
            shadowOf(device()).invokePreviewCallback(frame());
        }
        int written = settle();
        camera.stopRecord();

        assertEquals(before + 8, written);
        for (int i = 0; i < 8; i++) {
            // Even-numbered frames carry the tag at luma 125, and odd-numbered frames, sent after
            // it was cleared, show black at 16.
            assertEquals(i % 2 == 0 ? 125 : 16, lumaInTag(encodedFrame(before + i)), 2);
        }
    }

    @Test
    public void theBitRateAndFrameRatePropsReachTheEncoder() throws Exception {
        open(CameraPageExample.ALL_PERMISSIONS);
        camera.bitRate(3);
        camera.frameRate(15);
        MediaFormat[] configured = new MediaFormat[1];
        int size = frame().length;
        // A pass-through codec whose buffers are one frame long. It copies input to output and
        // captures the format it is configured with.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(size, size,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured[0] = format;
                    }
                }));

        camera.startRecord();
        CameraPageExample.deliverFrames(frame(), 1);
        camera.stopRecord();
        // With bitRate 3, the configured rate equals previewWidth*previewHeight*3.
        assertEquals(App.previewWidth * App.previewHeight * 3, configured[0].getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(15, configured[0].getInteger(MediaFormat.KEY_FRAME_RATE));
    }

    @Test
    public void framesTurnAQuarterEitherWayAndSwapTheirChromaForTheEncoder() {
        // 4x2 NV21: luma 0..7, one row of VU pairs (10, 11) (12, 13)
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
        // Turning 90 degrees makes each output row one input column read bottom to top, so 4x2
        // becomes 2x4 with rows (4,0) (5,1) (6,2) (7,3). Here the two chroma pairs stay in place.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13}, SYUtils.rotateYUV420Degree90(nv21, new byte[12], 4, 2));
        // Turning 270 degrees reads the columns from right to left, top to bottom, and also
        // reverses the order of the chroma pairs.
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11}, SYUtils.rotateYUV420Degree270(nv21, new byte[12], 4, 2));
        byte[] nv12 = new byte[12];
        // Converting NV21 to NV12 leaves luma unchanged and swaps each VU pair to UV, so (10, 11)
        // becomes (11, 10).
        SYUtils.NV21toI420SemiPlanar(nv21, nv12, 4, 2);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 11, 10, 13, 12}, nv12);
    }
}
