/*
 * Shows a live camera preview on a SurfaceView inside a uni-app native component, overlays
 * watermark views on it, takes photos and hands preview frames to a video muxer while recording.
 * Surface callbacks store the page and surface sizes in the shared App fields and request
 * permissions; once granted, startPreview opens the camera picked by cameraType, sets focus,
 * sizes, exposure and white balance, and registers this object as a buffered preview callback. JS
 * methods change flash, focus, lens, zoom, exposure and compression, either by reopening the
 * preview or by pushing a fresh Camera.Parameters to the open camera. A captured JPEG runs through
 * saveImage, which rotates, scales, can save a copy without watermarks, merges the watermark views
 * and saves to the sandbox or the album, reporting through backData. Touch input drives
 * tap-to-focus, guarded by isFocusing and a 100 ms gap, and two-finger pinch zoom.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.hjq.permissions.XXPermissions;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.util.FileUtil;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.image.WaterMark4Image;
import io.dcloud.uniplugin.view.watermark.project.WaterMark4Project;
import io.dcloud.uniplugin.view.watermark.table.WaterMark4Table;
import io.dcloud.uniplugin.view.watermark.tag.WaterMark4Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Serves as the surface lifecycle listener and the receiver of preview frames. Settings such as
 * cameraType, quality, flashMode, autoFocus, compressLevel, isPreviewing and isRecording are not
 * declared in this class and come from BaseCamera; methods here read and write them as shared
 * component state.
 */
