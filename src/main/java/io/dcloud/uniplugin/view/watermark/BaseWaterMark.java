package io.dcloud.uniplugin.view.watermark;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.BaseCamera;

/**
 * This is the base for watermark panels that follow device orientation by changing their alignment
 * and turning the panel view.
 */
public abstract class BaseWaterMark extends RelativeLayout {
    /**
     * 水平定位：left / center / right
     */
    protected String positionHorizontal;
    /**
     * 垂直定位：top / center / bottom
     */
    protected String positionVertical;

    private MyOrientationEventListener orientationListener;

    /**
     * android手机返回的像素点要根据屏幕密度换算成需要改变布局的dp值
     */
    protected float density = 1;
    /**
     * 是否在方向盘旋转的模式下
     */
    protected boolean isInRotationMode = false;

    public BaseWaterMark(Context context) {
        super(context);
        try {
            DisplayMetrics dm = new DisplayMetrics();
            // If the context is not an Activity, the exception is swallowed and density stays 1,
            // so dp values are then used as pixels.
            Activity a = (Activity) context;
            a.getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.density;
        } catch (Exception e) {
        }

        // The listener starts as soon as the view is built and reports angles until
        // destroyWaterMark disables it.
        if (orientationListener == null) {
            orientationListener = new MyOrientationEventListener(context);
            orientationListener.enable();
        }
    }

    /**
     * 业务代码所在的水印ui面板view
     *
     * @return
     */
    protected abstract View getWaterMarkPanelView();

    /**
     * 是否需要注册方向监听，实现水印随旋转移动？
     *
     * @return
     */
    protected abstract boolean isMoveWhenRotate();

    /**
     * 销毁水印
     */
    public void destroyWaterMark() {
        // Disabling stops later callbacks from moving or turning a destroyed watermark. Clearing
        // the flag lets updateData read configured positions again.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        isInRotationMode = false;
    }

    /**
     * 定位属性被更改后，刷新布局位置
     */
    protected abstract void updateLayout();

    /**
     * 重置旋转角度和平移位置
     *
     * @param waterMarkPanelView 水印面板视图
     * @param rotationDegree     旋转角度（度）
     */
    private void resetRotationAndPosition(View waterMarkPanelView, int rotationDegree) {
        if (waterMarkPanelView == null) return;


        // 设置指定的旋转角度
        waterMarkPanelView.setRotation(rotationDegree);

        // 清除任何可能的平移偏移
        waterMarkPanelView.setTranslationX(0);
        waterMarkPanelView.setTranslationY(0);

        UniLogUtils.e("水印相机插件日志 重置状态-> 旋转:" + rotationDegree + "度，清除所有平移偏移");
    }

    /**
     * 方向变化监听器，调整水印位置
     */
    private class MyOrientationEventListener extends OrientationEventListener {

        Context mContent;

        public MyOrientationEventListener(Context mContent) {
            super(mContent);
            this.mContent = mContent;
        }

