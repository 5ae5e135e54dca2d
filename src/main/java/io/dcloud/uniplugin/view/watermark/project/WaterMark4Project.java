/*
 * Builds the project-style watermark: a title bar with an optional left or right icon above a
 * RecyclerView of content rows, inside a panel that BaseWaterMark styles and positions.
 * newInstance keeps one static view per context. updateData applies a settings map in order: icon,
 * then title bar, then rows through WaterMarkItemAdapter, then the shared width, background,
 * border and position. The shared corner is split, with its top corners rounding the title bar and
 * its bottom corners passed to the adapter.
 */
package io.dcloud.uniplugin.view.watermark.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.WaterMarkItemAdapter;
import io.dcloud.uniplugin.util.BitmapUtil;
import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.BaseWaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 水印：项目模式
 */
public class WaterMark4Project extends BaseWaterMark implements WaterMarkCallBack {
    private TextView mWaterMarkTitle;
    private RecyclerView mWaterMarkItemList;
    protected WaterMarkItemAdapter adapter;
    protected List<Map<String, Object>> contentList = new ArrayList<>();
    private LinearLayout mWaterMarkLayout;
    private LinearLayout mWaterMarkTitleBarLayout;
    private ImageView leftTitleIcon;
    private ImageView rightTitleIcon;

    /**
     * The layout is inflated unattached and added here. The adapter is given the contentList
     * field, which is empty at this point.
     */
    private WaterMark4Project(Context context) {
        super(context);

        // 添加 UI
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.layout_water_mark_project, this, false);
        addView(view);

