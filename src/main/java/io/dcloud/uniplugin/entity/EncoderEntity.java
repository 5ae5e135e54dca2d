/*
 * One frame waiting for the video encoder, with its watermark and a completion flag.
 */
package io.dcloud.uniplugin.entity;

import android.graphics.Bitmap;

/**
 * 待编码的一帧：帧数据、水印，处理完成后valid为true
 */
public class EncoderEntity {
    public byte[] data;
    public Bitmap waterMark;
    public volatile boolean valid;
}
