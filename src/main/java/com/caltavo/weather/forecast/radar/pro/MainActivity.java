/*
 * Hosts the home weather screen: a pager of stored addresses that always ends with an
 * advertisement entry, a navigation drawer, toolbar controls, and several ads. onCreate shows a
 * splash, requests an open-app interstitial and starts a countdown; when the countdown ends or the
 * shown ad closes, initLocationState runs the location checks, the news permission dialog and the
 * pro prompt. Addresses arrive either through the broadcast handled by addressReceiver or through
 * the IP lookup in onRequestSuccess; both refill addressList in place, re-append the advertisement
 * entry and create or refresh the pager. Receivers registered in onCreate and unregistered in
 * onDestroy follow connectivity, locale, lock and clock changes, and BaseApplication's cache flag,
 * enabled in onResume and disabled in onPause, tells them whether to act now or leave the work to
 * onResume. Request codes 110, 115, 116 and 888 link the screens this activity opens to the
 * matching branches of onActivityResult.
 */
package com.caltavo.weather.forecast.radar.pro;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.android.volley.VolleyError;
import com.chanel.lib.ExitFlag;
import com.chanel.lib.RateDialogActivity;
import com.caltavo.weather.forecast.radar.pro.base.BaseActivity;
import com.caltavo.weather.forecast.radar.pro.activities.MyLocationActivity;
import com.caltavo.weather.forecast.radar.pro.activities.radar.RadarActivity;
import com.caltavo.weather.forecast.radar.pro.adapters.WeatherPagerAdapter;
import com.caltavo.weather.forecast.radar.pro.custom.CustomViewPager;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.fragments.CurrentWeatherFragment;
import com.caltavo.weather.forecast.radar.pro.fragments.DailyFragment;
import com.caltavo.weather.forecast.radar.pro.fragments.HourlyForecastFragment;
import com.caltavo.weather.forecast.radar.pro.fragments.NavigationDrawerFragment;
import com.caltavo.weather.forecast.radar.pro.fragments.WeatherHomeFragment;
import com.caltavo.weather.forecast.radar.pro.models.LocationNetwork;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.location.Geometry;
import com.caltavo.weather.forecast.radar.pro.models.location.Location;
import com.caltavo.weather.forecast.radar.pro.network.BaseApplication;
import com.caltavo.weather.forecast.radar.pro.network.LocationDetector;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.news.WeatherNewsSettings;
import com.caltavo.weather.forecast.radar.pro.service.LocationService;
import com.caltavo.weather.forecast.radar.pro.service.NotificationService;
import com.caltavo.weather.forecast.radar.pro.service.ServiceLockScreen;
import com.caltavo.weather.forecast.radar.pro.utils.AdHelper;
import com.caltavo.weather.forecast.radar.pro.utils.AppStateManager;
import com.caltavo.weather.forecast.radar.pro.utils.CountryTracker;
import com.caltavo.weather.forecast.radar.pro.utils.StatusBarUtils;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.weather.AdRegistry;
import com.caltavo.weather.forecast.radar.pro.weather.CirclePageIndicator;
import com.caltavo.weather.forecast.radar.pro.weather.LockListener;
import com.caltavo.weather.forecast.radar.pro.weather.SafeClickListener;
import com.caltavo.weather.forecast.radar.pro.weather.customview.PageChangeListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lib.rate.RateDialogHelper;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.DrawerItemListener, ActivityCompat.OnRequestPermissionsResultCallback,
        LockListener {

    /**
     * Static handle assigned in onCreate to the activity being created; it keeps the most recently
     * created instance.
     */
    public static MainActivity instance;
    /**
     * Set true only at the end of onCreate and set false in onStop.
     */
    public static boolean isActive = false;
    /** Time (ms) after which the splash view is hidden while waiting for the open-app ad. */
    private static int splashDelayMs = 2000;
    private LinearLayout locationLayout;
    private CirclePageIndicator pageIndicator;
    private WeatherPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    private ImageView homeImage;
    private ImageView locationImage;
    private ImageView lockImage;
    private LinearLayout lockHomeLayout;
    private TextView lockText;
    /**
     * Static handle to the drawer fragment declared in the layout; lockReceiver and
     * updateAutoChangeBg check it for null before use.
     */
    public static NavigationDrawerFragment drawerFragment;
    public HourlyForecastFragment hourlyFragment;
    public CurrentWeatherFragment weatherFragment;
    public DailyFragment forecastFragment;
    /**
     * Open-app interstitial; stays null when loadOpenAppAd returned early and is set back to null
     * after the third failed unit id, and the splash timer treats null as nothing to wait for.
     */
    private InterstitialAd openAppAd;
    /**
     * Requests a new ad from its own onAdClosed, so after one successful load later back presses
     * in showInterstitialAd usually find one ready.
     */
    private InterstitialAd interstitialAd;
    private AlertDialog exitDialog;
    private View splashView;
    private CountDownTimer splashTimer;
    private LockListener lockListener;
    private RelativeLayout optionHomeLayout;
    private String savedTitle;
    private LinearLayout titleLayout;
    private TextView titleText;
    private ImageView autoChangeBgImage;
    /**
     * Last background drawable id given to setHomeBackgroundRes, or to setBackgroundRes while auto
     * background is on; it stays 0 until then, and setSearchBackground uses bg1 for 0.
     */
    private int backgroundRes;
    private ConnectivityManager connectivityManager;
    private boolean isLockScreenOn = false;
    private boolean hasCurrentLocation;
    /**
     * Created in onCreate; its isRequesting check keeps requestLocationByIp from starting a second
     * lookup while one runs.
     */
    private LocationDetector locationIpRequester;
    private AlertDialog networkDialog;
    private MaterialDialog newsPermissionDialog;
    /**
     * Always refilled with clear and addAll instead of being reassigned, so the one list object
     * handed to the adapter and PageChangeListener in setupPager stays the same object.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    /**
     * Read in onCreate from KEY_FIRT_SETTINGS with default true; once the GPS settings dialog has
     * been offered it is set false here and in preferences, so later checks call requestLocation
     * directly.
     */
    private boolean isFirstSettings = false;
    /**
     * Retry step of the gift interstitial: 0 uses the first unit id, 1 and 2 the two fallback ids;
     * it never goes above 2 and is reset to 0 after the last failure.
     */
    int giftRetryCount;
    /**
     * Set when the user taps the location icon; the next address update with at least two entries
     * then moves the pager to page 1 and clears it, and the GPS dialog's Cancel uses it to choose
     * an IP lookup.
     */
    private boolean locationRequested = false;
    /**
     * Written by localeReceiver and read in onRestoreInstanceState, hence volatile.
     */
    public volatile boolean localeChanged = false;
    /**
     * Cleared in onDestroy so the CURRENT_LOCATION_IP branches of onRequestSuccess and
     * onRequestError do nothing once the activity is gone.
     */
    public volatile boolean isActivityAlive = true;
    /**
     * Set to null by exitCheckRunnable just before finish, after its callbacks are removed.
     */
    private Handler exitHandler = new Handler();
    private ImageView giftImage;
    /**
     * Network state sampled once in onCreate; the posted ad loads and
     * loadAddressesAndCheckLocation use this snapshot instead of checking again.
     */
    private boolean isOnlineAtStart = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Banner retry steps, same scheme as giftRetryCount: 0, 1, 2 pick the first, second and third
     * unit id, and each is reset to 0 on a successful load or after the third failure.
     */
    private int mainBannerRetryCount = 0;
    private int pageBannerRetryCount = 0;
    private int dialogBannerRetryCount = 0;
    private int openAppRetryCount = 0;
    /**
     * Time of the first resume or of the last automatic page reload, not of every resume; onResume
     * compares the current time with it for the one-minute reload.
     */
    private long lastResumeTime = 0;
    /**
     * Counts calls made while an interstitial was loaded; showInterstitialAd shows only when it is
     * 0 or a multiple of 3.
     */
    private int interstitialShowCount = 0;
    // Runnable animation Marquee
    Runnable marqueeRunnable = new Runnable() {
        public void run() {
            // Posted by showMarquee three seconds after a title change; it replaces the end
            // ellipsis with a marquee, and a repeat limit of -1 keeps the marquee scrolling
            // without end.
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };
    /** Polls the library exit flag and finishes the activity once it is set. */
    private Runnable exitCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Started by postBackAction after the rate dialog has been shown and re-posted every
            // 100 ms until the library sets ExitFlag; the flag is cleared first so a later check
            // does not see it again.
            if (ExitFlag.isSet()) {
                ExitFlag.set(false);
                // Stops the polling and drops the runnable and handler, so nothing is posted again
                // once finish runs.
                exitHandler.removeCallbacks(exitCheckRunnable);
                exitCheckRunnable = null;
                exitHandler = null;
                finish();
            } else {
                exitHandler.postDelayed(this, 100);
            }
        }
    };
    private CustomViewPager pager;
    private PageChangeListener pageChangeListener;
    Handler titleHandler;
    private ProgressDialog progressDialog;
    /** Receives addresses + weather after the background location service has persisted them. */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes a detecting dialog opened by the location icon or an IP lookup, then refills
            // addressList in place from the stored addresses.
            dismissProgress();
            List<Address> list = ApplicationModules.getInstants().getAddressList(context);
            addressList.clear();
            addressList.addAll(list);
            // The advertisement entry has to be re-added after every refill;
            // ensureAdvertisementItem keeps it as the last item.
            ensureAdvertisementItem(addressList);
            // An arrival before setupPager has run creates the adapter; later arrivals refresh the
            // existing pages.
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.refreshAll();
            }
            // Page 1 holds the first address (list index 0); the jump happens only after a user
            // location request and only when there is at least one entry besides the advertisement
            // one.
            if (pager != null && addressList.size() >= 2 && locationRequested) {
                locationRequested = false;
                pager.setCurrentItem(1);
            }
            // Page 1 is refreshed again when it is the page shown, whether or not the jump above
            // happened.
            if (pager.getCurrentItem() == 1) {
                pagerAdapter.refreshPage(1);
            }
        }
    };
    /** Set when the system locale changes; checked when the instance state is restored. */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };
    /**
     * Set when connectivity changes while the cache flag is off, that is between onPause and the
     * next onResume; onResume then runs onLocationEnabled.
     */
    boolean needsLocationRefresh = false;
    /**
     * Handles connectivity changes: the replayed sticky broadcast is skipped, changes while paused
     * are left to onResume, and an online change reloads or detects the addresses.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION is sticky, so registering in onCreate delivers the last
            // broadcast at once; that replay is ignored.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean isOnLine = false;
            try {
                isOnLine = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception ignored) {}
            try {
                // This activity enables the cache flag in onResume and disables it in onPause, so
                // here it stands for being in the foreground; otherwise the work is deferred.
                if (!BaseApplication.isCacheEnabled()) {
                    needsLocationRefresh = true;
                    return;
                }
                if (isOnLine) {
                    needsLocationRefresh = false;
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    // With current location turned on but no stored current address, an IP lookup
                    // starts with a progress dialog; otherwise the stored list is pushed into the
                    // pager.
                    boolean isCurrentLocation =
                            preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    Address a = ApplicationModules.getCurrentAddress(asContext());
                    if (a == null && isCurrentLocation) {
                        requestLocationByIp(true);
                    } else {
                        ArrayList<Address> list = new ArrayList<>(ApplicationModules.getAddressList(asContext()));
                        updateAddresses(list);
                    }
                } else {
                    // Offline: any detecting dialog is closed and a toast is shown, and the shown
                    // addresses stay as they are; any exception in this receiver is swallowed.
                    dismissProgress();
                    Toast.makeText(
                                    asContext(), asContext().getString(R.string.network_not_found), Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception ignored) {}
        }
    };
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets the lock icon from the stored KEY_LOCK_SCREEN value rather than from the
            // intent, then calls the drawer's onResume directly so it redraws.
            boolean isLockScreenOn = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (isLockScreenOn) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (drawerFragment != null) {
                drawerFragment.onResume();
            }
        }
    };
    /**
     * ACTION_TIME_TICK arrives once a minute. AdRegistry.timeTickListener is the page shown, set by
     * PageChangeListener once the first page is laid out.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AdRegistry.timeTickListener.updateTimeTop();
        }
    };
    private String widgetLocation;
    private boolean hasWidget;
    private volatile boolean isOpenAppAdShowing = false;
    /**
     * True only between showInterstitialOrContinue showing the open-app ad and that ad's
     * onAdClosed, which ignores closes while it is false, so startup continues once.
     */
    private volatile boolean isAdPending = false;
    /**
     * Progress overlay from the layout; hidden when startup continues, either at once or when the
     * open-app ad closes.
     */
    FrameLayout loadingLayout;

    /**
     * When true, showInterstitialOrContinue continues startup without the open-app ad even if one
     * is loaded.
     */
    public volatile boolean adsDisabled = false;
    /**
     * Set from the OPEN_APP_SETTINGS extra; checkOpenSettingsExtra then calls onNavigationClick.
     */
    public boolean openSettingsRequested = false;

    private void initViews() {
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // A launch from a widget can name the location to show; hasWidget makes later address
        // updates select it again.
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        pager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);

        // Posted with no delay, so address loading and pager creation run after onCreate has
        // returned and every view below has been bound.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddressesAndCheckLocation();
                setupPager();
                // The widget's location is selected only after setupPager, because
                // selectAddressByName moves the pager.
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
        }, 0);

        locationLayout = findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View navigationView = findViewById(R.id.navigation_drawer);
        optionHomeLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        homeImage = findViewById(R.id.ivHome);
        locationImage = findViewById(R.id.ivLocation);
        giftImage = findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);
        lockHomeLayout = findViewById(R.id.ll_lock_home);
        lockText = findViewById(R.id.tv_lock_home);
        lockText.setSelected(true);
        lockText.setHorizontalFadingEdgeEnabled(false);
        toolbar = findViewById(R.id.toolbar);
        autoChangeBgImage = findViewById(R.id.auto_change_bg);
        updateAutoChangeBg();
        autoChangeBgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto background preference defaults to true; a tap flips it, and
                // updateAutoChangeBg redraws the icon and background in both cases.
                boolean isAuto = preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
                if (isAuto) {
                    disableAutoChangeBg();
                } else {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    updateAutoChangeBg();
                }
            }
        });

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = toolbar.findViewById(R.id.tvTitle);
        // The title starts with the advertisement label until setTitleText is called.
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        // The gift icon stays hidden until the gift interstitial has loaded in loadGiftAd.
        giftImage.setVisibility(View.GONE);
        drawerFragment =
                (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setDrawerItemListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenWidth = metrics.widthPixels;
        // Drawer width is 80% of the screen width in pixels, multiplied before dividing: 1080 px
        // gives 1080 * 8 / 10 = 864 px.
        navigationView.getLayoutParams().width = screenWidth * 8 / 10;
        if (isCurrentLocation) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }

        // The drawer is bound to the toolbar before the toolbar becomes the action bar, whose own
        // title and home display are turned off because tvTitle inside the toolbar shows the name.
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(View drawerView) {
                // The pager ignores clicks while the drawer is open and takes them again after it
                // closes.
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {}
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick();
            }
        });

        titleLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Title taps are ignored while the drawer is open; otherwise the locations screen
                // opens with request code 110, which onActivityResult handles, and the drawer is
                // locked closed.
                boolean isOpen = NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START);
                if (isOpen) {
                    return;
                }
                boolean isNetOn = WeatherUtils.isNetworkAvailable(MainActivity.this);
                if (isNetOn) {
                    Intent locationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(locationIntent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkErrorDialog();
                }
            }
        });

        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing hasWidget stops later updates from re-selecting the widget's address,
                // and locationRequested makes the next address update move to page 1.
                hasWidget = false;
                locationRequested = true;
                boolean isNetOn = WeatherUtils.isNetworkAvailable(MainActivity.this);
                if (isNetOn) {
                    // Checks run as network, then location permission, then GPS provider; a
                    // permission request is answered in onRequestPermissionsResult, and a disabled
                    // GPS opens the settings dialog.
                    if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                        boolean isLocationEnable =
                                isGpsEnabled();
                        if (isLocationEnable) {
                            showProgress(getString(R.string.alert_detecting_data));
                            requestLocation();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(asContext());
                    }
                } else {
                    showNetworkErrorDialog();
                }
            }
        });

        giftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isNetOn = WeatherUtils.isNetworkAvailable(asContext());
                if (isNetOn) {
                    // Offline taps go to Wi-Fi settings; openNetworkSettings does nothing when the
                    // connectivity manager still reports a connection.
                    openGiftAd();
                } else {
                    openNetworkSettings();
                }
            }
        });

        // The lock toggle is hidden here; its listener still decides by the stored KEY_LOCK_SCREEN
        // value, not by the icon.
        lockHomeLayout.setVisibility(View.GONE);
        lockHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLockScreenOn = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", asContext());
                // AdRegistry.lockScreenShown is reset on every tap, before either branch runs.
                AdRegistry.lockScreenShown = false;
                if (!isLockScreenOn) {
                    // Turning the lock on needs the draw-over-apps permission; without it the
                    // permission screen opens and the REQUEST_OVERLAY_PERMISSION branch of
                    // onActivityResult completes the toggle.
                    if (WeatherUtils.canDrawOverlays(MainActivity.this)) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, asContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        // onCreate sets this activity as lockListener, so this call updates the
                        // same icon through onLockChanged.
                        lockListener.onLockChanged(true, "LOCK_HOME");
                        Toast.makeText(asContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG)
                                .show();
                        startLockService();
                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    }
                } else {
                    // Turning the lock off goes through a confirmation dialog.
                    showLockOffDialog();
                }
            }
        });
    }

    private void loadAdsAsync() {
        // Runs only with banners enabled and a connection; every loader starts with its first unit
        // id, and the fallback ids are chosen by the failure callbacks.
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(asContext())) {
            new Thread(() -> {
                loadBannerMainAd(getString(R.string.banner_id_main_retry_0));
                loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_0));
                loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_0));
                loadGiftAd(getString(R.string.interstitial_gift_retry0));
                loadInterstitialAd();
            }).run();
        }
    }

    private void loadInterstitialAd() {
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(asContext())) {
            interstitialAd = new InterstitialAd(this);
            // The test unit id replaces the real one when FeatureFlags.useTestAds is set.
            if (FeatureFlags.useTestAds) {
                interstitialAd.setAdUnitId(getString(R.string.interstitial_test_id));
            } else {
                interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            }
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // load the next ad once this one is closed
                    try {
                        interstitialAd.loadAd(AdHelper.adRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {}
            });
            // First request; later requests come from onAdClosed, and failures are not retried.
            interstitialAd.loadAd(AdHelper.adRequest);
        }
    }

    private void setupPager() {
        // Every call replaces the adapter and the page listener with new ones bound to
        // addressList; setOffscreenPageLimit(4) keeps up to four pages on each side of the current
        // one alive.
        try {
            /** Set Adapter Pager Location */
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addressList);
            pager.setAdapter(pagerAdapter);
            pager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(pager);
            // Indicator dot radius is 5 dp in pixels: on a density of 3.0 it is 15 px.
            pageIndicator.setRadius(5 * (getResources().getDisplayMetrics().density));
            // Watch the change when swiping pager
            pageChangeListener = new PageChangeListener(pager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // With at least one entry besides the advertisement one, the pager starts on page 1,
            // the first address.
            if (addressList.size() >= 2) {
                pager.setCurrentItem(1);
            }
        } catch (Exception ignored) {}
    }

    /** Shows the open-app ad if it is ready, otherwise continues the startup. */
    private void showInterstitialOrContinue() {
        // Both paths hide the splash; when the ad is shown, isAdPending leaves initLocationState
        // and hiding the loading layout to the ad's onAdClosed.
        if (adsDisabled || openAppAd == null || !openAppAd.isLoaded()) {
            initLocationState();
            loadingLayout.setVisibility(View.GONE);
        } else {
            isAdPending = true;
            openAppAd.show();
        }
        splashView.setVisibility(View.GONE);
    }

    private void refreshFragments() {
        // Called from the main banner's onAdLoaded; each target is skipped while it is still null.
        if (pagerAdapter != null && pager != null) {
            pagerAdapter.refreshInnerPage(pager.getCurrentItem());
        }
        if (forecastFragment != null) {
            forecastFragment.refreshData();
        }
        if (weatherFragment != null) {
            weatherFragment.refreshData();
        }
        if (hourlyFragment != null) {
            hourlyFragment.loadBanner();
        }
    }

    private void onLocationEnabled() {
        // Same decision as the online branch of connectivityReceiver, run from onResume for
        // changes that came while paused; needsLocationRefresh is cleared only when online, so an
        // offline resume tries again next time.
        boolean isOnLine = false;
        try {
            isOnLine = WeatherUtils.isNetworkAvailable(this);
        } catch (Exception e) {}
        if (isOnLine) {
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
            }
            boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
            Address a = ApplicationModules.getCurrentAddress(asContext());
            if (a == null && isCurrentLocation) {
                requestLocationByIp(true);
            } else {
                ArrayList<Address> list =
                        new ArrayList<>(ApplicationModules.getAddressList(asContext()));
                updateAddresses(list);
            }
            needsLocationRefresh = false;
        } else {
            dismissProgress();
        }
    }

    private void incrementOverlayCancelCount() {
        // Counts cancels of the news overlay dialog; hasCancelledOverlayTooOften reads the same
        // key.
        SharedPreference.setInt(this, "com.caltavo.weather.forecast.radar.proCOUNT_CANCEL_OVERLAY_PERMISSION"
                , SharedPreference.getInt(this, "com.caltavo.weather.forecast.radar.proCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1);
    }

    /**
     * isOnlineAtStart holds the WeatherUtils.isNetworkAvailable result taken in onCreate.
     * When it is false, only the network dialog is shown.
     */
    private void loadAddressesAndCheckLocation() {
        // Fills addressList before setupPager runs in the same posted task.
        List<Address> list = ApplicationModules.getAddressList(asContext());
        addressList.clear();
        addressList.addAll(list);

        ensureAdvertisementItem(addressList);
        hasCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (isOnlineAtStart && hasCurrentLocation) {
            Address currentAddress = ApplicationModules.getCurrentAddress(asContext());
            // A stored current address without geometry counts as unknown, so an IP lookup starts
            // with a progress dialog.
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                requestLocationByIp(true);
            }
        } else if (!isOnlineAtStart) {
            showNetworkErrorDialog();
        }
    }

    private void reloadAddresses() {
        // Used after the locations or radar screen reports a changed list; the caller runs
        // setupPager afterwards.
        List<Address> list = ApplicationModules.getAddressList(asContext());
        addressList.clear();
        addressList.addAll(list);
        ensureAdvertisementItem(addressList);
        // A current-location entry at index 0 without geometry has no known position yet, so an IP
        // lookup starts.
        if (!addressList.isEmpty()
                && addressList.get(0).isCurrentAddress
                && addressList.get(0).getGeometry() == null) {
            requestLocationByIp(true);
        }
        if (preferenceHelper.getBooleanSPR(
                "KEY_CURRENT_LOCATION", asContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    private boolean hasCancelledOverlayTooOften() {
        // True from the second cancel on: counts 0 and 1 give false, 2 and above true.
        return SharedPreference.getInt(this, "com.caltavo.weather.forecast.radar.proCOUNT_CANCEL_OVERLAY_PERMISSION", 0) >= 2;
    }

    private void showGpsSettingsDialog() {
        // The dialog cannot be cancelled: Settings opens location settings with request code 116,
        // and Cancel starts an IP lookup after a user location tap or queues background location
        // work otherwise.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(
                R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 116);
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (locationRequested) {
                            requestLocationByIp(true);
                        } else {
                            LocationService.enqueueLocationWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                        }
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, MainActivity.this);
        updateAutoChangeBg();
    }

    private void showLowAccuracyDialog() {
        // Shown by requestLocation when GPS is on but the location mode is not high accuracy;
        // Cancel drops the pending page jump and closes the progress dialog, and Settings opens
        // location settings with request code 116.
        try {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(asContext());
            builder.content(R.string.lbl_alert_gps_low_accuracy_mode);
            builder.cancelable(false);
            builder.negativeText(R.string.button_cancel);
            builder.onNegative(
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            locationRequested = false;
                            dismissProgress();
                        }
                    });
            builder.positiveText(R.string.settings);
            builder.onPositive(
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 116);
                        }
                    });

            MaterialDialog dialog = builder.build();
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showExitDialog() {
        // Embeds the dialog banner from AdRegistry; ticking the checkbox writes EXIT_APP_SEL at
        // once, and onBack then finishes without showing this dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.msg_exit_app);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_exit_app_2, null);
        AdHelper.addBannerToContainer(view.findViewById(R.id.ll_ads_container_exit),
                AdRegistry.dialogBanner);
        ((CheckBox) view.findViewById(R.id.cb_never_show_again))
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor =
                                        getSharedPreferences("com.caltavo.weather.forecast.radar.pro.EXIT_APP_PREF", 0).edit();
                                editor.putBoolean("EXIT_APP_SEL", isChecked);
                                editor.apply();
                            }
                        });
        b.setView(view);
        b.setPositiveButton(
                R.string.btn_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes closes the dialog and finishes 150 ms later through finishWithDelay;
                        // No only cancels.
                        exitDialog.dismiss();
                        finishWithDelay();
                    }
                });
        b.setNegativeButton(
                R.string.btn_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        exitDialog = b.create();
        exitDialog.show();
    }

    /** Shows the loaded interstitial on the first and then every third call. */
    private void showInterstitialAd() {
        // The counter moves only while an ad is loaded, and shows happen at counts 0, 3, 6: the
        // 1st, 4th and 7th such call.
        if (FeatureFlags.bannerEnabled && interstitialAd != null && interstitialAd.isLoaded()) {
            if (interstitialShowCount == 0 || interstitialShowCount % 3 == 0) {
                interstitialAd.show();
            }
            interstitialShowCount++;
        }
    }

    private void showLockOffDialog() {
        // Turn off clears KEY_LOCK_SCREEN, shows the unlocked icon and stops ServiceLockScreen;
        // Keep leaves everything unchanged.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.txt_off_lock_screen);
        b.setPositiveButton(
                getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, asContext());
                        lockImage.setImageResource(R.drawable.ic_unlock_home);
                        lockListener.onLockChanged(false, "LOCK_HOME");
                        stopLockService();
                    }
                });
        b.setNegativeButton(
                getString(R.string.txt_keep),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
        b.setCancelable(false);
        b.show();
    }

    /** Show alert Dialog when Disconnect Wifi or Mobile Data */
    private void showNetworkErrorDialog() {
        // Kept in networkDialog so connectivityReceiver, onLocationEnabled and onActivityResult
        // can close it once the network is back; each call replaces the reference with a new
        // dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.network_not_found);
        b.setMessage(R.string.msg_network_setttings);
        b.setPositiveButton(
                R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNetworkSettings();
                        dialog.dismiss();
                    }
                });
        b.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        b.setCancelable(false);
        networkDialog = b.create();
        networkDialog.show();
    }

    /** Load local DB select location and set Adapter for View Page Home */
    private void loadSavedAddresses() {
        // Fallback used when the IP lookup fails: the list comes from Preference rather than
        // ApplicationModules, and a null result keeps the current entries before the advertisement
        // entry and pager are rebuilt.
        try {
            dismissProgress();
            // Retrieve Address in DB
            ArrayList<Address> saveAddresses =
                    Preference.getAddressList(this);
            if (saveAddresses != null) {
                addressList.clear();
                addressList.addAll(saveAddresses);
            }
            ensureAdvertisementItem(addressList);
            setupPager();
        } catch (Exception e) {
        }
    }

    private void startSplashCountdown() {
        splashView.setVisibility(View.VISIBLE);
        // 2000 ms when featureAEnabled is set; otherwise 2000 + 5000 = 7000 ms, the case in which
        // onCreate requests the open-app ad.
        long time = splashDelayMs + (FeatureFlags.featureAEnabled ? 0 : 5000);
            splashTimer = new CountDownTimer(time, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    /* no open-app ad, or it is ready => do not wait for the end of the splash time */
                    if (openAppAd == null || (openAppAd != null && openAppAd.isLoaded() && BaseApplication.isCacheEnabled())) {
                        // Cancelled first so onFinish cannot call showInterstitialOrContinue a
                        // second time.
                        splashTimer.cancel();
                        showInterstitialOrContinue();
                        return;
                    }
                    // hide the splash view once the minimum delay has passed
                    if ((time - millisUntilFinished) >= splashDelayMs) {
                        // With 7000 ms and no ad yet, the splash view hides after about 2000 ms
                        // while the loading layout keeps waiting until the ad is ready or the
                        // timer ends.
                        splashView.setVisibility(View.GONE);
                    }
                }

                public void onFinish() {
                    // Timer ran out: a loaded ad is shown now, otherwise startup continues without
                    // it.
                    showInterstitialOrContinue();
                }
            };
            splashTimer.start();
    }

    private void startLockService() {
        // ServiceLockScreen is started on every call, and AppStateManager is asked to start its
        // service only when it reports that none is running.
        startService(new Intent(this, ServiceLockScreen.class));
        if (!AppStateManager.getInstance().isServiceRunning(asContext())) {
            AppStateManager.getInstance().startService(asContext());
        }
    }

    private void stopLockService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    /** Using for get result from other activity startActivityForResult */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each block matches only its own request code, and 110 and 888 also require RESULT_OK;
        // super runs after all of them.
        final boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
        if (requestCode == 115) {
            // Code 115 returns from Wi-Fi settings opened by openNetworkSettings.
            Address currentAddress = ApplicationModules.getCurrentAddress(MainActivity.this);
            boolean isOnline = WeatherUtils.isNetworkAvailable(MainActivity.this);
            if (isOnline) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(MainActivity.this.asContext())) {
                    // The GPS dialog is offered here only while isFirstSettings is still true.
                    if (isCurrentLocation && !isGpsEnabled() && isFirstSettings) {
                        showGpsSettingsDialog();
                    }
                }
                // Grouped as (current address with geometry) or (current location off); either way
                // the shown page is refreshed, otherwise a location is requested by GPS when
                // available and permitted, else by IP.
                if (currentAddress != null && currentAddress.getGeometry() != null
                        || (!isCurrentLocation)) {
                    if (pagerAdapter != null) {
                        pagerAdapter.refreshPage(pager.getCurrentItem());
                    }
                } else {
                    boolean needToGetLocationBasedGPS =
                            WeatherUtils.isGpsLocationAvailable(asContext())
                                    && RuntimePermissions.checkAccessLocationPermission(asContext());
                    if (needToGetLocationBasedGPS) {
                        requestLocation();
                    } else {
                        requestLocationByIp(true);
                    }
                }
            } else {
                showNetworkErrorDialog();
            }
        }
        if (resultCode == RESULT_OK && requestCode == 110) {
            // A changed list rebuilds the pager with the indicator hidden during the swap, and a
            // returned formatted address selects its page.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.GONE);
                }
                setupPager();
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.VISIBLE);
                }
                WeatherUtils.onAddressListChanged(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String formattedAddress = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddressByName(formattedAddress);
            }
        }
        // Code 116 comes back from location settings whether or not anything changed; GPS on
        // starts a detecting dialog and location work, GPS off falls back to IP.
        if (requestCode == 116) {
            boolean isEnableGpsDevice = isGpsEnabled();
            if (isEnableGpsDevice) {
                showProgress(getString(R.string.alert_detecting_data));
                requestLocation();
            } else {
                requestLocationByIp(true);
            }
        }
        // Completes the lock toggle from initViews: with the permission the lock turns on as a
        // direct tap would, without it the listener shows the unlocked icon.
        if (requestCode == WeatherUtils.REQUEST_OVERLAY_PERMISSION) {
            // Result of the overlay permission request
            if (!WeatherUtils.canDrawOverlays(MainActivity.this)) {
                lockListener.onLockChanged(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, asContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockChanged(true, "LOCK_HOME");
                Toast.makeText(asContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
            }
        }
        // The list is reloaded before the selection when it changed, so the returned ADDRESS_NAME
        // can be found.
        if (resultCode == RESULT_OK && requestCode == 888) {
            // Result from Radar activity
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();
                    setupPager();
                    WeatherUtils.onAddressListChanged(this);
                }
                // Select the address that comes from the result of the radar activity
                selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
            }
        }
        // Result of the overlay request made by the news permission dialog.
        if (requestCode == RuntimePermissions.REQUEST_CODE_OVERLAY) {
            if (WeatherUtils.canDrawOverlays(this)) {
                WeatherUtils.onOverlayPermissionGranted(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back order: first the fragment back stack while its entry count is above zero, then closing an open drawer,
     * then the rate and exit flow. Exceptions are only printed.
     */
    public void onBack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                // Home views are shown again, and each pop may show an interstitial.
                pager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                showInterstitialAd();
                WeatherUtils.setDetailMode(MainActivity.this, false);
                // popBackStack is asynchronous, so the count still includes the entry being
                // popped; 1 or less means the home screen returns, and drawer lock, title, icons
                // and the current page are restored.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setTitleText(savedTitle);
                    setToolbarIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationVisibility();
                    optionHomeLayout.setVisibility(View.VISIBLE);
                    setLocationLocked(false);
                    if (pagerAdapter != null && pager != null) {
                        pagerAdapter.refreshInnerPage(pager.getCurrentItem());
                    }
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerGravity);
            } else {
                // Exit flow runs when more than 2 rate clicks were recorded or when showIfNeeded
                // returns false; when it returns true, postBackAction polls the library's exit
                // flag instead.
                boolean clickTwice = shouldShowRatePrompt(this, 2);
                if (clickTwice || !RateDialogHelper.showIfNeeded(this, 2, -1, 5, -1)) {
                    boolean isSelect =
                            getSharedPreferences("com.caltavo.weather.forecast.radar.pro.EXIT_APP_PREF", 0)
                                    .getBoolean("EXIT_APP_SEL", false);
                    // EXIT_APP_SEL is set by the exit dialog's checkbox; once true, back finishes
                    // directly.
                    if (!isSelect) {
                        showExitPrompt();
                    } else {
                        finish();
                    }
                } else {
                    postBackAction();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the fragment manager restores nothing
        // from an earlier instance, so fragments are built fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        loadingLayout = findViewById(R.id.progress_loading);
        // Sampled once; the posted ad loads, loadAddressesAndCheckLocation and the location check
        // below all use this value.
        isOnlineAtStart = WeatherUtils.isNetworkAvailable(this);
        // The open-app ad is requested only with banners on and featureAEnabled off, the same case
        // that gives the splash its longer 7000 ms.
        if (FeatureFlags.bannerEnabled && !FeatureFlags.featureAEnabled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isOnlineAtStart) {
                        loadOpenAppAd(getString(R.string.interstitial_open_app_retry_0));
                    }
                }
            }, 0);
        }
        // Started after the ad load was posted, so that load runs before the timer's first tick is
        // handled.
        startSplashCountdown();
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                // On API 21 and above the status bar is drawn transparent over the layout.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                LinearLayout mainView = findViewById(R.id.main_view);
                // Top padding equal to the status bar height keeps the content below the
                // transparent bar.
                mainView.setPadding(0, StatusBarUtils.getStatusBarHeight(MainActivity.this), 0, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        UtilsLib.preventCrashError(MainActivity.this);
        locationIpRequester = new LocationDetector(this);
        // Key name used as stored; the default true lets the GPS dialog be offered on first use.
        isFirstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this, true);
        // Setup broadcasts
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.caltavo.weather.forecast.radar.pro.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Online only: without permission it is requested, on a first run with GPS off the
        // settings dialog is shown once and the flag saved, otherwise location work is queued.
        if (isOnlineAtStart) {
            if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                if (!isGpsEnabled() && isFirstSettings) {
                    isFirstSettings = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, asContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                RuntimePermissions.requestLocationPermission(asContext());
            }
        }
        // Starts or stops the lock service to match the stored preference.
        updateLockService();
        instance = this;
        // This activity is its own lock listener, so lock changes update its icon.
        setLockListener(this);
        connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Views are bound only now; initViews posts the address load and pager setup to run after
        // onCreate.
        initViews();
        clearOldWeatherData();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOnlineAtStart) {
                    // Runs after onCreate returns, and only when the start-time snapshot was
                    // online.
                    loadAdsAsync();
                }
            }
        }, 0);

        isActive = true;
    }

    @Override
    protected void onDestroy() {
        isActivityAlive = false;
        // Cancelled so no tick or onFinish touches views after destruction.
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        // De-register receiver
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Any Volley error closes a detecting dialog that may still be open.
        dismissProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity as not in the foreground for connectivityReceiver and for the next
        // onResume.
        BaseApplication.disableCache();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case RuntimePermissions.REQUEST_CODE_LOCATION:
                // Granted only when the first result is PERMISSION_GRANTED; an empty array, as
                // after an interrupted request, counts as denied.
                boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isGranted) {
                    boolean isLocationEnable =
                            isGpsEnabled();
                    if (!isLocationEnable) {
                        showGpsSettingsDialog();
                        // Saves that the GPS dialog has been offered.
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, asContext());
                    } else {
                        requestLocation();
                    }
                } else {
                    // Denied: the page jump is dropped and the position comes from an IP lookup
                    // instead.
                    locationRequested = false;
                    requestLocationByIp(true);
                }
                break;
            case 1010:
                // Code 1010 only reports a denial with a toast.
                isGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (!isGranted) {
                    UtilsLib.showToast(
                            MainActivity.this,
                            getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
            default:
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After a locale change the activity starts itself again in a new, cleared task and
        // finishes this instance.
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // lastResumeTime is set here only on the first resume.
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }
        // Runs while the cache flag is off, as onPause leaves it.
        if (!BaseApplication.isCacheEnabled()) {
            if (needsLocationRefresh) {
                onLocationEnabled();
            }
            // More than 60000 ms since lastResumeTime reloads the current page: resumes at 0 s, 30
            // s and 70 s give nothing at 30 s and a reload at 70 s, which becomes the new mark.
            if ((System.currentTimeMillis() - lastResumeTime) > 1000 * 60 && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.reloadPage(pager.getCurrentItem());
            }
        }
        // Enabled last, so the checks above still see the paused state.
        BaseApplication.enableCache();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Runs on every start; any exception is printed.
            scheduleNotification();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Detail mode is cleared whenever the screen stops.
        WeatherUtils.setDetailMode(this, false);
        isActive = false;

        super.onStop();
    }

    private void updateLocationVisibility() {
        // The title becomes tappable again, and the location icon shows only while current
        // location is turned on.
        titleLayout.setEnabled(true);
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this)) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    private void updateLockService() {
        // Follows the stored KEY_LOCK_SCREEN value.
        if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockService();
        } else {
            stopLockService();
        }
    }

    /**
     * Continues startup after the splash or the open-app ad: repeats the location check from
     * onCreate, then the lock service, the settings extra, the news permission dialog and, with
     * featureAEnabled off, the pro prompt.
     */
    private void initLocationState() {
        // check net work connection
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(asContext())) {
                // When onCreate already offered the GPS dialog, isFirstSettings is false here and
                // requestLocation runs.
                if (!isGpsEnabled() && isFirstSettings) {
                    isFirstSettings = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, asContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                RuntimePermissions.requestLocationPermission(MainActivity.this.asContext());
            }
        }
        updateLockService();
        checkOpenSettingsExtra();
        showNewsPermissionDialog(true);
        if (!FeatureFlags.featureAEnabled) {
            scheduleProPrompt();
        }
    }

    private void postBackAction() {
        // Starts the 100 ms polling of exitCheckRunnable.
        exitHandler.postDelayed(exitCheckRunnable, 100);
    }

    private void scheduleProPrompt() {
        final Handler handler = new Handler();
        // Runs 500 ms later and counts each run in GET_PRO_APP_VERSION; once either prompt button
        // stored GET_PRO_APP_VERSION_DISABLE nothing happens.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!SharedPreference.getBoolean(
                                asContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                            int openDialogCount =
                                    SharedPreference.getInt(
                                            asContext(), "GET_PRO_APP_VERSION", 0);
                            openDialogCount++;
                            SharedPreference.setInt(
                                    asContext(), "GET_PRO_APP_VERSION", openDialogCount);
                            if (openDialogCount > 0) {
                                // Count 3 shows the prompt and jumps to 5, so the next show is at
                                // 10: runs 1 and 2 show nothing, run 3 shows, runs 4 to 7 store 6
                                // to 9, run 8 stores 10 and shows, then every fifth run.
                                if (openDialogCount == 3 || openDialogCount % 5 == 0) {
                                    if (openDialogCount == 3) {
                                        openDialogCount = openDialogCount + 2;
                                        SharedPreference.setInt(
                                                asContext(), "GET_PRO_APP_VERSION", openDialogCount);
                                    }
                                    onRatePromptShown();
                                }
                            }
                        }
                    }
                },
                500);
    }

    private void dismissProgress() {
        // Can be called when no dialog exists; the field is nulled so showProgress builds a new
        // dialog each time.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void clearOldWeatherData() {
        // Posted so the hourly cleanup runs on the main thread after onCreate returns.
        new Handler().postDelayed(() ->
                ApplicationModules.getInstants().clearOldDataOfHourlyWeather(asContext()), 0);
    }

    /** Finishes the activity after a short delay. */
    private void finishWithDelay() {
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        },
                        150);
    }

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /** Parses the response of the IP location request. */
    private LocationNetwork parseLocationJson(String content) {
        // Parses in two steps, text to JsonObject and then to LocationNetwork; malformed text
        // makes Gson throw, and the method returns null.
        try {
            Gson gson = new Gson();
            JsonObject jObject = gson.fromJson(content, JsonObject.class);
            Type locationType = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jObject, locationType);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Moves the pager to the address with the given formatted name. */
    private void selectAddressByName(String name) {
        // Pager position is list index plus one, so index 0 is page 1; the first case-insensitive
        // match wins, and a null or unmatched name leaves the pager where it is.
        try {
            if (pager == null) {
                return;
            }
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).getFormatted_address().equalsIgnoreCase(name)) {
                    pager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgress(String progressMessage) {
        // Any earlier dialog is closed first, so progressDialog holds at most one; back and
        // outside taps cannot close it, only dismissProgress does.
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(progressMessage);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from setTitleText: a new title is truncated first and scrolls only three seconds
     * later, and quick successive changes keep postponing the scroll.
     */
    public void showMarquee() {
        // Sử dụng TextUtils.TruncateAt.END cho ellipsize
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        titleText.setSingleLine(true);
        titleText.setFocusable(true);

        // Handler nằm ngoài runnable để tránh tạo lại
        if (titleHandler == null) {
            titleHandler = new Handler();
        }

        // Xóa runnable cũ nếu có
        titleHandler.removeCallbacks(marqueeRunnable);

        // Thêm delay 3 giây trước khi thực hiện runnable
        titleHandler.postDelayed(marqueeRunnable, 3000);
    }

    public void onNavigationClick() {
        // The toolbar's navigation icon pops one pushed fragment, like onBack but without an
        // interstitial, or otherwise toggles the drawer.
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                // Get Res Background
                homeImage.setBackgroundResource(backgroundRes);
                WeatherUtils.setDetailMode(MainActivity.this, false);
                // Read right after the asynchronous pop: above 1 means another fragment remains,
                // so the back arrow stays; otherwise the home state is restored.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setToolbarIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setToolbarIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationVisibility();
                    setTitleText(savedTitle);
                    setLocationLocked(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerGravity);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerGravity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openGiftAd() {
        // Does nothing until the gift interstitial has loaded; the icon hides after showing, and
        // loadGiftAd's onAdOpened records the time for canShowAdsGift.
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(asContext())) {
            if (AdRegistry.giftInterstitial != null && AdRegistry.giftInterstitial.isLoaded()) {
                AdRegistry.giftInterstitial.show();
                giftImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The pro-version prompt: "Get it" opens the store page and "Don't show again" only stops the
     * prompt; both end the counting.
     */
    public void onRatePromptShown() {
        new MaterialDialog.Builder(asContext())
                .title(R.string.lbl_get_pro_version)
                .content(R.string.lbl_description_pro_version)
                .positiveText(R.string.lbl_get_it)
                .onPositive(new DisableProPromptCallback(this))
                .negativeText(R.string.txt_never_show_again)
                .onNegative(new DisableProPromptOnlyCallback(this))
                .show();
    }

    public void openRadarScreen() {
        if (pagerAdapter != null) {
            try {
                // The adapter position is mapped to an addressList index.
                int selectedIndex = pagerAdapter.getRealPosition(pager.getCurrentItem());
                // An empty list is reloaded and gets its advertisement entry back before indexing.
                if (addressList != null && addressList.size() == 0) {
                    // maybe having any problem, so re-load addresses list
                    List<Address> list =
                            ApplicationModules.getAddressList(asContext());
                    addressList.clear();
                    addressList.addAll(list);
                    ensureAdvertisementItem(addressList);
                }

                Address address = addressList.get(selectedIndex);

                // Coordinates that are absent are set to 0.0, 0.0 so the extras below can be read;
                // a null entry is replaced by a new Address.
                if (address == null
                        || address.getGeometry() == null
                        || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    address.setGeometry(new Geometry(new Location(0.0, 0.0)));
                }
                String addressName = "";
                try {
                    addressName = addressList.get(selectedIndex).getFormatted_address();
                    // The last index holds the advertisement entry kept there by
                    // ensureAdvertisementItem; it, and any ad entry when two or more entries
                    // exist, gives way to index 0: with [Home, Paris, Ad] and index 2 the radar
                    // opens Home.
                    if (selectedIndex == addressList.size() - 1
                            || (address.isAdView() && addressList.size() >= 2)) {
                        address = addressList.get(0);
                        addressName = addressList.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(asContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", addressName);
                intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 888; the radar screen's result selects an address in
                // onActivityResult.
                startActivityForResult(intent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /** request a single location */
    public boolean requestLocation() {
        // With GPS on but the location mode not high accuracy, the low accuracy dialog is shown
        // while the work is still queued; the method always returns true.
        if (!isLocationModeOn() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        LocationService.enqueueLocationWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
        return true;
    }

    public void openMyLocation() {
        // Same as the title tap but without the drawer and network checks.
        Intent locationIntent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(locationIntent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void updateAutoChangeBg() {
        // The icon reflects the stored auto background value, which defaults to true.
        if (autoChangeBgImage != null) {
            if (preferenceHelper.getBooleanSPR(
                    "key_auto_change_bg", this, true)) {
                autoChangeBgImage.setImageResource(R.drawable.ic_auto_change_bg);
                // Only a WeatherHomeFragment on the current page is asked to redraw its
                // background.
                if (pagerAdapter != null && pagerAdapter.getFragment(pager.getCurrentItem()) instanceof WeatherHomeFragment) {
                    try {
                        ((WeatherHomeFragment) pagerAdapter.getFragment(pager.getCurrentItem())).updateBackground();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                autoChangeBgImage.setImageResource(R.drawable.ic_auto_change_bg_on);
                // Auto background off: the home image gets a fixed blue color instead.
                WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
            }
        }
        if (drawerFragment != null) {
            // The drawer is refreshed after every change of this setting.
            drawerFragment.refreshDrawer();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    // If you have an option fragment currently showing then back will remove that - if not
    // then we will close the navigation drawer
    @Override
    public synchronized void onBackRequested() {
        onBack();
    }

    public void scheduleNotification() {
        // Only while the ongoing notification is turned on; the alarm repeats every 1000 * 60 * 30
        // = 1800000 ms, 30 minutes, starting now.
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent intent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(
                            Context.ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent before this one is
            // created.
            PendingIntent pendingIntent =
                    PendingIntent.getService(
                            this,
                            0,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().getTimeInMillis(),
                    1000 * 60 * 30,
                    pendingIntent);
            // The service is also started directly.
            startService(new Intent(this, NotificationService.class));
        }
    }

    public void showExitPrompt() {
        showExitDialog();
    }

    public void checkOpenSettingsExtra() {
        // After 200 ms a requested settings open calls onNavigationClick, which with an empty back
        // stack and a closed drawer opens the drawer.
        if (getIntent().getExtras() != null) {
            boolean hasOpenSettingsExtra =
                    getIntent().getExtras().containsKey("OPEN_APP_SETTINGS");
            if (hasOpenSettingsExtra) {
                openSettingsRequested = true;
            }
        }
        new Handler()
                .postDelayed(
                        () -> {
                            if (openSettingsRequested) {
                                onNavigationClick();
                            }
                        },
                        200);
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public TextView getLockText() {
        return lockText;
    }

    public ViewPager getPager() {
        return pager;
    }

    public boolean openNetworkSettings() {
        // Returns false and does nothing while a network is connected; otherwise opens Wi-Fi
        // settings with request code 115 and returns true.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            return false;
        } else {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, 115);
            return true;
        }
    }

    public boolean isLocationModeOn() {
        // From KitKat on the location mode setting is read; if it cannot be read it stays 0 and
        // the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode =
                        Settings.Secure.getInt(
                                asContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // True only for high accuracy mode; battery saving and sensors-only modes give false.
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
                    && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            // Before KitKat any non-empty list of allowed providers counts as on.
            String locationProviders =
                    Settings.Secure.getString(
                            asContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public boolean isGpsEnabled() {
        // Checks only the GPS provider, not network location, and logs the result.
        LocationManager locationManager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isLocationEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable: " + " " + isLocationEnable);
        return isLocationEnable;
    }

    private void loadOpenAppAd(String adsId) {
        if (FeatureFlags.bannerEnabled) {
            if (!UtilsLib.isNetworkConnect(asContext())) {
                return;
            }
            // Time gate kept by PreferenceHelper, fed by the time saved in onAdOpened below.
            if (!PreferenceHelper.canShowAdsOPA(asContext())) {
                DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
                return;
            }
            openAppAd = AdHelper.loadInterstitialView(asContext(), adsId, new AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    PreferenceHelper.saveTimeShowAdsOPA(asContext(), System.currentTimeMillis());
                    if (isOpenAppAdShowing) {
                        isOpenAppAdShowing = false;
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialOPA: " + openAppRetryCount + "\n---");
                    // Failure trace: first unit fails, count 1 loads retry_1; that fails, count 2
                    // loads retry_2; a third failure leaves the retries.
                    if (openAppRetryCount < 2) {
                        openAppRetryCount++;
                        if (openAppRetryCount == 1) {
                            loadOpenAppAd(getString(R.string.interstitial_open_app_retry_1));
                        } else if (openAppRetryCount == 2) {
                            loadOpenAppAd(getString(R.string.interstitial_open_app_retry_2));
                        }
                    } else {
                        // After three failures the ad is dropped; with openAppAd null the splash
                        // timer's next tick continues startup.
                        openAppAd = null;
                        openAppRetryCount = 0;
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Closes outside the startup show are ignored.
                    if (!isAdPending) {
                        return;
                    }
                    isAdPending = false;
                    loadingLayout.setVisibility(View.GONE);
                    initLocationState();
                }
            });
        }
    }

    private void loadBannerPageAd(String adsId) {
        if (FeatureFlags.bannerEnabled) {
            if (!UtilsLib.isNetworkConnect(asContext())) {
                return;
            }
            AdRegistry.pageBanner =
                    AdHelper.loadBannerView(
                            asContext(),
                            adsId,
                            new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    pageBannerRetryCount = 0;
                                    // A successful load resets the retry step and shows the view.
                                    if (AdRegistry.pageBanner != null) {
                                        AdRegistry.pageBanner.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    super.onAdFailedToLoad(errorCode);
                                    if (AdRegistry.pageBanner != null) {
                                        AdRegistry.pageBanner.setVisibility(View.GONE);
                                    }
                                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsPage: "
                                            + pageBannerRetryCount + "\n---");
                                    // Up to three attempts in all: the failed view is detached
                                    // from its container before the retry replaces
                                    // AdRegistry.pageBanner.
                                    if (pageBannerRetryCount < 2) {
                                        if (AdRegistry.pageBanner != null && AdRegistry.pageBanner.getParent() != null) {
                                            ((ViewGroup) AdRegistry.pageBanner.getParent()).removeView(AdRegistry.pageBanner);
                                        }
                                        pageBannerRetryCount += 1;
                                        if (pageBannerRetryCount == 1) {
                                            loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_1));
                                        } else if (pageBannerRetryCount == 2) {
                                            loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_2));
                                        }
                                    } else {
                                        pageBannerRetryCount = 0;
                                    }
                                }
                            });
        }
    }

    /** Load ads from ads id string */
    private void loadGiftAd(String adsId) {
        // The icon is hidden on every attempt and shown only from onAdLoaded.
        giftImage.setVisibility(View.GONE);
        if (FeatureFlags.bannerEnabled) {
            if (!UtilsLib.isNetworkConnect(asContext())) {
                return;
            }
            if (!PreferenceHelper.canShowAdsGift(asContext())) {
                DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
                return;
            }
            AdRegistry.giftInterstitial =
                    AdHelper.loadInterstitialView(
                            asContext(),
                            adsId,
                            new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    giftImage.setVisibility(View.VISIBLE);
                                    super.onAdLoaded();
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    super.onAdFailedToLoad(errorCode);
                                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialGift: " + giftRetryCount + "\n---");
                                    // Same three-attempt scheme as the other ads; after the third
                                    // failure the gift ad is dropped and the icon stays hidden.
                                    if (giftRetryCount < 2) {
                                        giftRetryCount++;
                                        if (giftRetryCount == 1) {
                                            loadGiftAd(getString(R.string.interstitial_gift_retry1));
                                        } else if (giftRetryCount == 2) {
                                            loadGiftAd(getString(R.string.interstitial_gift_retry2));
                                        }
                                    } else {
                                        AdRegistry.giftInterstitial = null;
                                        giftRetryCount = 0;
                                        giftImage.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onAdOpened() {
                                    super.onAdOpened();
                                    // Saves the show time that canShowAdsGift checks on the next
                                    // load.
                                    PreferenceHelper.saveTimeShowAdsGift(asContext(), System.currentTimeMillis());
                                }

                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                }
                            });
        }
    }

    /** Load Banner Ads from bannerId string */
    private void loadBannerDialogAd(String adsId) {
        if (FeatureFlags.bannerEnabled) {
            if (!UtilsLib.isNetworkConnect(asContext())) {
                return;
            }
            AdRegistry.dialogBanner =
                    AdHelper.loadBannerView(
                            asContext(),
                            adsId,
                            new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    dialogBannerRetryCount = 0;
                                    if (AdRegistry.dialogBanner != null) {
                                        AdRegistry.dialogBanner.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    super.onAdFailedToLoad(errorCode);
                                    if (AdRegistry.dialogBanner != null) {
                                        AdRegistry.dialogBanner.setVisibility(View.GONE);
                                    }
                                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerDialogQuitApp: "
                                            + dialogBannerRetryCount + "\n---");
                                    // Same three-attempt scheme as the page banner, for the banner
                                    // shown in the exit dialog.
                                    if (dialogBannerRetryCount < 2) {
                                        if (AdRegistry.dialogBanner != null && AdRegistry.dialogBanner.getParent() != null) {
                                            ((ViewGroup) AdRegistry.dialogBanner.getParent()).removeView(AdRegistry.dialogBanner);
                                        }
                                        dialogBannerRetryCount += 1;
                                        if (dialogBannerRetryCount == 1) {
                                            loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_1));
                                        } else if (dialogBannerRetryCount == 2) {
                                            loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_2));
                                        }
                                    } else {
                                        dialogBannerRetryCount = 0;
                                    }
                                }
                            });
        }
    }

    /** Load Banner Ads from adsID string */
    private void loadBannerMainAd(String adsId) {
        if (FeatureFlags.bannerEnabled) {
            AdRegistry.mainBanner =
                    AdHelper.loadMainBanner(
                            asContext(),
                            adsId,
                            new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    mainBannerRetryCount = 0;
                                    if (AdRegistry.mainBanner != null) {
                                        AdRegistry.mainBanner.setVisibility(View.VISIBLE);
                                    }
                                    // Lets the current page and the fragments update once the main
                                    // banner has loaded.
                                    refreshFragments();
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    super.onAdFailedToLoad(errorCode);
                                    if (AdRegistry.mainBanner != null) {
                                        AdRegistry.mainBanner.setVisibility(View.GONE);
                                    }
                                    DebugLog.loge(
                                            "\n---\nadsId: "
                                                    + adsId
                                                    + "\ntryToReloadBannerAds: "
                                                    + mainBannerRetryCount
                                                    + "\n---");
                                    // Same three-attempt scheme, with the failed view detached
                                    // before AdRegistry.mainBanner is replaced.
                                    if (mainBannerRetryCount < 2) {
                                        if (AdRegistry.mainBanner != null && AdRegistry.mainBanner.getParent() != null) {
                                            ((ViewGroup) AdRegistry.mainBanner.getParent()).removeView(AdRegistry.mainBanner);
                                        }
                                        mainBannerRetryCount += 1;
                                        if (mainBannerRetryCount == 1) {
                                            loadBannerMainAd(getString(R.string.banner_id_main_retry_1));
                                        } else if (mainBannerRetryCount == 2) {
                                            loadBannerMainAd(getString(R.string.banner_id_main_retry_2));
                                        }
                                    } else {
                                        mainBannerRetryCount = 0;
                                    }
                                }
                            });
        }
    }

    public void setTitleText(String title) {
        titleText.setText(title);
        showMarquee();
        // Stored as savedTitle so onBack and onNavigationClick can restore it on returning home.
        savedTitle = title;
    }

    private void requestLocationByIp(boolean isFirst) {
        // skip while a request is already running
        if (locationIpRequester.isRequesting()) {
            return;
        }
        boolean isOnline = WeatherUtils.isNetworkAvailable(this);
        if (!isOnline) {
            return;
        }
        DebugLog.loge("requestLocationIP");
        if (isFirst) {
            showProgress(getString(R.string.alert_detecting_data));
        }
        locationIpRequester.detectLocation(asContext());
    }

    /** Enables or disables clicks on the location views. */
    public void setLocationClickable(boolean isLocationClickable) {
        // Both the location area and the title follow the same flag.
        locationLayout.setClickable(isLocationClickable);
        titleLayout.setClickable(isLocationClickable);
    }

    public void setBackgroundRes(int backgroundRes) {
        // The id is stored only while auto background is on; otherwise the home image turns blue
        // and backgroundRes keeps its old value.
        if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            this.backgroundRes = backgroundRes;
            homeImage.setImageResource(backgroundRes);
        } else {
            WeatherUtils.setBackgroundColor(MainActivity.this, R.color.blue_background_2, homeImage);
        }
    }

    @Override
    public void onDrawerItemSelected(int position) {
        // Item 0 opens the locations screen as a title tap does, item 1 moves to the first
        // address; other positions are ignored.
        switch (position) {
            case 0:
                boolean isOnline = WeatherUtils.isNetworkAvailable(this);
                if (isOnline) {
                    Intent locationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(locationIntent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkErrorDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
        }
    }

    public void setLockListener(LockListener listener) {
        lockListener = listener;
    }

    public void updateAddresses(ArrayList<Address> addressList) {
        // The advertisement entry is added to the caller's list itself before copying; the pager
        // is then rebuilt and a widget's location selected again.
        ensureAdvertisementItem(addressList);
        if (addressList != null) {
            this.addressList.clear();
            this.addressList.addAll(addressList);
            setupPager();
            if (hasWidget) {
                selectAddressByName(widgetLocation);
            }
        }
    }

    public void setLocationLocked(boolean isLocked) {
        // Same effect as setLocationClickable with the inverted flag.
        if (isLocked) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /** Sets the background drawable of the home screen. */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHomeBackgroundRes(int resource) {
        // Unlike setBackgroundRes, stores the id even when auto background is off, sets it as the
        // view background and hides the location icon, pager and option bar; onBack and
        // onNavigationClick show them again.
        backgroundRes = resource;
        if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            homeImage.setBackgroundResource(resource);
            locationImage.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            optionHomeLayout.setVisibility(View.GONE);
        } else {
            WeatherUtils.setBackgroundColor(MainActivity.this, R.color.blue_background_2, homeImage);
        }
    }

    private void ensureAdvertisementItem(ArrayList<Address> addressList) {
        // Moves the first advertisement entry found to the end, or appends a new one: [A, Ad, B]
        // becomes [A, B, Ad] and [A, B] becomes [A, B, new Ad]; exceptions are only logged.
        try {
            if (addressList == null) {
                addressList = new ArrayList<>();
            }
            Address a = null;
            for (int i = 0; i < addressList.size(); i++) {
                Address address = addressList.get(i);
                if (address.isAdView()) {
                    addressList.remove(i);
                    a = address;
                    break;
                }
            }
            if (a != null) {
                addressList.add(a);
            } else {
                addressList.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void setToolbarIcon(Drawable resource) {
        toolbar.setNavigationIcon(resource);
    }

    public void setSearchBackground(boolean isSearch) {
        // Leaving search restores the stored background id, or bg1 while none has been stored.
        if (!isSearch) {
            if (backgroundRes != 0) {
                homeImage.setBackgroundResource(backgroundRes);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    @Override
    public void onRequestError(RequestType requestType, int errorCode, String message) {
        super.onRequestError(requestType, errorCode, message);
        // Only for a failed IP lookup while the activity is alive; the progress dialog is closed
        // first.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && isActivityAlive) {
            dismissProgress();
            Address savedAddress = (Address) PreferenceHelper.getObjectSPR(
                            "KEY_OBJECT_ADDRESS",
                            new TypeToken<Address>() {}.getType(),
                            MainActivity.this.asContext());

            // when getting the location by ip fails
            // load local list
            final boolean addressNotSet = savedAddress == null || savedAddress.getGeometry() == null;
            // Without a stored address that has geometry, the list from Preference is shown and
            // the error message is toasted; otherwise the current pages stay.
            if (addressNotSet) {
                loadSavedAddresses();
                UtilsLib.showToast(MainActivity.this, message);
            }
        }
    }

    public void showNewsPermissionDialog(boolean cancellable) {
        // Returns early when news is off or the overlay permission is already granted.
        boolean isWeatherNewsTurnOn = WeatherNewsSettings.isWeatherNewsEnabled(asContext());
        if (!isWeatherNewsTurnOn) return;
        boolean grantedOverlayPermission = WeatherUtils.canDrawOverlays(this);
        if (grantedOverlayPermission) return;
        // A dialog that is already showing is not shown twice.
        if (newsPermissionDialog == null || !newsPermissionDialog.isShowing()) {
            boolean tooManyCancels = hasCancelledOverlayTooOften();

            // After two cancels a cancellable call turns the news feature off instead of asking a
            // third time; with cancellable false the dialog is still shown.
            if (tooManyCancels && cancellable) {
                // too much cancell, turn off news feature
                WeatherNewsSettings.setWeatherNewsEnabled(asContext(), false);
                return;
            }

            final MaterialDialog.Builder builder = new MaterialDialog.Builder(asContext());
            builder.title(R.string.lbl_today_weather_news);
            builder.content(R.string.lbl_description_today_weather_news_permission);
            builder.negativeText(R.string.button_cancel);
            builder.onNegative(
                    (dialog, which) -> incrementOverlayCancelCount()
            );
            builder.positiveText(R.string.lbl_grant);
            builder.onPositive(
                    (dialog, which) -> {
                        // The result arrives in onActivityResult under REQUEST_CODE_OVERLAY.
                        RuntimePermissions.requestOverlayPermission(this);
                    }
            );
            newsPermissionDialog = builder.build();
            newsPermissionDialog.show();
        }
    }

    /** Receives the result of a request */
    @Override
    public void onRequestSuccess(RequestType requestType, String content, String message) {
        super.onRequestSuccess(requestType, content, message);
        try {
            /** If request location IP Address success */
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && isActivityAlive) {
                // A response without "country_code" is ignored once the progress is closed.
                if (!content.contains("country_code")) {
                    dismissProgress();
                    return;
                }
                // The location icon is shown once an IP position has arrived.
                locationImage.setVisibility(View.VISIBLE);
                LocationNetwork ipLocation = parseLocationJson(content);
                Address address = ApplicationModules.getCurrentAddress(asContext());
                if (address == null) {
                    address = new Address();
                }
                try {
                    // The name is City and Country joined by a comma without a space; a null
                    // ipLocation throws here, and the catch keeps the earlier name or uses the
                    // current location label, without coordinates from this response.
                    address.setFormatted_address(ipLocation.getCity() + "," + ipLocation.getCountry());
                    address.setGeometry(
                            new Geometry(new Location(ipLocation.getLatitude(), ipLocation.getLongitude())));

                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", asContext());

                } catch (Exception ex) {
                    if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                        address.setFormatted_address(getString(R.string.txt_current_location));
                    }
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", asContext());
                }

                // Marks the current location's weather as needing an update.
                PreferenceHelper.saveKeyWeatherDataCurAllChange(asContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);

                // Same rebuild as addressReceiver: refill in place, re-add the advertisement
                // entry, close the dialog, create or refresh the pager and jump to page 1 after a
                // user request.
                List<Address> list = ApplicationModules.getAddressList(asContext());
                addressList.clear();
                addressList.addAll(list);
                ensureAdvertisementItem(addressList);
                dismissProgress();
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.refreshAll();
                }
                if (pager != null && addressList.size() >= 2 && locationRequested) {
                    locationRequested = false;
                    pager.setCurrentItem(1);
                }
                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.refreshPage(1);
                }

                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
                // Runs last. ipLocation is null after a failed parse, and the outer catch then ends the
                // method quietly.
                CountryTracker.track(MainActivity.this, ipLocation.getCountry());
            }
        } catch (Exception e) {
        }
    }

    public void showFragment(androidx.fragment.app.Fragment fragment, boolean addToBackStack) {
        // Replaces the content of fragment_container; with addToBackStack the change is undone
        // when onBack or onNavigationClick pops it. Failures, such as a commit after state was
        // saved, are swallowed.
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception ex) {
        }
    }

    public static boolean shouldShowRatePrompt(Context context, int disableClicks) {
        // Reads the rate library's click count from its own preferences; true when it exceeds
        // disableClicks: 3 clicks with disableClicks 2 gives true, 2 gives false.
        Context appContext = context.getApplicationContext();
        SharedPreferences pref =
                appContext.getSharedPreferences(RateDialogActivity.PREF_NAME, 0);
        int numberOfClicksNow = pref.getInt(RateDialogActivity.KEY_CLICK_COUNT, 0);
        return numberOfClicksNow > disableClicks;
    }

    @Override
    public void onLockChanged(boolean isLocked, String whereFrom) {
        // Only the lock icon changes; whereFrom is not used.
        if (isLocked) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }
}
