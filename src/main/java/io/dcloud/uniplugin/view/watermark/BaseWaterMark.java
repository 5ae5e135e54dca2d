/*
 * Places a camera watermark inside a RelativeLayout parent and, for kinds that opt in, turns it
 * with the device. Subclasses call updatePanel with a settings map. It styles the panel's
 * background and border, reads the position pair and offsets, and updateLayout turns the
 * horizontal and vertical strings into RelativeLayout alignment rules. When isMoveWhenRotate
 * returns true, an orientation listener started in the constructor rewrites the same position
 * fields, rotates the panel view by a multiple of 90 degrees and sets isInRotationMode. From then
 * on updatePanel stops reading positions from the map, until destroyWaterMark stops the listener
 * and clears that mode.
 */
package io.dcloud.uniplugin.view.watermark;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.uniplugin.BaseCamera;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;

import java.util.Map;

public abstract class BaseWaterMark extends RelativeLayout {
    /**
     * 水平定位：left / center / right
     */
    protected String positionHorizontal;
    /**
     * 垂直定位：top / center / bottom
     */
    protected String positionVertical;

    /**
     * Non-null only from construction, for kinds that move when rotated, until destroyWaterMark.
     */
    private MyOrientationEventListener orientationListener;

    /**
     * android手机返回的像素点要根据屏幕密度换算成需要改变布局的dp值
     */
    protected float density = 1;
    /**
     * 是否在方向盘旋转的模式下
     */
    protected boolean isInRotationMode = false;

    /**
     * Density comes from the Activity's display metrics. If the context is not an Activity, the
     * cast fails, the exception is swallowed and density stays 1, so dp values are then used as
     * raw pixels. isMoveWhenRotate is called here, from the base constructor, before any subclass
     * field is initialized, so overrides must not depend on subclass state.
     */
    public BaseWaterMark(Context context) {
        super(context);
        try {
            DisplayMetrics dm = new DisplayMetrics();
            Activity a = (Activity) context;
            a.getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.density;
        } catch (Exception e) {
        }

        // For a kind that moves when the device turns, the listener starts as soon as the view is
        // built and reports angles until destroyWaterMark disables it.
        if (orientationListener == null && isMoveWhenRotate()) {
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
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        isInRotationMode = false;
    }

    /**
     * 定位属性被更改后，刷新布局位置
     */
    protected void updateLayout() {

        // The cast needs the view to already hold RelativeLayout params. Both position fields must
        // also be non-null here, because switching on a null String throws NullPointerException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

        int horizontalRule;
        switch (positionHorizontal) {
            case "center":
                horizontalRule = RelativeLayout.CENTER_HORIZONTAL;
                break;
            case "left":
                horizontalRule = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case "right":
            default:
                horizontalRule = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
        }

        int verticalRule;
        switch (positionVertical) {
            case "center":
                verticalRule = RelativeLayout.CENTER_VERTICAL;
                break;
            case "bottom":
                verticalRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            case "top":
            default:
                verticalRule = RelativeLayout.ALIGN_PARENT_TOP;
                break;
        }

        // 移除之前的规则
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // All six rules are cleared, not only the ones being replaced, because addRule adds to
        // what is set. A move from left to right would otherwise keep ALIGN_PARENT_LEFT and
        // ALIGN_PARENT_RIGHT together and stretch the view across the parent.
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);

        // 添加新的规则
        layoutParams.addRule(horizontalRule);
        layoutParams.addRule(verticalRule);

        this.setLayoutParams(layoutParams);
    }

