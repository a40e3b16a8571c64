/*
 * Shows one row per BarChartItem in a RecyclerView, each with min and max temperature labels and
 * an image whose height follows the item's progress. onBindViewHolder formats the two labels and
 * then calls setBarHeight. setBarHeight rewrites the image's layout height on every bind, so a
 * recycled row never keeps the bar of an earlier item. The list passed in is held by reference, so
 * a caller that changes it has to notify the adapter.
 */
package com.caltavo.weather.forecast.radar.pro.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarViewHolder> {

    private Context context;
    private List<BarChartItem> items;

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BarViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(BarViewHolder holder, final int position) {
        // Each label starts with a space that trim removes at the end. On API 21 and later a
        // superscript ᵒ is appended, so a min of 12 shows as "12ᵒ" there and "12" on older
        // releases.
        StringBuilder minTemp = new StringBuilder();
        StringBuilder maxTemp = new StringBuilder();
        minTemp.append(" ").append(items.get(position).min);
        maxTemp.append(" ").append(items.get(position).max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minTemp.append("ᵒ");
            maxTemp.append("ᵒ");
        }
        holder.minTempText.setText(minTemp.toString().trim());
        holder.maxTempText.setText(maxTemp.toString().trim());
        setBarHeight(holder.chartImage, items.get(position));
    }

    public class BarViewHolder extends RecyclerView.ViewHolder {
        public TextView maxTempText;
        public TextView minTempText;
        public ImageView chartImage;

        public BarViewHolder(View itemView){
            super(itemView);
            maxTempText = itemView.findViewById(R.id.tv_temp_max);
            minTempText = itemView.findViewById(R.id.tv_temp_min);
            chartImage = itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

    /**
     * Any exception while sizing, such as layout params that are not LinearLayout.LayoutParams, is
     * logged and the view keeps its current height.
     */
    private void setBarHeight(View view, BarChartItem config) {
        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // The full height is 165 dp in pixels, scaled by progress over progressMax. With 330
            // px, progressMax 6 and progress 3: 330 * 3 / 6 = 165 px.
            layoutParams.height = (UtilsLib.convertDPtoPixel(context, 165) * config.progress / config.progressMax);
            view.setLayoutParams(layoutParams);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

}