        @Override
        public void onOrientationChanged(int rotation) {
            View waterMarkPanelView = getWaterMarkPanelView();

            // The value -1 means no angle is known, for example when the device lies flat; the
            // watermark then keeps its last placement. With auto-rotate off, none of this runs.
            if (BaseCamera.isAutoRotate && rotation != -1 && waterMarkPanelView != null) {
                // 判断方向盘角度

                UniLogUtils.e("水印相机插件日志 判断角度：" + rotation + " 旧位置-> positionHorizontal=" + positionHorizontal + "  positionVertical=" + positionVertical);

                // Once this is set, updateData stops taking the position from its data. Only
                // destroyWaterMark clears it.
                isInRotationMode = true;

                // The four ranges split 0 to 359 into quarters centred on 90, 270, 180 and 0
                // degrees, so every known angle lands in exactly one branch.
                if (rotation >= 45 && rotation < 135) {
                    // 向右横屏
                    UniLogUtils.e("水印相机插件日志：向右横屏");
                    positionHorizontal = "right";
                    positionVertical = "bottom";
                    updateLayout();

                    // 向右横屏时，旋转270度
                    waterMarkPanelView.setRotation(270);

                    // 下一帧矫正
                    waterMarkPanelView.post(() -> {

                        // This runs in a posted task, so the size is read after the layout
                        // requested by updateLayout has had a chance to run, not from the earlier
                        // placement.
                        int width = waterMarkPanelView.getWidth();
                        int height = waterMarkPanelView.getHeight();
                        UniLogUtils.e("水印相机插件日志 270度旋转后尺寸-> 宽:" + width + "px 高:" + height + "px");

                        // The view turns about its centre, so its drawn box becomes height by
                        // width while its layout box stays width by height. Shifting by half the
                        // difference lines the drawn box up with the right and bottom edges. For
                        // example, width 300 and height 100 give X +100 and Y -100.
                        float translationX = -(height - width) / 2f;
                        float translationY = -(width - height) / 2f;

                        waterMarkPanelView.setTranslationX(translationX);
                        waterMarkPanelView.setTranslationY(translationY);

                        UniLogUtils.e("水印相机插件日志 270度位置调整-> X偏移:" + translationX + "px Y偏移:" + translationY + "px");
                    });

                    UniLogUtils.e("水印相机插件日志 新位置-> positionHorizontal=" + positionHorizontal + "  positionVertical=" + positionVertical);
                } else if (rotation >= 225 && rotation < 315) {
                    // 向左横屏
                    UniLogUtils.e("水印相机插件日志：向左横屏");

                    waterMarkPanelView.setRotation(90);
                    // 下一帧矫正
                    waterMarkPanelView.post(() -> {

                        int width = waterMarkPanelView.getWidth();
                        int height = waterMarkPanelView.getHeight();
                        UniLogUtils.e("水印相机插件日志 90度旋转后尺寸-> 宽:" + width + "px 高:" + height + "px");

                        // This is the same correction with the signs flipped, so the drawn box
                        // lines up with the left and top edges. For example, width 300 and height
                        // 100 give X -100 and Y +100.
                        float translationX = (height - width) / 2f;
                        float translationY = (width - height) / 2f;

                        waterMarkPanelView.setTranslationX(translationX);
                        waterMarkPanelView.setTranslationY(translationY);

                        UniLogUtils.e("水印相机插件日志 90度位置调整-> X偏移:" + translationX + "px Y偏移:" + translationY + "px");
                    });

                    positionHorizontal = "left";
                    positionVertical = "top";
                    updateLayout();
                    UniLogUtils.e("水印相机插件日志 新位置-> positionHorizontal=" + positionHorizontal + "  positionVertical=" + positionVertical);

                } else if (rotation >= 135 && rotation < 225) {
                    // 倒置
                    UniLogUtils.e("水印相机插件日志：倒立");
                    positionHorizontal = "right";
                    positionVertical = "top";
                    updateLayout();
                    waterMarkPanelView.setRotation(180);
                    // Upside down has the same footprint as upright, so any offset left by a
                    // landscape branch is cleared rather than recomputed.
                    waterMarkPanelView.setTranslationX(0);
                    waterMarkPanelView.setTranslationY(0);
                    UniLogUtils.e("水印相机插件日志 180度旋转-> 清除平移偏移");

                    UniLogUtils.e("水印相机插件日志 新位置-> positionHorizontal=" + positionHorizontal + "  positionVertical=" + positionVertical);

                } else {
                    // 正向 否则为 rotation >= 315 || rotation < 45 的情况
                    UniLogUtils.e("水印相机插件日志：正向");
                    positionHorizontal = "left";
                    positionVertical = "bottom";
                    updateLayout();

                    // 重置旋转角度和平移位置
                    resetRotationAndPosition(waterMarkPanelView, 0);

                    UniLogUtils.e("水印相机插件日志 新位置-> positionHorizontal=" + positionHorizontal + "  positionVertical=" + positionVertical);
                }
            }
        }
    }
}
