/*
 * Turns camera frames into an H.264 stream and passes it to a MediaMuxerThread. add() queues each
 * NV21 frame and hands it to a two-thread pool, where dealByteWait rotates it, draws the watermark
 * bitmap on it and converts it back to NV21. The run loop takes frames from the head of the shared
 * Vector only after they are marked valid, encodes them and drains the encoder's output into the
 * muxer. setMuxerReady(true) wakes the loop to create and start the codec. release() ends the loop
 * and then frees the codec, the pool and the buffers.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.util.Log;

import androidx.core.util.Pools;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.entity.EncoderEntity;
import io.dcloud.uniplugin.entity.EncoderPool;
import io.dcloud.uniplugin.util.SYUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 视频录制线程
 */

public class VideoEncoderThread extends Thread {

    private static final int TIMEOUT_USEC = 10000;
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    /**
     * 比特率
     */
    private static int BIT_RATE;
    private MediaCodec mMediaCodec;
    private MediaFormat mediaFormat;
    private MediaCodec.BufferInfo mBufferInfo;
    private WeakReference<MediaMuxerThread> mediaMuxer;
    /**
     * Encoded frames are handed back here with their data cleared once their pixels have been
     * copied into mFrameData.
     */
    private volatile EncoderPool encoderPool = new EncoderPool();
    private final Object lock = new Object();
    // 开始标志
    private volatile boolean isStart = false;
    // 结束标志
    private volatile boolean isExit = false;
    /**
     * Read by add() to reject frames and by the idle loop to decide whether to start the codec.
     * Setting it to false does not stop a codec that is already running.
     */
    private volatile boolean isMuxerReady = false;

    // 帧率统计
    private int frameCount = 0;
    private long lastKeyFrameTime = 0;

    /**
     * Frames in arrival order. add() and the run loop share it, and it becomes null after
     * release(), which is why sizeOfFrame() and add() check for null.
     */
    private volatile Vector<EncoderEntity> frameBytes;

    /**
     * Holds one semi-planar frame for the encoder input. Its size is width*height*3/2, the 4:2:0
     * size, for example 1280*720*3/2 = 1,382,400 bytes.
     */
    private byte[] mFrameData;
    private int length;


    /**
     * Pooled worker that converts one entity off the recording thread. If the thread is not
     * started or is exiting, valid stays false and data is left unconverted. In both cases the
     * task goes back to the pool.
     */
    private class FrameConvertTask implements Runnable {
        private volatile EncoderEntity encoder;

        FrameConvertTask(EncoderEntity encoder) {
            this.encoder = encoder;
        }

        @Override
        public void run() {
            try {
                if (!isExit && isStart) {
                    encoder.data = dealByteWait(encoder);
                    encoder.valid = true;
                }
            } finally {
                release(this);
            }
        }

    }

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Matches the two threads of the scheduler, so at most two tasks run at once and can be
     * reused.
     */
    private static final int MAX_POOL_SIZE = 2;

    private final Pools.Pool<FrameConvertTask> mRunnablePool = new Pools.SynchronizedPool<>(MAX_POOL_SIZE);

    /**
     * Reuses a pooled task when one is free and otherwise allocates one. The entity is swapped in
     * because pooled tasks still hold the last frame they ran.
     */
    public FrameConvertTask acquire(EncoderEntity encoder) {
        FrameConvertTask task = mRunnablePool.acquire();
        if (task == null) {
            return new FrameConvertTask(encoder);
        }
        task.encoder = encoder;
        return task;
    }

    public void release(FrameConvertTask task) {
        mRunnablePool.release(task);
    }

    public int getW() {
        return App.previewWidth;
    }

    public int getH() {
        return App.previewHeight;
    }

    ScheduledExecutorService scheduler;


    /**
     * The preview size must already be set in App: every buffer and the bit rate are sized from it
     * here, and prepare() builds the format once from it.
     */
    public VideoEncoderThread(WeakReference<MediaMuxerThread> mediaMuxer) {
        this.mediaMuxer = mediaMuxer;

        frameBytes = new Vector<>();
        scheduler = Executors.newScheduledThreadPool(2);
        length = getW() * getH() * 3 / 2;
        mFrameData = new byte[length];

        nv21 = new byte[getH() * getW() * 3 / 2];
        argb = new int[getH() * getW()];
        output = new byte[getH() * getW() + getH() * getW() / 2];

        // The bit rate scales with pixel count, so a larger preview gives a proportionally higher
        // constant bit rate.
        BIT_RATE = getH() * getW() * App.bitRate;

        paint.setColor(Color.WHITE);
        paint.setTextSize(25);

        prepare();
    }

