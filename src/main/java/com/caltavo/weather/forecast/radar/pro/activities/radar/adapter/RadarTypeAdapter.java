/*
 * Renders radar types as clickable menu tiles in a RecyclerView and highlights the one whose type
 * string matches the current selection. The list is read by reference from the caller. Each bind
 * picks the active or plain icon, background and text color from that match. Taps are forwarded to
 * the listener, which decides whether the highlight moves by calling setSelectedType.
 */
package com.caltavo.weather.forecast.radar.pro.activities.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.activities.radar.dropmenu.OnRadarTypeClickListener;
import com.caltavo.weather.forecast.radar.pro.models.radar.RadarType;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.ViewHolder> {

    private OnRadarTypeClickListener listener;
    private Context context;
    /**
     * Compared case-insensitively against each RadarType.type on bind; a null value matches no
     * row, so no row is highlighted.
     */
    private String selectedType;

    /**
     * Held by reference, so changes the owner makes to this list appear after the next notify
     * call.
     */
    private List<RadarType> radarTypes;

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes,
                            OnRadarTypeClickListener listener,
                            String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    /**
     * Rebinds every row because both the old and new highlighted rows must change, and the adapter
     * does not track their positions.
     */
    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // One layout serves all rows, so every item shares a single view type and holders can be
        // reused across any position.
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final RadarType radarType = radarTypes.get(position);
        holder.title.setText(radarType.title);
        // For example, with selectedType "radar" a row of type "RADAR" takes the active branch.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.icon.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.title.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.icon.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.title.setTextColor(context.getResources().getColor(R.color.white));
        }

        // A new listener is attached on every bind so a recycled holder reports its current row,
        // not the one it first showed.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTypeSelected(radarType);
            }
        });
    }

    /**
     * Caches the three child views, looked up once per inflated item_menu_drop layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView icon;
        ViewGroup container;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_type_map_radar);
            icon = itemView.findViewById(R.id.iv_type_map_radar);
            container = itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