    /**
     * 各类水印共用：宽度、透明度、边框、背景、圆角、位置和偏移量
     *
     * @param panelView    设置背景的视图
     * @param defaultWidth 未设置width时的宽度（dp）
     */
    protected void updatePanel(View panelView, Map<String, Object> data, int defaultWidth) {
        // Only the shared corner is scaled from dp to pixels. Each per-corner value is a switch:
        // above 0 gives that corner the full radius, 0 or less a square corner. Example: corner 8
        // at density 2.75 gives 22 px, and with only cornerLeftTop set to 1 the radii array is 22,
        // 22, then six zeros.
        int corner = (int) (DataUtil.getIntValue(data, "corner", 0) * density);
        int cornerLeftTop = DataUtil.getIntValue(data, "cornerLeftTop", 0);
        int cornerLeftBottom = DataUtil.getIntValue(data, "cornerLeftBottom", 0);
        int cornerRightTop = DataUtil.getIntValue(data, "cornerRightTop", 0);
        int cornerRightBottom = DataUtil.getIntValue(data, "cornerRightBottom", 0);

        // 水印宽度
        int width = (int) (DataUtil.getIntValue(data, "width", defaultWidth) * density);
        // 视窗内项目界面透明度
        int alpha = DataUtil.getIntValue(data, "alpha", 60);


        // 水印边框
        int borderWidth = (int) (DataUtil.getIntValue(data, "borderWidth", 0) * density);
        int borderAlpha = DataUtil.getIntValue(data, "borderAlpha", 0);
        String borderColor = DataUtil.getStringValue(data, "borderColor", "-1");

        // 水印背景
        String background = DataUtil.getStringValue(data, "background", "-1");


        // 创建drawable
        GradientDrawable backgroundDrawable = new GradientDrawable();

        // 圆角
        int cornerLeftTopValue = cornerLeftTop > 0 ? corner : 0;
        int cornerLeftBottomValue = cornerLeftBottom > 0 ? corner : 0;
        int cornerRightTopValue = cornerRightTop > 0 ? corner : 0;
        int cornerRightBottomValue = cornerRightBottom > 0 ? corner : 0;


        // 定义每个角的圆角值按照 左上、右上、右下、左下
        float[] cornerRadii = new float[]{
                cornerLeftTopValue, cornerLeftTopValue,        // 左上角
                cornerRightTopValue, cornerRightTopValue,       // 右上角
                cornerRightBottomValue, cornerRightBottomValue,      // 右下角
                cornerLeftBottomValue, cornerLeftBottomValue        // 左下角
        };


        // 边框透明度
        backgroundDrawable.setAlpha(Utils.getAlphaValue255(borderAlpha));

        // 设置圆角
        backgroundDrawable.setCornerRadii(cornerRadii);


        // 设置边框，如果边框宽度大于 0 且 边框颜色 不等于 "-1"
        if (borderWidth > 0 && !"-1".equals(borderColor)) {
            // Color.parseColor throws IllegalArgumentException for strings it cannot read, such as
            // anything other than #RRGGBB, #AARRGGBB or a known colour name. "-1" marks a colour
            // as not set, and a border also needs a scaled width above 0.
            backgroundDrawable.setStroke(borderWidth, Color.parseColor(borderColor));
        }

        // 设置填充色
        if (!"-1".equals(background)) {
            backgroundDrawable.setColor(Color.parseColor(background));
        }

        backgroundDrawable.setAlpha(Utils.getAlphaValue255(alpha));


        // 将背景应用到水印布局
        panelView.setBackground(backgroundDrawable);

        // 定位
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // Width is in pixels after scaling. For example, with no width in data, defaultWidth 500
        // at density 3 gives 1500 px.
        layoutParams.width = width;


        // 如果不是在方向盘旋转模式下，直接取配置的位置
        if (!isInRotationMode) {
            // 水印定位
            positionHorizontal = DataUtil.getStringValue(data, "positionHorizontal", "left");
            // Defaults are left and center. In rotation mode the pair chosen by the listener stays
            // until destroyWaterMark clears the flag.
            positionVertical = DataUtil.getStringValue(data, "positionVertical", "center");
        }


        // 按定位刷新布局规则（先移除之前的规则），未知的水平值按 right、垂直值按 top 处理
        updateLayout();

        // 水印位置偏移量
        int offsetLeft = DataUtil.getIntValue(data, "offsetLeft", 25);
        int offsetBottom = DataUtil.getIntValue(data, "offsetBottom", 25);
        int offsetRight = DataUtil.getIntValue(data, "offsetRight", 25);
        int offsetTop = DataUtil.getIntValue(data, "offsetTop", 25);
        // Offsets become margins without density scaling, so unlike width and corner they are
        // pixels. Each defaults to 25.
        layoutParams.leftMargin = offsetLeft;
        layoutParams.bottomMargin = offsetBottom;
        layoutParams.rightMargin = offsetRight;
        layoutParams.topMargin = offsetTop;

        // layoutParams is the same object that updateLayout edited and set, so width, rules and
        // margins all go out together here.
        setLayoutParams(layoutParams);
    }