    /**
     * 准备
     */
    private void prepare() {
        mBufferInfo = new MediaCodec.BufferInfo();
        // Width and height are passed swapped because dealByteWait rotates each frame by 90 or 270
        // degrees before encoding, so encoded frames are getH() wide and getW() tall.
        mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, getH(), getW());

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);//比特率--清晰度--码率不能太大--可能会卡顿
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);//固定码率模式
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, App.FRAME_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        //关键帧间隔时间 单位s
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, App.IFRAME_INTERVAL);
    }

    /**
     * Called only from the run loop. A new codec is built from the stored format each time, and
     * isStart is set last so frames are accepted only once the codec is running.
     */
    private void startMediaCodec() throws IOException {
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        isStart = true;
    }

    /**
     * The notify happens under the same lock as the run loop's check and wait, so a ready signal
     * sent between the check and the wait still wakes the loop.
     */
    public void setMuxerReady(boolean muxerReady) {
        synchronized (lock) {
            Log.e("=====视频录制", Thread.currentThread().getId() + " video -- setMuxerReady..." + muxerReady);
            isMuxerReady = muxerReady;
            lock.notifyAll();
        }
    }

    /**
     * Frames whose length differs from width*height*3/2 are dropped. The entity is queued before
     * its task is scheduled, so the queue keeps arrival order even if the workers finish out of
     * order.
     */
    public void add(byte[] frame, Bitmap bitmap) {
        if (frame.length != length) {
            UniLogUtils.e("遇到不一样长度的了: 长度：" + length + "  实际长度：" + frame.length);
            return;
        }
        if (frameBytes == null || !isMuxerReady || !isStart) {
            return;
        }
        EncoderEntity encoderEntity = new EncoderEntity();
        encoderEntity.data = frame;
        encoderEntity.waterMark = bitmap;
        frameBytes.add(encoderEntity);
        scheduler.execute(acquire(encoderEntity));
    }

    /**
     * Returns -1 after release() and otherwise the number of queued frames, including ones still
     * being converted.
     */
    public int sizeOfFrame() {
        if (frameBytes == null) {
            return -1;
        }
        return frameBytes.size();
    }

    @Override
    public void run() {
        super.run();

        while (!isExit) {
            if (isStart) {
                // Only the head frame is looked at. If its conversion is not finished it stays
                // queued and the loop checks again after the sleep, which keeps output in capture
                // order with two workers.
                if (!frameBytes.isEmpty()) {
                    EncoderEntity encoderEntity = frameBytes.get(0);
                    if (encoderEntity != null && encoderEntity.valid) {
                        frameBytes.remove(0); // 移除已处理完的帧
                        encodeFrame(encoderEntity);
                    }

                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else if (isStart) {
                    // No sleep happens on this path, so the loop logs on every pass while the
                    // queue stays empty.
                    UniLogUtils.e("子线程 库存已经取用完 ");
                }

            } else {
                // While not started, the loop releases any old codec, blocks until
                // setMuxerReady(true) or release() wakes it, and then starts a new one. If starting
                // fails, isStart stays false and the next pass tries again.
                stopMediaCodec();

                // 在锁内判断，setMuxerReady的通知不会在判断和等待之间丢失
                synchronized (lock) {
                    if (!isMuxerReady && !isExit) {
                        try {
                            Log.e("=====视频录制", "video -- 等待混合器准备...");
                            lock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }

                }
                // Reached after a notify from release() as well. isMuxerReady keeps the codec from
                // being started in that case.
                if (isMuxerReady) {
                    try {
                        Log.e("=====视频录制", "video -- startMediaCodec...");
                        startMediaCodec();
                    } catch (IOException e) {
                        isStart = false;
                        UniLogUtils.e("startMediaCodec 方法启动时异常：" + e.toString());
                    }
                }

            }

        }

        Log.e("=====视频录制", "Video 录制线程 退出...");
    }

    public void exit() {
        isExit = true;
    }

    /**
     * Returns null when the frame has no data or a conversion fails. encodeFrame then skips the
     * entity. The two workers take turns here, since output, nv21 and argb are shared, and each
     * frame keeps its own copy of the result.
     */
    private synchronized byte[] dealByteWait(EncoderEntity encoderEntity) {
        if (encoderEntity.data == null) {
            return null;
        }
        byte[] data = encoderEntity.data;
        // cameraType 0 rotates by 90 degrees and any other value by 270. Both write into the
        // shared output buffer, which is why this method is synchronized.
        byte[] rotatedData = (BaseCamera.cameraType == 0) ? SYUtils.rotateYUV420Degree90(data, output, getW(), getH()) : SYUtils.rotateYUV420Degree270(data, output, getW(), getH());
        Bitmap bmSource = Bitmap.createBitmap(getH(), getW(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmSource);
        // A null result from the converter drops the frame: data becomes null and encodeFrame
        // skips the entity.
        Allocation rgbaAllocation = LuanQingCamera.nv21Converter.nv21ToBitmap(rotatedData, getH(), getW());
        if (rgbaAllocation == null) {
            return null;
        }
        rgbaAllocation.copyTo(bmSource);
        if (encoderEntity.waterMark != null) {
            canvas.drawBitmap(encoderEntity.waterMark, 0, 0, paint);
        }
        byte[] bytes = SYUtils.bitmapToNv21(bmSource, bmSource.getWidth(), bmSource.getHeight(), nv21, argb);
        bmSource.recycle();
        canvas.setBitmap(null);
        // The watermark is drawn at the top-left at full size before the bitmap is turned back
        // into NV21 in the shared nv21 and argb buffers.
        return bytes != null ? bytes.clone() : null;
    }

    private byte[] nv21;
    private int[] argb;
    private byte[] output;

    /**
     * Queues one frame and then drains every output that is ready. When no input buffer frees up
     * within 10 ms the frame is lost, but the output is still drained.
     */
    private void encodeFrame(EncoderEntity encoderEntity) {
        if (encoderEntity.data == null || !encoderEntity.valid) {
            return;
        }
        // NV21 转为 I420SemiPlanar
        SYUtils.NV21toI420SemiPlanar(encoderEntity.data, mFrameData, getW(), getH());

        // The pixels now live in mFrameData, so the entity's copy is dropped and the entity goes
        // back to the pool before encoding.
        if (encoderEntity != null) {
            encoderEntity.data = null;
            encoderPool.release(encoderEntity);
        }

        ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
        //拿到输入缓冲区,用于传送数据进行编码
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(mFrameData);
            // Timestamps come from System.nanoTime() divided down to microseconds, which is the
            // unit MediaCodec expects.
            long ptsUs = System.nanoTime() / 1000;
            // The end-of-stream flag is set only if exit() was called after this frame was taken
            // from the queue.
            int flags = isExit ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;

            // 主动请求关键帧（超时 2 秒或前 5 帧）
            if (shouldRequestKeyFrame()) {
                try {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    mMediaCodec.setParameters(params);
                    UniLogUtils.e("视频编码器：请求关键帧");
                } catch (Exception e) {
                    UniLogUtils.e("请求关键帧失败：" + e.toString());
                }
            }

            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, mFrameData.length, ptsUs, flags);
            // The count goes up after shouldRequestKeyFrame has read it. Counts 0 through 5
            // therefore request key frames, which covers the first six queued frames.
            frameCount++;
            if (frameCount % 30 == 0) {  // 每30帧记录一次
                UniLogUtils.e("写入数据-> 输入流" + mFrameData.length + " bytes, frameCount=" + frameCount);
            }
        } else {
            Log.e("=====视频录制", "input buffer not available, index=" + inputBufferIndex);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);

        // The loop stops on any other negative index, such as INFO_TRY_AGAIN_LATER after the 10 ms
        // timeout or a change of output buffers.
        while (outputBufferIndex >= 0 || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer's video track is always index 0, and it is registered with the format
                // that carries the codec's configuration data.
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                MediaMuxerThread mediaMuxer = this.mediaMuxer.get();
                if (mediaMuxer != null) {
                    mediaMuxer.addTrackIndex(0, newFormat);
                }
            } else {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                // Codec config buffers are not written as samples. Their data already reaches the
                // muxer in the format passed to addTrackIndex.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    //忽略
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    MediaMuxerThread mediaMuxer = this.mediaMuxer.get();
                    // Encoded data that arrives before the muxer has started is dropped. The
                    // buffer is still released so the codec can reuse it.
                    if (mediaMuxer != null && mediaMuxer.isMuxerStart()) {
                        MediaMuxerThread.MuxerData data = new MediaMuxerThread.MuxerData(0, outputBuffer, mBufferInfo);
                        mediaMuxer.addMuxerData(data);
                    }

                }
                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            }
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
        }
    }

    /**
     * Can be called more than once: the null check skips a codec that is already gone. It also
     * sets isStart to false, so the run loop goes back to waiting.
     */
    private void stopMediaCodec() {
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        isStart = false;
        Log.e("=====视频录制", "stop video 录制...");
    }

    /**
     * exit() makes the run loop end on its next check, and the codec and buffers are released only
     * after the loop has ended.
     */
    public void release() {
        exit();
        // 唤醒等待混合器的录制线程，等它退出后再释放
        synchronized (lock) {
            lock.notifyAll();
        }
        try {
            // Must be called from a thread other than this one. join() waits until run() has
            // returned, so the codec is not stopped while encodeFrame may still be using it.
            join();
        } catch (InterruptedException ignored) {
        }
        stopMediaCodec();
        try {
            scheduler.shutdown();
            scheduler = null;
        } catch (Exception ignored) {

        }
        mFrameData = null;
        nv21 = null;
        argb = null;
        output = null;
        if (frameBytes != null) {
            frameBytes.clear();
            frameBytes = null;
        }
    }

    /**
     * 判断是否需要请求关键帧
     */
    private boolean shouldRequestKeyFrame() {
        long now = System.currentTimeMillis();

        // 前 5 帧或每 2 秒请求一次关键帧
        if (frameCount <= 5) {
            // While the count is 0 to 5 the timer is reset on every frame, so the first 2-second
            // timeout is measured from the sixth queued frame.
            lastKeyFrameTime = now;
            return true;
        }

        // Counts only time since the last request. For example, a request at 10,000 ms makes the
        // next one at least 2,001 ms later.
        if (now - lastKeyFrameTime > 2000) {
            lastKeyFrameTime = now;
            UniLogUtils.e("视频编码器：2秒超时，主动请求关键帧");
            return true;
        }

        return false;
    }
}
