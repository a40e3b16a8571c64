/*
 * Feeds a RecyclerView with one cell per DataHour, showing the weather icon, the hour and a
 * precipitation chance with a snow or rain icon. onCreateViewHolder inflates item_hourly and the
 * holder caches its child views. onBindViewHolder fills them and resizes the hour label to suit
 * the clock format. Within this class the stored Context serves only to convert dp widths to
 * pixels. Clicks and touches on each row are forwarded to the listeners given at construction.
 */
package com.caltavo.weather.forecast.radar.pro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataHour;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.weather.HeaderClickListener;
import com.caltavo.weather.forecast.radar.pro.weather.LockScreenEventListener;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyRainAdapter extends RecyclerView.Adapter<HourlyRainAdapter.RainChanceViewHolder> {

    private ArrayList<DataHour> hours;
    private HeaderClickListener clickListener;
    private LockScreenEventListener touchListener;
    private boolean use12HourFormat;
    protected Context context;
    private int timeOffset = 0;

    public HourlyRainAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean isFahrenheit, boolean use12HourFormat, HeaderClickListener clickListener, LockScreenEventListener touchListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.use12HourFormat = use12HourFormat;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }
    @Override
    public int getItemCount() {
        return hours.size();
    }

    @Override
    public void onBindViewHolder(RainChanceViewHolder holder, final int position) {
        DataHour hour = hours.get(position);
        holder.iconImage.setImageResource(WeatherUtils.getHourlyWeatherIcon(hour.getIcon()));
        // Any exception while filling the chance row hides that row instead of aborting the bind.
        // On success the row is made visible again, which a recycled cell needs after an earlier
        // failure.
        try {
            // The probability is taken as a fraction: 0.35 becomes Math.round(35.0) and displays
            // as "35%".
            holder.rainChanceText.setText(Math.round(hour.getPrecipProbability() * 100) + "%");
            // The check is null-safe and ignores case, so "Snow" or "SNOW" picks the snow icon,
            // while null or any other type falls back to the rain icon.
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The cast requires the hour label's parent in item_hourly to be a LinearLayout. The width
        // is changed on this object and then reapplied below.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.hourText.getLayoutParams();


        if (!use12HourFormat) {
            // A 24-hour time such as "21:00" fits in 50dp, while the 12-hour branch uses 70dp to
            // leave room for the am/pm suffix.
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 70);
            // Lowercasing and then dropping periods turns "09:00 PM" into "09:00 pm" and "09:00
            // P.M." into "09:00 pm".
            holder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }
        // Reassigning the params makes the view request a new layout, so the changed width takes
        // effect.
        holder.hourText.setLayoutParams(layoutParams);

        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onViewClick(view, false);
                }
            }
        });
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchListener.onItemTouch(v, position);
                // Returning false lets the touch continue on to the click listener.
                return false;
            }
        });
    }

    @Override
    public RainChanceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_hourly, viewGroup, false);
        return new RainChanceViewHolder(itemView);
    }

    public class RainChanceViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout rainChanceLayout;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public ImageView iconImage;
        public TextView hourText;
        private LinearLayout hourLayout;

        public RainChanceViewHolder(View itemView) {
            super(itemView);
            hourText = itemView.findViewById(R.id.tvHourItem);
            iconImage = itemView.findViewById(R.id.ivIconHourly);
            rainChanceText = itemView.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = itemView.findViewById(R.id.ivIconRainChance);
            hourLayout = itemView.findViewById(R.id.ll_hour);
            rainChanceLayout = itemView.findViewById(R.id.llRainChance);
        }
    }

}
