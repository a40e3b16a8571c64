/*
 * Builds one detail card per DataDay for an AdapterView, covering date, hour, icon, min and max
 * temperatures, wind, precipitation, humidity, cloud cover, UV index, dew point and pressure.
 * getView inflates item_list_details_wethear only when no recycled view is supplied, caching the
 * child views in a DetailsViewHolder stored as the view's tag; otherwise it reuses the tagged
 * holder. The Fahrenheit choice comes from the constructor. The wind-speed, precipitation and
 * pressure units are read from PreferenceHelper on every row bind, so a changed preference appears
 * at the next redraw. Labels come from the Activity's string resources, except the rain and snow
 * chance labels, which are static fields of WeatherHomeFragment.
 */
package com.caltavo.weather.forecast.radar.pro.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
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
import com.caltavo.weather.forecast.radar.pro.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherDetailsAdapter extends BaseAdapter {

    private  String timeZone = "";
    private boolean isFahrenheit;
    private int timeOffset = 0;
    private Activity activity;
    private ArrayList<DataDay> days;
    /**
     * timeZone is used for the date line and timeOffset for the hour line of each card.
     */
    public WeatherDetailsAdapter(Activity activity, ArrayList<DataDay> days, String timeZone, int timeOffset, boolean isFahrenheit, boolean isWhiteText, boolean showLocation) {
        this.activity = activity;
        this.days = days;
        this.timeZone = timeZone;
        this.timeOffset = timeOffset;
        this.isFahrenheit = isFahrenheit;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        // getView reads rows through this method, so position must lie within 0 to size minus one
        // of the day list.
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Every row reports type 0, so any convertView handed back was built by this getView and
     * carries a DetailsViewHolder tag.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailsViewHolder holder;
        View v;
        // A null convertView means nothing can be recycled. The layout is inflated, each child is
        // looked up once, and the holder is attached as the tag for later reuse.
        if (convertView == null) {
            holder = new DetailsViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_list_details_wethear, null);
            holder.timeHourText = v.findViewById(R.id.tvTimeHour);
            holder.dateText = v.findViewById(R.id.tvDateHourly);
            holder.humidityText = v.findViewById(R.id.tvHumidity);
            holder.precipitationText = v.findViewById(R.id.tvPrecipitation);
            holder.windSpeedText = v.findViewById(R.id.tvWidSpeed);
            holder.precipProbabilityText = v.findViewById(R.id.tvPrecipProbability);
            holder.uvIndexText = v.findViewById(R.id.tvUvIndex);
            holder.windChillText = v.findViewById(R.id.tvWillChill);
            holder.dewPointText = v.findViewById(R.id.tvDewPoint);
            holder.cloudCoverText = v.findViewById(R.id.tvCloudCover);
            holder.pressureText = v.findViewById(R.id.tvPressure);
            holder.weatherIcon = v.findViewById(R.id.ivWeather);
            holder.temperatureText = v.findViewById(R.id.tvTemperature);
            holder.minTemperatureText = v.findViewById(R.id.tvMinTemperature);
            holder.maxTemperatureText = v.findViewById(R.id.tvMaxTemperature);
            holder.windDirectionText = v.findViewById(R.id.tvWindDrect);
            holder.dayText = v.findViewById(R.id.tvDay);
            holder.temperatureLayout = v.findViewById(R.id.llTemperature);
            holder.minMaxTemperatureLayout = v.findViewById(R.id.llMinMaxTemperature);
            holder.blurView = v.findViewById(R.id.img_blur);
            v.setTag(holder);
        } else {
            holder = (DetailsViewHolder) convertView.getTag();
            v = convertView;
            Log.d("holder",convertView.getTag()+"");
        }
        // Visibilities are reset on every bind because a recycled view keeps whatever its previous
        // row left. This card hides the blur overlay and the single temperature, and shows the
        // date, the day and the min/max block.
        holder.blurView.setVisibility(View.GONE);
        holder.dateText.setVisibility(View.VISIBLE);
        DataDay day = (DataDay) getItem(position);
        holder.dayText.setVisibility(View.VISIBLE);
        holder.temperatureLayout.setVisibility(View.GONE);
        holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);
        // The wind chill line shows the day's apparent maximum. Like the dew point, it is shown as
        // stored in Fahrenheit mode and passed through fahrenheitToCelsius otherwise, then
        // rounded.
        if (isFahrenheit) {
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(day.getApparentTemperatureMax())));
            holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(day.getDewPoint())));
        } else {
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getApparentTemperatureMax()))));
            holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getDewPoint()))));
        }

        if (isFahrenheit) {
            holder.maxTemperatureText.setText(String.valueOf(Math.round(day.getTemperatureMax())));
            holder.minTemperatureText.setText(String.valueOf(Math.round(day.getTemperatureMin())));
        } else {
            holder.maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()))));
            holder.minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()))));
        }
        // The wind unit defaults to 0, which converts with mphToKmh and appends the km label. A
        // value of 1 shows the stored speed with a literal "mi/h". Any other value, such as 2,
        // converts with mphToMps.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (windSpeedUnit == 0) {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(day.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(day.getWindSpeed()) + " mi/h");
        } else {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(day.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }
        int rainUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        // Unit 0 gives millimetres with up to six decimals and no trailing zeros, so 0.5 prints
        // "0.5" and 2.0 prints "2". Any other unit gives inches with exactly four decimals, so
        // 0.05 prints "0.0500". Both formats use the default locale's decimal separator.
        if (rainUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " + df.format(WeatherUtils.inchToMm(day.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", day.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }

        // Cloud cover, like humidity below, is a fraction scaled to a percentage, so 0.42 shows as
        // "42%".
        holder.cloudCoverText.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(day.getCloudCover() * 100) + "%");
        // The date uses the timeZone string while the hour line below uses the numeric timeOffset.
        // dayText is blanked so a reused view shows no leftover text.
        String dateTime = WeatherUtils.formatDate(day.getTime(), timeZone, activity);
        holder.dayText.setText("");
        holder.dateText.setText(dateTime);
        holder.timeHourText.setText(TimeFormatter.formatHour(day.getTime() * 1000L, timeOffset, activity));
        holder.humidityText.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(day.getHumidity() * 100) + "%");
        // A snow type picks the snow label from WeatherHomeFragment. If building either line
        // throws, the generic precipitation-probability resource label is used instead, with the
        // same rounded percentage.
        try {
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipProbabilityText.setText(WeatherHomeFragment.snowChanceLabel + ": " + Math.round(day.getPrecipProbability() * 100) + "%");
            } else {
                holder.precipProbabilityText.setText(WeatherHomeFragment.rainChanceLabel + ": " + Math.round(day.getPrecipProbability() * 100) + "%");
            }
        } catch (Exception e) {
            holder.precipProbabilityText.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(day.getPrecipProbability() * 100) + "%");
        }
        holder.uvIndexText.setText(activity.getString(R.string.uv_index_str) + " " + String.valueOf(day.getUvIndex()));
        // Unlike the other unit preferences, pressure defaults to 1. Unit 0 shows mmHg, 1 shows
        // hPa rounded to a whole number, 2 shows atm, and any other value shows mbar. The
        // converted branches print whatever each WeatherUtils helper returns, with no rounding
        // here.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureUnit == 0) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(day.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(day.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(day.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMbar(day.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }
        // The single temperature field stays hidden in this card, and only the min/max block
        // carries temperatures.
        holder.temperatureText.setVisibility(View.GONE);
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(day.getIcon()));
        holder.windDirectionText.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(day.getWindBearing(), activity));
        return v;
    }
    /**
     * Holds one card's child views and is stored in the view tag, so findViewById runs only once
     * per inflated view.
     */
    public  class DetailsViewHolder {
        TextView dateText, dayText, humidityText, precipitationText, windSpeedText, windDirectionText,
                pressureText, precipProbabilityText, timeHourText, windChillText, dewPointText,
                cloudCoverText, uvIndexText, temperatureText, minTemperatureText, maxTemperatureText;
        ImageView weatherIcon;
        LinearLayout temperatureLayout, minMaxTemperatureLayout;
        View blurView;
    }
}
