/*
 * Shows one saved address's weather page: current conditions, hourly and daily lists, an hourly
 * temperature line chart, daily range bars and a radar web page, or ad blocks when the address is
 * an ad page. Weather loads in steps: updateAddress runs RefreshWeatherTask, which either draws
 * stored data or calls loadWeather; loadWeather runs CachedWeatherTask, which either uses a stored
 * copy or asks WeatherRequester for fresh data. A successful response comes back through onSuccess
 * into WeatherFetchTask, which parses and stores it, then calls updateUI. updateUI sets the shared
 * fields (weatherEntity, currently, today, hourlyData, dailyData, timezoneOffset) that the refresh
 * methods and click handlers read afterwards.
 */
package com.caltavo.weather.forecast.radar.pro.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.caltavo.weather.forecast.radar.pro.FeatureFlags;
import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.adapters.BarChartAdapter;
import com.caltavo.weather.forecast.radar.pro.adapters.DailyForecastAdapter;
import com.caltavo.weather.forecast.radar.pro.adapters.HourlyRainAdapter;
import com.caltavo.weather.forecast.radar.pro.custom.RoundValueFormatter;
import com.caltavo.weather.forecast.radar.pro.custom.view.CircularSeekBar;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.BarChartItem;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.Currently;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataHour;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.network.WeatherRequester;
import com.caltavo.weather.forecast.radar.pro.utils.AdHelper;
import com.caltavo.weather.forecast.radar.pro.utils.ProPromptHelper;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.utils.radar.RadarUtils;
import com.caltavo.weather.forecast.radar.pro.weather.AdRegistry;
import com.caltavo.weather.forecast.radar.pro.weather.HeaderClickListener;
import com.caltavo.weather.forecast.radar.pro.weather.ItemClickListener;
import com.caltavo.weather.forecast.radar.pro.weather.LockScreenEventListener;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Home page showing the weather of one address.
 */
public class WeatherHomeFragment extends BaseWeatherFragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        HeaderClickListener, LockScreenEventListener, ItemClickListener {
    /**
     * Static, so every instance shares it; onCreateView overwrites it with the localized string
     * minus its "{rain}" placeholder, and updateUI later puts it on the precipitation-probability
     * label.
     */
    public static String rainChanceLabel = "Chance of Rain";
    public static String snowChanceLabel = "Chance of Snow";
    /**
     * Static and shared by every page in the process; it stays null until showRadarMap first runs,
     * and that first run only stores "lat,lng" and returns, so a radar page is built from the
     * second call onward.
     */
    static String lastRadarLocation = null;
    TextView precipProbabilityLabel;
    private View rootView;
    private Address address = new Address();
    private TextView summaryText;
    private TextView temperatureText;
    private WeatherRequester weatherLoader;
    private SwipeRefreshLayout swipeRefresh;
    private WebView radarWebView;
    private RelativeLayout adsLayout;
    private LinearLayout homeWeatherLayout;
    private LinearLayout nativeAdView;
    private LinearLayout bottomAdLayout;
    private LinearLayout bottomNativeAdLayout;

    private LinearLayout secondAdLayout;
    private LinearLayout radarAddressLayout;
    private LinearLayout clickLocationLayout;
    private LinearLayout nativeHomeAdLayout;
    private LinearLayout radarBgLayout;
    private FrameLayout radarMapFrame;
    private LinearLayout websiteLayout;
    private TextView radarLabel;
    private ImageView fakeRadarImage;
    private ProgressBar radarProgressBar;
    private TextView overlayWebRadarLabel;
    private ImageView radarAddressButton;
    private ImageView shareButton;
    private ImageView rateButton;

    private ScrollView weatherScroll;
    private ScrollView adsScroll;
    private LineChart hourlyChart;
    private RecyclerView chartDailyRecycler;
    /**
     * When true, updateUI stores the parsed weather under a fixed preference key and replaces the
     * server time-zone offset with the device's own offset.
     */
    private boolean saveToDatabase;
    private HourlyRainAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    private String timezone;
    private ArrayList<DataHour> hourlyData = new ArrayList<DataHour>();
    private ArrayList<DataDay> dailyData = new ArrayList<DataDay>();
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    CachedWeatherTask weatherCacheTask;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureUnitText;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView windText;
    private TextView windSpeedText;
    private TextView humidityText;
    private TextView humidityBottomText;
    private TextView precipitationText;
    private TextView uvIndexText;
    private TextView precipProbabilityText;
    private TextView apparentTempText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView pressureText;
    private TextView sunsetText;
    private TextView sunriseText;
    private RecyclerView dayRecycler;
    private RecyclerView hourRecycler;
    private TextView sunriseTopText;
    private TextView sunsetTopText;
    private TextView minTempTopText;
    private TextView maxTempTopText;
    private TextView currentTempUnitTopText;
    private TextView currentTimeTopText;
    private CircularSeekBar sunProgressBar;
    private ImageView weatherIcon;
    private ImageView precipTypeIcon;
    private TextView windSpeedTopText;
    private WeatherEntity weatherEntity;
    /**
     * radarPageLoaded and radarLoading together gate showRadarMap: a new radar load starts only
     * when both are false, and the timeout and onDestroy reset both.
     */
    private boolean radarPageLoaded = false;
    private boolean radarLoading = false;
    /**
     * Milliseconds added to UTC times when formatting; updateUI derives it from the server offset
     * in hours or, for the saved home page, from the device time zone.
     */
    private int timezoneOffset = 0;
    /**
     * Position of this page taken from the "IsPageCount" argument; pages 0 to 3 load the radar
     * automatically, pages 4 and up hide the radar frame.
     */
    int pageIndex = 0;
    /**
     * Set in initViews on Android KitKat, where the radar block is hidden; it stops every
     * automatic showRadarMap call.
     */
    boolean radarDisabled = false;
    private WeatherFetchTask weatherTask;
    RefreshWeatherTask weatherRefreshTask;

