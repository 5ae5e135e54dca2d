/*
 * Checks the camera component's watermark overlay: text, image, table and tag watermarks, where
 * each lands, how each is drawn, and how an empty or null value removes it. Each test opens the
 * page with the camera permission and hands a map or list to one of the camera's setters. It then
 * idles and reads the overlay's children, their layout rules and bounds, and counts coloured
 * pixels in a drawing of the overlay. Other tests cover click events, auto-rotation, the row
 * adapter and the alpha conversion, and all of them build their input with panel and png.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WaterMarkTest extends CameraTestBase {
    /**
     * Colour counted in the drawn overlay to find the text watermark's pixels: more than 100 are
     * expected inside its panel and none above it.
     */
    private static final int GREEN = Color.parseColor("#00c853");
    /**
     * Matches the "#ff00ff" background given to the table and tag panels, so its count measures
     * how much of a panel's background is drawn.
     */
    private static final int MAGENTA = Color.parseColor("#ff00ff");

    /**
     * Root that holds every watermark panel as a direct child; tests count its children and
     * compare their bounds with its size.
     */
    private ViewGroup overlay() {
        return find(R.id.mWaterMarkRootView);
    }

    @Test
    public void textWaterMarkShowsWhereItsPositionSaysAndAnEmptyMapRemovesIt() {
        open(Manifest.permission.CAMERA);
        Map<String, Object> data = CameraPageExample.textWaterMark();
        Map<String, Object> icon = new HashMap<>();
        // Given here with the data-URI prefix and in the image test as bare base64, so both forms
        // must decode.
        icon.put("base64", "data:image/png;base64," + png(Color.RED));
        icon.put("width", 40);
        icon.put("height", 20);
        data.put("icon", icon);
        camera.setTextWaterMark(data);
        CameraPageExample.idle();

        View panel = overlay().getChildAt(0);
        // The 25 px gap, asserted again below for the right and top edges, is each panel's margin
        // from the overlay's edge.
        assertEquals(25, panel.getLeft());
        assertEquals(overlay().getHeight() - 25, panel.getBottom());
        View iconView = find(R.id.leftTitleIcon);
        assertEquals(40, iconView.getWidth());
        assertEquals(20, iconView.getHeight());
        Bitmap drawn = draw(overlay());
        Rect bounds = new Rect(panel.getLeft(), panel.getTop(), panel.getRight(), panel.getBottom());
        assertTrue(count(drawn, bounds, GREEN) > 100);
        // the icon's default iconAlpha of 0 leaves it fully visible
        assertTrue(count(drawn, bounds, Color.RED) > 600);
        // No green above the panel's top edge: the watermark's text stays inside its panel.
        assertEquals(0, count(drawn, new Rect(0, 0, drawn.getWidth(), bounds.top), GREEN));

        // the title bar hides with neither a title nor an icon and shows again with a title
        Map<String, Object> bare = CameraPageExample.textWaterMark();
        // With no icon key either, this map has neither a title nor an icon.
        bare.remove("title");
        camera.setTextWaterMark(bare);
        assertEquals(View.GONE, find(R.id.mWaterMarkTitleBarLayout).getVisibility());
        camera.setTextWaterMark(CameraPageExample.textWaterMark());
        assertEquals(View.VISIBLE, find(R.id.mWaterMarkTitleBarLayout).getVisibility());

        // An empty map removes the text panel instead of leaving an empty one.
        camera.setTextWaterMark(new HashMap<>());
        assertEquals(0, overlay().getChildCount());
    }

    @Test
    public void aMovedWaterMarkSitsAtItsNewPlaceWithItsOwnWidth() {
        open(Manifest.permission.CAMERA);
        Map<String, Object> text = CameraPageExample.textWaterMark();
        text.put("width", 120);
        Map<String, Object> tag = panel("text", "标签", "width", 80);
        // Both watermarks are placed left-top first, then right-bottom, and only the final
        // right-bottom place is asserted.
        for (String[] place : new String[][]{{"left", "top"}, {"right", "bottom"}}) {
            text.put("positionHorizontal", place[0]);
            text.put("positionVertical", place[1]);
            tag.put("positionHorizontal", place[0]);
            tag.put("positionVertical", place[1]);
            camera.setTextWaterMark(text);
            camera.setTagWaterMark(new ArrayList<>(Arrays.asList(tag)));
            CameraPageExample.idle();
        }

        for (View panel : new View[]{find(R.id.mWaterMarkLayout), overlay().findViewWithTag("tag0")}) {
            // The tag panel is itself an overlay child, while the text box's parent is the child
            // that is measured.
            View moved = panel.getParent() == overlay() ? panel : (View) panel.getParent();
            assertEquals(overlay().getWidth() - 25, moved.getRight());
            assertEquals(overlay().getHeight() - 25, moved.getBottom());
            // So the tag is expected 80 wide and the text box's parent 120, each its own width
            // from its map.
            assertEquals(panel == moved ? 80 : 120, moved.getWidth());
        }
    }

    @Test
    public void theTextPanelsBoxIsAsWideAsItsWidthAndItsTextShowsWhole() {
        open(Manifest.permission.CAMERA);
        Map<String, Object> data = CameraPageExample.textWaterMark();
        // A fixed width of 220 makes the title and row texts wrap inside the box instead of
        // widening it.
        data.put("width", 220);
        data.put("title", "Bridge inspection");
        data.put("icon", panel("base64", png(Color.RED)));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(panel("key", "Date", "value", "2026-12-17"));
        rows.add(panel("key", "Span", "value", "3"));
        rows.add(panel("key", "Result", "value", "Sound"));
        data.put("content", rows);
        camera.setTextWaterMark(data);
        CameraPageExample.idle();

        View box = find(R.id.mWaterMarkLayout);
        assertEquals(220, box.getWidth());
        assertShowsWhole(find(R.id.mWaterMarkTitle), box);
        RecyclerView list = find(R.id.mWaterMarkItemList);
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertShowsWhole(list.getChildAt(i).findViewById(R.id.keyTextView), box);
            assertShowsWhole(list.getChildAt(i).findViewById(R.id.valueTextView), box);
        }
    }

    /**
     * Passes when the layout holds every character and fits the view's height, and no line reaches
     * past the box's right edge. Example: a text at x=30 with 4 px left padding and a line ending
     * at 180 reaches 214, within a box at x=10 that is 220 wide (limit 230.5).
     */
    private static void assertShowsWhole(TextView text, View box) {
        android.text.Layout layout = text.getLayout();
        // The last laid-out line must end at the text's final character, so no characters are
        // missing from the layout.
        assertEquals(text.getText().length(), layout.getLineEnd(layout.getLineCount() - 1));
        assertTrue(layout.getHeight() <= text.getHeight());
        int[] at = new int[2];
        int[] boxAt = new int[2];
        text.getLocationInWindow(at);
        box.getLocationInWindow(boxAt);
        for (int line = 0; line < layout.getLineCount(); line++) {
            // The half-pixel slack absorbs the fractional line widths that Layout reports.
            assertTrue(at[0] + text.getTotalPaddingLeft() + layout.getLineRight(line) <= boxAt[0] + box.getWidth() + 0.5f);
        }
    }

    @Test
    public void imageWaterMarksFollowTheListAndAnEmptyListRemovesThem() {
        open(Manifest.permission.CAMERA);
        List<Map<String, Object>> images = new ArrayList<>();
        images.add(panel("positionHorizontal", "right", "positionVertical", "top", "width", 60, "base64", "data:image/png;base64," + png(Color.RED)));
        images.add(panel("positionHorizontal", "left", "positionVertical", "top", "width", 60, "base64", png(Color.BLUE)));
        // Setting a one-item list and then the two-item list must leave two panels, not three.
        camera.setImageWaterMark(new ArrayList<>(images.subList(0, 1)));
        camera.setImageWaterMark(images);
        CameraPageExample.idle();

        assertEquals(2, overlay().getChildCount());
        // Image panels are tagged "img" plus their index in the list.
        View right = overlay().findViewWithTag("img0");
        assertEquals(overlay().getWidth() - 25, right.getRight());
        assertEquals(25, right.getTop());
        Bitmap drawn = draw(overlay());
        assertTrue(count(drawn, new Rect(right.getLeft(), right.getTop(), right.getRight(), right.getBottom()), Color.RED) > 1000);
        // The blue image sits at left-top, inside this 100x100 corner; more than 1000 pixels is
        // more than the 800 of its 40x20 source.
        assertTrue(count(drawn, new Rect(0, 0, 100, 100), Color.BLUE) > 1000);

        camera.setImageWaterMark(new ArrayList<>());
        assertEquals(0, overlay().getChildCount());
    }

    @Test
    public void aRecreatedPageGetsTextAndTableWaterMarksBuiltForIt() {
        // The second pass destroys the component and starts a new page, so every panel must be
        // built with the new page's context.
        for (int i = 0; i < 2; i++) {
            // On the first pass camera is still null, so teardown runs only before the second
            // pass.
            if (camera != null) {
                camera.onActivityDestroy();
                page = CameraPageExample.startPage();
            }
            open(Manifest.permission.CAMERA);
            camera.setTextWaterMark(CameraPageExample.textWaterMark());
            camera.setTableWaterMark(panel("title", "巡检表"));
            assertEquals(2, overlay().getChildCount());
            for (int j = 0; j < 2; j++) {
                assertEquals(page.getContext(), overlay().getChildAt(j).getContext());
            }
        }
    }

    @Test
    public void tableWaterMarkShowsATitleAndAGridOfCells() {
        open(Manifest.permission.CAMERA);
        // Alpha 0 means fully opaque (see alphaIsATransparencyPercentage), so the magenta
        // background is counted at full strength.
        Map<String, Object> table = panel("background", "#ff00ff", "alpha", 0, "positionHorizontal", "center", "positionVertical", "top");
        table.put("title", "巡检表");
        table.put("rows", Arrays.asList(Arrays.asList("部位", "结果"), Arrays.asList("一层", 1)));
        camera.setTableWaterMark(table);
        CameraPageExample.idle();

        View panel = overlay().getChildAt(0);
        // Centred panel: left = (overlay width - panel width) / 2 in integer pixels, e.g. (1080 -
        // 300) / 2 = 390.
        assertEquals((overlay().getWidth() - panel.getWidth()) / 2, panel.getLeft());
        TableLayout grid = findIn(panel, TableLayout.class);
        assertEquals(2, grid.getChildCount());
        // The numeric cell 1 is shown as the text "1".
        assertEquals("1", ((TextView) ((TableRow) grid.getChildAt(1)).getChildAt(1)).getText().toString());
        // Cells of the same column share a left edge in both rows, so the grid's columns line up.
        assertEquals(((TableRow) grid.getChildAt(0)).getChildAt(1).getLeft(), ((TableRow) grid.getChildAt(1)).getChildAt(1).getLeft());
        assertTrue(count(draw(overlay()), new Rect(panel.getLeft(), panel.getTop(), panel.getRight(), panel.getBottom()), MAGENTA) > 1000);

        // An empty map removes the table panel.
        camera.setTableWaterMark(Collections.emptyMap());
        assertEquals(0, overlay().getChildCount());
    }

    @Test
    public void tagWaterMarksShowTheirTextAndAnEmptyListRemovesThem() {
        open(Manifest.permission.CAMERA);
        // "bold" set to 1 is expected to turn on fake-bold painting for the tag's text.
        Map<String, Object> tag = panel("text", "已验收", "color", "#000000", "bold", 1, "background", "#ff00ff", "alpha", 0,
                "positionHorizontal", "right", "positionVertical", "bottom");
        camera.setTagWaterMark(new ArrayList<>(Arrays.asList(tag)));
        CameraPageExample.idle();

        View panel = overlay().findViewWithTag("tag0");
        TextView text = findIn(panel, TextView.class);
        assertEquals("已验收", text.getText().toString());
        assertTrue(text.getPaint().isFakeBoldText());
        assertEquals(overlay().getHeight() - 25, panel.getBottom());
        Rect bounds = new Rect(panel.getLeft(), panel.getTop(), panel.getRight(), panel.getBottom());
        Bitmap drawn = draw(overlay());
        assertTrue(count(drawn, bounds, MAGENTA) > 500);
        // More than 20 black pixels show the black text drawn over the magenta background.
        assertTrue(count(drawn, bounds, Color.BLACK) > 20);

        // a longer list adds the tags after the first, and a clear removes them all
        camera.setTagWaterMark(new ArrayList<>(Arrays.asList(tag, panel("text", "二"))));
        assertEquals(2, overlay().getChildCount());
        // Null clears the tags just as an empty list does.
        camera.setTagWaterMark(null);
        assertEquals(0, overlay().getChildCount());
    }

    @Test
    public void aClickOnAWaterMarkIsReportedWithItsTypeAndIndex() {
        open(Manifest.permission.CAMERA);
        camera.setTextWaterMark(CameraPageExample.textWaterMark());
        List<Map<String, Object>> images = new ArrayList<>();
        images.add(panel("base64", png(Color.RED)));
        images.add(panel("base64", png(Color.BLUE)));
        camera.setImageWaterMark(images);
        camera.setTagWaterMark(new ArrayList<>(Arrays.asList(panel("text", "标签"))));
        CameraPageExample.idle();

        // lifting a finger on the text watermark's rows counts as a click on it
        RecyclerView rows = find(R.id.mWaterMarkItemList);
        // An ACTION_UP at (5, 5), with zero down time, event time and meta state, sent straight to
        // the list with no ACTION_DOWN before it.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // Events carry a type code, 1 for text, 2 for image and 4 for tag, and the index of the
        // watermark within its list.
        assertEquals("onWaterMarkClick 200 {\"type\":1,\"index\":0}", lastEvent());
        overlay().findViewWithTag("img1").performClick();
        assertEquals("onWaterMarkClick 200 {\"type\":2,\"index\":1}", lastEvent());
        overlay().findViewWithTag("tag0").performClick();
        assertEquals("onWaterMarkClick 200 {\"type\":4,\"index\":0}", lastEvent());
    }

    @Test
    public void withAutoRotateOnAPanelTurnsAndMovesWithTheDevice() {
        open(Manifest.permission.CAMERA);
        camera.isAutoRotate(true);
        camera.setTagWaterMark(new ArrayList<>(Arrays.asList(panel("text", "标签", "background", "#ff00ff", "alpha", 0, "width", 200))));
        CameraPageExample.idle();
        View panel = overlay().findViewWithTag("tag0");

        // turned to the right: the panel turns 270 degrees into the bottom-right corner
        turn(-9.8f, 0);
        assertEquals(270f, panel.getRotation(), 0);
        int[] rules = ((RelativeLayout.LayoutParams) panel.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // A panel w wide and h high, turned 270 degrees about its centre, is drawn h wide;
        // shifting it right by (w - h) / 2 puts its drawn right edge back on the parent's right.
        // Example: w = 200, h = 60 gives 70.
        assertEquals((panel.getWidth() - panel.getHeight()) / 2f, panel.getTranslationX(), 0.5f);

        // With auto-rotate off, a further turn leaves the rotation at 270.
        camera.isAutoRotate(false);
        turn(9.8f, 0);
        assertEquals(270f, panel.getRotation(), 0);
    }

    @Test
    public void unknownPositionsFallBackToRightAndTop() {
        open(Manifest.permission.CAMERA);
        camera.setTagWaterMark(new ArrayList<>(Arrays.asList(panel("text", "标签", "positionHorizontal", "middle", "positionVertical", "nowhere"))));
        // "middle" and "nowhere" are not known positions, so the right and top rules are set and
        // the left rule stays 0.
        int[] rules = ((RelativeLayout.LayoutParams) overlay().getChildAt(0).getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
    }

    @Test
    public void rowsShowKeysWithAColonRoundOnlyTheLastRowAndResetTheirAlignment() {
        // The adapter is tested on its own here, without the camera permission or any watermark
        // setter.
        CameraPageExample.open(page);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(panel("key", "", "value", "甲", "align", "center"));
        rows.add(panel("key", "乙", "value", "丙", "align", "sideways"));
        WaterMarkItemAdapter adapter = new WaterMarkItemAdapter(page.getContext(), new ArrayList<>());
        // The 10 passed here is the corner radius asserted below for the last row.
        adapter.updateData(rows, 10, 1, 0);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(page.getContext()), 0);
        TextView key = holder.itemView.findViewById(R.id.keyTextView);
        TextView value = holder.itemView.findViewById(R.id.valueTextView);

        adapter.onBindViewHolder((WaterMarkItemAdapter.ViewHolder) holder, 0);
        // An empty key shows nothing, not even the colon.
        assertEquals("", key.getText().toString());
        assertEquals(Gravity.CENTER, value.getGravity());
        // The first of two rows has no corner radii (null), so none of its corners is rounded.
        assertNull(((GradientDrawable) holder.itemView.getBackground()).getCornerRadii());

        adapter.onBindViewHolder((WaterMarkItemAdapter.ViewHolder) holder, 1);
        assertEquals("乙: ", key.getText().toString());
        // The holder is reused, so binding row 1 after the centred row must reset its gravity; the
        // unknown "sideways" gives left.
        assertEquals(Gravity.LEFT, value.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the last row's bottom-left corner is rounded, by 10.
        assertTrue(Arrays.equals(new float[]{0, 0, 0, 0, 0, 0, 10, 10}, ((GradientDrawable) holder.itemView.getBackground()).getCornerRadii()));
    }

    @Test
    public void alphaIsATransparencyPercentage() {
        // The argument is a transparency percentage: 255 * (100 - p) / 100, so 60 gives 255 * 40 /
        // 100 = 102.
        assertEquals(255, Utils.getAlphaValue255(0));
        assertEquals(102, Utils.getAlphaValue255(60));
        assertEquals(0, Utils.getAlphaValue255(100));
    }

    /**
     * Pairs alternating keys and values into a mutable map; a repeated key keeps its last value,
     * an odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> panel(Object... keysAndValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * A solid 40x20 bitmap compressed as lossless PNG, so the decoded pixels keep the exact
     * colour; NO_WRAP leaves no line breaks in the base64.
     */
    private static String png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Depth-first search in pre-order: returns the view itself if it matches, else the first match
     * among its descendants, else null.
     */
    private static <T extends View> T findIn(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findIn(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
