/*
 * Abstract base of the camera component that keeps the page's props through its @UniComponentProp
 * setters, tracks device orientation into direction, and reports results to the page by wrapping a
 * code and message into an event. It also owns a ring of three preview-frame buffers and builds
 * the photo folder and video file path. videoPath is static, so every instance shares one
 * recording path: getFullPath(2) creates it once and resetFullPath with any type but 1 clears it.
 * initCacheBuffer must run after previewFormat is set, because the buffer size depends on it.
 * Subclasses supply frameRate and bitRate.
 */
package io.dcloud.uniplugin;

import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.PathUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相机组件基类：页面设置的属性、保存路径、预览帧缓存区，结果通过backData回传页面
 */
public abstract class BaseCamera extends UniComponent<FrameLayout> {
    //摄像头：0后置，1前置
    public static int cameraType = 0;
    //水印是否随设备旋转
    public static boolean isAutoRotate = false;
    //录像文件路径，从开始录制到resetFullPath(2)不变
    static String videoPath;

    //预览帧缓存区个数
    private static final int CACHE_BUFFER_COUNT = 3;
    /**
     * Null before initCacheBuffer and after destroyCacheBuffer; otherwise three buffers, each one
     * frame long.
     */
    private byte[][] cacheBuffers;
    /**
     * getCacheBuffer() advances before reading, so the calls after initCacheBuffer return buffers
     * 1, 2, 0, 1, and so on.
     */
    private int cacheBufferIndex = 0;

    //照片质量，high保持原始分辨率
    protected String quality;
    protected boolean isSave2Album = false;
    //是否支持横屏拍照，支持时照片按direction旋转
    protected boolean isAbleLandscape = false;
    //设备方向：normal / left / right / reverse
    protected String direction = "normal";
    protected boolean isSaveOriginalImage = false;
    //压缩等级0-10
    protected int compressLevel = 0;
    protected String imgPreName = "IMG_";
    protected String imageFileName;
    protected String fileSavePath;
    protected String jpgSavePath;
    protected String imageSavePath;
    protected String videoSavePath;
    protected String imageFormat = "JPEG";
    protected boolean isPreviewing = false;
    protected boolean isAutoPreview = true;
    /**
     * Volatile so a write on one thread is seen by reads on others.
     */
    protected volatile boolean isRecording = false;
    //大于0时同时申请录音和存储权限
    protected int isNeedRecordModule = 0;
    protected boolean autoFocus = true;
    protected String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    //预览帧每像素比特数
    protected int previewFormat;
    protected int frameCount;
    protected OrientationEventListener orientationEventListener;

    //水印数据
    protected List<Map<String, Object>> mImageData;
    protected Map<String, Object> mTableData;
    protected List<Map<String, Object>> mTagData;
    protected Map<String, Object> mProjectData;

    public BaseCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        // 设备方向变化时记录拍照方向，与水印旋转的角度范围一致
        orientationEventListener = new OrientationEventListener(instance.getContext()) {
            @Override
            public void onOrientationChanged(int rotation) {
                // Flat or unknown orientation keeps the last direction instead of resetting it.
                if (rotation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Lower bounds are inclusive: 45 gives right, 135 reverse, 225 left, while 315
                // through 359 and 0 through 44 give normal.
                if (rotation >= 45 && rotation < 135) {
                    direction = "right";
                } else if (rotation >= 135 && rotation < 225) {
                    direction = "reverse";
                } else if (rotation >= 225 && rotation < 315) {
                    direction = "left";
                } else {
                    direction = "normal";
                }
            }
        };
        // Enabled in the constructor so direction is tracked from the moment the component exists.
        orientationEventListener.enable();
    }

    public abstract void frameRate(int frameRate);

    public abstract void bitRate(int bitRate);

    @UniComponentProp(name = "quality")
    public void quality(String quality) {
        this.quality = quality;
    }