        mWaterMarkTitle = findViewById(R.id.mWaterMarkTitle);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        adapter = new WaterMarkItemAdapter(context, contentList);
        mWaterMarkItemList = findViewById(R.id.mWaterMarkItemList);
        mWaterMarkItemList.setOnTouchListener((v, event) -> {
            // callOnClick returns true only when this watermark has a click listener, and the UP
            // event is then consumed. Every other action returns false, so the list still receives
            // its touches, such as scrolling.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                return callOnClick();   // 抬起时转交给水印自身的点击事件
            }
            return false;
        });

        mWaterMarkItemList.setLayoutManager(layoutManager);
        mWaterMarkItemList.setAdapter(adapter);

        mWaterMarkLayout = findViewById(R.id.mWaterMarkLayout);

        mWaterMarkTitleBarLayout = findViewById(R.id.mWaterMarkTitleBarLayout);

        leftTitleIcon = findViewById(R.id.leftTitleIcon);
        rightTitleIcon = findViewById(R.id.rightTitleIcon);
    }

    protected static WaterMark4Project instance;

    /**
     * The first call builds the view, and later calls with the same context return that same
     * instance. A new context, such as a recreated page, gets a new view and the old one stops
     * listening to the orientation.
     */
    public static WaterMark4Project newInstance(Context context) {
        if (instance == null || instance.getContext() != context) {
            if (instance != null) {
                instance.destroyWaterMark();
            }
            instance = new WaterMark4Project(context);
        }
        return instance;
    }

    @Override
    public void initWaterMark() {

    }


    @Override
    public void updateData(Map<String, Object> data) {
        // An empty map leaves every part as it was. A null map would throw at isEmpty.
        if (data.isEmpty()) {
            return;
        }

        // 全局样式值
        int corner = (int) (DataUtil.getIntValue(data, "corner", 0) * density);
        int cornerLeftTop = DataUtil.getIntValue(data, "cornerLeftTop", 0);
        int cornerLeftBottom = DataUtil.getIntValue(data, "cornerLeftBottom", 0);
        int cornerRightTop = DataUtil.getIntValue(data, "cornerRightTop", 0);
        int cornerRightBottom = DataUtil.getIntValue(data, "cornerRightBottom", 0);


        // 设置图标
        Object icon = data.get("icon");
        if (icon != null) {
            // When present, icon must be a Map or the cast throws ClassCastException. If it holds
            // no base64, the icons keep the visibility set by an earlier call.
            Map<String, Object> iconMap = (Map<String, Object>) icon;
            if (iconMap != null) {
                String base64 = DataUtil.getStringValue(iconMap, "base64");
                if (base64 != null && !"".equals(base64)) {
                    // Only the PNG and JPEG data-URL prefixes are stripped. Base64.decode throws
                    // IllegalArgumentException on characters outside Base64, such as those of
                    // another prefix.
                    byte[] img = Base64.decode(base64.replace("data:image/png;base64,", "")
                            .replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
                    // Size defaults to 30 by 30 dp, so density 3 gives 90 by 90 px.
                    int width = (int) (DataUtil.getIntValue(iconMap, "width", 30) * density);
                    int height = (int) (DataUtil.getIntValue(iconMap, "height", 30) * density);
                    int iconCorner = (int) (DataUtil.getIntValue(iconMap, "iconCorner", 0) * density);
                    int iconCornerLeftTop = DataUtil.getIntValue(iconMap, "iconCornerLeftTop", 0);
                    int iconCornerLeftBottom = DataUtil.getIntValue(iconMap, "iconCornerLeftBottom", 0);
                    int iconCornerRightTop = DataUtil.getIntValue(iconMap, "iconCornerRightTop", 0);
                    int iconCornerRightBottom = DataUtil.getIntValue(iconMap, "iconCornerRightBottom", 0);
                    int iconAlpha = DataUtil.getIntValue(iconMap, "iconAlpha", 0);
                    String iconPosition = DataUtil.getStringValue(iconMap, "position", "left");

                    Bitmap bitmap = BitmapUtil.fillet(
                            BitmapFactory.decodeByteArray(img, 0, img.length),
                            iconCorner,
                            iconCornerLeftTop,
                            iconCornerRightTop,
                            iconCornerRightBottom,
                            iconCornerLeftBottom,
                            iconAlpha);

                    // Both icons are hidden first, so a change of side leaves only one shown. Any
                    // position other than "left" uses the right icon.
                    leftTitleIcon.setVisibility(View.GONE);
                    rightTitleIcon.setVisibility(View.GONE);

                    ImageView iconView = "left".equals(iconPosition) ? leftTitleIcon : rightTitleIcon;
                    iconView.setImageBitmap(bitmap);
                    iconView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                    iconView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // 隐藏图标节点
            leftTitleIcon.setVisibility(View.GONE);
            rightTitleIcon.setVisibility(View.GONE);
        }

        // 设置标题（标题栏先显示，没有标题也没有图标时在下面隐藏）
        mWaterMarkTitleBarLayout.setVisibility(View.VISIBLE);
        String title = DataUtil.getStringValue(data, "title", null);
        if (title != null && !"".equals(title)) {
            String titleColor = DataUtil.getStringValue(data, "titleColor", "#ffffff");
            String titleBackground = DataUtil.getStringValue(data, "titleBackground", "-1");
            int titleFontSize = DataUtil.getIntValue(data, "titleFontSize", 16);
            int titleBold = DataUtil.getIntValue(data, "titleBold", 0);
            int titleAlpha = DataUtil.getIntValue(data, "titleAlpha", 25);
            String titleAlign = DataUtil.getStringValue(data, "titleAlign", "center");


            mWaterMarkTitle.setVisibility(View.VISIBLE);
            mWaterMarkTitle.setText(title);
            mWaterMarkTitle.setTextSize(titleFontSize); // 设置字体大小
            mWaterMarkTitle.getPaint().setFakeBoldText(titleBold > 0);// 设置加粗
            mWaterMarkTitle.setTextColor(Color.parseColor(titleColor)); // 设置颜色

            // Any other align value keeps the gravity set by an earlier call.
            switch (titleAlign) {
                case "left": // 居左
                    mWaterMarkTitle.setGravity(Gravity.LEFT); // 修改对齐方式
                    break;

                case "center": // 居中
                    mWaterMarkTitle.setGravity(Gravity.CENTER); // 修改对齐方式
                    break;

                case "right": // 居右
                    mWaterMarkTitle.setGravity(Gravity.RIGHT); // 修改对齐方式
                    break;
            }

            // 标题栏
            GradientDrawable titleBarBackground = new GradientDrawable(); // 创建drawable

            // Only the top corners round, so the bar sits flat on the rows. Example: corner 10 dp
            // at density 3 is 30 px, and with cornerLeftTop 1 and cornerRightTop 0 the radii are
            // 30, 30, then six zeros.
            if (corner > 0 && (cornerLeftTop > 0 || cornerRightTop > 0)) {
                float cornerLeftTopValue = cornerLeftTop > 0 ? corner : 0;
                float cornerRightTopValue = cornerRightTop > 0 ? corner : 0;

                float[] cornerRadii = new float[]{
                        cornerLeftTopValue, cornerLeftTopValue,
                        cornerRightTopValue, cornerRightTopValue,

                        0, 0,
                        0, 0
                };
                titleBarBackground.setCornerRadii(cornerRadii);
            }

            titleBarBackground.setAlpha(Utils.getAlphaValue255(titleAlpha));
            if (!"-1".equals(titleBackground)) {
                titleBarBackground.setColor(Color.parseColor(titleBackground));
            }

            mWaterMarkTitleBarLayout.setBackground(titleBarBackground);


        } else {
            // With an icon but no title, the bar stays visible for the icon and keeps the
            // background set by an earlier call.
            if (icon == null) {
                mWaterMarkTitleBarLayout.setVisibility(View.GONE);
            }

            mWaterMarkTitle.setVisibility(View.GONE);
        }


        // 设置项目内容
        List<Map<String, Object>> contentList = (List<Map<String, Object>>) data.get("content");
        // This local list shadows the field and is the map's content entry, null when that key is
        // absent. It goes to the adapter with the scaled corner and the two bottom switches.
        adapter.updateData(
                contentList,
                corner,
                cornerLeftBottom,
                cornerRightBottom);

        // 宽度、背景、边框、圆角和定位
        updatePanel(mWaterMarkLayout, data, 500);

    }

    @Override
    public String getWaterMarkName() {
        // Gives the fully qualified name,
        // io.dcloud.uniplugin.view.watermark.project.WaterMark4Project.
        return getClass().getName();
    }

    @Override
    public void destroyWaterMark() {
        super.destroyWaterMark();
    }

    @Override
    protected boolean isMoveWhenRotate() {
        // Returning a constant means the call from the base constructor works before this class's
        // fields exist. Every instance therefore starts an orientation listener.
        return true;
    }

    @Override
    protected View getWaterMarkPanelView() {
        // The listener therefore rotates and shifts the whole watermark, the same view that
        // updateLayout positions.
        return this;
    }
}