    /**
     * 重置旋转角度和平移位置
     *
     * @param waterMarkPanelView 水印面板视图
     * @param rotationDegree     旋转角度（度）
     */
    private void resetRotationAndPosition(View waterMarkPanelView, int rotationDegree) {
        // Used for the upright case. Clearing the translations drops any shift that a landscape
        // branch set earlier.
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

        Context context;

        public MyOrientationEventListener(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void onOrientationChanged(int rotation) {
            // rotation is 0 in the natural position, 90 with the left side up, 180 upside down and
            // 270 with the right side up. Every callback inside a range repeats that range's work,
            // not only the first one after the range changes.
            View waterMarkPanelView = getWaterMarkPanelView();

            // ORIENTATION_UNKNOWN means no angle is known, for example when the device lies flat;
            // the watermark then keeps its last placement. With auto-rotate off, none of this runs.
            if (BaseCamera.isAutoRotate && rotation != ORIENTATION_UNKNOWN && waterMarkPanelView != null) {
                // 判断方向盘角度

                UniLogUtils.e("水印相机插件日志 判断角度：" + rotation + " 旧位置-> positionHorizontal=" + positionHorizontal + "  positionVertical=" + positionVertical);

                // From the first known angle on, updatePanel keeps the positions set below instead
                // of those in the map.
                isInRotationMode = true;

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

                        // The posted code runs after the current message, once the view has a
                        // size. getWidth and getHeight give the unrotated layout size, because
                        // rotation does not change them; before the first layout both are 0, and
                        // so are the shifts.
                        int width = waterMarkPanelView.getWidth();
                        int height = waterMarkPanelView.getHeight();
                        UniLogUtils.e("水印相机插件日志 270度旋转后尺寸-> 宽:" + width + "px 高:" + height + "px");

                        // Turning about the centre makes a w by h box into an h by w box with the
                        // same centre. These shifts line up its right and bottom edges with those
                        // of the layout box. Example: w 600, h 200 gives X +200 and Y -200, so the
                        // turned box spans x 400..600 and y -400..200 in the view's own
                        // coordinates, touching the right and bottom edges.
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

                    // 225 to 314 means the right side is up. Calling updateLayout after the post
                    // still works, because the posted code runs later.
                    waterMarkPanelView.setRotation(90);
                    // 下一帧矫正
                    waterMarkPanelView.post(() -> {

                        int width = waterMarkPanelView.getWidth();
                        int height = waterMarkPanelView.getHeight();
                        UniLogUtils.e("水印相机插件日志 90度旋转后尺寸-> 宽:" + width + "px 高:" + height + "px");

                        // Mirror of the 270-degree case: the turned box's left and top edges meet
                        // those of the layout box. Example: w 600, h 200 gives X -200 and Y +200,
                        // so the box spans x 0..200 and y 0..600.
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
                    // A half turn keeps the box's size and centre, so no shift is needed, and any
                    // shift left by a landscape branch is cleared.
                    waterMarkPanelView.setRotation(180);
                    waterMarkPanelView.setTranslationX(0);
                    waterMarkPanelView.setTranslationY(0);
                    UniLogUtils.e("水印相机插件日志 180度旋转-> 清除平移偏移");

                    UniLogUtils.e("水印相机插件日志 新位置-> positionHorizontal=" + positionHorizontal + "  positionVertical=" + positionVertical);

                } else {
                    // 正向 否则为 rotation >= 315 || rotation < 45 的情况
                    UniLogUtils.e("水印相机插件日志：正向");
                    // Upright, 315 to 359 or 0 to 44, places the watermark bottom-left, which
                    // differs from the left/center default of updatePanel.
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