public class LuanQingCamera extends BaseCamera implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Static, so one converter is shared by every instance of the component; surfaceChanged
     * replaces it with a new one each time it runs and onActivityDestroy sets it to null.
     */
    public static Nv21Converter nv21Converter;
    /**
     * Set once, by initComponentHostView or by surfaceCreated, whichever runs first; startPreview
     * hands it to the camera as the display target and onActivityDestroy removes this callback
     * from it.
     */
    private SurfaceHolder mHolder;
    private SurfaceView surfaceView;
    private FrameLayout frameLayout;
    /**
     * Non-null only between a successful Camera.open in startPreview and stopPreview; most JS
     * methods test it and either do nothing or report code 400 when it is null.
     */
    private Camera camera;

    private View mClickFocusView;      //点击聚焦时显示的聚焦框视图

    //预览界面水印根布局
    private RelativeLayout mWaterMarkRootView;

    //图片水印和标签水印视图
    private WaterMark4Image[] waterMark4Images;
    /**
     * Both arrays are indexed by the position of an entry in the data list passed from JS; a slot
     * holds a view only if this class created it for that position.
     */
    private WaterMark4Tag[] waterMark4Tags;

    //水印变更标记
    protected boolean isChangeWaterMark = true;
    //上次添加的水印图片
    protected Bitmap lastWaterMark = null;

    //视频参数
    int frameRate = 25;
    /**
     * The frameRate and bitRate setters also copy their value into static App fields, so whichever
     * component set them last decides what every reader of App sees; sizeLevel is only kept on
     * this instance.
     */
    int bitRate = 1;
    //推流分辨率
    int sizeLevel = 3;

    //无水印原图的保存路径
    protected String originalImageSavePath = "";

    //缩放相关
    private float currentZoom = 1.0f;
    private float maxZoom = 1.0f;
    private float minZoom = 1.0f;
    /**
     * Distance in pixels between the two fingers at the previous pointer event; each move computes
     * the zoom factor from the change against it and then replaces it.
     */
    private float lastFingerSpacing = 0.0f;
    /**
     * True from the moment a second finger goes down until one of the two fingers lifts; move
     * events only zoom while it is set.
     */
    private boolean isZooming = false;

    //对焦相关
    private boolean isFocusing = false;
    /**
     * Wall-clock time in milliseconds of the last tap that was accepted for focusing; a new tap
     * less than 100 ms after it is dropped.
     */
    private long lastFocusTime = 0L;

    /**
     * Only forwards to BaseCamera; the views are built later when the framework calls
     * initComponentHostView.
     */
    public LuanQingCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Built with the no-argument Handler constructor during instance construction, so it runs on
     * the Looper of the constructing thread; showFocusIndicator posts delayed messages with what=1
     * to it to hide the focus frame.
     */
    private FocusViewHideHandler focusViewHideHandler = new FocusViewHideHandler();


    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // The layout is inflated with no parent and only its FrameLayout is returned as the
        // component's host view; the SurfaceView, focus frame and watermark root are looked up
        // inside it.
        View main = LayoutInflater.from(context).inflate(R.layout.main_view, null);
        frameLayout = main.findViewById(R.id.mFrameLayout);
        surfaceView = main.findViewById(R.id.mSurfaceView);

        // 设置触摸监听器，支持点击聚焦和双指缩放
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UniLogUtils.e(">>> 触摸事件: action=" + event.getAction() + ", pointerCount=" + event.getPointerCount() + ", x=" + event.getX() + ", y=" + event.getY());

                // Only gestures with exactly one or two pointers are handled; with three or more
                // nothing happens, though the event is still consumed by the final return.
                if (event.getPointerCount() == 1) {
                    // 单指触摸
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // 点击聚焦功能
                        long currentTime = System.currentTimeMillis();

                        // 正在对焦时忽略点击
                        if (isFocusing) {
                            UniLogUtils.e(">>> 正在对焦中，忽略此次点击");
                            // Returning true consumes the tap, so it is neither re-dispatched nor
                            // able to start a second focus while one is still running.
                            return true;
                        }

                        // 对焦间隔检查，防止过于频繁的对焦
                        if (currentTime - lastFocusTime < 100) {
                            UniLogUtils.e(">>> 对焦间隔太短，忽略此次点击 (间隔: " + (currentTime - lastFocusTime) + "ms)");
                            return true;
                        }

                        UniLogUtils.e(">>> 检测到单指点击，执行手动对焦 (autoFocus设置: " + autoFocus + ")");
                        // The timestamp is stored before the focus starts, so the 100 ms gap is
                        // measured between accepted taps: a tap at 1000 ms is taken, one at 1060
                        // ms is dropped, one at 1120 ms is taken if no focus is running.
                        lastFocusTime = currentTime;
                        // executeDirectAutoFocus raises the flag when it starts a focus and lowers
                        // it when the attempt or its retry finishes; taps are dropped until then.

                        // 执行手动聚焦
                        performSmartFocus(event.getX(), event.getY(), v);
                    }
                } else if (event.getPointerCount() == 2) {
                    // 双指缩放功能
                    switch (event.getActionMasked()) {
                        // The second finger's down event arrives while the pointer count is
                        // already 2, so this sets the baseline spacing that the first move
                        // compares against.
                        case MotionEvent.ACTION_POINTER_DOWN:
                            lastFingerSpacing = getFingerSpacing(event);
                            isZooming = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isZooming) {
                                float currentFingerSpacing = getFingerSpacing(event);
                                // Every 200 px change in spacing is worth 100% of the current zoom
                                // per event: spacing 300 to 400 gives 100/200+1 = 1.5, spacing 400
                                // to 360 gives -40/200+1 = 0.8.
                                float scaleFactor = (currentFingerSpacing - lastFingerSpacing) / 200f + 1;
                                setZoom(scaleFactor);
                                lastFingerSpacing = currentFingerSpacing;
                            }
                            break;
                        // When one finger lifts the event still reports two pointers, so zooming
                        // stops here and resumes only after a new second finger sets a fresh
                        // baseline.
                        case MotionEvent.ACTION_POINTER_UP:
                            isZooming = false;
                            break;
                    }
                }
                // Returning true for every event, including the first down, keeps Android
                // delivering the rest of the gesture (moves and second-finger events) to this
                // listener.
                return true;
            }
        });

        mClickFocusView = main.findViewById(R.id.mClickFocusView);
        mWaterMarkRootView = main.findViewById(R.id.mWaterMarkRootView);

        // The guard keeps the surface callback from being registered twice, since surfaceCreated
        // carries the same check.
        if (mHolder == null) {
            mHolder = surfaceView.getHolder();
            mHolder.addCallback(this);
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：initComponentHostView");
        return frameLayout;
    }


    @Override
    @UniComponentProp(name = "frameRate")
    public void frameRate(int frameRate) {
        // Besides the instance field, the value is written to App.FRAME_RATE for other code that
        // reads the static.
        this.frameRate = frameRate;
        App.FRAME_RATE = frameRate;
    }

    @Override
    @UniComponentProp(name = "bitRate")
    public void bitRate(int bitRate) {
        this.bitRate = bitRate;
        App.bitRate = bitRate;
    }

    @UniComponentProp(name = "sizeLevel")
    public void sizeLevel(int sizeLevel) {
        // Stored only; nothing in this class reads it after the setter.
        this.sizeLevel = sizeLevel;
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // On the normal path the holder was already taken in initComponentHostView, so this only
        // logs; the preview is started from surfaceChanged, not here.
        if (mHolder == null) {
            mHolder = surfaceHolder;
            mHolder.addCallback(this);
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceCreated w=" + App.saveWidth + " h=" + App.saveHeight);
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
        // Surface sizes up to 9 px above common values are snapped back: a height of 1085 becomes
        // 1080, 1925 becomes 1920 and a width of 1088 becomes 1080, while 1090 or more is kept as
        // is.
        if (h > 1080 && h <= 1089) {
            h = 1080;
        }
        if (h > 1920 && h <= 1929) {
            h = 1920;
        }
        if (w > 1080 && w <= 1089) {
            w = 1080;
        }
        //getWeexWidth和getUniHeight获取页面宽高
        App.saveHeight = h;
        App.saveWidth = w;
        App.windowWidth = UniViewUtils.getWeexWidth(mUniSDKInstance.getInstanceId());
        App.windowHeight = UniViewUtils.getUniHeight(mUniSDKInstance.getInstanceId());
        LogUtils.e("最佳 保存的高度 转移角度：" + App.saveHeight + "  " + App.saveWidth + "   app=" + App.windowWidth + ":" + App.windowHeight);

        // Each surface change replaces the static converter, so a rotation or resize leaves the
        // last one built.
        nv21Converter = new Nv21Converter(mUniSDKInstance.getContext());

        // surfaceChanged can run several times for one surface, and this check keeps an open
        // preview from being reopened; when needed, the preview starts later in the permission
        // callback, not during this call.
        if (!isPreviewing) {
            //未预览时申请权限，授权后开启预览
            checkPermission();
        }
        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceChanged -- isPreviewing：" + isPreviewing + "  isAutoPreview：" + isAutoPreview);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        //页面销毁的时候停止录制，停止预览，释放摄像机
        if (isRecording) {
            // Recording is ended first so the muxer is stopped and the video reported while the
            // camera that feeds it frames still exists; stopPreview then releases the camera.
            stopRecord();
        }
        stopPreview();

        UniLogUtils.e("原生相机插件预览视图生命周期：surfaceDestroyed");
    }


    @UniJSMethod
    public void setImageWaterMark(List<Map<String, Object>> mImageData) {
        try {
            // Raising the flag makes the next recorded preview frame re-render the watermark
            // overlay bitmap in onPreviewFrame; every watermark setter does the same.
            isChangeWaterMark = true;
            this.mImageData = mImageData;

            //数据清空，表示要删除图片
            if (mImageData == null || mImageData.size() == 0) {
                // Only views stored in the array are removed, matched by identity, and the array
                // is dropped so the next non-empty list builds a fresh one.
                if (waterMark4Images != null && waterMark4Images.length > 0) {
                    for (int i = 0; i < waterMark4Images.length; i++) {
                        WaterMark4Image waterMark4Image = waterMark4Images[i];
                        if (waterMark4Image != null) {
                            mWaterMarkRootView.removeView(waterMark4Image);
                        }
                    }
                    waterMark4Images = null;
                }
            }
        } catch (Exception e) {
            return;
        }

        // After a clear this returns, so an empty list only removes views and never builds any.
        if (mImageData == null || mImageData.size() == 0) {
            return;
        }

        // The array is sized by the first non-empty list, grows with a longer one and is kept
        // until a clear.
        if (waterMark4Images == null) {
            waterMark4Images = new WaterMark4Image[mImageData.size()];
        } else if (waterMark4Images.length < mImageData.size()) {
            waterMark4Images = Arrays.copyOf(waterMark4Images, mImageData.size());
        }

        for (int i = 0; i < mImageData.size(); i++) {
            // Views are matched to list positions by the tags img0, img1 and so on, so calling
            // again with a list of the same length updates existing views in place; only positions
            // present in the list are touched, and views kept for higher positions from an earlier
            // longer list stay attached.
            WaterMark4Image markImg = mWaterMarkRootView.findViewWithTag("img" + i);
            if (markImg == null) {
                //不存在添加
                waterMark4Images[i] = new WaterMark4Image(mUniSDKInstance.getContext());
                markImg = waterMark4Images[i];
                markImg.setTag("img" + i);
                // The click listener is attached only when the view is created and carries the
                // list position, so a reused view keeps the listener it was given at creation.
                markImg.setOnClickListener(new WaterMarkClickEvent(2, i));
                mWaterMarkRootView.addView(markImg);
            }
            markImg.updateData(mImageData.get(i));
        }
    }

    @UniJSMethod
    public void setTableWaterMark(Map<String, Object> mTableData) {
        // There is one table watermark at most, identified in the root by the tag its
        // getWaterMarkName returns; the clear path removes whatever view newInstance returns for
        // this context.
        this.mTableData = mTableData;
        isChangeWaterMark = true;
        //数据清空，表示要删除
        if (mTableData == null || mTableData.isEmpty()) {
            WaterMark4Table waterMark4Table = WaterMark4Table.newInstance(mUniSDKInstance.getContext());
            mWaterMarkRootView.removeView(waterMark4Table);
            return;
        }

        WaterMark4Table markTable = WaterMark4Table.newInstance(mUniSDKInstance.getContext());
        markTable.setTag(markTable.getWaterMarkName());

        //判断是否已经在预览图上添加水印，不存在则添加
        if (mWaterMarkRootView.findViewWithTag(markTable.getWaterMarkName()) == null) {
            mWaterMarkRootView.addView(markTable);
        }
        //更新数据，水印数据更新在WaterMark类内部实现
        markTable.updateData(mTableData);
    }

    @UniJSMethod
    public void setTagWaterMark(List<Map<String, Object>> mTagData) {
        // Follows the same flow as setImageWaterMark, with WaterMark4Tag views tagged tag0, tag1
        // and so on.
        this.mTagData = mTagData;
        isChangeWaterMark = true;

        try {
            //数据清空，表示要删除标签
            if (mTagData == null || mTagData.size() == 0) {
                if (waterMark4Tags != null && waterMark4Tags.length > 0) {
                    for (int i = 0; i < waterMark4Tags.length; i++) {
                        WaterMark4Tag waterMark4Tag = waterMark4Tags[i];
                        if (waterMark4Tag != null) {
                            mWaterMarkRootView.removeView(waterMark4Tag);
                        }
                    }
                    waterMark4Tags = null;
                }
            }
        } catch (Exception e) {
            return;
        }

        if (mTagData == null || mTagData.size() == 0) {
            return;
        }

        // The array is sized by the first non-empty list, grows to fit a longer one and is kept
        // until a clear sets it to null.
        if (waterMark4Tags == null) {
            waterMark4Tags = new WaterMark4Tag[mTagData.size()];
        } else if (waterMark4Tags.length < mTagData.size()) {
            waterMark4Tags = Arrays.copyOf(waterMark4Tags, mTagData.size());
        }

        for (int i = 0; i < mTagData.size(); i++) {
            WaterMark4Tag markTag = mWaterMarkRootView.findViewWithTag("tag" + i);
            if (markTag == null) {
                //不存在添加
                waterMark4Tags[i] = new WaterMark4Tag(mUniSDKInstance.getContext());
                markTag = waterMark4Tags[i];
                markTag.setTag("tag" + i);
                markTag.setOnClickListener(new WaterMarkClickEvent(4, i));
                mWaterMarkRootView.addView(markTag);
            }
            markTag.updateData(mTagData.get(i));
        }
    }

    @UniJSMethod
    public void setTextWaterMark(Map<String, Object> mProjectData) {
        // Works like setTableWaterMark, except that the click listener is attached only when the
        // project view is added for the first time.
        this.mProjectData = mProjectData;
        isChangeWaterMark = true;
        //数据清空，表示要删除
        if (mProjectData == null || mProjectData.isEmpty()) {
            WaterMark4Project waterMark4Project = WaterMark4Project.newInstance(mUniSDKInstance.getContext());
            mWaterMarkRootView.removeView(waterMark4Project);
            return;
        }

        WaterMark4Project markProject = WaterMark4Project.newInstance(mUniSDKInstance.getContext());
        markProject.setTag(markProject.getWaterMarkName());

        //判断是否已经在预览图上添加水印，不存在则添加并设置点击监听
        if (mWaterMarkRootView.findViewWithTag(markProject.getWaterMarkName()) == null) {
            mWaterMarkRootView.addView(markProject);
            markProject.setOnClickListener(new WaterMarkClickEvent(1, 0));
        }
        //更新数据，水印数据更新在WaterMark类内部实现
        markProject.updateData(mProjectData);
    }



    /**
     * 写图片到磁盘
     *
     * @param data
     */
    public void saveImage(byte[] data) {
        // Takes the JPEG bytes from the picture callback and runs them through rotation, scaling
        // and mirroring, optional original copy, watermark merge, orientation fix, naming and
        // saving; any exception in these steps ends in an onReceiveInfo report with code 2004
        // instead of onTakePhotoSuccess.
        try {
            // data数据就是相机拍照后得到的数据
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1; // 调整比例 值越大越小
            options.inPreferredConfig = Bitmap.Config.ARGB_8888; // 颜色位数
            // A sample size of 1 decodes at full resolution and ARGB_8888 uses 4 bytes per pixel,
            // so a 4000x3000 photo takes about 48 MB here; decodeByteArray returns null for data
            // it cannot decode, which fails at the getWidth call below.
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            LogUtils.e("1保存照片的尺寸  w=" + decoded.getWidth() + " h=" + decoded.getHeight());

            // 横向照片（宽>=高）旋转90度变为竖向，竖向照片不旋转
            Matrix matrix = new Matrix();

            // Landscape-shaped frames are turned upright: 4000x3000 becomes 3000x4000; a square
            // frame is also rotated because the test is greater than or equal.
            if (decoded.getWidth() >= decoded.getHeight()) {
                matrix.postRotate(90);
                UniLogUtils.e("保存照片调试-> 照片横向，应用90度旋转");
            } else {
                UniLogUtils.e("保存照片调试-> 照片竖向，不旋转");
            }

            Bitmap bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            // The matrix is replaced so the second pass holds only scaling and mirroring; the
            // rotation is already baked into bitmap.
            matrix = new Matrix();
            LogUtils.e("2保存照片的尺寸  w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());

            //适应调整分辨率
            float zoom;
            // In high mode the photo keeps the rotated decoded size; the front camera (cameraType
            // 1) is flipped with postScale(-1, 1), which mirrors left to right.
            if ("high".equals(quality)) {
                // High质量模式：保持原始分辨率，不进行缩放
                zoom = 1.0f;
                UniLogUtils.e("High质量模式：保持原始照片分辨率 " + bitmap.getWidth() + "x" + bitmap.getHeight());
                // 但是需要处理镜像
                if (cameraType == 1) {
                    matrix.postScale(-1f, 1f);
                    UniLogUtils.e("应用镜像翻转");
                }
            } else {
                // 其他质量模式按保存尺寸等比缩放
                float scaleX = (float)App.saveWidth / bitmap.getWidth();
                float scaleY = (float)App.saveHeight / bitmap.getHeight();

                // 使用较小的缩放比例，保证整张图片在保存尺寸之内
                zoom = Math.min(scaleX, scaleY);

                // 计算缩放后的尺寸（仅用于日志）
                int scaledWidth = Math.round(bitmap.getWidth() * zoom);
                int scaledHeight = Math.round(bitmap.getHeight() * zoom);

                UniLogUtils.e("标准模式 原始尺寸：" + bitmap.getWidth() + " : " + bitmap.getHeight() + "  缩放后尺寸：" + scaledWidth + ":" + scaledHeight);

                matrix.postScale(zoom, zoom);
                UniLogUtils.e("应用等比缩放：" + zoom);

                if (cameraType == 1) {
                    // In this branch the front camera is flipped with postScale(1, -1), which
                    // mirrors top to bottom.
                    matrix.postScale(1f, -1f);
                    UniLogUtils.e("应用镜像翻转");
                }
            }

            LogUtils.e("3保存照片的尺寸  w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());

            // 检查matrix是否有变换，如果没有变换则使用原图
            Bitmap finalBitmap;
            // An identity matrix only occurs in high mode with the back camera, and then no second
            // full-size copy is made.
            if (!matrix.isIdentity()) {
                // 有变换，需要处理
                finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else {
                // 无变换，直接使用原图
                finalBitmap = bitmap;
            }

            LogUtils.e("4保存照片的尺寸  w=" + finalBitmap.getWidth() + " h=" + finalBitmap.getHeight());

            // 保存原图（如果开启）
            if (isSaveOriginalImage) {
                UniLogUtils.e("保存照片调试-> 开始保存无水印原图");
                saveOriginalImage(finalBitmap);
            }

            // 进行水印的图片合并
            ImageUtil.mergeWaterMark2Photo(finalBitmap, mWaterMarkRootView);
            UniLogUtils.e("保存照片调试-> 第一次旋转后尺寸: " + finalBitmap.getWidth() + "x" + finalBitmap.getHeight());

            // With landscape support, direction decides the turn: left -90, right 90, reverse 180,
            // normal none; any other value passes an identity matrix and logs 0 degrees.
            if (isAbleLandscape) {
                // 支持横屏拍照时，根据direction旋转图片
                UniLogUtils.e("保存照片调试-> 支持横屏拍照，direction: " + direction);

                int rotationAngle = 0;

                // 如果direction为normal，不进行任何旋转
                if ("normal".equals(direction)) {
                    UniLogUtils.e("保存照片调试-> direction为normal，不进行横屏旋转");
                } else {
                    Matrix rotatedMatrix = new Matrix();

                    // 根据direction设置旋转方向
                    if ("left".equals(direction)) {
                        rotatedMatrix.setRotate(-90);
                        rotationAngle = -90;
                        UniLogUtils.e("保存照片调试-> 向左横屏，应用-90度旋转");
                    } else if ("right".equals(direction)) {
                        rotatedMatrix.setRotate(90);
                        rotationAngle = 90;
                        UniLogUtils.e("保存照片调试-> 向右横屏，应用90度旋转");
                    } else if ("reverse".equals(direction)) {
                        rotatedMatrix.setRotate(180);
                        rotationAngle = 180;
                        UniLogUtils.e("保存照片调试-> 倒立，应用180度旋转");
                    }

                    UniLogUtils.e("保存照片调试-> 应用横屏旋转: " + rotationAngle + "度");
                    finalBitmap = Bitmap.createBitmap(finalBitmap, 0, 0, finalBitmap.getWidth(), finalBitmap.getHeight(), rotatedMatrix, true);
                    UniLogUtils.e("保存照片调试-> 横屏旋转后尺寸: " + finalBitmap.getWidth() + "x" + finalBitmap.getHeight());
                }

            } else {
                // 不支持横屏但需要适配水印层旋转
                UniLogUtils.e("保存照片调试-> 不支持横屏拍照或isAbleLandscape为false");

                // 检查水印层的旋转状态，使保存的图片与预览一致
                if (mWaterMarkRootView != null && mWaterMarkRootView.getChildCount() > 0) {
                    // 获取第一个水印视图的旋转角度来判断整体旋转状态
                    View firstView = mWaterMarkRootView.getChildAt(0);
                    if (firstView != null) {
                        float rotation = firstView.getRotation();
                        UniLogUtils.e("保存照片调试-> 检测到水印旋转角度: " + rotation);

                        // Without landscape support, the rotation of the first child of the
                        // watermark root stands for the whole overlay: 90 turns the photo -90 and
                        // 270 turns it 90, while any other angle, including 0 and 180, leaves it
                        // as is; the compare is exact on floats.
                        if (rotation == 90f || rotation == 270f) {
                            // 图片需要旋转以匹配水印的朝向
                            Matrix rotatedMatrix = new Matrix();
                            int rotationAngle = 0;

                            if (rotation == 90f) {
                                rotatedMatrix.setRotate(-90);
                                rotationAngle = -90;
                            } else if (rotation == 270f) {
                                rotatedMatrix.setRotate(90);
                                rotationAngle = 90;
                            }

                            finalBitmap = Bitmap.createBitmap(finalBitmap, 0, 0, finalBitmap.getWidth(), finalBitmap.getHeight(), rotatedMatrix, true);
                            UniLogUtils.e("保存照片调试-> 根据水印状态应用旋转: " + rotationAngle + "度");
                            UniLogUtils.e("保存照片调试-> 根据水印调整后尺寸: " + finalBitmap.getWidth() + "x" + finalBitmap.getHeight());
                        }
                    }
                }
            }

            // 保存图片时，文件名
            imageFileName = imgPreName + System.currentTimeMillis();

            // uri或文件的完整路径
            jpgSavePath = fileSavePath + File.separator + imageFileName + ".jpg";

            UniLogUtils.e("自定义图片文件名：" + imageFileName);
            UniLogUtils.e("自定义图片路径：" + jpgSavePath);

            // 计算保存质量
            int saveQuality;
            // Level 0 gives 100, which is also what calculateCompressQuality returns for 0, so
            // both branches agree on the default.
            if (compressLevel == 0) {
                // 默认压缩等级使用100%质量
                saveQuality = 100;
                UniLogUtils.e("默认压缩: 使用优化质量 100%");
            } else {
                // 自定义压缩：根据压缩等级计算保存质量
                saveQuality = calculateCompressQuality(compressLevel);
                UniLogUtils.e("自定义压缩: 等级 " + compressLevel + " -> 质量 " + saveQuality + "%");
            }

            // Sandbox saving does not use jpgSavePath. Album saving picks its helper by API level,
            // where Q is Android 10.
            UniLogUtils.e("保存照片调试-> 使用质量: " + saveQuality + "%");

            // 保存到沙盒内或者相册（使用统一的高质量保存方法）
            if (!isSave2Album) {
                // 会把文件保存到沙盒里面(默认保存文件)
                imageSavePath = FileUtil.saveSandBoxHighQuality(finalBitmap, saveQuality);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Android Q以下版本使用高质量保存方法
                    imageSavePath = FileUtil.saveFileUnderAndroidQHighQuality(mUniSDKInstance.getContext(), finalBitmap, imageFileName, imageFormat, jpgSavePath, isSave2Album, saveQuality);
                } else {
                    // Android Q及以上版本使用高质量保存方法
                    imageSavePath = FileUtil.saveFileOnAndroidQHighQuality(mUniSDKInstance.getContext(), jpgSavePath, imageFileName, finalBitmap, isSave2Album, saveQuality);
                }
            }

            UniLogUtils.e("保存照片调试-> 照片保存完成，保存路径: " + imageSavePath);

            // 记录保存结果和文件大小
            logImageSaveResults(imageSavePath);

            String successMessage;
            if (compressLevel == 0) {
                successMessage = "拍照成功，图片保存成功！ (优化压缩: " + saveQuality + "%, 文件大小已优化)";
            } else {
                successMessage = "拍照成功，图片保存成功！ (压缩等级: " + compressLevel + ", 质量: " + saveQuality + "%)";
            }

            // 如果开启了保存原图，在消息中提示
            if (isSaveOriginalImage && !originalImageSavePath.isEmpty()) {
                successMessage += " 同时保存了无水印原图，路径：" + originalImageSavePath;
            }

            // Success is reported before finalBitmap is recycled; nothing after this line draws
            // from the bitmap.
            backData("onTakePhotoSuccess", 200, successMessage);
            LogUtils.e("6保存照片的尺寸  w=" + finalBitmap.getWidth() + " h=" + finalBitmap.getHeight());

            if (finalBitmap != null && !finalBitmap.isRecycled()) {
                // 一定要回收
                finalBitmap.recycle();
            }

        } catch (Exception e) {
            UniLogUtils.e("拍照保存出现异常：" + e.toString());
            // Errors go to onReceiveInfo with code 2004, not to onTakePhotoSuccess, so JS must
            // listen on both to learn how a shot ended.
            backData("onReceiveInfo", 2004, "拍照图片保存失败:[" + e.toString() + "]");
            e.printStackTrace();
        }
    }

    /**
     * 保存无水印原图
     * @param bitmap 无水印的原始图片
     */
    private void saveOriginalImage(Bitmap bitmap) {
        // Rotates and saves an immutable copy of the scaled, mirrored photo with the same
        // orientation rules as saveImage; its failure is only logged and does not stop the main
        // save.
        try {
            // 创建无水印的原图（不包含水印合并）
            Bitmap originalBitmap = bitmap.copy(bitmap.getConfig(), false);
            UniLogUtils.e("保存原图调试-> 复制原图尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());

            // 应用与正常保存相同的旋转逻辑
            if (isAbleLandscape) {
                UniLogUtils.e("保存原图调试-> 支持横屏拍照，direction: " + direction);

                int rotationAngle = 0;

                // 如果direction为normal，不进行任何旋转
                if ("normal".equals(direction)) {
                    UniLogUtils.e("保存原图调试-> direction为normal，不进行横屏旋转");
                } else {
                    Matrix rotatedMatrix = new Matrix();

                    // 根据direction设置旋转方向
                    if ("left".equals(direction)) {
                        rotatedMatrix.setRotate(-90);
                        rotationAngle = -90;
                        UniLogUtils.e("保存原图调试-> 向左横屏，应用-90度旋转");
                    }

                    if ("right".equals(direction)) {
                        rotatedMatrix.setRotate(90);
                        rotationAngle = 90;
                        UniLogUtils.e("保存原图调试-> 向右横屏，应用90度旋转");
                    }

                    if ("reverse".equals(direction)) {
                        rotatedMatrix.setRotate(180);
                        rotationAngle = 180;
                        UniLogUtils.e("保存原图调试-> 倒立，应用180度旋转");
                    }

                    UniLogUtils.e("保存原图调试-> 应用横屏旋转: " + rotationAngle + "度");
                    originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), rotatedMatrix, true);
                    UniLogUtils.e("保存原图调试-> 横屏旋转后尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
                }
            } else {
                // 不支持横屏的逻辑也要应用到原图
                UniLogUtils.e("保存原图调试-> 不支持横屏拍照或isAbleLandscape为false");
                if (mWaterMarkRootView != null && mWaterMarkRootView.getChildCount() > 0) {
                    View firstView = mWaterMarkRootView.getChildAt(0);
                    if (firstView != null) {
                        float rotation = firstView.getRotation();
                        UniLogUtils.e("保存原图调试-> 检测到水印旋转角度: " + rotation);

                        // Uses the same first-child rotation rule as saveImage so the original and
                        // the watermarked photo come out with the same orientation.
                        if (rotation == 90f || rotation == 270f) {
                            Matrix rotatedMatrix = new Matrix();
                            int rotationAngle = 0;

                            if (rotation == 90f) {
                                rotatedMatrix.setRotate(-90);
                                rotationAngle = -90;
                            } else if (rotation == 270f) {
                                rotatedMatrix.setRotate(90);
                                rotationAngle = 90;
                            }

                            originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), rotatedMatrix, true);
                            UniLogUtils.e("保存原图调试-> 根据水印状态应用旋转: " + rotationAngle + "度");
                            UniLogUtils.e("保存原图调试-> 根据水印调整后尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
                        }
                    }
                }
            }

            // 生成原图文件名
            String originalFileName = imgPreName + System.currentTimeMillis() + "_original";
            // 原图的目标路径，与照片在同一目录
            String originalSavePath = fileSavePath + File.separator + originalFileName + ".jpg";
            UniLogUtils.e("保存原图调试-> 开始保存原图，文件名: " + originalFileName);

            // 计算原图的压缩质量（使用相同的压缩策略）
            int originalQuality = calculateCompressQuality(compressLevel);
            UniLogUtils.e("保存原图调试-> 原图压缩等级: " + compressLevel + ", 压缩质量: " + originalQuality + "%");

            if (!isSave2Album) {
                // 保存到沙盒
                originalImageSavePath = FileUtil.saveSandBoxHighQuality(originalBitmap, originalQuality);
                UniLogUtils.e("保存原图调试-> 原图保存到沙盒: " + originalImageSavePath);
            } else {
                // 保存到相册
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    originalImageSavePath = FileUtil.saveFileUnderAndroidQHighQuality(mUniSDKInstance.getContext(), originalBitmap, originalFileName, imageFormat, originalSavePath, isSave2Album, originalQuality);
                } else {
                    originalImageSavePath = FileUtil.saveFileOnAndroidQHighQuality(mUniSDKInstance.getContext(), originalSavePath, originalFileName, originalBitmap, isSave2Album, originalQuality);
                }
                UniLogUtils.e("保存原图调试-> 原图保存到相册: " + originalImageSavePath);
            }

            UniLogUtils.e("保存原图调试-> 无水印原图保存成功: " + originalImageSavePath);

            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }

        } catch (Exception e) {
            UniLogUtils.e("保存无水印原图出现异常：" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 检查权限
     */
    public void checkPermission() {
        String[] permissions;
        // When isNeedRecordModule is above 0, audio and storage are requested along with the
        // camera so recording can start later without another prompt.
        if(isNeedRecordModule>0){
            // 需要录制模块时同时申请录音和存储权限
            permissions = new String[]{
                    "android.permission.CAMERA",
                    "android.permission.RECORD_AUDIO",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            };
        }else{
            permissions = new String[]{
                    "android.permission.CAMERA"
            };
        }

        XXPermissions.with(mUniSDKInstance.getContext())
                .permission(permissions)
                .request((granted, isAll) -> {
                    UniLogUtils.e("权限--->" + isAll + "  " + granted.toString());
                    // The preview starts only if every requested permission is granted; a partial
                    // grant sends nothing back to JS and leaves the preview closed.
                    if (isAll) {
                        startPreview();
                    }
                });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Called for each preview frame once startPreview registers this object with
        // setPreviewCallbackWithBuffer; frames are forwarded only while isRecording is set.
        if (isRecording) {
            //要进行推流或者录制视频，要返回视频帧的数据
            if (data == null) {
                return;
            }
            // The overlay bitmap is rendered only after a watermark setter raised the flag, then
            // reused for every later frame until the next change; an empty root yields null so
            // frames go out without a watermark.
            if (isChangeWaterMark) {
                isChangeWaterMark = false;
                if (mWaterMarkRootView.getChildCount() > 0) {
                    lastWaterMark = ImageUtil.viewToBitmap4Video(mWaterMarkRootView);
                } else {
                    // 水印全部清除后，之后的帧不再带水印
                    lastWaterMark = null;
                }
            }
            // 把捕获到的每一帧图片数据传递给子线程的MediaMuxerThread类
            MediaMuxerThread.addVideoFrameData(data, lastWaterMark);
            //把不用的缓存传回Camera回调中，使得下一帧图片数据能够回调回来
            camera.addCallbackBuffer(getCacheBuffer());
        } else {
            //不录制视频，只拍照，不需要对视频帧进行处理
            camera.addCallbackBuffer(getCacheBuffer(0));
        }
    }


    /**
     * Can be called any number of times: the flag is cleared and the camera, if open, is detached,
     * stopped, released and set to null so later null checks see it as closed.
     */
    private void stopPreview() {
        if (isPreviewing) {
            isPreviewing = false;
        }
        if (camera != null) {
            // 将Camera回调清空
            camera.setPreviewCallback(null);
            // 停止预览
            camera.stopPreview();
            // 释放相机
            camera.release();
            camera = null;
            UniLogUtils.e("原生相机插件 停止预览：stopPreview");
        }
    }

    /**
     * 开启相机预览界面
     */
    private void startPreview() {
        // The previous camera is released first, since the same camera cannot be opened twice;
        // isPreviewing is set before opening and only the final try block resets it on failure.
        stopPreview();
        isPreviewing = true;
        //打开cameraType指定的摄像头
        camera = Camera.open(cameraType);
        //设置预览旋转角度
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        // 设置预览帧数据的格式为NV21
        parameters.setPreviewFormat(ImageFormat.NV21);

        // The surface height is passed before its width; the result's width is then used as the
        // long edge when the surface height is computed below.
        Camera.Size best = Utils.getOptimalSizeByBest(parameters, App.saveHeight, App.saveWidth);
        UniLogUtils.e("最佳分辨率：" + best.width + "  " + best.height);
        App.previewWidth = best.width;
        App.previewHeight = best.height;

        // 设置对焦模式
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        UniLogUtils.e("设备支持的对焦模式: " + supportedFocusModes.toString());
        UniLogUtils.e("当前autoFocus设置: " + autoFocus);

        // 首先根据autoFocus参数设置基础对焦模式
        if (autoFocus) {
            // 开启自动对焦时，优先使用连续对焦模式
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                UniLogUtils.e("✓ 设置连续视频对焦模式");
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                UniLogUtils.e("✓ 设置连续拍照对焦模式");
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                UniLogUtils.e("✓ 设置自动对焦模式");
            }
        } else {
            // 关闭自动对焦
            // 优先级：FIXED(固定对焦) > INFINITY(远焦) > AUTO(只在调用autoFocus时对焦)
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                UniLogUtils.e("✓ 设置固定对焦模式（禁用自动对焦）");
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                UniLogUtils.e("✓ 设置无穷远对焦模式（禁用自动对焦）");
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // 如果设备不支持固定对焦，使用自动对焦模式
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                UniLogUtils.e("! 设备不支持固定对焦，使用自动对焦模式");
            }
        }

        // The recording hint is set whether or not recording is planned.
        parameters.setRecordingHint(true);

        // 设置闪光灯
        if (cameraType == 0) {
            // 后置才能设置闪光灯
            parameters.setFlashMode(flashMode);
        }

        RelativeLayout.LayoutParams surfaceViewParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        // The surface is sized to the preview aspect at full screen width, multiplied before
        // dividing in integers: width 1080 with preview 1920x1080 gives 1080*1920/1080 = 1920 px.
        surfaceViewParams.height = ScreenUtils.getAppScreenWidth() * App.previewWidth / App.previewHeight;
        surfaceView.setLayoutParams(surfaceViewParams);

        parameters.setPreviewSize(App.previewWidth, App.previewHeight);
        UniLogUtils.e("设置XX预览分辨率：" + App.previewWidth + "  " + App.previewHeight);

        // The picture size is chosen from the preview size and the quality setting, so photo
        // resolution follows the preview aspect chosen above.
        Camera.Size size = Utils.getOptimalPictureSize(parameters, App.previewWidth, App.previewHeight, quality);
        UniLogUtils.e("设置XX最佳照片分辨率：" + size.width + "  " + size.height);
        parameters.setPictureSize(size.width, size.height);

        // 优化相机参数以提高清晰度和稳定性
        optimizeCameraParameters(parameters);

        //设置白平衡值，防止偏色
        List<String> whiteBalanceModes = parameters.getSupportedWhiteBalance();
        if (whiteBalanceModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            UniLogUtils.e("支持白平衡，并设置为自动");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        } else if (whiteBalanceModes.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
            UniLogUtils.e("不支持白平衡，并设置白天模式");
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        }

        // 智能曝光控制
        setupSmartExposureControl(parameters);


        try {
            // 获取一个像素点所占的比特数
            previewFormat = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            // 应用参数
            camera.setParameters(parameters);
            // 设置预览显示
            camera.setPreviewDisplay(mHolder);

            // 初始化缓存区 - 为录制视频做准备
            initCacheBuffer();

            // 将当前的索引的缓存区传入（等同于通知摄像机捕获的每一帧图片数据都传给该缓存区）
            camera.addCallbackBuffer(getCacheBuffer(0));
            camera.setPreviewCallbackWithBuffer(this);

            // 开启Camera预览,这样surfaceView就能收到图像数据
            camera.startPreview();
        } catch (Exception exp) {
            exp.printStackTrace();
            UniLogUtils.e("摄像头模式发生异常：" + exp.toString());
            // On failure only the flag is cleared, so a later surfaceChanged or startPreviewByUser
            // will try to open the preview again.
            isPreviewing = false;
        }

    }

    /**
     * 拍照（异步方法）
     * --------- 拍照相关代码 ---------------
     */
    @UniJSMethod
    public void takePhoto() {
        // No photo is taken without a running preview; JS gets code 400 with instructions instead.
        if (!isPreviewing) {
            backData("onReceiveInfo", 400, "请先开启预览，自动模式下插件会自行控制，手动模式下需自行调用startPreviewByUser()方法");
            return;
        }

        // With no open camera nothing happens and no callback is sent.
        if (camera != null) {
            // 检查权限
            String[] permissions;
            // Storage permission is requested only when photos go to the album; sandbox saving
            // needs only the camera.
            if (isSave2Album) {
                permissions = new String[]{
                        "android.permission.CAMERA",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                };
            } else {
                permissions = new String[]{
                        "android.permission.CAMERA"
                };
            }

            XXPermissions.with(mUniSDKInstance.getContext())
                    .permission(permissions)
                    .request((granted, isAll) -> {
                        UniLogUtils.e("权限--->" + isAll + "  " + granted.toString());
                        if (isAll) {
                            // 取得保存图片路径
                            getFullPath(1);

                            // 设置快门事件监听器
                            Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
                                public void onShutter() {
                                    backData("onReceiveInfo", 200, "拍照快门已按下");
                                    Log.d("照相", "按下快门");
                                }
                            };

                            // 设置照片数据处理器 - 收到JPEG图片的字节数组
                            Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
                                public void onPictureTaken(byte[] data, Camera camera) {
                                    backData("onReceiveInfo", 200, "拍照的相片数据已经收到，等待进行保存处理保存");

                                    // 开启预览
                                    camera.startPreview();

                                    // 保存图片
                                    saveImage(data);
                                    // 释放给拍照线程去使用
                                    resetFullPath(1);
                                    Log.d("照相", "拍照了");
                                }
                            };

                            try {
                                // 拍照前设置降噪参数以适应当前缩放级别
                                Camera.Parameters parameters = camera.getParameters();
                                // currentZoom is truncated, so 1.5 passes 1 and
                                // applyNoiseReduction does nothing, while the float test below
                                // still turns on the two denoise keys; they are set only when the
                                // device already reports them.
                                applyNoiseReduction(parameters, (int)currentZoom);
                                // 在支持的设备上开启硬件降噪功能
                                if (currentZoom > 1.0f) {
                                    if (parameters.get("wavelet-denoise") != null) {
                                        parameters.set("wavelet-denoise", "on");
                                    }
                                    if (parameters.get("raw-denoise") != null) {
                                        parameters.set("raw-denoise", "on");
                                    }
                                }
                                camera.setParameters(parameters);
                            } catch (Exception e) {
                                UniLogUtils.e("拍照前设置降噪参数失败：" + e.toString());
                            }

                            // 传入参数，进行拍照 - 第一个参数快门事件
                            camera.takePicture(shutterCallback, null, pictureCallback);
                        }
                    });
        }
    }

    /**
     * 开启视频录制--------- 录制视频相关代码 ---------------
     */
    @UniJSMethod
    public void startRecord() {

        // Recording needs camera, audio and storage each time; on full grant, buffers are rebuilt
        // and buffer 0 is queued, the path is fetched and the muxer started, and isRecording is
        // raised last so onPreviewFrame forwards frames only after the muxer is running.
        XXPermissions.with(mUniSDKInstance.getContext()).permission(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"}).request((granted, isAll) -> {
            UniLogUtils.e("权限--->" + isAll + "  " + granted.toString());
            if (isAll) {
                // 初始化缓存区
                initCacheBuffer();
                frameCount = 0;
                camera.addCallbackBuffer(getCacheBuffer(0));

                backData("onReceiveInfo", 200, "开始录像");
                // 取得保存视频路径
                getFullPath(2);
                MediaMuxerThread.startMuxer();
                // 开启录制状态
                isRecording = true;
            }
        });
    }

    /**
     * 停止录制
     */
    @UniJSMethod
    public void stopRecord() {
        // 停止录制
        isRecording = false;
        // 回收缓存区
        destroyCacheBuffer();
        // 释放资源
        MediaMuxerThread.stopMuxer();
        // 获取视频保存路径
        videoSavePath = getFullPath(2);
        UniLogUtils.e("视频保存成功路径：" + videoSavePath);
        // 更新媒体库
        if (isSave2Album) {
            FileUtil.scanMediaFile(mUniSDKInstance.getContext(), videoSavePath);
        }
        File file = new File(videoSavePath);
        long length = file.length();
        UniLogUtils.e("写入数据 结束录制：文件大小= "+length+"字节，"+(length /1024/1024.0)+" MB");
        // 释放给拍照线程去使用
        resetFullPath(2);
        backData("onRecordSuccess", 200, "录制视频保存成功！");

    }

    /**
     * 开启自动对焦模式
     * --------- 对焦相关代码 ---------------
     */
    @UniJSMethod
    public void openAutoFocus() {
        // Focus mode is chosen only in startPreview, so the flag change takes effect by reopening
        // the camera; this path does not ask for permissions again.
        autoFocus = true;
        startPreview();
        backData("onReceiveInfo", 200, "设置为自动对焦");
    }

    /**
     * 关闭自动对焦模式
     */
    @UniJSMethod
    public void closeAutoFocus() {
        autoFocus = false;
        startPreview();
        backData("onReceiveInfo", 200, "关闭自动对焦");
    }


    /**
     * 使用前置摄像机
     * --------- 换摄像机相关代码 ---------------
     */
    @UniJSMethod
    public void openFront() {
        // Switching lens reopens the camera with id 1; the new camera comes up at the current zoom
        // parameters of that device, not at currentZoom.
        cameraType = 1;
        startPreview();
        backData("onReceiveInfo", 200, "打开前置摄像头");
    }

    /**
     * 使用后置摄像机
     */
    @UniJSMethod
    public void openBack() {
        cameraType = 0;
        startPreview();
        backData("onReceiveInfo", 200, "打开后置摄像头");
    }

    /**
     * 开启摄像闪光灯
     * --------- 闪光灯相关代码 ---------------
     * @param flashMode 闪光灯模式,无传参默认为常开
     */
    @UniJSMethod
    public void openFlash(String flashMode) {
        // A null argument from JS means FLASH_MODE_ON; the mode is applied when startPreview
        // reopens the camera, and only for the back camera.
        this.flashMode = flashMode == null ? Camera.Parameters.FLASH_MODE_ON : flashMode;
        startPreview();
        backData("onReceiveInfo", 200, "开启拍照时的闪光灯类型：" + this.flashMode);
    }

    /**
     * 关闭摄像闪光灯
     */
    @UniJSMethod
    public void closeFlash() {
        // Like openFlash, the change reaches the camera only through the reopen.
        flashMode = Camera.Parameters.FLASH_MODE_OFF;
        startPreview();
        backData("onReceiveInfo", 200, "关闭拍照时的闪光灯");
    }

    /**
     * 手动开启相机预览
     * --------- 手动预览模式相关代码 ---------------
     */
    @UniJSMethod
    public void startPreviewByUser() {
        // When not previewing, permissions are requested and the preview starts only after they
        // are granted, so the 200 reply here does not mean the camera is already open.
        if (!isPreviewing) {
            // 申请权限，授权后开启预览
            checkPermission();
            backData("onReceiveInfo", 200, "手动预览模式：自动申请所需权限并在授权后启动预览");
        } else {
            backData("onReceiveInfo", 200, "当前已是预览状态，无需重复开启");
        }
    }

    /**
     * 手动停止相机预览
     */
    @UniJSMethod
    public void stopPreviewByUser() {
        if (isPreviewing) {
            // Releases the camera; a later surfaceChanged or startPreviewByUser reopens it.
            stopPreview();
            backData("onReceiveInfo", 200, "手动预览模式：用户主动停止预览");
        } else {
            backData("onReceiveInfo", 200, "当前不是预览状态，无需停止预览");
        }
    }

    /**
     * 设置是否保存无水印原图
     * --------- 保存原图相关代码 ---------------
     * @param isSaveOriginalImage 是否保存无水印的原图
     *                           true-保存无水印原图 false-不保存，只保存带水印的图片
     */
    @UniJSMethod
    public void setSaveOriginalImage(boolean isSaveOriginalImage) {
        // Read by saveImage at capture time, so it applies to the next photo taken.
        this.isSaveOriginalImage = isSaveOriginalImage;
        backData("onReceiveInfo", 200, "设置保存原图: " + isSaveOriginalImage);
        UniLogUtils.e("JS设置是否保存原图: " + isSaveOriginalImage);
    }

    /**
     * 通过回调返回最后一次拍照保存的无水印原图路径
     */
    @UniJSMethod
    public void getOriginalImagePath() {
        // An empty path gives code 400; the field is reset to empty only in onActivityDestroy.
        if (!originalImageSavePath.isEmpty()) {
            backData("onGetOriginalImagePath", 200, originalImageSavePath);
            UniLogUtils.e("返回原图路径: " + originalImageSavePath);
        } else {
            backData("onGetOriginalImagePath", 400, "原图路径为空，可能没有保存原图或保存失败");
        }
    }


    /**
     * 根据压缩等级计算保存质量
     * --------- 压缩处理方法 ---------------
     * @param level 压缩等级 (0-10)
     * @return 0-100的质量值
     */
    private int calculateCompressQuality(int level) {
        // Level 0 or below gives 100; above 0 each level takes 3 off, floored at 90: level 2 gives
        // 94, level 3 gives 91, and level 4 gives 88, which becomes 90, as do all higher levels.
        if (level <= 0) {
            // 默认压缩（0级）：使用最高质量
            return 100;
        } else {
            // 保守压缩策略：每级降低3%，最低90%
            int quality = 100 - ((level) * 3);
            int finalQuality = Math.max(90, Math.min(100, quality));
            UniLogUtils.e("保守压缩调试-> 压缩等级: " + level + ", 计算质量: " + finalQuality + "%");
            return finalQuality;
        }
    }

    /**
     * 设置拍照图片压缩等级
     * --------- 压缩处理方法 ---------------
     * @param level 压缩等级 (0-10)，数字越大压缩度越高
     *               0-最高质量，10-更高压缩
     */
    @UniJSMethod
    public void setCompressLevel(int level) {
        // Out-of-range values are refused with code 400 and the previous level is kept.
        if (level >= 0 && level <= 10) {
            compressLevel = level;
            int quality = calculateCompressQuality(level);
            backData("onReceiveInfo", 200, "设置压缩等级: " + level + " (保存质量: " + quality + "%)");
            UniLogUtils.e("JS设置压缩等级: " + level + ", 对应质量: " + quality + "%");
        } else {
            backData("onReceiveInfo", 400, "压缩等级必须在0-10之间");
        }
    }

    /**
     * 通过回调返回当前压缩等级 (0-10)
     */
    @UniJSMethod
    public void getCompressLevel() {
        // The level is sent as a decimal string in the onGetCompressLevel event.
        backData("onGetCompressLevel", 200, String.valueOf(compressLevel));
        UniLogUtils.e("返回当前压缩等级: " + compressLevel);
    }

    /**
     * 获取压缩信息，包括当前压缩等级和对应的质量值
     * --------- 压缩处理方法 ---------------
     */
    @UniJSMethod
    public void getCompressionInfo() {
        // Level 0 is special-cased to 100, matching what calculateCompressQuality returns for it,
        // and only then gets the extra note.
        int quality = compressLevel == 0 ? 100 : calculateCompressQuality(compressLevel);
        String info = "压缩等级: " + compressLevel + " (保存质量: " + quality + "%)";
        if (compressLevel == 0) {
            info += " - 优化压缩模式，文件大小已优化";
        }
        backData("onReceiveInfo", 200, info);
        UniLogUtils.e(info);
    }


    // ================== 组件生命周期方法 ==================
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        UniLogUtils.e("原生相机插件生命周期：onActivityResume");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityResume");
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // The camera is not released here; clearing the flag means the next surfaceChanged will
        // ask for permissions and reopen the preview.
        isPreviewing = false;
        UniLogUtils.e("原生相机插件生命周期：onActivityPause");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityPause");
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        isPreviewing = false;
        // Teardown order: orientation listener, watermark views and cached overlay, original path,
        // any running recording, touch and surface callbacks, then the camera and buffers.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
            orientationEventListener = null;
        }

        // 清理水印资源，防止内存泄漏
        if (mWaterMarkRootView != null) {
            mWaterMarkRootView.removeAllViews();
        }
        if (lastWaterMark != null && !lastWaterMark.isRecycled()) {
            // The cached overlay is freed after the views are removed; if a recording was running,
            // the following stopRecord clears isRecording so onPreviewFrame stops forwarding.
            lastWaterMark.recycle();
            lastWaterMark = null;
        }

        // 重置原图路径
        originalImageSavePath = "";

        if (isRecording) {
            //关闭录制
            stopRecord();
        }
        UniLogUtils.e("原生相机插件生命周期：onActivityDestroy");
        backData("onReceiveInfo", 200, "组件生命周期 onActivityDestroy");

        //--------- 界面销毁，相关回收处理 ---------
        if (surfaceView != null) {
            // Removing the touch listener and surface callback keeps gestures and surface events
            // from reaching this destroyed component.
            surfaceView.setOnTouchListener(null);
        }
        if (mHolder != null) {
            mHolder.removeCallback(this);
        }
        stopPreview();
        //缓存区销毁
        destroyCacheBuffer();
        // nv21Converter is static, so clearing it affects every instance. surfaceChanged creates it
        // again.
        nv21Converter = null;
    }

    // ================== 辅助方法 ==================

    /**
     * 计算两根手指间的距离
     * --------- 缩放相关代码 ---------------
     */
    private float getFingerSpacing(MotionEvent event) {
        // Straight-line distance between pointers 0 and 1: a horizontal gap of 300 and a vertical
        // gap of 400 give 500.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 设置相机缩放级别
     */
    private void setZoom(float scaleFactor) {
        // Multiplies the running float zoom by the gesture factor and clamps it to 1 through the
        // camera's largest zoom index; currentZoom 2 with factor 1.5 gives 3, and with factor 0.4
        // gives 0.8, which becomes 1.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                // This local maxZoom is the camera's zoom index limit and shadows the field of the
                // same name.
                int maxZoom = parameters.getMaxZoom();

                float newZoom = currentZoom * scaleFactor;

                // 限制缩放范围
                newZoom = Math.max(1.0f, Math.min(newZoom, maxZoom));
                currentZoom = newZoom;

                UniLogUtils.e("当前缩放级别：" + currentZoom + "  " + scaleFactor);

                // 调用相机设置缩放
                int zoomValue = (int) currentZoom;
                parameters.setZoom(zoomValue);

                try {
                    // 缩放后根据缩放级别适当提升降噪效果
                    applyNoiseReduction(parameters, zoomValue);

                    // The noise settings go out in the same setParameters call as the zoom, so a
                    // rejected key also drops the zoom change; the error is only logged.
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    UniLogUtils.e("设置缩放失败：" + e.toString());
                }
            }
        }
    }

    /**
     * JS方法：设置缩放级别
     * --------- 缩放JS调用相关代码 ---------------
     * @param zoomLevel 缩放级别，范围1.0到最大缩放值
     */
    @UniJSMethod
    public void setZoomLevel(float zoomLevel) {
        // Unlike pinching, this sets currentZoom to the clamped value directly, e.g. 50 with a
        // limit of 30 becomes 30; with no camera nothing is sent back.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                int maxZoom = parameters.getMaxZoom();

                // 限制缩放范围
                float newZoom = Math.max(1.0f, Math.min(zoomLevel, maxZoom));
                currentZoom = newZoom;

                // 调用相机设置缩放
                int zoomValue = (int) currentZoom;
                parameters.setZoom(zoomValue);

                try {
                    // 根据缩放级别适当提升降噪效果
                    applyNoiseReduction(parameters, zoomValue);

                    camera.setParameters(parameters);
                    backData("onReceiveInfo", 200, "设置缩放级别成功：" + newZoom);
                } catch (Exception e) {
                    backData("onReceiveInfo", 400, "设置缩放级别失败：" + e.toString());
                }
            } else {
                backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            }
        }
    }

    /**
     * 应用降噪参数以适应不同的缩放级别
     * --------- 降噪优化方法 ---------------
     * @param parameters 相机参数
     * @param zoomLevel 当前缩放级别
     */
    private void applyNoiseReduction(Camera.Parameters parameters, int zoomLevel) {
        // Only zoom indices above 1 change anything; each vendor key is written only when the
        // device already reports it, and the JPEG quality is then forced to 100.
        if (zoomLevel > 1) {
            try {
                // 设备支持时将ISO设为自动
                if (parameters.get("iso") != null) {
                    parameters.set("iso", "auto");
                }

                // 设置降噪模式
                if (parameters.get("denoise") != null) {
                    parameters.set("denoise", "on");
                }

                // 设置更强的降噪模式
                if (parameters.get("noise-reduction-mode") != null) {
                    parameters.set("noise-reduction-mode", "high-quality");
                }

                // 设置边缘增强
                if (parameters.get("edge") != null) {
                    parameters.set("edge", "high");
                }

                // 设置锐化
                if (parameters.get("sharpness") != null) {
                    // 根据缩放级别调整锐化
                    int maxSharpness = 100;
                    try {
                        // The last entry of the comma list is taken as the ceiling: "0,10,20"
                        // gives 20; a missing list or a non-numeric entry keeps 100.
                        String sharpnessValues = parameters.get("sharpness-values");
                        if (sharpnessValues != null && !sharpnessValues.isEmpty()) {
                            String[] values = sharpnessValues.split(",");
                            if (values.length > 0) {
                                maxSharpness = Integer.parseInt(values[values.length - 1]);
                            }
                        }
                    } catch (Exception e) {
                        // 使用默认值
                        maxSharpness = 100;
                    }
                    // 根据缩放级别适当提升锐化
                    int targetSharpness = Math.min(maxSharpness, 50 + zoomLevel * 5);
                    parameters.set("sharpness", String.valueOf(targetSharpness));
                }

                // 设置对比度
                if (parameters.get("contrast") != null) {
                    parameters.set("contrast", "high");
                }

                // JPEG质量设为最高
                parameters.setJpegQuality(100);

            } catch (Exception e) {
                UniLogUtils.e("设置降噪参数失败：" + e.toString());
            }
        }
    }

    /**
     * JS方法：获取当前缩放级别
     */
    @UniJSMethod
    public void getZoomLevel() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                // Reports the camera's integer zoom index, which can differ from the float
                // currentZoom kept by this class.
                int currentZoom = parameters.getZoom();
                backData("onReceiveInfo", 200, "当前缩放级别：" + currentZoom);
            } else {
                backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            }
        }
    }

    /**
     * JS方法：获取最大缩放级别
     */
    @UniJSMethod
    public void getMaxZoomLevel() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                int maxZoom = parameters.getMaxZoom();
                backData("onReceiveInfo", 200, "最大缩放级别：" + maxZoom);
            } else {
                backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            }
        }
    }

    /**
     * JS方法：获取最小缩放级别
     */
    @UniJSMethod
    public void getMinZoomLevel() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                // The minimum sent back is the constant 1, the same lower bound that setZoom and
                // setZoomLevel clamp to.
                int minZoom = 1; // 最小缩放级别固定返回1
                backData("onReceiveInfo", 200, "最小缩放级别：" + minZoom);
            } else {
                backData("onReceiveInfo", 400, "当前设备不支持缩放功能");
            }
        }
    }

    /**
     * JS方法：重置聚焦模式
     * --------- 对焦模式重置相关代码 ---------------
     */
    @UniJSMethod
    public void resetFocusMode() {
        // Prefers continuous-picture, then auto, and sets autoFocus to true in either case; unlike
        // openAutoFocus it changes the open camera's parameters without reopening it.
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();

                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    autoFocus = true;
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    backData("onReceiveInfo", 200, "已重置为连续聚焦模式");
                } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    autoFocus = true;
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    backData("onReceiveInfo", 200, "已重置为自动聚焦模式");
                } else {
                    backData("onReceiveInfo", 400, "无法设置合适的聚焦模式");
                    return;
                }

                camera.setParameters(parameters);
                UniLogUtils.e("重置聚焦模式成功");
            } catch (Exception e) {
                backData("onReceiveInfo", 400, "重置聚焦模式失败：" + e.toString());
                UniLogUtils.e("重置聚焦模式失败：" + e.toString());
            }
        } else {
            backData("onReceiveInfo", 400, "相机未初始化");
        }
    }

    /**
     * 点击对焦入口
     * --------- 聚焦优化方法 ---------------
     * @param x 点击位置的x坐标（屏幕坐标）
     * @param y 点击位置的y坐标（屏幕坐标）
     * @param view 触摸的视图
     */
    private void performSmartFocus(float x, float y, View view) {
        // Maps the tap to a focus rectangle, shows the frame and starts a single focus; devices
        // without focus areas, or any exception here, fall back to a center focus.
        if (camera == null || surfaceView == null) {
            UniLogUtils.e("对焦失败：相机或SurfaceView未初始化");
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();

            // 检查设备是否支持对焦区域设置
            if (parameters.getMaxNumFocusAreas() <= 0) {
                UniLogUtils.e("设备不支持对焦区域设置，使用中心对焦");
                // 降级到中心对焦
                performCenterFocus();
                return;
            }

            // 计算对焦区域
            UniLogUtils.e("=== 对焦调试信息 ===");
            UniLogUtils.e("触摸坐标: (" + x + ", " + y + ")");
            UniLogUtils.e("SurfaceView尺寸: " + surfaceView.getWidth() + "x" + surfaceView.getHeight());

            // The rectangle is computed from surfaceView, the same view the touch listener is set
            // on.
            Rect focusRect = calculateFocusArea(x, y, surfaceView);
            UniLogUtils.e("计算的对焦区域: " + focusRect.toString());

            // 设置聚焦指示器
            showFocusIndicator(x, y);

            // 执行手动对焦
            performDirectFocus(focusRect);

        } catch (Exception e) {
            UniLogUtils.e("对焦过程发生异常: " + e.toString());
            e.printStackTrace();
            // 降级到中心对焦
            performCenterFocus();
        }
    }

    /**
     * 计算对焦区域坐标
     * @param x 点击的x坐标
     * @param y 点击的y坐标
     * @param view 触摸的视图
     * @return 对焦区域的Rect
     */
    private Rect calculateFocusArea(float x, float y, View view) {
        // Maps a tap to a 160 by 160 rectangle in the camera's -1000..1000 space; on a 1080x1920
        // surface a tap at (270, 480) gives relative (0.25, 0.25), turned (0.25, 0.75), center
        // (-500, 500) and rect (-580, 420, -420, 580).
        int surfaceWidth = view.getWidth();
        int surfaceHeight = view.getHeight();

        // 对焦区域边长
        int focusSize = 160;

        UniLogUtils.e("=== 手动对焦坐标转换 ===");
        UniLogUtils.e("原始触摸坐标: (" + x + ", " + y + ")");
        UniLogUtils.e("SurfaceView尺寸: " + surfaceWidth + "x" + surfaceHeight);

        // 确保坐标在有效范围内
        x = Math.max(0, Math.min(x, surfaceWidth - 1));
        y = Math.max(0, Math.min(y, surfaceHeight - 1));

        // 将屏幕坐标转换为相对坐标 (0-1)
        float relativeX = x / surfaceWidth;
        float relativeY = y / surfaceHeight;
        UniLogUtils.e("相对坐标: (" + relativeX + ", " + relativeY + ")");

        // 预览旋转了90度，坐标按x' = y, y' = 1-x映射到相机坐标
        float adjustedX = relativeY;        // x' = y_原始
        // The quarter turn from setDisplayOrientation(90) means the screen's vertical axis is the
        // camera's horizontal one; the right edge of the screen maps to the camera's top.
        float adjustedY = 1.0f - relativeX; // y' = 1 - x_原始
        UniLogUtils.e("旋转前相对坐标: (" + relativeX + ", " + relativeY + ")");
        UniLogUtils.e("旋转后相对坐标: (" + adjustedX + ", " + adjustedY + ")");

        // 将相对坐标转换为相机对焦坐标系统 (-1000 到 1000)
        int centerX = (int)((adjustedX * 2000) - 1000);
        int centerY = (int)((adjustedY * 2000) - 1000);
        UniLogUtils.e("最终相机坐标: (" + centerX + ", " + centerY + ")");

        // 创建对焦区域（相机坐标系统：-1000到1000）
        int halfSize = focusSize / 2;

        // Near an edge the rectangle is clipped rather than shifted: a tap at (0, 0) gives center
        // (-1000, 1000) and rect (-1000, 920, -920, 1000), only 80 wide and high.
        int left = Math.max(centerX - halfSize, -1000);
        int top = Math.max(centerY - halfSize, -1000);
        int right = Math.min(centerX + halfSize, 1000);
        int bottom = Math.min(centerY + halfSize, 1000);

        Rect focusRect = new Rect(left, top, right, bottom);
        UniLogUtils.e("对焦区域: " + focusRect.toString());
        UniLogUtils.e("对焦区域中心: (" + centerX + ", " + centerY + ")");
        UniLogUtils.e("=========================");

        return focusRect;
    }

    /**
     * 显示聚焦指示器
     * @param x 聚焦点的x坐标
     * @param y 聚焦点的y坐标
     */
    private void showFocusIndicator(float x, float y) {
        try {
            // 获取聚焦框的尺寸（80dp转换为像素）
            int focusSize = UniViewUtils.dip2px(80);

            // 计算聚焦框的位置，使其中心对准点击位置
            int leftMargin = (int)(x - focusSize / 2);
            int topMargin = (int)(y - focusSize / 2);

            // 确保聚焦框不会超出SurfaceView边界
            int maxLeft = surfaceView.getWidth() - focusSize;
            int maxTop = surfaceView.getHeight() - focusSize;

            leftMargin = Math.max(0, Math.min(leftMargin, maxLeft));
            topMargin = Math.max(0, Math.min(topMargin, maxTop));

            // 显示聚焦框
            mClickFocusView.setVisibility(View.VISIBLE);

            // 设置聚焦图标的位置
            mClickFocusView.setX(leftMargin);
            mClickFocusView.setY(topMargin);

            UniLogUtils.e("聚焦指示器显示位置: (" + leftMargin + ", " + topMargin + ")");

            // 如果FocusViewHideHandler已初始化，设置3秒后隐藏
            if (focusViewHideHandler != null) {
                // 取消之前的消息（如果有未执行的）
                focusViewHideHandler.removeMessages(1);
                // 发送新的延迟消息
                focusViewHideHandler.sendEmptyMessageDelayed(1, 3000);
            }

        } catch (Exception e) {
            UniLogUtils.e("显示聚焦指示器失败: " + e.toString());
        }
    }

    /**
     * 中心对焦 - 作为点击对焦的降级方案
     */
    private void performCenterFocus() {
        // Runs a single auto focus without setting any area, so the camera uses its current or
        // default region; 3 seconds after the result, restoreAutoFocusMode puts continuous-video
        // or auto focus back regardless of the autoFocus flag.
        try {
            UniLogUtils.e("执行中心对焦");

            // 取消之前的自动对焦
            camera.cancelAutoFocus();

            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);

                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        UniLogUtils.e("中心对焦结果: " + (success ? "成功" : "失败"));
                        backData("onReceiveInfo", 200, "中心对焦" + (success ? "成功" : "失败"));
                        // 3秒后恢复自动对焦模式
                        new Handler().postDelayed(() -> restoreAutoFocusMode(), 3000);
                    }
                });
            }
        } catch (Exception e) {
            UniLogUtils.e("中心对焦失败: " + e.toString());
        }
    }

    /**
     * 执行单次对焦操作，不受autoFocus参数控制
     * @param focusRect 对焦区域
     */
    private void performDirectFocus(Rect focusRect) {
        // Cancels any running focus, switches to FOCUS_MODE_AUTO, sets the rectangle as both focus
        // and metering area, adjusts exposure, applies it all in one setParameters call and then
        // triggers the focus; without FOCUS_MODE_AUTO it reports 400 and returns.
        try {
            UniLogUtils.e(">>> 开始执行手动对焦 <<<");
            UniLogUtils.e("autoFocus设置: " + autoFocus + " (手动对焦不受此限制)");

            // 取消之前的自动对焦
            camera.cancelAutoFocus();

            Camera.Parameters parameters = camera.getParameters();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();

            // 验证设备是否支持对焦区域设置
            if (parameters.getMaxNumFocusAreas() <= 0) {
                UniLogUtils.e("✗ 设备不支持对焦区域设置，支持的最大对焦区域数: " + parameters.getMaxNumFocusAreas());
                // 设备不支持手动对焦，降级到中心对焦
                performCenterFocus();
                return;
            }
            UniLogUtils.e("✓ 设备支持对焦区域设置，最大支持: " + parameters.getMaxNumFocusAreas() + " 个区域");

            // 手动对焦需要FOCUS_MODE_AUTO
            if (!supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                UniLogUtils.e("✗ 设备不支持FOCUS_MODE_AUTO");
                backData("onReceiveInfo", 400, "设备不支持手动对焦模式");
                return;
            }

            // FOCUS_MODE_AUTO 是单次对焦，只会在调用autoFocus()时执行一次对焦
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            UniLogUtils.e("✓ 设置为单次对焦模式 (FOCUS_MODE_AUTO)");

            // 先清除之前的对焦区域和测光区域
            parameters.setFocusAreas(null);
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(null);
            }

            // 设置新的对焦区域，权重1000
            Camera.Area focusArea = new Camera.Area(focusRect, 1000);
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(focusArea);
            parameters.setFocusAreas(focusAreas);
            UniLogUtils.e("✓ 已设置对焦区域: " + focusRect.toString());

            // 设置测光区域（与对焦区域相同）
            if (parameters.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<>();
                meteringAreas.add(focusArea);
                parameters.setMeteringAreas(meteringAreas);
                UniLogUtils.e("✓ 已设置测光区域，支持的最大测光区域数: " + parameters.getMaxNumMeteringAreas());

                // 针对手动对焦调整曝光参数（在设置完测光区域后）
                adjustExposureForFocus(parameters);
            } else {
                UniLogUtils.e("- 设备不支持测光区域设置");
            }

            // 应用参数设置
            camera.setParameters(parameters);
            UniLogUtils.e("✓ 所有相机参数已应用");

            // 手动触发单次对焦
            executeDirectAutoFocus();

        } catch (Exception e) {
            UniLogUtils.e("手动对焦执行异常: " + e.toString());
            e.printStackTrace();
            backData("onReceiveInfo", 400, "手动对焦执行失败: " + e.getMessage());
        }
    }

    /**
     * 执行手动单次对焦，失败时重试一次
     */
    private void executeDirectAutoFocus() {
        // isFocusing is raised before autoFocus is called and lowered on success, after the
        // retry's result, or when starting the focus or the retry throws; taps stay blocked in
        // between.
        try {
            UniLogUtils.e(">>> 开始执行优化的手动对焦 <<<");
            // 对焦开始，结果返回前忽略点击
            isFocusing = true;

            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    UniLogUtils.e(">>> 手动对焦结果: " + (success ? "成功" : "失败") + " <<<");

                    if (success) {
                        backData("onReceiveInfo", 200, "手动对焦成功！目标已清晰");
                        UniLogUtils.e("✓ 手动对焦成功，保持当前对焦状态");

                        // 成功后保持对焦状态，重置对焦锁定状态
                        isFocusing = false;

                    } else {
                        // On failure one retry runs 200 ms later, provided the camera is still
                        // open; only the retry's result is reported as failure, so a first miss
                        // never reaches JS.
                        UniLogUtils.e("✗ 手动对焦失败，尝试快速重试");

                        // 200ms后重试一次单次对焦
                        new Handler().postDelayed(() -> {
                            if (camera != null) {
                                try {
                                    UniLogUtils.e(">>> 执行对焦重试 <<<");
                                    camera.autoFocus(new Camera.AutoFocusCallback() {
                                        @Override
                                        public void onAutoFocus(boolean success, Camera camera) {
                                            UniLogUtils.e(">>> 对焦重试结果: " + (success ? "重试成功" : "重试失败") + " <<<");
                                            if (success) {
                                                backData("onReceiveInfo", 200, "对焦重试成功！目标已清晰");
                                            } else {
                                                backData("onReceiveInfo", 400, "对焦失败，请尝试点击其他位置");
                                            }
                                            isFocusing = false; // 重置对焦锁定状态
                                        }
                                    });
                                } catch (Exception e) {
                                    UniLogUtils.e("对焦重试异常: " + e.toString());
                                    isFocusing = false; // 重置对焦锁定状态
                                }
                            }
                        }, 200);
                    }
                }
            });

        } catch (Exception e) {
            UniLogUtils.e("手动对焦执行异常: " + e.toString());
            backData("onReceiveInfo", 400, "手动对焦执行异常: " + e.getMessage());
            isFocusing = false; // 重置对焦锁定状态
        }
    }

    /**
     * 设置智能曝光控制参数 - 与对焦逻辑分离
     * @param parameters 相机参数
     */
    private void setupSmartExposureControl(Camera.Parameters parameters) {
        // Applied once per startPreview and again by resetExposureToOptimal; each step is guarded
        // by a support check so unsupported features are skipped and logged.
        try {
            UniLogUtils.e("=== 设置智能曝光控制参数 ===");

            // 1. 设置曝光补偿（如果设备支持）
            if (parameters.getMinExposureCompensation() != 0 || parameters.getMaxExposureCompensation() != 0) {
                int minCompensation = parameters.getMinExposureCompensation();
                int maxCompensation = parameters.getMaxExposureCompensation();
                float compensationStep = parameters.getExposureCompensationStep();

                UniLogUtils.e("曝光补偿范围: " + minCompensation + " 到 " + maxCompensation + ", 步长: " + compensationStep);

                // 设置为平衡的曝光值
                int targetCompensation = 0; // 平衡曝光值
                parameters.setExposureCompensation(targetCompensation);
                UniLogUtils.e("✓ 设置平衡曝光补偿: " + targetCompensation + " (" + (targetCompensation * compensationStep) + " EV)");
            } else {
                UniLogUtils.e("- 设备不支持曝光补偿");
            }

            // 2. 设置测光模式（如果设备支持）
            try {
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    UniLogUtils.e("✓ 设备支持测光区域设置，最大支持: " + parameters.getMaxNumMeteringAreas() + " 个区域");

                    // 先检查设备支持的测光模式
                    try {
                        // Vendor keys are tried in order, metering first and metering-mode second,
                        // and set to matrix only when the device already reports the key.
                        String supportedMeteringModes = parameters.get("metering");
                        if (supportedMeteringModes != null) {
                            // 使用矩阵测光
                            parameters.set("metering", "matrix");
                            UniLogUtils.e("✓ 设置评价测光模式");
                        } else {
                            // 尝试使用其他测光模式参数名
                            if (parameters.get("metering-mode") != null) {
                                parameters.set("metering-mode", "matrix");
                                UniLogUtils.e("✓ 设置评价测光模式（备用方法）");
                            }
                        }
                    } catch (Exception e) {
                        UniLogUtils.e("设置测光模式参数失败: " + e.toString());
                    }
                } else {
                    UniLogUtils.e("- 设备不支持测光区域设置");
                }
            } catch (Exception e) {
                UniLogUtils.e("检查测光支持失败: " + e.toString());
            }

            // 3. 设置场景模式为自动（如果设备支持）
            List<String> supportedSceneModes = parameters.getSupportedSceneModes();
            if (supportedSceneModes != null) {
                if (supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                    UniLogUtils.e("✓ 设置自动场景模式");
                } else if (supportedSceneModes.contains("outdoor")) {
                    parameters.setSceneMode("outdoor");
                    UniLogUtils.e("✓ 设置户外场景模式");
                } else if (supportedSceneModes.contains("landscape")) {
                    parameters.setSceneMode("landscape");
                    UniLogUtils.e("✓ 设置风景场景模式");
                }
            }

            // 4. ISO参数设置（带安全检查）
            try {
                String supportedIso = parameters.get("iso-values");
                if (supportedIso != null) {
                    UniLogUtils.e("设备支持的ISO值: " + supportedIso);
                    // 优先设置ISO为自动
                    if (supportedIso.contains("auto")) {
                        parameters.set("iso", "auto");
                        UniLogUtils.e("✓ 设置ISO为自动（推荐）");
                    } else if (supportedIso.contains("200")) {
                        parameters.set("iso", "200");
                        UniLogUtils.e("✓ 设置ISO为200（平衡设置）");
                    } else if (supportedIso.contains("100")) {
                        parameters.set("iso", "100");
                        UniLogUtils.e("✓ 设置ISO为100");
                    }
                } else {
                    // 没有iso-values时尝试直接设置iso
                    if (parameters.get("iso") != null) {
                        parameters.set("iso", "auto");
                        UniLogUtils.e("✓ 尝试设置ISO为自动");
                    } else {
                        UniLogUtils.e("- 设备不支持ISO设置");
                    }
                }
            } catch (Exception e) {
                UniLogUtils.e("设置ISO失败: " + e.toString());
            }

            // 5. 关闭自动曝光锁定（如果设备支持）
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(false);
                UniLogUtils.e("✓ 禁用自动曝光锁定，允许动态调整");
            }

            // 6. 关闭自动白平衡锁定（如果设备支持）
            if (parameters.isAutoWhiteBalanceLockSupported()) {
                parameters.setAutoWhiteBalanceLock(false);
                UniLogUtils.e("✓ 禁用自动白平衡锁定");
            }

            UniLogUtils.e("=== 曝光控制参数设置完成 ===");

        } catch (Exception e) {
            UniLogUtils.e("设置曝光控制参数失败: " + e.toString());
        }
    }

    /**
     * 针对手动对焦动态调整曝光参数
     * @param parameters 相机参数
     */
    private void adjustExposureForFocus(Camera.Parameters parameters) {
        // Called only from performDirectFocus, on the same Parameters object before it is applied;
        // it puts exposure compensation back to 0, makes sure the exposure lock is off and prefers
        // auto ISO.
        try {
            UniLogUtils.e(">>> 手动对焦时调整曝光参数 <<<");

            // 1. 曝光补偿保持为0
            if (parameters.getMinExposureCompensation() != 0 || parameters.getMaxExposureCompensation() != 0) {
                parameters.setExposureCompensation(0);
                UniLogUtils.e("✓ 手动对焦时保持标准曝光补偿: 0");
            }

            // 2. 确保关闭自动曝光锁定
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(false);
                UniLogUtils.e("✓ 确保自动曝光锁定关闭");
            }

            // 3. ISO设置（安全设置）
            try {
                String supportedIso = parameters.get("iso-values");
                if (supportedIso != null) {
                    if (supportedIso.contains("auto")) {
                        parameters.set("iso", "auto");
                        UniLogUtils.e("✓ 手动对焦时保持自动ISO");
                    } else if (supportedIso.contains("200")) {
                        parameters.set("iso", "200");
                        UniLogUtils.e("✓ 手动对焦时设置ISO: 200（平衡设置）");
                    } else {
                        UniLogUtils.e("- 保持默认ISO设置");
                    }
                } else {
                    if (parameters.get("iso") != null) {
                        parameters.set("iso", "auto");
                        UniLogUtils.e("✓ 尝试设置自动ISO");
                    }
                }
            } catch (Exception e) {
                UniLogUtils.e("设置ISO失败，保持默认: " + e.toString());
            }

        } catch (Exception e) {
            UniLogUtils.e("动态调整曝光参数失败: " + e.toString());
        }
    }

    /**
     * 恢复自动对焦模式
     */
    private void restoreAutoFocusMode() {
        // Switches back to continuous-video focus, or auto if that is missing, and clears focus
        // and metering areas on devices that support them; any exception is only logged.
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();

                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                // 清除手动设置的对焦区域和测光区域
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusAreas(null);
                }
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    parameters.setMeteringAreas(null);
                }

                camera.setParameters(parameters);
                UniLogUtils.e("已恢复自动对焦模式");
            }
        } catch (Exception e) {
            UniLogUtils.e("恢复自动对焦模式失败: " + e.toString());
        }
    }

    /**
     * 优化相机参数以提高拍照质量
     * --------- 相机参数优化方法 ---------------
     * @param parameters 相机参数
     */
    private void optimizeCameraParameters(Camera.Parameters parameters) {
        // JPEG quality, scene, color effect, antibanding and video stabilization are each set only
        // when supported; antibanding prefers auto, then 50 Hz.
        try {
            // 设置JPEG质量为最高，减少压缩损失
            parameters.setJpegQuality(100);

            // 设置场景模式为自动或风景模式（如果支持）
            List<String> supportedSceneModes = parameters.getSupportedSceneModes();
            if (supportedSceneModes != null) {
                if (supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                } else if (supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_LANDSCAPE)) {
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
                }
            }

            // 设置色彩效果为无效果，保持原始色彩
            List<String> supportedEffects = parameters.getSupportedColorEffects();
            if (supportedEffects != null && supportedEffects.contains(Camera.Parameters.EFFECT_NONE)) {
                parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
            }

            // 设置抗频闪
            List<String> supportedAntibanding = parameters.getSupportedAntibanding();
            if (supportedAntibanding != null) {
                if (supportedAntibanding.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
                    parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
                } else if (supportedAntibanding.contains(Camera.Parameters.ANTIBANDING_50HZ)) {
                    parameters.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
                }
            }

            // 启用视频稳定化（如果支持）
            if (parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
            }

            UniLogUtils.e("已优化相机基本参数");

        } catch (Exception e) {
            UniLogUtils.e("优化相机参数失败：" + e.toString());
        }
    }

    /**
     * 以不低于95%的质量保存图片，失败时按压缩等级保存
     * @param bitmap 输入图像
     * @param fileName 文件名
     * @return 保存路径
     */
    private String saveImageWithLosslessOptimization(Bitmap bitmap, String fileName) {
        // Saves at the compression-level quality but never below 95: level 0 gives 100, level 2
        // gives 94, raised to 95; if that throws, it saves once more at the plain level quality,
        // and an exception there reaches the caller.
        try {
            UniLogUtils.e("使用无损优化保存图片");

            String result;
            int quality = calculateCompressQuality(compressLevel);

            if (quality < 95) {
                // 质量最低为95
                quality = 95;
            }

            if (!isSave2Album) {
                result = FileUtil.saveSandBoxHighQuality(bitmap, quality);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    result = FileUtil.saveFileUnderAndroidQHighQuality(mUniSDKInstance.getContext(), bitmap, fileName, imageFormat, jpgSavePath, isSave2Album, quality);
                } else {
                    result = FileUtil.saveFileOnAndroidQHighQuality(mUniSDKInstance.getContext(), jpgSavePath, fileName, bitmap, isSave2Album, quality);
                }
            }

            UniLogUtils.e("无损优化保存完成，质量: " + quality + "%");
            return result;

        } catch (Exception e) {
            UniLogUtils.e("无损优化保存失败: " + e.toString());
            // 降级到标准保存
            int quality = calculateCompressQuality(compressLevel);
            if (!isSave2Album) {
                return FileUtil.saveSandBoxHighQuality(bitmap, quality);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return FileUtil.saveFileUnderAndroidQHighQuality(mUniSDKInstance.getContext(), bitmap, fileName, imageFormat, jpgSavePath, isSave2Album, quality);
                } else {
                    return FileUtil.saveFileOnAndroidQHighQuality(mUniSDKInstance.getContext(), jpgSavePath, fileName, bitmap, isSave2Album, quality);
                }
            }
        }
    }

    /**
     * 记录图片保存结果和文件大小信息
     * @param filePath 文件路径
     */
    private void logImageSaveResults(String filePath) {
        // Logs the saved file's size in bytes and MB with two decimals: 2,621,440 bytes shows as
        // 2.50 MB; a path with no file behind it is only logged.
        try {
            File file = new File(filePath);
            if (file.exists()) {
                long fileSize = file.length();
                double fileSizeMB = fileSize / (1024.0 * 1024.0);

                UniLogUtils.e("=== 图片保存结果 ===");
                UniLogUtils.e("保存路径: " + filePath);
                UniLogUtils.e("文件大小: " + String.format("%.2f MB", fileSizeMB) + " (" + fileSize + " 字节)");
                UniLogUtils.e("压缩等级: " + compressLevel);
                UniLogUtils.e("==================");
            } else {
                UniLogUtils.e("图片文件不存在: " + filePath);
            }
        } catch (Exception e) {
            UniLogUtils.e("记录图片保存结果失败: " + e.toString());
        }
    }

    /**
     * 内部类，用于延迟隐藏聚焦框
     * --------- 点击聚焦相关代码 ---------------
     */
    private class FocusViewHideHandler extends Handler {
        /**
         * Any message hides the focus frame; the context must be an Activity for the cast, and the
         * hide is posted with runOnUiThread so the view is changed on the UI thread.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 空指针检查
            if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                return;
            }
            ((Activity) (mUniSDKInstance.getContext())).runOnUiThread(() -> {
                if (mClickFocusView != null) {
                    mClickFocusView.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * JS公开方法：设置曝光补偿
     * @param value 曝光补偿值，会限制在设备支持的范围内
     */
    @UniJSMethod
    public void setExposureCompensation(int value) {
        // The value is clamped to the device range before setting: with a range of -12 to 12 and a
        // step of 1/6, 20 becomes 12 and is reported as 2.0 EV.
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();

                // 限制曝光补偿值范围
                int minExposure = parameters.getMinExposureCompensation();
                int maxExposure = parameters.getMaxExposureCompensation();
                value = Math.max(minExposure, Math.min(maxExposure, value));

                parameters.setExposureCompensation(value);
                camera.setParameters(parameters);

                String message = "已设置曝光补偿: " + value + " (" + (value * parameters.getExposureCompensationStep()) + " EV)";
                backData("onReceiveInfo", 200, message);
                UniLogUtils.e(message);
            } catch (Exception e) {
                String errorMessage = "设置曝光补偿失败: " + e.toString();
                backData("onReceiveInfo", 400, errorMessage);
                UniLogUtils.e(errorMessage);
            }
        } else {
            backData("onReceiveInfo", 400, "相机未初始化");
        }
    }

    /**
     * JS公开方法：获取当前曝光信息
     */
    @UniJSMethod
    public void getExposureInfo() {
        // Reads the compensation, its range and step, and the exposure lock from the live
        // parameters and sends them as one multi-line text to onReceiveInfo.
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();

                int currentExposure = parameters.getExposureCompensation();
                int minExposure = parameters.getMinExposureCompensation();
                int maxExposure = parameters.getMaxExposureCompensation();
                float exposureStep = parameters.getExposureCompensationStep();
                boolean autoExposureLock = parameters.getAutoExposureLock();

                String message = "=== 曝光信息 ===\n" +
                        "当前曝光补偿: " + currentExposure + " (" + (currentExposure * exposureStep) + " EV)\n" +
                        "曝光补偿范围: " + minExposure + " 到 " + maxExposure + "\n" +
                        "曝光补偿步长: " + exposureStep + "\n" +
                        "自动曝光锁定: " + (autoExposureLock ? "开启" : "关闭") + "\n" +
                        "===============";

                backData("onReceiveInfo", 200, message);
                UniLogUtils.e(message);
            } catch (Exception e) {
                String errorMessage = "获取曝光信息失败: " + e.toString();
                backData("onReceiveInfo", 400, errorMessage);
                UniLogUtils.e(errorMessage);
            }
        } else {
            backData("onReceiveInfo", 400, "相机未初始化");
        }
    }

    /**
     * JS公开方法：测试坐标转换（用于调试对焦问题）
     */
    @UniJSMethod
    public void testCoordinateMapping() {
        // Logs the same mapping as calculateFocusArea for the four corners, without the pixel
        // clamp: the bottom-right corner (w, h) gives relative (1, 1), turned (1, 0) and camera
        // (1000, -1000).
        if (surfaceView == null) {
            backData("onReceiveInfo", 400, "SurfaceView未初始化");
            return;
        }

        int surfaceWidth = surfaceView.getWidth();
        int surfaceHeight = surfaceView.getHeight();

        UniLogUtils.e("=== 坐标转换测试 ===");
        UniLogUtils.e("SurfaceView尺寸: " + surfaceWidth + "x" + surfaceHeight);

        // 测试四个角落的坐标转换
        float[][] testPoints = {
            {0, 0},                           // 左上角
            {surfaceWidth, 0},                // 右上角
            {0, surfaceHeight},               // 左下角
            {surfaceWidth, surfaceHeight}     // 右下角
        };

        String[] pointNames = {"左上角", "右上角", "左下角", "右下角"};

        UniLogUtils.e("测试四个角落的坐标转换:");
        for (int i = 0; i < testPoints.length; i++) {
            float screenX = testPoints[i][0];
            float screenY = testPoints[i][1];

            // 转换为相对坐标
            float relativeX = screenX / surfaceWidth;
            float relativeY = screenY / surfaceHeight;

            // 应用旋转调整
            float adjustedX = relativeY;        // x' = y_原始
            float adjustedY = 1.0f - relativeX; // y' = 1 - x_原始

            // 转换为相机坐标
            int cameraX = (int)((adjustedX * 2000) - 1000);
            int cameraY = (int)((adjustedY * 2000) - 1000);

            String logMessage = pointNames[i] + ": 屏幕(" + screenX + "," + screenY + ") -> " +
                               "相对(" + relativeX + "," + relativeY + ") -> " +
                               "旋转(" + adjustedX + "," + adjustedY + ") -> " +
                               "相机(" + cameraX + "," + cameraY + ")";

            UniLogUtils.e(logMessage);
        }

        backData("onReceiveInfo", 200, "坐标转换测试完成，请查看日志");
    }

    /**
     * JS公开方法：重置曝光到最佳状态
     */
    @UniJSMethod
    public void resetExposureToOptimal() {
        // Rebuilds the exposure settings through setupSmartExposureControl on the live parameters
        // and applies them in one call; with no open camera it reports 400.
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                setupSmartExposureControl(parameters);
                camera.setParameters(parameters);

                backData("onReceiveInfo", 200, "已重置曝光设置到最佳状态");
                UniLogUtils.e("已重置曝光设置到最佳状态");
            } catch (Exception e) {
                String errorMessage = "重置曝光设置失败: " + e.toString();
                backData("onReceiveInfo", 400, errorMessage);
                UniLogUtils.e(errorMessage);
            }
        } else {
            backData("onReceiveInfo", 400, "相机未初始化");
        }
    }

}