    private boolean userVisibleFlag = false;
    /**
     * Radar timeout handler *
     */
    private Handler timeoutHandler;
    /** The one listener that allows pull to refresh only at the top; updateUI replaces it. */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Fires 15 seconds after scheduleRadarTimeout unless onPageFinished removed it first; it only
     * acts while a load is still running, so a finished or already torn-down radar is left alone.
     */
    private Runnable radarTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!radarPageLoaded && radarLoading && radarWebView != null) {
                // Timeout - clean up
                radarLoading = false;
                // Clearing both flags lets a later setUserVisibleHint or updateUI start a new
                // load, which creates a fresh WebView rather than reusing this destroyed one.
                radarPageLoaded = false;

                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();

                // Show fake radar instead
                fakeRadarImage.setVisibility(View.VISIBLE);
                radarProgressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Load weather *
     */
    private void loadWeather() {
        // Without a location there is no cache key or request to make, so nothing happens and any
        // pull-to-refresh spinner keeps whatever state it has.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }
        double longitude = address.getGeometry().getLocation().getLng();
        double latitude = address.getGeometry().getLocation().getLat();

        DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
        try {
            // Cancelling the previous lookup keeps an older, slower task from acting after a newer
            // one for the same page.
            if (weatherCacheTask != null)
                weatherCacheTask.cancel(true);
            // The key is latitude, then longitude, joined by a comma, for example 10.5 and 20.25
            // give "10.5,20.25"; WeatherFetchTask stores under the same format, so the order must
            // stay the same in both places.
            String locationKey = latitude + "," + longitude;
            weatherCacheTask = new CachedWeatherTask(getContext(), locationKey, longitude, latitude);
            // The lookup runs off the main thread; its onPostExecute decides between the stored
            // copy and a network request. Any exception here is dropped, leaving the page as it
            // was.
            weatherCacheTask.execute("");
        } catch (Exception ignored) {

        }

    }

    /**
     * Created lazily so a Handler exists even when onPageFinished has not run yet; removing
     * earlier callbacks first means each new load gets one full 15-second window instead of
     * several overlapping ones.
     */
    private void scheduleRadarTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.removeCallbacks(radarTimeoutRunnable);
        timeoutHandler.postDelayed(radarTimeoutRunnable, 15000L);
    }

    /**
     * show all Ads *
     */
    public void showAds() {

        // Nothing is shown when banners are switched off by the feature flag or the device reports
        // no network.
        if (!FeatureFlags.bannerEnabled || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // Ad pages swap the whole weather layout for the ad layout with two ad slots and scroll it
        // to the top; normal weather pages only fill the bottom slot.
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);

            AdHelper.showAd(nativeHomeAdLayout, AdRegistry.homeNativeAdId);
            AdHelper.showAd(secondAdLayout, AdRegistry.secondAdId);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);

        } else {
            AdHelper.showAd(bottomAdLayout, AdRegistry.secondAdId);
        }
    }

    /**
     * Builds one bar per forecast day from its min and max temperature in the chosen unit, then
     * gives every bar the same scale maximum so bar lengths compare across days.
     */
    public void buildDailyBars() {
        // Returns quietly before the first weather load and when the daily list is empty, so the
        // bar list keeps its previous adapter.
        if (weatherEntity == null || weatherEntity.getDaily() == null || weatherEntity.getDaily().getData().isEmpty())
            return;
        ArrayList<BarChartItem> barEntries = new ArrayList<>();
        int maxBar = 0;
        for (DataDay day : weatherEntity.getDaily().getData()) {
            double maxTemp = day.getTemperatureMax();
            double minTemp = day.getTemperatureMin();
            if (!isFahrenheit()) {
                maxTemp = (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax());
                minTemp = (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin());
            }
            // Bar length is the day's temperature span; for example max 75 and min 58 give 17.
            // maxBar ends as the largest span of all days.
            int max = (int) Math.abs(maxTemp - minTemp);
            if (maxBar < max)
                maxBar = max;
            BarChartItem item = new BarChartItem(max, (int) minTemp, (int) maxTemp);
            barEntries.add(item);
        }
        // Done in a second pass because maxBar is only known after every day has been read; with
        // spans 17, 12 and 20 every item gets progressMax 20.
        for (int i = 0; i < barEntries.size(); i++) {
            barEntries.get(i).progressMax = maxBar;
        }
        setupDailyBarChart(barEntries);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the full hourly page with the whole hourly list, time zone, offset and address
            // name; an empty hourly list means no weather has loaded yet, so the tap does nothing.
            case R.id.llMoreHour:
                if (hourlyData.size() == 0)
                    break;
                mainActivity.weatherFragment = new CurrentWeatherFragment();
                Bundle argumentsHour = new Bundle();
                argumentsHour.putSerializable("KEY_HOURLY", hourlyData);
                argumentsHour.putString("KEY_TIMEZONE", timezone);
                argumentsHour.putInt("KEY_OFFSET", timezoneOffset);
                argumentsHour.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.weatherFragment.setArguments(argumentsHour);

                // The navigation drawer is locked closed while a detail page is on screen.
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.weatherFragment, true);
                break;
            // Opens the daily page with the daily list; this branch also checks the hourly list
            // for emptiness, which is empty until the first updateUI fills both lists together.
            case R.id.llMoreDay:
                if (hourlyData.size() == 0)
                    break;
                mainActivity.forecastFragment = new DailyFragment();
                Bundle argumentsDaily = new Bundle();
                argumentsDaily.putSerializable("KEY_DAY", dailyData);
                argumentsDaily.putString("KEY_TIMEZONE", timezone);
                argumentsDaily.putInt("KEY_OFFSET", timezoneOffset);
                argumentsDaily.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                mainActivity.forecastFragment.setArguments(argumentsDaily);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.forecastFragment, true);
                break;
            // The radar area, its button and both radar labels all open the full radar screen, but
            // only when the host activity is MainActivity.
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarScreen();
                }
                break;
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarScreen();
                }
                break;
            case R.id.tv_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarScreen();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarScreen();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The argument keys written here must match the ones onCreateView reads: "Address" for the
     * location and "IsPageCount" for the page position.
     */
    public static WeatherHomeFragment newInstance(Address address,
                                                  boolean load, int pageIndex) {
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", load);
        args.putSerializable("Address", address);
        args.putInt("IsPageCount", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();

        // The lock text is hidden once more than three addresses are saved, and shown for three or
        // fewer or when no list is stored; updateAddress applies the same rule again.
        List<Address> addressList = Preference.getAddressList(getContext());
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getLockText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockText().setVisibility(View.VISIBLE);
        }

        // address from arguments passed during init
        address = (Address) getArguments().getSerializable("Address");
        pageIndex = getArguments().getInt("IsPageCount");

        // Pages 4 and up never load the live radar, so the map frame is hidden and the label
        // becomes an underlined italic link with 10 and 20 pixel margins; errors here are only
        // printed.
        if (pageIndex >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarLabel.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int marginTop = 20;
                lps.setMargins(10, marginTop, 10, marginTop);
                radarBgLayout.setLayoutParams(lps);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The requester reports back to this fragment through onSuccess and onError.
        weatherLoader = new WeatherRequester(this);
        TextView rainExplain = rootView
                .findViewById(R.id.tvRainChanceExplain);
        TextView snowExplain = rootView
                .findViewById(R.id.tvSnowChanceExplain);

        rainChanceLabel = getString(R.string.ChanceRain);
        snowChanceLabel = getString(R.string.ChanceSnow);

        // Both checks are plain null tests, so a missing view or string only skips that label.
        if (rainChanceLabel != null & rainExplain != null) {
            rainChanceLabel = rainChanceLabel.replace("{rain}", "");
            rainExplain.setText(rainChanceLabel);
        }

        if (snowChanceLabel != null & snowExplain != null) {
            snowChanceLabel = snowChanceLabel.replace("{snow}", "");
            snowExplain.setText(snowChanceLabel);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // The WebView is only torn down while it is loading or loaded; after a timeout both
            // flags are already false because the runnable destroyed it itself.
            if (radarWebView != null && (radarLoading || radarPageLoaded)) {
                // Check if we're currently loading OR already loaded
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
            }
            radarLoading = false;
            radarPageLoaded = false;


        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // A failed request falls back to the default background and stops the pull-to-refresh
        // spinner.
        mainActivity.setBackgroundRes(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Pausing the radar WebView with the fragment stops its page work while hidden; onResume
        // restarts it.
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Picks the background that matches the current icon, and the default background when no icon
     * is known yet.
     */
    public void updateBackground() {
        if (mainActivity != null && currently != null && currently.getIcon() != null) {
            mainActivity.setBackgroundRes(WeatherUtils.getBackgroundForIcon(currently.getIcon()));
        } else {
            mainActivity.setBackgroundRes(R.drawable.bg1);
        }
    }

    /**
     * Builds a new WebView for the radar page each time it is called, points it at a radar URL for
     * the page's coordinates and radar type, and shows a static image until the page finishes or
     * times out.
     */
    public void showRadarMap() {

        // Needs both network and a loaded weather entity, since the coordinates come from
        // weatherEntity and not from the address.
        if (!UtilsLib.isNetworkConnect(getContext()) || weatherEntity == null) {
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weatherEntity);
            return;
        }
        Log.d("showRadarMap", "showRadarMap");

        // Extract coordinates
        double latitude = Double.parseDouble(weatherEntity.getLatitude());
        double longitude = Double.parseDouble(weatherEntity.getLongitude());


        // The first call only records the location
        if (lastRadarLocation == null) {
            lastRadarLocation = latitude + "," + longitude;
            return;
        }

        // Marked as loading before the WebView exists so that repeated visibility or update calls
        // do not start a second load.
        radarLoading = true;

        // Create WebView fresh each time
        radarWebView = null;
        radarWebView = new WebView(getContext());
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        radarWebView.setLayoutParams(lps);

        radarAddressLayout.removeAllViews();
        radarAddressLayout.addView(radarWebView);

        // Get settings
        WeatherUtils.GetRadarsettings(getContext());

        // The home-screen radar type is lowercased before it picks the overlay and the extra URL
        // parameters.
        String radarType = PreferenceHelper.getRadarHomeScreenType(getContext()).toLowerCase();


        String urlRadarStr = "http://radar.weather-maps.example/en/radar-mobile?" +
                "lat=" + latitude +
                "&lng=" + longitude +
                "&overlay=" + RadarUtils.getOverlay(radarType) +
                RadarUtils.getUrlParams(getContext(), radarType);
        // The static image stays visible underneath until onPageFinished hides it or the timeout
        // leaves it in place.
        fakeRadarImage.setVisibility(View.VISIBLE);

        // Schedule timeout after every load
        scheduleRadarTimeout();
        radarWebView.getSettings().setJavaScriptEnabled(true);
        radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        radarWebView.loadUrl(urlRadarStr);

        radarWebView.getSettings().setBuiltInZoomControls(true);
        radarWebView.getSettings().setSupportZoom(true);
        radarWebView.getSettings().setAllowContentAccess(true);
        radarWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // log progress
                DebugLog.loge(newProgress + "%");

            }
        });

        radarWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The page can finish before any Handler was made, so one is created here just to
                // remove the pending timeout.
                if (timeoutHandler == null) {
                    timeoutHandler = new Handler();
                }

                timeoutHandler.removeCallbacks(radarTimeoutRunnable);
                // Marking the page loaded stops later showRadarMap calls until onDestroy or a
                // timeout clears the flags.
                radarPageLoaded = true;
                radarLoading = false;
                fakeRadarImage.setVisibility(View.GONE);
                if (radarProgressBar != null) {
                    radarProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start shows the spinner again; onPageFinished and the timeout hide it.
                radarProgressBar.setVisibility(View.VISIBLE);
            }


        });
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Only a resumed fragment loads the radar when it becomes visible; a visible but not yet
        // resumed one just records the flag, and updateUI loads the radar after data arrives.
        if (visible && isResumed()) {
            userVisibleFlag = true;
            // Same gate as at the end of updateUI: pages 0 to 3, no load running or done, radar
            // not disabled; exceptions from the radar setup are printed.
            if (!(pageIndex > 3) && !radarPageLoaded && !radarLoading) {
                try {
                    if (!radarDisabled)
                        showRadarMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (visible) {
            userVisibleFlag = true;
        }
    }

    /**
     * Turns each hourly entry into a whole-number temperature in the chosen unit, converting
     * before rounding for Celsius, and hands the list to initHourlyChart.
     */
    public void showHourlyTemperatures(ArrayList<DataHour> hourlyWeathers) {
        ArrayList<Integer> temperatures = new ArrayList<>();

        for (DataHour hourlyWeather : hourlyWeathers) {
            int temperature = (int) Math.round(hourlyWeather.getTemperature());
            if (!isFahrenheit()) {
                temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(hourlyWeather.getTemperature()));
            }
            temperatures.add(temperature);
        }
        initHourlyChart(temperatures);
    }

    /**
     * Hides both y axes but still sets the left axis range, which controls how high the line sits
     * in the chart.
     */
    public void drawHourlyChart(ArrayList<Integer> temperatures) {
        YAxis yAxis = hourlyChart.getAxisLeft();
        setAxisRange(temperatures, yAxis);
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);
        yAxis.setEnabled(false);
        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        // Each point's x value is its position in the list, so point 0 is the first hour passed
        // in.
        ArrayList<Entry> values = new ArrayList<Entry>();
        for (int i = 0; i < temperatures.size(); i++) {
            values.add(new Entry(i, temperatures.get(i), null));
        }
        // When the chart already holds a data set only its values are replaced, so the colour,
        // fill and formatter set below are applied once per chart.
        if (hourlyChart.getData() != null &&
                hourlyChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(values);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet lineDataSet = new LineDataSet(values, "");
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawFilled(true);
            lineDataSet.setColor(Color.parseColor("#ead709"));
            lineDataSet.setLineWidth(2f);
            lineDataSet.setValueTextSize(14f);
            lineDataSet.setValueTextColor(Color.WHITE);
            lineDataSet.setValueFormatter(new RoundValueFormatter(getContext()));
            // A drawable fill is used on API 18 and up; older devices get a plain white fill.
            if (Build.VERSION.SDK_INT >= 18) {
                Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.fade_white);
                lineDataSet.setFillDrawable(drawable);
            } else {
                lineDataSet.setFillColor(Color.WHITE);

            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(lineDataSet); // add the datasets

            LineData lineInitData = new LineData(dataSets);
            // Highlighting is turned off to match the chart's disabled touch input.
            lineInitData.setHighlightEnabled(false);
            hourlyChart.setData(lineInitData);
        }
        hourlyChart.invalidate();
    }

    @Override
    public void onRefresh() {
        // Refresh goes through loadWeather, so a stored copy younger than 15 minutes stops the
        // spinner without a network call.
        swipeRefresh.setRefreshing(true);
        loadWeather();
        mainActivity.setLocationClickable(true);
    }

    /**
     * The 12-hour format gets wider side margins, 16 dp against 7 dp, so the line lines up with
     * the wider hourly items (60 dp against 50 dp).
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (is12HourFormat()) {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(layoutParams);
    }

    /**
     * Looks up every view and wires listeners; it reads rootView, so it must run after inflation
     * and before any method that touches these fields.
     */
    public void initViews() {
        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });
        /**
         * Home Page Ads *
         */
        nativeHomeAdLayout = rootView
                .findViewById(R.id.ll_native_home_page);

        secondAdLayout = rootView
                .findViewById(R.id.ll_ads_two);
        nativeAdView = rootView.findViewById(R.id.ll_native_adview);
        bottomAdLayout = rootView.findViewById(R.id.ll_AdView_Botton);
        bottomNativeAdLayout = rootView.findViewById(R.id.ll_native_adview_bottom);

        homeWeatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        // Display weather content
        homeWeatherLayout.setVisibility(View.VISIBLE);
        websiteLayout = rootView.findViewById(R.id.ll_website);
        radarAddressLayout = rootView.findViewById(R.id.web_radar_address);
        radarBgLayout = rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = rootView.findViewById(R.id.fr_radar_map);


        radarLabel = rootView.findViewById(R.id.tv_radar);

        // On KitKat the radar block is hidden and radarDisabled blocks every later automatic radar
        // load.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            radarBgLayout.setVisibility(View.GONE);
            radarDisabled = true;
        }


        fakeRadarImage = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgressBar = rootView.findViewById(R.id.progress_bar_radar);

        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);

        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        chartDailyRecycler = rootView.findViewById(R.id.rvChartDaily);
        overlayWebRadarLabel = rootView.findViewById(R.id.tv_overlay_web_radar);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);

        weatherScroll = rootView.findViewById(R.id.scrollWeather);
        adsScroll = rootView.findViewById(R.id.scroll_page_ads);

        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = rootView.findViewById(R.id.tvWindSpeed);
        windText = rootView.findViewById(R.id.tvWind);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = rootView.findViewById(R.id.ivPrecipType);
        rateButton = rootView.findViewById(R.id.iv_rate_home);
        shareButton = rootView.findViewById(R.id.iv_share_home);
        humidityText = rootView.findViewById(R.id.tvHumidity);
        humidityBottomText = rootView.findViewById(R.id.tvHumidity_bot);
        precipitationText = rootView.findViewById(R.id.tvPrecipitation);
        uvIndexText = rootView.findViewById(R.id.tvUvIndex);
        precipProbabilityText = rootView.findViewById(R.id.tvPreciProbability);
        apparentTempText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        TextView labelDewPoint = rootView.findViewById(R.id.lbDewPoint);
        labelDewPoint.setText(getContext().getString(R.string.DewPoint) + ":");
        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
        dayRecycler = rootView.findViewById(R.id.rvDay);
        hourRecycler = rootView.findViewById(R.id.rvHour);
        TextView moreHour = rootView.findViewById(R.id.llMoreHour);


        TextView moreDay = rootView.findViewById(R.id.llMoreDay);
        sunriseTopText = rootView.findViewById(R.id.tv_sunrise_top);
        sunsetTopText = rootView.findViewById(R.id.tv_sunset_top);
        minTempTopText = rootView.findViewById(R.id.min_temp_top);
        maxTempTopText = rootView.findViewById(R.id.max_temp_top);
        currentTempUnitTopText = rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeTopText = rootView.findViewById(R.id.current_time_top);
        sunProgressBar = rootView.findViewById(R.id.sun_progress);
        windSpeedTopText = rootView.findViewById(R.id.wind_speed);
        final FrameLayout parent = rootView.findViewById(R.id.layout_parent);

        // Make the parent layout square once it has been measured
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the resize run once, on the first layout pass;
                // the height is then set to the measured width so the block is square.
                parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int width = parent.getMeasuredWidth();

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) parent.getLayoutParams();
                layoutParams.height = width;
                parent.setLayoutParams(layoutParams);
            }
        });

        // The native and bottom ad slots start hidden, as does the radar spinner until a page
        // starts loading.
        nativeAdView.setVisibility(View.GONE);
        bottomNativeAdLayout.setVisibility(View.GONE);
        bottomAdLayout.setVisibility(View.GONE);
        radarProgressBar.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        radarBgLayout.setOnClickListener(this);
        moreHour.setOnClickListener(this);
        moreDay.setOnClickListener(this);
        // Tapping the list containers themselves falls to the default case in onClick and does
        // nothing; item taps come through onViewClick and onDayClick.
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        radarLabel.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        overlayWebRadarLabel.setOnClickListener(this);
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);


        // Returning false leaves the scroll view to handle the touch itself; updateUI replaces
        // this listener.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Pull to refresh only when the scroll view is at the top
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProPromptHelper.shareApp(getActivity());
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProPromptHelper.rateApp(getContext());
            }
        });
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device language code, such as "en", is appended to the website path.
                String langCode = Locale.getDefault().getLanguage();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://weather-apps.example/weather-forecast-apps-live-weather-2020/" + langCode));
                startActivity(browserIntent);
            }
        });


    }

    /**
     * Rebuilds the daily list adapter from dailyData, rebuilds the range bars and sizes the list;
     * errors in either block are logged and leave the rest of the page alone.
     */
    public void setupDailyList() {

        try {

            // populate recycler view with the daily data
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this);

            final LinearLayoutManager mLayoutManager = new
                    LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dayRecycler.setLayoutManager(mLayoutManager);
            dayRecycler.setItemAnimator(new DefaultItemAnimator());
            dayRecycler.setAdapter(dailyAdapter);

            buildDailyBars();
            // On API 24 and up the list gets a minimum width of 56 dp per day so the horizontal
            // scroll view can scroll across all days.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int sizeWidth = UtilsLib.convertDPtoPixel(getContext(), 56);
                dayRecycler.setMinimumWidth(sizeWidth * dailyData.size());
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view7_day);
            // In right-to-left layouts the scroll view is moved to its right end; posting it 100
            // ms later lets it run after the list has been laid out.
            if (isRtl()) {

                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception ignored) {

                        }
                    }
                }, 100);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Shows exactly the first 25 hourly entries; with fewer than 25 the get call throws, the error
     * is logged, and the list and chart keep their previous contents.
     */
    public void setupHourlyList() {
        // populate recycler view with the first 25 hourly entries
        try {
            ArrayList<DataHour> hourlyWeathers = new ArrayList<>();

            for (int i = 0; i < 25; i++) {
                hourlyWeathers.add(hourlyData.get(i));
            }

            hourlyAdapter = new HourlyRainAdapter(getContext(),
                    hourlyWeathers, timezoneOffset, isFahrenheit(), is12HourFormat(), this, this);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(mLayoutManager);
            hourRecycler.setItemAnimator(new DefaultItemAnimator());
            hourRecycler.setAdapter(hourlyAdapter);

            // The chart is drawn from the same 25 entries as the list so points and list items
            // match one for one.
            showHourlyTemperatures(hourlyWeathers);
            // On API 24 and up the minimum width is 60 dp per hour in 12-hour format and 50 dp
            // otherwise, matching the chart margins set in updateChartMargins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (is12HourFormat()) {
                    int sizeWidth = UtilsLib.convertDPtoPixel(getContext(), 60);
                    hourRecycler.setMinimumWidth(sizeWidth * hourlyWeathers.size());
                } else {
                    int sizeWidth = UtilsLib.convertDPtoPixel(getContext(), 50);
                    hourRecycler.setMinimumWidth(sizeWidth * hourlyWeathers.size());
                }
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            HorizontalScrollView scrollView = rootView.findViewById(R.id.scroll_view24_hour);
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception ignored) {

                        }
                    }
                }, 100);
            }
        } catch (Exception ignored) {

        }
    }

    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns without drawing when the chart view is missing or there are no temperatures, leaving
     * any earlier line in place.
     */
    public void initHourlyChart(ArrayList<Integer> temperatures) {
        Log.d("initChartHourly", temperatures.size() + "");
        if (hourlyChart == null || temperatures.isEmpty())
            return;
        updateChartMargins();
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        // All touch, drag and zoom input is off, so the chart only displays values and does not
        // take scroll gestures from the page.
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);
        // In right-to-left layouts the list is reversed, for example 10, 12, 14 becomes 14, 12,
        // 10, so the line follows the reversed order of the hourly list.
        if (isRtl()) {
            ArrayList<Integer> clonedList = new ArrayList<>();
            for (int i = temperatures.size() - 1; i >= 0; i--) {
                clonedList.add(temperatures.get(i));
            }
            drawHourlyChart(clonedList);
        } else {
            drawHourlyChart(temperatures);
        }


        hourlyChart.getLegend().setEnabled(false);
        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        // The x-axis labels get colour 0, which is fully transparent, and the axis is then
        // disabled.
        xAxis.setTextColor(0);
        hourlyChart.getXAxis().setEnabled(false);

    }

    /**
     * Redraws sunrise and sunset for today in the current hour format and rebuilds the hourly list
     * so its times use the same format.
     */
    @Override
    public void refreshSunTimes() {
        super.refreshSunTimes();
        // timezone is only set by updateUI together with weatherEntity, so a null timezone means
        // no data has been drawn yet.
        if (timezone == null) {
            return;
        }
        if (!is12HourFormat()) {

            // Stored sun times are seconds; multiplying by 1000 gives milliseconds before the
            // page's offset is applied.
            String sunrise = TimeFormatter.format(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,
                    timezoneOffset, "HH:mm");
            String sunset = TimeFormatter.format(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,
                    timezoneOffset, "HH:mm");
            sunriseText.setText(sunrise);
            sunsetText.setText(sunset);

        } else {
            String sunrise = TimeFormatter.format(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,
                    timezoneOffset, "hh:mm a");
            String sunset = TimeFormatter.format(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,
                    timezoneOffset, "hh:mm a");

            sunriseText.setText(sunrise);
            sunsetText.setText(sunset);

        }
        updateTimeTop();
        setupHourlyList();
    }

    /**
     * Binds the page to a new address, updates the title and either shows the ad layout or reads
     * stored weather for the address through RefreshWeatherTask.
     */
    public void updateAddress(Address address, boolean saveToDatabase) {
        this.address = address;
        this.saveToDatabase = saveToDatabase;
        boolean adView = this.address.isAdView();

        // Hide the lock text once more than three locations are saved
        List<Address> addressList = Preference.getAddressList(getContext());
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getLockText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockText().setVisibility(View.VISIBLE);
        }

        // A current-location entry with no name gets the localized "current location" text before
        // it becomes the title.
        if (address.getFormatted_address() == null ||
                address.getFormatted_address().isEmpty()) {
            if (address.isCurrentAddress)
                address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitleText(address.getFormatted_address());

        if (adView) {

            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.showAd(secondAdLayout, AdRegistry.secondAdId);
            AdHelper.showAd(nativeHomeAdLayout, AdRegistry.homeNativeAdId);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);

        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            weatherScroll.fullScroll(ScrollView.FOCUS_UP);
            // Without geometry there is no cache key, so the weather layout is shown with whatever
            // it already holds.
            if (address == null || address.getGeometry() == null) {
                return;
            }
            String locationKey = address.getGeometry().getLocation().getLat() + "," +
                    address.getGeometry().getLocation().getLng();
            // Cancelling the earlier lookup keeps results for a previous address from landing on
            // this page.
            if (weatherRefreshTask != null) {
                weatherRefreshTask.cancel(true);
            }
            weatherRefreshTask = new RefreshWeatherTask(getContext(), locationKey);
            weatherRefreshTask.execute("");
        }
    }

    /**
     * Redraws every temperature in the chosen unit after the unit setting changes, then rebuilds
     * the hourly and daily lists, which also show temperatures.
     */
    @Override
    public void refreshTemperatures() {
        super.refreshTemperatures();
        if (weatherEntity == null) {
            return;
        }
        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currently.getDewPoint()));
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");
        } else {
            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            dewPointText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            minTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");
            // Pad single-digit positive temperatures with a leading zero
            if ((Math.round
                    (WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10L
                    & Math.round
                    (WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0L)) {
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else
                temperatureText.setText("" + Math.round
                        (WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
        }
        setupHourlyList();
        setupDailyList();
    }

    /**
     * Shows the current time at the page's offset; any formatting error is dropped and the old
     * text stays.
     */
    @Override
    public void updateTimeTop() {
        try {
            if (!is12HourFormat()) {
                currentTimeTopText.setText(TimeFormatter.format(timezoneOffset, "HH:mm"));
            } else {
                // Periods are removed from the marker before it is uppercased, so "p.m." shows as
                // "PM".
                String amPmMarker = TimeFormatter.format(timezoneOffset, "a");
                amPmMarker = amPmMarker.replaceAll("\\.", "");
                currentTimeTopText.setText(TimeFormatter.format(timezoneOffset,
                        "hh:mm") + " " + amPmMarker.toUpperCase());
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Weather responses are parsed off the main thread; a parse still running for an earlier
     * response is cancelled first so only the newest one reaches updateUI.
     */
    @Override
    public void onSuccess(RequestType type, String response, String tag) {
        Log.e(WeatherHomeFragment.class.getSimpleName(), "onSuccess: " + address.getFormatted_address());
        // dismiss loading
        WeatherUtils.dismissProgress();
        swipeRefresh.setRefreshing(false);
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(response);
            weatherTask.execute("");
        }
        super.onSuccess(type, response, tag);
    }

    /**
     * Fills every view from one parsed result and stores its pieces in the fields the refresh
     * methods and click handlers read later.
     */
    private void updateUI(WeatherEntity weather) {
        if (saveToDatabase) {
            PreferenceHelper.saveObjectSPR(weather, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weather == null) {
            return;
        }
        DebugLog.loge("updateUI");
        // weatherEntity is set before anything else because showRadarMap, refreshSunTimes and the
        // refresh methods read it directly.
        weatherEntity = weather;
        try {
            // The server offset is in hours; for example "-5.5" gives -5.5 × 3600000 = -19800000
            // ms. A malformed value keeps the previous offset.
            float offset = Float.parseFloat(weather.getOffset());
            timezoneOffset = (int) (offset * 3600000F);
        } catch (NumberFormatException nfe) {
        }
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);
        currently = weather.getCurrently();
        timezone = weather.getTimezone();
        // For the saved home page the device offset wins: the raw offset plus daylight saving when
        // it is in effect, stored under its own preference key.
        if (saveToDatabase) {
            int offset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(
                    Calendar.getInstance().getTime())) {
                offset += TimeZone.getDefault().getDSTSavings();
            }
            if (timezoneOffset != offset) {
                // use the device time zone offset
                timezoneOffset = offset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffset, getContext());
        }

        dateText.setText(TimeFormatter.format(
                currently.getTime() * 1000L, timezoneOffset, "EEE", getContext())
                + " " + TimeFormatter
                .format(currently.getTime() * 1000L,
                        timezoneOffset, getContext()));

        // This line and the top time always use 24-hour format here; updateTimeTop then redraws
        // the top time in the chosen format.
        hourText.setText(TimeFormatter
                .format(currently.getTime() * 1000L,
                        timezoneOffset, "HH:mm"));
        currentTimeTopText.setText(TimeFormatter
                .format(currently.getTime() * 1000L,
                        timezoneOffset, "HH:mm"));

        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        summaryText.setSelected(true);

        hourlyData = weather.getHourly().getData();
        dailyData = weather.getDaily().getData();
        // Index 0 of the daily list is treated as today; an empty list throws here and stops the
        // rest of the update.
        today = dailyData.get(0);

        if (!is12HourFormat()) {
            String sunrise = TimeFormatter.format(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,
                    timezoneOffset, "HH:mm");
            String sunset = TimeFormatter.format(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,
                    timezoneOffset, "HH:mm");

            sunriseText.setText(sunrise);
            sunsetText.setText(sunset);
            sunriseTopText.setText(sunrise);
            sunsetTopText.setText(sunset);

        } else {
            String sunrise = TimeFormatter.format(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,
                    timezoneOffset, "hh:mm a");
            String sunset = TimeFormatter.format(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,
                    timezoneOffset, "hh:mm a");
            // In 12-hour format periods are stripped from the AM/PM marker; the top labels are
            // also uppercased.
            sunrise = sunrise.replaceAll("\\.", "");
            sunset = sunset.replaceAll("\\.", "");
            sunriseText.setText(sunrise);
            sunsetText.setText(sunset);
            sunriseTopText.setText(sunrise.toUpperCase());
            sunsetTopText.setText(sunset.toUpperCase());
        }
        updateTimeTop();

        if (isFahrenheit()) {
            String nameTemperature = "\u00b0" + getContext().getString(R.string.F);
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            currentTempUnitTopText.setText(nameTemperature);
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "\u00b0");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "\u00b0");
        } else {
            String nameTemperature = "\u00b0" + getContext().getString(R.string.C);
            temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            currentTempUnitTopText.setText(nameTemperature);
            minTempTopText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "\u00b0");
            maxTempTopText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "\u00b0");

        }


        // Default 0 passes the stored speed through mphToKmh with the km label, 1 shows it as
        // stored with the MPH label, and any other value uses mphToMps.
        int speedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);

        if (speedType == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_km));
        } else if (speedType == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed())
                    + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed())
                    + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_mpers));
        }


        // Cloud cover and humidity are fractions shown as whole percentages, for example 0.634
        // becomes "63%".
        cloudCoverText.setText((Math.round((currently.getCloudCover() * 100.0))) + "%");

        weatherIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));

        humidityText.setText((Math.round
                (currently.getHumidity() * 100.0)) + "%");

        humidityBottomText.setText((Math.round
                (currently.getHumidity() * 100.0)) + "%");

        // Default 1 is hPa; values 0 to 3 pick mmHg, hPa, atm or mbar, and any other value leaves
        // the pressure text unchanged.
        int pressureType = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);

        if (pressureType == 0) {
            pressureText.setText(WeatherUtils.hpaToMmHg(today.getPressure()) + " " + getContext().getString(R.string.mmhg_str));
        } else if (pressureType == 1) {
            pressureText.setText(WeatherUtils.toHpa(today.getPressure()) + " " + getContext().getString(R.string.hpa_str));
        } else if (pressureType == 2) {
            pressureText.setText(WeatherUtils.hpaToAtm(today.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if (pressureType == 3) {
            pressureText.setText(WeatherUtils.hpaToMbar(today.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }

        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round
                    (currently.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currently.getDewPoint()));
        } else {
            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
        }

        // Default 0 shows millimetres with up to six decimals and no trailing zeros, for example
        // 0.25 shows as "0.25" and 0 as "0"; any other value shows inches with exactly four
        // decimals.
        int precipitationType = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationType == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            String precipitation = df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity()));
            precipitation += " " + getContext().getString(R.string.mm_str);
            precipitationText.setText(precipitation);
        } else {
            String precipitation = String.format("%.4f", currently.getPrecipIntensity());
            precipitation += getContext().getString(R.string.inch_str);
            precipitationText.setText(precipitation);
        }

        precipProbabilityText.setText((Math.round
                (currently.getPrecipProbability() * 100.0))
                + "%");

        uvIndexText.setText(currently.getUvIndex() + "");
        precipProbabilityLabel = rootView.findViewById(R.id.lbPreciProbability);
        try {
            // The snow label is used only when the precipitation type equals "snow" ignoring case;
            // a null type gets the rain label.
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {
                precipProbabilityLabel.setText(snowChanceLabel);
            } else {
                precipProbabilityLabel.setText(rainChanceLabel);
            }
        } catch (Exception e) {
            if (precipProbabilityLabel != null)
                precipProbabilityLabel.setText(R.string.precip_probability_str);
        }
        // Both lists are rebuilt after the fields above are set, since setupHourlyList reads
        // hourlyData and timezoneOffset and setupDailyList reads dailyData and timezone.
        setupHourlyList();
        setupDailyList();
        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        WeatherUtils.updateWindArrow(currently.getWindBearing(), getContext());
        precipTypeIcon.setImageResource(WeatherUtils.getIconResource(currently.getIcon()));

        mainActivity.setBackgroundRes(WeatherUtils.getBackgroundForIcon(currently.getIcon()));

        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // A view holds one touch listener, so this one, which asks the refresh layout not to
        // intercept, replaces the one set just above.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // The previous listener is removed before its replacement is added so only one scroll
        // listener stays registered.
        weatherScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);
            }
        });

        // Sun position as a percentage of the time between sunrise and sunset
        DataDay daySunProgress = dailyData.get(0);

        // Progress is the share of daylight passed: sunrise 06:00 and sunset 18:00 give diff 43200
        // s, and 12:00 gives 21600 × 100 / 43200 = 50.
        int diff = (int) (daySunProgress.getSunsetTime() -
                daySunProgress.getSunriseTime());
        long curTime = weatherEntity.getCurrently().getTime();
        int progressTime = 0;
        // A zero span would divide by zero, so progress then stays 0.
        if (diff != 0) {
            progressTime = (int) ((curTime - daySunProgress.getSunriseTime()) * 100L / diff);
        }
        sunProgressBar.setMax(100);
        // Before sunrise the value is negative and after sunset above 100, so it is clamped to 0
        // or 100.
        if (progressTime >= 0 && progressTime <= 100) {
            sunProgressBar.setProgress(progressTime);
        } else {
            if (progressTime > 100)
                sunProgressBar.setProgress(100);
            if (progressTime < 0)
                sunProgressBar.setProgress(0);
        }
        // After new data arrives the radar loads here for pages 0 to 3 unless it is already
        // loading or loaded.
        if (!(pageIndex > 3) && !radarPageLoaded && !radarLoading) {
            try {
                if (!radarDisabled)
                    showRadarMap();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Shows the range bars in a horizontal list; on API 24 and up it is at least 56 dp wide per
     * day, the same width as the daily list above it.
     */
    public void setupDailyBarChart(ArrayList<BarChartItem> barEntries) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), barEntries);
        LinearLayoutManager horizontalLayoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        chartDailyRecycler.setLayoutManager(horizontalLayoutManager);
        chartDailyRecycler.setItemAnimator(new DefaultItemAnimator());
        chartDailyRecycler.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int sizeWidth = UtilsLib.convertDPtoPixel(getContext(), 56);
            chartDailyRecycler.setMinimumWidth(sizeWidth * dailyData.size());
        }
    }

    /**
     * Sets the axis range from two above the highest value down to five below the lowest value.
     *
     * @param values - the values for which the range is to be calculated
     * @param axis   - the y Axis that is to be manipulated
     */
    private void setAxisRange(ArrayList<Integer> values, YAxis axis) {
        // The values are copied before sorting so the caller's order, which is the chart's order,
        // is left as it was; for 12, 18, 15 the axis runs from 7 to 20.
        ArrayList<Integer> yValues = new ArrayList<>(values);
        Collections.sort(yValues);
        if (!yValues.isEmpty()) {
            axis.setAxisMaximum(yValues.get(yValues.size() - 1) + 2);
            axis.setAxisMinimum(yValues.get(0) - 5);
        }
    }

    /**
     * Redraws precipitation and both wind texts after a unit setting changes; it needs data from
     * updateUI and returns before the first load.
     */
    @Override
    public void refreshWindAndPrecip() {
        super.refreshWindAndPrecip();
        if (weatherEntity == null) {
            return;
        }
        int precipitationType = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);

        if (precipitationType == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            String precipitation = df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity()));
            precipitation += " " + getContext().getString(R.string.mm_str);
            precipitationText.setText(precipitation);
        } else {
            String precipitation = currently.getPrecipIntensity()
                    + getContext().getString(R.string.inch_str);
            precipitationText.setText(precipitation);
        }

        int speedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (speedType == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " +
                    getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_km));
        } else if (speedType == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " +
                    getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed())
                    + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " +
                    getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_mpers));
        }

    }


    /**
     * Clears loading state, re-enables the location button and shows the server message unless it
     * is empty; error code -101 keeps the current background, others switch to the default.
     */
    @Override
    public void onError(RequestType type, int errorCode, String message) {
        // dismiss loading
        WeatherUtils.dismissProgress();
        swipeRefresh.setRefreshing(false);
        Log.e(WeatherHomeFragment.class.getSimpleName(), "onError: " + address.getFormatted_address());
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherLoader.setLoading(false);
            mainActivity.setLocationClickable(true);
            if (errorCode != -101)
                mainActivity.setBackgroundRes(R.drawable.bg1);
            swipeRefresh.setRefreshing(false);
            if (!message.isEmpty())
                showToast(message);

        }
        super.onError(type, errorCode, message);
    }

    /**
     * Item taps in the hourly and daily lists open the same detail pages as the "more" links,
     * without checking whether the lists hold data.
     */
    @Override
    public void onViewClick(View view, boolean isShow) {
        switch (view.getId()) {
            case R.id.ll_hour:
                mainActivity.weatherFragment = new CurrentWeatherFragment();
                Bundle argumentsHour = new Bundle();
                argumentsHour.putSerializable("KEY_HOURLY", hourlyData);
                argumentsHour.putString("KEY_TIMEZONE", timezone);
                argumentsHour.putInt("KEY_OFFSET", timezoneOffset);
                argumentsHour.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.weatherFragment.setArguments(argumentsHour);

                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.weatherFragment, true);
                break;
            case R.id.ll_day:
                mainActivity.forecastFragment = new DailyFragment();
                Bundle argumentsDaily = new Bundle();
                argumentsDaily.putSerializable("KEY_DAY", dailyData);
                argumentsDaily.putString("KEY_TIMEZONE", timezone);
                argumentsDaily.putInt("KEY_OFFSET", timezoneOffset);
                argumentsDaily.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                mainActivity.forecastFragment.setArguments(argumentsDaily);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.forecastFragment, true);
                break;
        }
    }

    /**
     * Opens the hourly page for the tapped day using its forecast time; missing geometry or a
     * position outside the daily list is caught and logged.
     */
    @Override
    public void onDayClick(View view, int position, boolean isShow) {
        switch (view.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (weatherEntity != null) {
                        String name = address.getFormatted_address();
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        long time = weatherEntity.getDaily().getData().get(position).getTime();
                        mainActivity.hourlyFragment = HourlyForecastFragment.newInstance(name, timezone, lat, lng, time);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                                DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.hourlyFragment, true);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
        }
    }

    /**
     * Touching a list item stops the page pager from taking the gesture, so the horizontal lists
     * scroll instead of switching pages.
     */
    @Override
    public void onItemTouch(View view, int position) {
        switch (view.getId()) {
            case R.id.ll_day:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_hour:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
                break;
        }
    }

    /**
     * Parses a response off the main thread, stamps it with the address name and the current time,
     * stores it and updates widgets, then hands the result to updateUI on the main thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity result = null;
        private String response;

        WeatherFetchTask(String response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            result = WeatherUtils.parseWeather(response);
            if (result != null) {
                result.setAddressFormatted(address.getFormatted_address());
                // This timestamp is what the 15-minute check in CachedWeatherTask and the
                // 30-minute check in RefreshWeatherTask measure against.
                result.setUpdatedTime(System.currentTimeMillis());
                // cache the parsed data in the database
                if (address != null) {
                    try {
                        String locationKey = address.getGeometry().getLocation().getLat() + "," +
                                address.getGeometry().getLocation().getLng();
                        // Saved under the same "lat,lng" key that CachedWeatherTask and
                        // RefreshWeatherTask read; a save failure is printed and the result is
                        // still shown.
                        ApplicationModules.getInstants().saveWeatherData(getContext(), locationKey, result);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                WeatherUtils.updateWidgets(getContext());
            }

            // Always true; onPostExecute tests the parsed field instead, so a failed parse only
            // stops the spinner and re-enables the location button.
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (this.result != null) {
                updateUI(this.result);
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }

    }

    /**
     * Reads the stored weather for a location and either shows it or requests fresh data; the
     * context is captured when the task is created.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String locationKey;
        double longitude, latitude;
        private Context context;

        public CachedWeatherTask(Context context, String locationKey, double longitude, double latitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {

            return ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            // cached data younger than 15 minutes is used as is
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: "
                        + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // A page that already shows data keeps it, so a refresh within 15 minutes just
                // stops the spinner.
                if (weatherEntity == null)
                    updateUI(weather);
                swipeRefresh.setRefreshing(false);
                mainActivity.setLocationClickable(true);
            } else {
                // Without network the page falls back to the default background and a toast; with
                // network a loading dialog is shown and the answer arrives later in onSuccess or
                // onError.
                if (WeatherUtils.isNetworkAvailable(context)) {
                    WeatherUtils.showLoading(context,
                            context.getString(R.string.alert_loading_data));
                    weatherLoader.getWeatherIfOlderThan15Min(latitude, longitude, 0L);
                } else {
                    mainActivity.setBackgroundRes(R.drawable.bg1);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context,
                            context.getString(R.string.network_not_found));
                }

            }
        }
    }

    /**
     * Reads stored weather for the address; the context argument is not kept, and the lookup uses
     * getContext when it runs.
     */
    private class RefreshWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String locationKey;

        public RefreshWeatherTask(Context context, String locationKey) {
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            if (weather != null) {
                // set background
                mainActivity.setBackgroundRes(WeatherUtils.getBackgroundForIcon(weather.getCurrently().getIcon()));
                // if data last updated < 30 mins then show current data
                if (System.currentTimeMillis() - weather.getUpdatedTime() > 1800000L) {
                    loadWeather();
                } else {
                    updateUI(weather);
                }
            } else {
                // Nothing stored for this location yet, so loadWeather starts the
                // cache-then-network path.
                loadWeather();
            }
        }
    }
}
