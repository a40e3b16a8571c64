/*
 * Shows an hourly forecast for one place and one moment: a list of hours, topped by a scrolling
 * header that holds a horizontal hour strip and a temperature line chart. onCreate reads the place
 * and time from the arguments built by newInstance. onCreateView inflates the layout and calls
 * loadHourlyWeather, which either shows cached data at once or asks WeatherRequester, whose answer
 * arrives in onSuccess to be shown and cached. showWeather fills the shared hourlyData list that
 * feeds both adapters, then builds the chart. The chart plots each hour's rounded temperature
 * against a flat line at the lowest hour, with both series shifted so that lowest value sits at
 * zero.
 */
package com.caltavo.weather.forecast.radar.pro.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.LineData;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.adapters.HourlyAdapter;
import com.caltavo.weather.forecast.radar.pro.adapters.HourlyForecastAdapter;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataHour;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.network.WeatherRequester;
import com.caltavo.weather.forecast.radar.pro.utils.AdHelper;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.weather.AdRegistry;
import com.github.mikephil.charting.charts.LineChart;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HourlyForecastFragment extends BaseWeatherFragment {
   /**
    * Created only in onCreate when the arguments carry address_name; loadHourlyWeather uses it
    * only when nothing is cached.
    */
   private WeatherRequester weatherRequester;
   /**
    * Set by the first showWeather call, so the time title is formatted only once.
    */
   private boolean timeFormatted;
   /**
    * Requested moment in seconds: showWeather multiplies it by 1000 before formatting, while the
    * cache lookup and the request take it unchanged.
    */
   private long time;

   private View rootView;
   private RelativeLayout backgroundLayout;
   private TextView addressText;
   private TextView hourlyTimeText;
   private Toolbar toolbar;

   /**
    * One list instance for the fragment's life; setHourlyData replaces its contents, and both
    * adapters built in showWeather receive this same list.
    */
   private ArrayList<DataHour> hourlyData;
   private ListView hourlyListView;
   private HourlyForecastAdapter hourlyListAdapter;
   private LinearLayout bannerLayout;
   private PreferenceHelper preferenceHelper;
   /**
    * The location's UTC offset in milliseconds, parsed in showWeather; it stays 0 until an offset
    * parses.
    */
   private int timeOffset;

   private HourlyAdapter hourlyItemAdapter;
   private View progressBar;

   private String addressName;
   private double latitude, longitude;

   public HourlyForecastFragment() {
      hourlyData = new ArrayList<>();
      timeOffset = 0;
      preferenceHelper = new PreferenceHelper();
      timeFormatted = false;
   }

   /**
    * onCreate reads these arguments only when the address_name key exists, and onCreateView builds
    * the forecast view only when the stored name is non-null.
    */
   public static HourlyForecastFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
      Bundle args = new Bundle();
      DebugLog.loge("address_name: " + addressName);
      args.putString("address_name", addressName);
      args.putString("timeZone", timeZone);
      args.putDouble("latitude", latitude);
      args.putDouble("longitude", longitude);
      args.putLong("time", time);
      HourlyForecastFragment fragment = new HourlyForecastFragment();
      fragment.setArguments(args);
      return fragment;
   }

   /**
    * Reads temps[0] first, so the array must have at least one element. Example: {20, 18, 22}
    * gives 18.
    */
   private float minValue(float[] temps) {
      float minTemp = temps[0];
      for (int i = 0; i < temps.length; i++) {
         if (temps[i] <= minTemp) {
            minTemp = temps[i];
         }
      }
      return minTemp;
   }

   private void initViews() {
      // init views
      progressBar = rootView.findViewById(R.id.progressBar);
      toolbar = rootView.findViewById(R.id.toolbar_hourly);
      addressText = rootView.findViewById(R.id.tv_address_name);
      hourlyTimeText = rootView.findViewById(R.id.tv_hourly_time);
      hourlyListView = rootView.findViewById(R.id.lvHour);
      bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);

      // The banner is requested as soon as its container is found, before any weather data loads.
      loadBanner();

      // The progress view stays visible until cached data is shown, no network is found, or
      // onSuccess or onError answers the request.
      progressBar.setVisibility(View.VISIBLE);
      addressText.setText(addressName);
      // The casts that follow require getContext() to return an androidx.appcompat.app.AppCompatActivity.
      hourlyTimeText.setText(getContext().getString(R.string.title_hourly_weather));
      ((androidx.appcompat.app.AppCompatActivity) getContext()).setSupportActionBar(toolbar);
      ((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
      ((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
   }

   public void loadHourlyWeather() {
      // A cache hit for this time skips the network entirely.
      WeatherEntity weatherEntity = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), time);
      if (weatherEntity == null) {
         // With no cache and no connection, the user gets a toast and the spinner is hidden;
         // nothing is retried.
         if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            progressBar.setVisibility(View.GONE);
            return;
         }

         // The answer arrives asynchronously in onSuccess or onError, and both of them hide the
         // progress view.
         weatherRequester.requestHourlyWeather(latitude, longitude, time);
      } else {
         progressBar.setVisibility(View.GONE);
         showWeather(weatherEntity);
      }
   }

   public void loadBanner() {
      AdHelper.showBanner(bannerLayout, AdRegistry.HOURLY_BANNER);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle bundle = getArguments();

      // Without address_name the fields keep their defaults and weatherRequester stays null, and
      // onCreateView then falls back to the superclass view.
      if (bundle != null && bundle.containsKey("address_name")) {
         addressName = bundle.getString("address_name");
         latitude = bundle.getDouble("latitude");
         longitude = bundle.getDouble("longitude");
         time = bundle.getLong("time");
         weatherRequester = new WeatherRequester(this);
         DebugLog.loge("address_name: " + addressName);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      if (addressName != null) {
         rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
         backgroundLayout = rootView.findViewById(R.id.relHourly);

         // MainActivity's background is applied only when key_auto_change_bg is on (true when
         // unset) and the activity reports a non-zero resource id. The cast requires the host to
         // be a MainActivity.
         if (getActivity() != null && preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true)) {
            if (((MainActivity) getActivity()).getBackgroundRes() != 0) {
               backgroundLayout.setBackgroundResource(((MainActivity) getActivity()).getBackgroundRes());
            }
         }


         // initViews must run first, because the cached path in loadHourlyWeather calls
         // showWeather, which writes to the views found there.
         initViews();
         loadHourlyWeather();

      } else {
         return super.onCreateView(inflater, container, savedInstanceState);
      }

      return rootView;
   }

   /**
    * Both series are shifted down by the largest value of minTemperatures, and maps lead from each
    * plotted value back to its real degree, so the labels show real temperatures. Example: {20,
    * 18, 22} with minimums {18, 18, 18} plot as {2, 0, 4} and {0, 0, 0}, and they are labelled
    * 20°, 18° and 22°.
    */
   private void setChartData(final Context context, LineChart lineChart, float[] hourlyTemperatures, float[] minTemperatures) {
      final ArrayList<com.github.mikephil.charting.data.Entry> yValuesTemperature = new ArrayList<com.github.mikephil.charting.data.Entry>();
      final ArrayList<com.github.mikephil.charting.data.Entry> yValuesHourly = new ArrayList<com.github.mikephil.charting.data.Entry>();

      float max = maxValue(minTemperatures);
      float minValues[] = offsetValues(minTemperatures, max);
      float hourlyValues[] = offsetValues(hourlyTemperatures, max);

      // Keys are the plotted floats, so two hours with equal values share one key; because every
      // value is shifted by the same amount, a shared key also maps to the same degree.
      final Map<Float, Float> labelTemperature = new HashMap<Float, Float>();
      final Map<Float, Float> labelHourly = new HashMap<Float, Float>();

      // "DataSet 1" holds the minimum series and "DataSet 2" holds the hourly temperatures.
      for (int i = 0; i < minValues.length; i++) {
         labelTemperature.put(minValues[i], minTemperatures[i]);
         yValuesTemperature.add(new com.github.mikephil.charting.data.Entry(i, minValues[i]));
      }

      for (int i = 0; i < hourlyValues.length; i++) {
         labelHourly.put(hourlyValues[i], hourlyTemperatures[i]);
         yValuesHourly.add(new com.github.mikephil.charting.data.Entry(i, hourlyValues[i]));
      }

      // When the chart already has data, only the values of its first two data sets are replaced
      // in place, and the existing styling stays.
      if (lineChart.getData() != null &&
              lineChart.getData().getDataSetCount() > 0) {
         DataSet lineDataSetTemperature = (com.github.mikephil.charting.data.LineDataSet) lineChart.getData().getDataSetByIndex(0);
         DataSet lineDataSetHourly = (com.github.mikephil.charting.data.LineDataSet) lineChart.getData().getDataSetByIndex(1);

         lineDataSetTemperature.setValues(yValuesTemperature);
         lineDataSetHourly.setValues(yValuesHourly);

         lineChart.getData().notifyDataChanged();
         lineChart.notifyDataSetChanged();
      } else {
         // Data set 0 is the flat minimum line, drawn in holo blue with no circles.
         com.github.mikephil.charting.data.LineDataSet lineDataSetTemperature = new com.github.mikephil.charting.data.LineDataSet(yValuesTemperature, "DataSet 1");
         lineDataSetTemperature.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
         lineDataSetTemperature.setColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
         lineDataSetTemperature.setCircleColor(Color.WHITE);
         lineDataSetTemperature.setLineWidth(1f);
         lineDataSetTemperature.setCircleRadius(3f);
         lineDataSetTemperature.setFillAlpha(65);
         lineDataSetTemperature.setFillColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
         lineDataSetTemperature.setHighLightColor(Color.rgb(244, 117, 117));
         lineDataSetTemperature.setDrawCircleHole(false);
         lineDataSetTemperature.setDrawCircles(false);
         lineDataSetTemperature.setDrawHorizontalHighlightIndicator(false);
         lineDataSetTemperature.setDrawVerticalHighlightIndicator(false);
         // Maps the plotted value back to its degree; a value missing from the map makes
         // intValue() throw inside the try, and the label is left empty.
         lineDataSetTemperature.setValueFormatter(new com.github.mikephil.charting.formatter.IValueFormatter() {
            @Override
            public String getFormattedValue(float v, com.github.mikephil.charting.data.Entry entry, int i, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
               try {
                  return labelTemperature.get(v).intValue() + "°";
               } catch (Exception e) {
                  e.printStackTrace();
               }
               return "";
            }
         });

         com.github.mikephil.charting.data.LineDataSet lineDataSetHourly = new com.github.mikephil.charting.data.LineDataSet(yValuesHourly, "DataSet 2");
         lineDataSetHourly.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);
         lineDataSetHourly.setColor(Color.YELLOW);
         lineDataSetHourly.setCircleColor(Color.WHITE);
         lineDataSetHourly.setLineWidth(0.5f);
         lineDataSetHourly.setCircleRadius(3f);
         lineDataSetHourly.setFillAlpha(65);
         lineDataSetHourly.setFillColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
         lineDataSetHourly.setDrawCircleHole(false);
         lineDataSetHourly.setHighLightColor(Color.rgb(244, 117, 117));
         lineDataSetHourly.setValueFormatter(new com.github.mikephil.charting.formatter.IValueFormatter() {
            @Override
            public String getFormattedValue(float v, com.github.mikephil.charting.data.Entry entry, int i, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
               try {
                  return labelHourly.get(v).intValue() + "°";
               } catch (Exception e) {
                  e.printStackTrace();
               }
               return "";
            }
         });

         // The order matters: index 0 must be the minimum set and index 1 the hourly set, because
         // the reuse branch above fetches them by those indexes.
         LineData lineData = new LineData(lineDataSetTemperature, lineDataSetHourly);

         lineData.setValueTextColor(Color.WHITE);
         lineData.setValueTextSize(UtilsLib.convertDPtoPixel(context, 6));
         lineChart.setData(lineData);
      }
   }

   /**
    * A null list leaves the previous rows in place; otherwise the contents are replaced but the
    * list object is kept, so adapters holding it see the new rows.
    */
   private void setHourlyData(List<DataHour> dataHours) {
      if (dataHours != null) {
         this.hourlyData.clear();
         this.hourlyData.addAll(dataHours);
      }
   }

   public void showWeather(WeatherEntity weatherEntity) {
      if (weatherEntity != null) {
         try {
            // The offset is in hours, possibly fractional, and is converted to milliseconds: "5.5"
            // gives 5.5 × 3,600,000 = 19,800,000. A NumberFormatException keeps the previous
            // offset.
            timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
         } catch (NumberFormatException nfe) {
         }

         if (!timeFormatted) {
            hourlyTimeText.setText(TimeFormatter.format(time * 1000, timeOffset, getContext()));
            timeFormatted = true;
         }

         setHourlyData(weatherEntity.getHourly().getData());

         // The unit and clock flags are read from preferences at this moment, so a later change
         // shows only after another showWeather call.
         hourlyListAdapter = new HourlyForecastAdapter(getActivity(), hourlyData,
                 weatherEntity.getTimezone(), timeOffset, isFahrenheit(), isKmDistance(), is12HourFormat());
         hourlyListView.setAdapter(hourlyListAdapter);


         //setup adapter for chart

         View scrollDropHeader = LayoutInflater.from(getActivity())
                 .inflate(R.layout.layout_line_chart_hourly, null, false);
         // The chart and the hour strip sit in a list header, so they scroll away with the rows.
         hourlyListView.addHeaderView(scrollDropHeader);

         RecyclerView recyclerView = scrollDropHeader
                 .findViewById(R.id.rvHour);
         LineChart lineChart = scrollDropHeader.findViewById(R.id.chart_hour);
         LinearLayout chartWrapper = scrollDropHeader.findViewById(R.id.chart_hour_wrapper);

         setupHourlyViews(getActivity(), lineChart, chartWrapper, recyclerView, hourlyData, timeOffset, isFahrenheit(), is12HourFormat());

         hourlyListAdapter.notifyDataSetChanged();

         // With no hours the list is hidden, and MainActivity's home background switches to the
         // search-location image.
         if (hourlyData.size() == 0) {
            hourlyListView.setVisibility(View.GONE);
            mainActivity.setHomeBackgroundRes(R.drawable.bg_search_location);
         } else {
            hourlyListView.setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   public void onSuccess(RequestType requestType, String result, String key) {
      super.onSuccess(requestType, result, key);
      // The progress view is hidden for every request type before the type is checked.
      progressBar.setVisibility(View.GONE);

      if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
         // The loading flag is cleared before parsing, so it is reset even when the response later
         // proves unusable.
         weatherRequester.setLoading(false);

         WeatherEntity response = WeatherUtils.parseWeather(result);

         if (response != null) {
            try {
               // A response without current conditions is neither shown nor cached. The cache
               // write comes after showWeather under the key that came with the response, so an
               // exception while showing also skips the cache.
               if (response.getCurrently() != null) {
                  showWeather(response);
                  ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), key, response);
               }
            } catch (Exception e) {
               DebugLog.loge(e);
            }
         }
      }
   }

   @Override
   public void onError(RequestType requestType, int statusCode, String message) {
      super.onError(requestType, statusCode, message);
      // An error only hides the progress view; no message is shown and nothing is retried here.
      progressBar.setVisibility(View.GONE);
   }

   private void setupHourlyViews(Activity activity, LineChart lineChart, LinearLayout chartWrapperLayout,
                                 RecyclerView hourlyRecyclerView, ArrayList<DataHour> dataHours,
                                 int timeOffset, boolean isFahrenheit, boolean is12HourFormat) {
      // The strip is set up first, and setupChart then measures the strip's RecyclerView to size
      // the chart.
      setupHourlyList(activity, hourlyRecyclerView, dataHours, timeOffset, isFahrenheit, is12HourFormat);
      setupChart(activity, lineChart, hourlyRecyclerView, chartWrapperLayout, dataHours, isFahrenheit);
   }

   private void setupHourlyList(Context context, RecyclerView hourlyRecyclerView, ArrayList<DataHour> dataHours,
                                int timeOffset, boolean isFahrenheit, boolean is12HourFormat) {
      hourlyItemAdapter = new HourlyAdapter(context, dataHours, timeOffset, isFahrenheit, is12HourFormat, null, null, true);
      hourlyRecyclerView.setLayoutManager(new LinearLayoutManager(context,
              LinearLayoutManager.HORIZONTAL,
              false));
      hourlyRecyclerView.setItemAnimator(new DefaultItemAnimator());
      hourlyRecyclerView.setAdapter(hourlyItemAdapter);
      hourlyItemAdapter.notifyDataSetChanged();
   }

   /**
    * Builds two arrays of equal length: each hour's rounded temperature, and the lowest of those
    * temperatures repeated at every index. Example: rounded hours {20, 18, 22} give {18, 18, 18}.
    */
   private void setupChart(Activity activity, LineChart lineChart, RecyclerView hourlyRecyclerView, LinearLayout chartWrapperLayout, ArrayList<DataHour> dataHours, boolean isFahrenheit) {
      // Fahrenheit uses the raw temperature, while Celsius first passes it through
      // WeatherUtils.fahrenheitToCelsius. Both are rounded to whole degrees.
      float[] temperature_c = new float[dataHours.size()];
      float[] temperature_minC = new float[dataHours.size()];
      float[] temperature_f = new float[dataHours.size()];
      float[] temperature_minF = new float[dataHours.size()];

      if (isFahrenheit) {
         for (int i = 0; i < dataHours.size(); i++) {
            temperature_f[i] = Math.round(dataHours.get(i).getTemperature());
         }

         for (int i = 0; i < temperature_f.length; i++) {
            // minValue scans the whole array on every pass and returns the same result each time,
            // which makes the second series a flat line.
            temperature_minF[i] = minValue(temperature_f);
         }

         configureChart(activity, lineChart, hourlyRecyclerView, chartWrapperLayout, temperature_f, temperature_minF);
      } else {
         for (int i = 0; i < dataHours.size(); i++) {
            temperature_c[i] = Math.round(WeatherUtils.fahrenheitToCelsius(dataHours.get(i)
                    .getTemperature()));
         }

         //Prepare array for line 2
         for (int i = 0; i < temperature_c.length; i++) {
            temperature_minC[i] = minValue(temperature_c);
         }

         configureChart(activity, lineChart, hourlyRecyclerView, chartWrapperLayout, temperature_c, temperature_minC);
      }

      lineChart.setVisibility(View.VISIBLE);
   }

   /**
    * Applies fixed styling, sets the left-axis bounds from the shifted data, sizes the chart from
    * measured widths, and then hands the arrays to populateChart.
    */
   private void configureChart(Activity activity, LineChart lineChart,
                               RecyclerView hourlyRecyclerView,
                               LinearLayout chartWrapperLayout, float[] temperature,
                               float[] temperature_min) {
      lineChart.getDescription().setEnabled(false);
      lineChart.setTouchEnabled(true);
      lineChart.setDragDecelerationFrictionCoef(0.9f);
      lineChart.setDragEnabled(true);
      lineChart.setScaleEnabled(true);
      lineChart.setDrawGridBackground(false);
      lineChart.setHighlightPerDragEnabled(true);
      lineChart.setPinchZoom(true);

      com.github.mikephil.charting.components.Legend temperatureLegend =
              lineChart.getLegend();
      temperatureLegend.setForm(com.github.mikephil.charting.components.Legend.LegendForm.CIRCLE);
      temperatureLegend.setTextSize(11f);
      temperatureLegend.setTextColor(Color.WHITE);
      temperatureLegend.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.BOTTOM);
      temperatureLegend.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.LEFT);
      temperatureLegend.setOrientation(com.github.mikephil.charting.components.Legend.LegendOrientation.HORIZONTAL);
      temperatureLegend.setDrawInside(false);
      // The legend, the x axis and both y axes are configured here but then disabled, so none of
      // them is drawn.
      temperatureLegend.setEnabled(false);

      com.github.mikephil.charting.components.XAxis xl = lineChart.getXAxis();
      xl.setTextSize(11f);
      xl.setTextColor(Color.WHITE);
      xl.setDrawGridLines(true);
      xl.setDrawAxisLine(true);
      xl.setEnabled(false);

      com.github.mikephil.charting.components.YAxis leftAxis = lineChart.getAxisLeft();
      leftAxis.setTextColor(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());
      // The bounds match the shifted data with one unit of margin: {20, 18, 22} with minimum 18
      // plot as 0 to 4, so the axis runs from -1 to 5.
      leftAxis.setAxisMaximum(maxValue(offsetValues(temperature, maxValue(temperature_min))) + 1);
      leftAxis.setAxisMinimum(minValue(offsetValues(temperature_min, maxValue(temperature_min))) - 1);
      leftAxis.setDrawGridLines(false);
      leftAxis.setGranularityEnabled(true);
      leftAxis.setEnabled(false);

      com.github.mikephil.charting.components.YAxis rightAxis = lineChart.getAxisRight();
      rightAxis.setTextColor(Color.RED);
      rightAxis.setAxisMaximum(50f);
      rightAxis.setAxisMinimum(-10f);
      rightAxis.setDrawGridLines(false);
      rightAxis.setDrawZeroLine(false);
      rightAxis.setGranularityEnabled(false);
      rightAxis.setEnabled(false);


      // A detached hour item is inflated only so that its width can be measured.
      View view = inflateItemView(activity, R.layout.item_hour_view);

      // The margin stays 0 if the dimension cannot be read.
      int margin = 0;
      try {
         margin = (int) activity.getResources().getDimension(R.dimen._13sdp);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Pads each side of the wrapper by half an item's width, less the margin on the left.
      // Example: an item 120 wide with margin 30 gives left padding 30 and right padding 60.
      chartWrapperLayout.setPadding(measureWidth(view) / 2 - margin, 0, measureWidth(view) / 2, 0);

      // Example: a strip measuring 1200, an item of 120 and a margin of 30 give a minimum width of
      // 1200 - 120 + 60 = 1140.
      lineChart.setMinimumWidth(measureWidth(hourlyRecyclerView) - measureWidth(view) + 2 * margin);
      try {
         lineChart.setMinimumHeight((int) activity.getResources().getDimension(R.dimen._60sdp));
      } catch (Exception e) {
         e.printStackTrace();
      }

      lineChart.setDrawBorders(false);
      lineChart.setPinchZoom(false);
      lineChart.setDoubleTapToZoomEnabled(false);
      lineChart.setScaleEnabled(true);
      // Scaling stays enabled overall but is switched off on both axes, together with pinch and
      // double-tap zoom, which were enabled at the top of this method.
      lineChart.setScaleYEnabled(false);
      lineChart.setScaleXEnabled(false);

      lineChart.invalidate();

      // Data is attached only after the axis bounds and sizes are set.
      populateChart(activity, lineChart, temperature, temperature_min);
   }

   /**
    * Mirrors minValue and needs a non-empty array; {20, 18, 22} gives 22.
    */
   private float maxValue(float[] temp) {
      float maxTemp = temp[0];
      for (int i = 0; i < temp.length; i++) {
         if (temp[i] >= maxTemp) {
            maxTemp = temp[i];
         }
      }
      return maxTemp;
   }

   /**
    * Returns a new array with the offset subtracted from each element and leaves the input
    * unchanged: {20, 18, 22} minus 18 gives {2, 0, 4}.
    */
   private float[] offsetValues(float values[], float offset) {
      float[] vals = new float[values.length];
      for (int i = 0; i < values.length; i++) {
         vals[i] = values[i] - offset;
      }

      return vals;
   }

   /**
    * Populate this chart with the real data
    */
   private void populateChart(Context context, LineChart lineChart, float[] temperature,
                              float[] temperature_min) {
      setChartData(context, lineChart, temperature, temperature_min);

      // setChartData has either reused existing data or set new data, so getData() is non-null
      // here.
      lineChart.getData().setHighlightEnabled(false);

      for (Iterator iterator = lineChart.getData().getDataSets().iterator(); iterator.hasNext(); ) {
         com.github.mikephil.charting.data.LineDataSet set = (com.github.mikephil.charting.data.LineDataSet) iterator.next();
         // Every data set gets straight segments between points and a fill under its line.
         set.setMode(com.github.mikephil.charting.data.LineDataSet.Mode.LINEAR);
         set.setDrawFilled(true);
      }
   }

   private View inflateItemView(Context context, int chartItem) {
      // The view is inflated without a parent, so it gets no layout params from a container.
      return ((LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(chartItem, null);
   }

   private int measureWidth(View view) {
      // An UNSPECIFIED spec lets the view report the width it wants, with no limit from a parent.
      int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      view.measure(measureSpec, measureSpec);
      return view.getMeasuredWidth();
   }

}
