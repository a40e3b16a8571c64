/*
 * Binds a list of DataDay entries to item_daily rows, each with a short weekday name, a summary
 * icon and a precipitation chance. The weekday is formatted in the given time zone. The chance row
 * is shown or hidden on each bind, depending on whether filling it succeeds. Tapping a row's day
 * container reports the bound position to the ItemClickListener, if one was given.
 */
package com.caltavo.weather.forecast.radar.pro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.weather.ItemClickListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {

    private Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    /**
     * May be null, in which case taps are ignored.
     */
    private ItemClickListener listener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timezone, ItemClickListener listener) {
        this.context = context;
        this.days = days;
        this.timeZone = timezone;
        this.listener = listener;

    }
    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);
        // getTime is multiplied by 1000 to turn seconds into milliseconds, and the "EEE" pattern
        // yields the abbreviated weekday name.
        holder.dayText.setText(WeatherUtils.formatDate(day.getTime() * 1000L, timeZone, "EEE"));
        holder.iconImage.setImageResource(WeatherUtils.getIconResource(day.getIcon()));
        try {
            // The probability is scaled from a fraction to a percent and rounded, so 0.37 gives 37
            // and the text "37%".
            holder.rainChanceText.setText(String.valueOf(Math.round(day.getPrecipProbability() * 100.0D)) + "%");
            // The match ignores case. A null type, or any type other than snow, falls back to the
            // rain icon.
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow"))
            {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // Visibility is set on every successful bind because a recycled row may have been
            // hidden by the catch below for an earlier item.
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        holder.dayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    // Uses the position captured at bind time; the last argument is always false
                    // here.
                    listener.onDayClick(view,position,false);
                }
            }
        });
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder{
        public TextView dayText;
        public ImageView iconImage;
        public RelativeLayout dayContainer;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public LinearLayout rainChanceLayout;

        public DailyViewHolder(View itemView){
            super(itemView);
            dayText = itemView.findViewById(R.id.tv_day_of_week);
            iconImage = itemView.findViewById(R.id.iv_summary);
            dayContainer = itemView.findViewById(R.id.rl_day_of_week);
            rainChanceText = itemView.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = itemView.findViewById(R.id.ivIconRainChance);
            rainChanceLayout = itemView.findViewById(R.id.llRainChance);
        }
    }

}
