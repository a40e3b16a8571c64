/*
 * Fills item_day rows from a list of DataDay, showing a day label, an icon and the day's low and
 * high rounded to whole degrees. Taps are split between two listeners: the row container goes to
 * headerListener and the day label goes to itemListener, each only when it is non-null. When an
 * item listener exists, the label is underlined through HTML. Temperatures get a leading zero only
 * in the range 0 to 9.
 */
package com.caltavo.weather.forecast.radar.pro.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.weather.HeaderClickListener;
import com.caltavo.weather.forecast.radar.pro.weather.ItemClickListener;

import java.util.ArrayList;

/**
 * One row per day with label, icon and min/max temperature. When isFahrenheit is false, values go
 * through WeatherUtils.fahrenheitToCelsius before rounding.
 */
public class DayForecastAdapter extends RecyclerView.Adapter<DayForecastAdapter.DayViewHolder> {

    /**
     * Used for formatting the day label; the rows themselves are inflated with the parent's
     * context.
     */
    protected Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private boolean isFahrenheit;
    private HeaderClickListener headerListener;
    private ItemClickListener itemListener;

    public DayForecastAdapter(Context context, ArrayList<DataDay> days, String timezone, boolean isFahrenheit, HeaderClickListener headerListener, ItemClickListener itemListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timezone;
        this.isFahrenheit = isFahrenheit;
        this.headerListener = headerListener;
        this.itemListener = itemListener;

    }
    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, final int position) {
        DataDay day = days.get(position);
        String date = WeatherUtils.formatDayLabel(day.getTime(), timeZone, context);
        if(itemListener != null){
            // Html.fromHtml with a mode flag exists from API 24; older releases use the
            // single-argument form, which parses the same <u> underline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + date + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + date + "</u>"));
            }
        }else{
            // Without an item listener the label is plain text and not underlined.
            holder.dayText.setText(date);
        }
        holder.iconImage.setImageResource(WeatherUtils.getIconResource(day.getIcon()));
        if (this.isFahrenheit) {
            long high = Math.round(day.getTemperatureMax());
            long low = Math.round(day.getTemperatureMin());
            // Values from 0 to 9 get a leading zero, so 7.4 rounds to 7 and shows "07". Negatives
            // are not padded, so -3 shows "-3", and values of 10 or more show as they are.
            if ((low < 10L) && (low >= 0L)) {
                holder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
            }else {
                    holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }
            if ((high < 10L) && (high >= 0L)) {
                holder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
            }else {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        }else {
            // The converted values are rounded here only to choose the padding; the text below
            // converts and rounds again to the same number. For example, a converted value of 7.2
            // rounds to 7 and shows "07".
            long high = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
            long low = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));
            if ((high < 10L) && (high >= 0L)) {
                holder.maxTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }else {
                holder.maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }
            if ((low < 10L) && (low >= 0L)) {
                holder.minTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }

        }

        // A tap on the row container goes to headerListener with false and no position.
        holder.dayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(headerListener != null){
                    headerListener.onViewClick(view,false);
                }
            }
        });

        // A tap on the label goes to itemListener with the position captured at bind time.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemListener != null){
                    itemListener.onDayClick(view,position,false);
                }
            }
        });
    }

    public class DayViewHolder extends RecyclerView.ViewHolder{
        public TextView dayText;
        public TextView minTempText;
        public TextView maxTempText;
        public ImageView iconImage;
        public RelativeLayout dayContainer;

        public DayViewHolder(View itemView){
            super(itemView);
            dayText = itemView.findViewById(R.id.tvDayItem);
            minTempText = itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = itemView.findViewById(R.id.tvMaxTemperature);
            iconImage = itemView.findViewById(R.id.ivIconDay);
            dayContainer = itemView.findViewById(R.id.rl_day);
        }
    }

}
