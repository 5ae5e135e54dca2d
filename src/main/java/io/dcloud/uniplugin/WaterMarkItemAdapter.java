/*
 * Shows watermark rows as RecyclerView items, each row a map with a "key" label and a "value"
 * text. onBindViewHolder reads colour, background, alignment, font size, bold and alpha from the
 * map, falling back to defaults, and builds a fresh background for the row. The last row can get
 * rounded bottom corners, set through updateData.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.util.DataUtil;
import io.dcloud.uniplugin.util.Utils;

import java.util.List;
import java.util.Map;

public class WaterMarkItemAdapter extends RecyclerView.Adapter<WaterMarkItemAdapter.ViewHolder> {
    /**
     * Shared with the caller. updateData clears and refills it, so it must be a list that supports
     * clear and addAll.
     */
    private List<Map<String, Object>> data;
    private Context context;

    public WaterMarkItemAdapter(Context context, List<Map<String, Object>> data) {
        this.data = data;
        this.context = context;
    }

    @NonNull
    @Override
    public WaterMarkItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WaterMarkItemAdapter.ViewHolder holder, int position) {
        Map<String, Object> data = this.data.get(position);
        String key = (String) data.get("key");
        String value = (String) data.get("value");
        // Color.parseColor throws IllegalArgumentException on strings it cannot parse, so colour
        // values must be valid colour strings.
        String color = DataUtil.getStringValue(data, "color", "#000000");
        // "-1" means no background colour. The drawable is still built and given the alpha.
        String background = DataUtil.getStringValue(data, "background", "-1");
        String align = DataUtil.getStringValue(data, "align", "left");
        int fontSize = DataUtil.getIntValue(data, "fontSize", 14);
        int bold = DataUtil.getIntValue(data, "bold", 0);
        int alpha = DataUtil.getIntValue(data, "alpha", 50);
        holder.keyTextView.setTextColor(Color.parseColor(color));
        // TextView.setTextSize(float) reads the value as scaled pixels, so the default is 14sp.
        holder.keyTextView.setTextSize(fontSize);
        holder.valueTextView.setTextColor(Color.parseColor(color));
        holder.valueTextView.setTextSize(fontSize);
        GradientDrawable gd = new GradientDrawable();
        gd.setAlpha(Utils.getAlphaValue255(alpha));
        if (!"-1".equals(background)) {
            gd.setColor(Color.parseColor(background));
        }
        // Only the last row gets rounded corners, and only when corner is positive and at least
        // one bottom flag is set.
        if((position == this.data.size() - 1) && corner > 0){
            if (leftBottom > 0 || rightBottom > 0) {
                float leftB = leftBottom > 0 ? corner : 0;
                float rightB = rightBottom > 0 ? corner : 0;
                // The pairs are top-left, top-right, bottom-right and bottom-left. For example,
                // corner 8 with only leftBottom set gives {0,0,0,0,0,0,8,8}.
                gd.setCornerRadii(new float[]{0, 0, 0, 0, rightB, rightB, leftB, leftB});
            }
        }
        holder.itemView.setBackground(gd);
        // 复用的 ViewHolder 需要重置粗体状态
        holder.keyTextView.getPaint().setFakeBoldText(bold > 0);
        holder.valueTextView.getPaint().setFakeBoldText(bold > 0);
        String keyText = "";
        // A null or empty key leaves the label empty, so no stray ": " is shown.
        if (key != null && !"".equals(key)) {
            keyText = key + ": ";
        }
        holder.keyTextView.setText(keyText);
        holder.valueTextView.setText(value);
        // Every branch sets the gravity, so a reused holder never keeps the alignment of its
        // previous row.
        if ("center".equals(align)){
            holder.valueTextView.setGravity(Gravity.CENTER);
        }else if ("right".equals(align)) {
            holder.valueTextView.setGravity(Gravity.RIGHT);
        }else {
            holder.valueTextView.setGravity(Gravity.LEFT);
        }
    }

    private int corner;

    private int leftBottom;

    private int rightBottom;

    /**
     * The corner settings are read only at bind time. notifyDataSetChanged rebinds all rows, which
     * is how the new radii reach the last row.
     */
    public void updateData(List<Map<String, Object>> data, int corner, int leftBottom, int rightBottom) {
        this.corner = corner;
        this.leftBottom = leftBottom;
        this.rightBottom = rightBottom;
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        }
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView keyTextView;
        private TextView valueTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            keyTextView = itemView.findViewById(R.id.keyTextView);
            valueTextView = itemView.findViewById(R.id.valueTextView);
        }
    }
}
