/*
 * Binds a list of DataHour records to hourly detail rows for an AdapterView, converting units
 * according to the constructor flags and three stored int preferences. getView inflates each row
 * once and caches its child views in a ViewHolder kept as the view's tag, then on every call fills
 * all fields from the item at that position. Temperatures follow isFahrenheit and the time label
 * follows use12HourClock. Wind speed, precipitation and pressure units are read from
 * PreferenceHelper on each bind, so a changed preference shows on the next bind without rebuilding
 * the adapter. Time and date labels pass the stored offset to TimeFormatter.
 */
package com.caltavo.weather.forecast.radar.pro.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.fragments.WeatherHomeFragment;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataHour;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyForecastAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Read in place rather than copied, so getCount and getItem reflect later changes to this
     * list; it must not be null because getCount calls size on it.
     */
    private ArrayList<DataHour> hours;
    private boolean isFahrenheit;
    private boolean use12HourClock;
    private int timeZoneOffset = 0;

    /**
     * timeZoneOffset is passed unchanged to TimeFormatter as the offset for the time and date
     * labels.
     */
    public HourlyForecastAdapter(Activity activity, ArrayList<DataHour> hours, String timeZone, int timeZoneOffset, boolean isFahrenheit, boolean isKmDistance, boolean use12HourClock) {
        this.activity = activity;
        this.hours = hours;
        this.timeZoneOffset = timeZoneOffset;
        this.isFahrenheit = isFahrenheit;
        this.use12HourClock = use12HourClock;
    }

    @Override
    public int getCount() {
        return this.hours.size();
    }

    @Override
    public Object getItem(int i) {
        return hours.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it names a slot rather than a particular hour and shifts
        // if the list changes.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A fresh row is inflated and its child views looked up once; the holder is stored as the
        // view's tag so a recycled view skips the findViewById calls.
        if (view == null) {
            holder = new ViewHolder();
            view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_list_details_wethear, null);
            holder.tvTimeHour = view.findViewById(R.id.tvTimeHour);
            holder.tvDateHourly = view.findViewById(R.id.tvDateHourly);
            holder.tvHumidity = view.findViewById(R.id.tvHumidity);
            holder.tvPrecipitation = view.findViewById(R.id.tvPrecipitation);
            holder.tvWindSpeed = view.findViewById(R.id.tvWidSpeed);
            holder.tvPrecipProbability = view.findViewById(R.id.tvPrecipProbability);
            holder.tvUvIndex = view.findViewById(R.id.tvUvIndex);
            holder.tvWindChill = view.findViewById(R.id.tvWillChill);
            holder.tvDewPoint = view.findViewById(R.id.tvDewPoint);
            holder.tvCloudCover = view.findViewById(R.id.tvCloudCover);
            holder.tvPressure = view.findViewById(R.id.tvPressure);
            holder.ivWeather = view.findViewById(R.id.ivWeather);
            holder.tvTemperature = view.findViewById(R.id.tvTemperature);
            holder.tvWindDirection = view.findViewById(R.id.tvWindDrect);
            holder.tvDay = view.findViewById(R.id.tvDay);
            holder.tvTemperatureType = view.findViewById(R.id.tvTypeTemperature);
            holder.llTemperature = view.findViewById(R.id.llTemperature);
            holder.llMinMaxTemperature = view.findViewById(R.id.llMinMaxTemperature);
            holder.imgBlur = view.findViewById(R.id.img_blur);

            view.setTag(holder);
        } else {
            // Only rows created by this method carry a ViewHolder tag, and the cast relies on the
            // framework passing back such rows.
            holder = (ViewHolder) view.getTag();
        }


        // Visibility is set on every bind, not just at inflation, so each row shows the hourly
        // layout (date and single temperature, no day label, no min/max block, no blur) whatever
        // the recycled view held before.
        holder.imgBlur.setVisibility(View.GONE);
        holder.tvDateHourly.setVisibility(View.VISIBLE);
        final DataHour hour = (DataHour) getItem(i);
        holder.tvDay.setVisibility(View.GONE);
        holder.llTemperature.setVisibility(View.VISIBLE);
        holder.llMinMaxTemperature.setVisibility(View.GONE);
        // When isFahrenheit is true, temperatures are shown as received with an "F" label.
        // Otherwise they pass through fahrenheitToCelsius and get a "C" label.
        if (this.isFahrenheit) {
            // Math.round on a double gives a whole number, so 71.6 shows as 72.
            holder.tvDewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(hour.getDewPoint())));
            holder.tvWindChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(hour.getApparentTemperature())));
            holder.tvTemperature.setText(String.valueOf(Math.round(hour.getTemperature())));
            holder.tvTemperatureType.setText("F");
        } else {
            holder.tvDewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getDewPoint()))));
            holder.tvWindChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getApparentTemperature()))));
            holder.tvTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
            holder.tvTemperatureType.setText("C");
        }

        // Unit preferences are read on every bind. For wind speed, 0 (the default) converts
        // through mphToKmh, 1 shows the value as received with a mi/h suffix, and any other number
        // converts through mphToMps.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (windSpeedUnit == 0) {
            holder.tvWindSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(hour.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            holder.tvWindSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(hour.getWindSpeed()) + " mi/h");
        } else {
            holder.tvWindSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(hour.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        if (precipitationUnit == 0) {
            // Up to six decimals with trailing zeros dropped, so 1.25 shows as 1.25 rather than
            // 1.250000; a new formatter is created on each bind.
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            holder.tvPrecipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + decimalFormat.format(WeatherUtils.inchToMm(hour.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            // Four fixed decimals in the default locale, so 0.01 becomes 0.0100, and the separator
            // may be a comma.
            holder.tvPrecipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", hour.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }

        if (!use12HourClock) {
            // getTime is multiplied by 1000L, which treats it as seconds and produces milliseconds
            // in long arithmetic.
            holder.tvTimeHour.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            // Dots are stripped from the 12-hour text, so a formatted 03:00 p.m. becomes 03:00 pm.
            holder.tvTimeHour.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a").replaceAll("\\.", ""));
        }

        holder.tvDateHourly.setText(TimeFormatter.formatDate(hour.getTime() * 1000L, timeZoneOffset, activity));
        // Cloud cover and humidity are multiplied by 100 and rounded, so 0.456 shows as 46%.
        holder.tvCloudCover.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(hour.getCloudCover() * 100) + "%");
        holder.tvHumidity.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(hour.getHumidity() * 100) + "%");
        try {
            // The null check comes first; the comparison ignores case, so Snow or SNOW picks the
            // snow label, while any other or missing type picks the rain label.
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.tvPrecipProbability.setText(WeatherHomeFragment.snowChanceLabel + ": " + Math.round(hour.getPrecipProbability() * 100) + "%");
            } else {
                holder.tvPrecipProbability.setText(WeatherHomeFragment.rainChanceLabel + ": " + Math.round(hour.getPrecipProbability() * 100) + "%");
            }
        } catch (Exception e) {
            // If anything in the block above throws, the row still gets the same percentage, with
            // the generic probability string as its label.
            holder.tvPrecipProbability.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(hour.getPrecipProbability() * 100) + "%");
        }

        holder.tvUvIndex.setText(activity.getString(R.string.uv_index_str) + " " + hour.getUvIndex());

        // Pressure defaults to 1, the only branch that rounds (hPa as received); 0, 2 and any
        // other value print whatever hpaToMmHg, hpaToAtm or hpaToMbar return.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureUnit == 0) {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(hour.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(hour.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(hour.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMbar(hour.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }

        holder.ivWeather.setImageResource(WeatherUtils.getWeatherIconRes(hour.getIcon()));
        holder.tvWindDirection.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(hour.getWindBearing(), activity));

        return view;
    }

    /**
     * Caches the row's child views so rebinding a recycled row needs no lookups; the fields are
     * filled once in getView and reused for the life of the view.
     */
    public class ViewHolder {
        TextView tvTemperatureType;
        TextView tvTimeHour;
        TextView tvDateHourly;
        TextView tvHumidity;
        TextView tvPrecipProbability;
        TextView tvPrecipitation;
        TextView tvWindSpeed;
        TextView tvWindChill;
        TextView tvDewPoint;
        TextView tvCloudCover;
        TextView tvPressure;
        TextView tvUvIndex;
        TextView tvTemperature;
        TextView tvWindDirection;
        TextView tvDay;
        ImageView ivWeather;
        LinearLayout llTemperature;
        LinearLayout llMinMaxTemperature;
        View imgBlur;
    }
}
