/*
 * Static, mutable sizes and video settings that the camera classes read and write; the preview
 * size starts at 1280 by 720 and the frame rate at 25.
 */
package io.dcloud.uniplugin;

/**
 * 相机组件共用的尺寸和视频参数
 */
public class App {
    //相机预览分辨率（相机横向的宽高）
    public static int previewWidth = 1280;
    public static int previewHeight = 720;
    //预览视图的宽高，非high质量的照片按它缩放
    public static int saveWidth;
    public static int saveHeight;
    //页面宽高
    public static int windowWidth;
    public static int windowHeight;
    //视频码率倍数（每像素比特数）、帧率、关键帧间隔（秒）
    public static int bitRate = 1;
    public static int FRAME_RATE = 25;
    public static int IFRAME_INTERVAL = 1;
}
