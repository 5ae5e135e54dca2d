/*
 * Writes encoded video into an MP4 at BaseCamera.videoPath through one static instance, so
 * getFullPath(2) must have set that path before startMuxer. startMuxer builds the muxer and a
 * VideoEncoderThread, then starts this thread before the encoder. The encoder receives frames from
 * addVideoFrameData, calls addTrackIndex once its output format is known, and queues MuxerData
 * through addMuxerData. run drains that queue into the muxer, and stopMuxer ends the encoder,
 * drains, then stops and releases the muxer.
 */
package io.dcloud.uniplugin;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 视频混合线程：持有MediaMuxer和视频编码线程，按顺序把编码后的数据写入MP4文件
 */
public class MediaMuxerThread extends Thread {
    /**
     * Null when not recording, so addVideoFrameData and stopMuxer do nothing then.
     */
    private static MediaMuxerThread mediaMuxerThread;

    private final LinkedBlockingQueue<MuxerData> muxerDatas = new LinkedBlockingQueue<>();
    private final MediaMuxer mediaMuxer;
    private final VideoEncoderThread videoThread;
    /**
     * -1 until addTrackIndex has run.
     */
    private int videoTrackIndex = -1;
    private volatile boolean isMuxerStart = false;
    private volatile boolean isExit = false;

    private MediaMuxerThread() throws IOException {
        mediaMuxer = new MediaMuxer(BaseCamera.videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoThread = new VideoEncoderThread(new WeakReference<>(this));
    }

    /**
     * 开始混合，写入getFullPath(2)给出的路径
     */
    public static void startMuxer() {
        // A second start while one is running is a no-op.
        if (mediaMuxerThread != null) {
            return;
        }
        try {
            mediaMuxerThread = new MediaMuxerThread();
        } catch (IOException e) {
            UniLogUtils.e("创建MediaMuxer异常：" + e.toString());
            return;
        }
        mediaMuxerThread.start();
        // 混合器已就绪，编码线程启动后即开始编码
        mediaMuxerThread.videoThread.setMuxerReady(true);
        mediaMuxerThread.videoThread.start();
    }

    /**
     * 停止编码线程和混合器，返回时文件已写完整
     */
    public static void stopMuxer() {
        if (mediaMuxerThread != null) {
            mediaMuxerThread.exit();
            mediaMuxerThread = null;
        }
    }

    /**
     * 添加一帧预览数据和水印
     */
    public static void addVideoFrameData(byte[] data, Bitmap waterMark) {
        if (mediaMuxerThread != null) {
            mediaMuxerThread.videoThread.add(data, waterMark);
        }
    }

    /**
     * 添加视频轨道后启动混合器
     */
    public synchronized void addTrackIndex(int index, MediaFormat mediaFormat) {
        // Only the first call adds a track; synchronized so two callers cannot both add and start.
        if (isMuxerStart) {
            return;
        }
        videoTrackIndex = mediaMuxer.addTrack(mediaFormat);
        // MediaMuxer accepts tracks only before start(), so the track is added first.
        mediaMuxer.start();
        isMuxerStart = true;
    }

    public boolean isMuxerStart() {
        return isMuxerStart;
    }

    public void addMuxerData(MuxerData data) {
        muxerDatas.add(data);
    }

    @Override
    public void run() {
        // 退出前写完队列中的数据
        while (!isExit || !muxerDatas.isEmpty()) {
            try {
                // The timed poll lets the loop recheck isExit every 10 ms instead of blocking on
                // an empty queue.
                MuxerData data = muxerDatas.poll(10, TimeUnit.MILLISECONDS);
                if (data != null) {
                    mediaMuxer.writeSampleData(videoTrackIndex, data.byteBuf, data.bufferInfo);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void exit() {
        // release() ends the encoder loop and waits for it before releasing the codec
        videoThread.release();
        try {
            // isExit is set only after the encoder has finished, so its last samples are queued
            // before run may stop; join then waits for the queue to drain.
            isExit = true;
            join();
        } catch (InterruptedException e) {
            UniLogUtils.e("停止混合器被中断：" + e.toString());
        }
        // MediaMuxer.stop() throws if start() never ran, e.g. when no frame was ever encoded.
        if (isMuxerStart) {
            mediaMuxer.stop();
        }
        mediaMuxer.release();
    }

    /**
     * 一份编码数据：编码器用完缓冲区会立刻收回，所以复制数据和信息
     */
    public static class MuxerData {
        int trackIndex;
        ByteBuffer byteBuf;
        MediaCodec.BufferInfo bufferInfo;

        public MuxerData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
            this.trackIndex = trackIndex;
            // Copies only the valid range: with offset 100 and size 500 the copy holds bytes
            // 100..599 of the source at 0..499, and the new info's offset is 0.
            this.byteBuf = ByteBuffer.allocate(bufferInfo.size);
            // A duplicate moves its own position and limit, leaving the codec's buffer untouched.
            ByteBuffer source = byteBuf.duplicate();
            source.position(bufferInfo.offset);
            source.limit(bufferInfo.offset + bufferInfo.size);
            this.byteBuf.put(source);
            // Flip sets position 0 and limit size so the muxer reads the whole copy.
            this.byteBuf.flip();
            this.bufferInfo = new MediaCodec.BufferInfo();
            this.bufferInfo.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        }
    }
}
