/*
 * Feeds a RecyclerView with one cell per DataHour, showing a weather icon, a rounded temperature
 * and a formatted hour. The unit, clock format, time offset and temperature hiding are fixed at
 * construction and applied on every bind. onCreateViewHolder inflates item_hour_view and the
 * holder caches its child views. onBindViewHolder then fills them from the entry at the given
 * position. Clicks and touches on a cell's row layout go to the two optional listeners.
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

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> {

    private ArrayList<DataHour> hours;
    private HeaderClickListener clickListener;
    private LockScreenEventListener touchListener;
    private boolean use12HourFormat;
    private boolean isFahrenheit;
    private int timeOffset = 0;
    /**
     * Stays false unless the eight-argument constructor sets it; when true, each bound cell hides
     * both the number and its degree sign.
     */
    private boolean hideTemperature = false;

    /**
     * Either listener may be null, since every callback checks it before calling.
     */
    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean isFahrenheit, boolean use12HourFormat, HeaderClickListener clickListener, LockScreenEventListener touchListener) {
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.use12HourFormat = use12HourFormat;
        this.isFahrenheit = isFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }
    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean isFahrenheit, boolean use12HourFormat, HeaderClickListener clickListener, LockScreenEventListener touchListener, boolean hideTemperature) {
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.use12HourFormat = use12HourFormat;
        this.isFahrenheit = isFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.hideTemperature = hideTemperature;
    }
    @Override
    public int getItemCount() {
        return hours.size();
    }

    @Override
    public void onBindViewHolder(HourlyViewHolder holder, final int position) {
        DataHour hour = hours.get(position);
        holder.iconImage.setImageResource(WeatherUtils.getHourlyWeatherIcon(hour.getIcon()));
        // In Fahrenheit mode the stored value is shown as-is, so 71.6 displays as 72; otherwise it
        // goes through fahrenheitToCelsius before Math.round.
        if (isFahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }
        // Visibility is set in both branches so the result never depends on what the layout or an
        // earlier bind left behind.
        if (hideTemperature) {
            holder.temperatureText.setVisibility(View.GONE);
            holder.degreeSymbol.setVisibility(View.GONE);
        }else {
            holder.temperatureText.setVisibility(View.VISIBLE);
            holder.degreeSymbol.setVisibility(View.VISIBLE);
        }
        if (!use12HourFormat) {
            // getTime() is multiplied by 1000L, turning seconds into milliseconds in long
            // arithmetic: 1,700,000,000 becomes 1,700,000,000,000, which is beyond int range.
            holder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            // The regex removes every literal period, so an AM/PM marker rendered as "p.m." shows
            // as "pm".
            holder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
        }

        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onViewClick(view, false);
                }
            }
        });
        // position is captured at bind time, so the callback reports the index this cell had when
        // it was last bound.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    touchListener.onItemTouch(v, position);
                }
                // Returning false leaves the event unconsumed, so the click listener above can
                // still fire.
                return false;
            }
        });
    }

    @Override
    public HourlyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_hour_view, viewGroup, false);
        return new HourlyViewHolder(itemView);
    }

    public class HourlyViewHolder extends RecyclerView.ViewHolder {

        public TextView temperatureText;
        public ImageView iconImage;
        public TextView hourText;
        private LinearLayout hourLayout;
        private TextView degreeSymbol;


        /**
         * Child views are looked up once here so that every bind reuses these references.
         */
        public HourlyViewHolder(View itemView) {
            super(itemView);

            hourText = itemView.findViewById(R.id.tvHourItem);
            temperatureText = itemView.findViewById(R.id.tvTemperature);
            iconImage = itemView.findViewById(R.id.ivIconHourly);
            hourLayout = itemView.findViewById(R.id.ll_hour);
            degreeSymbol = itemView.findViewById(R.id.degree_symbol);
        }
    }
}