    @UniComponentProp(name = "isSave2Album")
    public void isSave2Album(boolean isSave2Album) {
        this.isSave2Album = isSave2Album;
    }

    @UniComponentProp(name = "isAbleLandscape")
    public void isAbleLandscape(boolean isAbleLandscape) {
        this.isAbleLandscape = isAbleLandscape;
    }

    @UniComponentProp(name = "isAutoRotate")
    public void isAutoRotate(boolean isAutoRotate) {
        // Writes the static field, so the last value set by any instance applies to all of them.
        BaseCamera.isAutoRotate = isAutoRotate;
    }

    @UniComponentProp(name = "isNeedRecordModule")
    public void isNeedRecordModule(int isNeedRecordModule) {
        this.isNeedRecordModule = isNeedRecordModule;
    }

    @UniComponentProp(name = "imgPreName")
    public void imgPreName(String imgPreName) {
        this.imgPreName = imgPreName;
    }

    /**
     * 回传结果给页面
     */
    public void backData(String event, int code, String message) {
        // For example, backData("onX", 200, "ok") fires onX with params {code: 200, message:
        // "ok"}.
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("message", message);
        fireEvent(event, params);
    }

    /**
     * 初始化预览帧缓存区，每个缓存区为一帧的大小
     */
    public void initCacheBuffer() {
        // Bytes per buffer are width times height times bits per pixel over 8; with previewFormat
        // 12 and the default size that is 1280*720*12/8 = 1382400. A previewFormat of 0 gives
        // empty buffers.
        cacheBuffers = new byte[CACHE_BUFFER_COUNT][App.previewWidth * App.previewHeight * previewFormat / 8];
        cacheBufferIndex = 0;
    }

    /**
     * 已销毁时返回null
     */
    public byte[] getCacheBuffer(int index) {
        // index must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        return cacheBuffers == null ? null : cacheBuffers[index];
    }

    /**
     * 轮流返回下一个缓存区
     */
    public byte[] getCacheBuffer() {
        // Modulo keeps the index in 0..2, so at most three frames are in flight before a buffer is
        // reused.
        cacheBufferIndex = (cacheBufferIndex + 1) % CACHE_BUFFER_COUNT;
        return getCacheBuffer(cacheBufferIndex);
    }

    public void destroyCacheBuffer() {
        // From here getCacheBuffer returns null until initCacheBuffer runs again.
        cacheBuffers = null;
    }

    /**
     * 1：照片的保存目录（fileSavePath）；2：录像文件路径。保存到相册时在公共相册目录，否则在应用自己的目录
     */
    public String getFullPath(int type) {
        String folder = isSave2Album ? PathUtils.getExternalDcimPath() : PathUtils.getExternalAppPicturesPath();
        new File(folder).mkdirs();
        // Type 1 returns the folder itself and stores it; every other type falls through to the
        // video file path.
        if (type == 1) {
            fileSavePath = folder;
            return fileSavePath;
        }
        // The name is built only once per recording, e.g. VID_ plus the current milliseconds with
        // .mp4, and is reused on later calls even if isSave2Album changes.
        if (videoPath == null) {
            videoPath = folder + File.separator + "VID_" + System.currentTimeMillis() + ".mp4";
        }
        return videoPath;
    }

    /**
     * 释放路径，下次拍照或录像重新生成
     */
    public void resetFullPath(int type) {
        // Any type other than 1 clears the shared video path.
        if (type == 1) {
            fileSavePath = null;
        } else {
            videoPath = null;
        }
    }

    /**
     * 水印点击：type 1文字 2图片 4标签，index为同类水印的序号
     */
    public class WaterMarkClickEvent implements View.OnClickListener {
        private final int type;
        private final int index;

        public WaterMarkClickEvent(int type, int index) {
            this.type = type;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // The message is JSON text; type 2 at index 0 sends {"type":2,"index":0}.
            backData("onWaterMarkClick", 200, "{\"type\":" + type + ",\"index\":" + index + "}");
        }
    }
}
