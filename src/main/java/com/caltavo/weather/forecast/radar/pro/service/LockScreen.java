/*
 * Runs a started service that draws a full-screen weather lock screen as a system overlay window
 * and takes it down when the user swipes or taps an action. onCreate inflates the layout and adds
 * the windows through checkOverlayPermission. It then shows the weather last saved in preferences
 * through bindWeather and calls refreshWeather, whose network reply comes back through onSuccess,
 * or the error callbacks, and into bindWeather again. bindWeather owns the pager adapter: it
 * creates it once and only refreshes its pages after that, and it ties page changes to
 * applySwipeForPage so the swipe edge follows the visible page. The dismissal paths call stopSelf
 * and then onDestroy directly, which detaches rootView and the adapter's time receiver.
 */
package com.caltavo.weather.forecast.radar.pro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.adapters.LockScreenPagerAdapter;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.network.BaseApplication;
import com.caltavo.weather.forecast.radar.pro.network.RequestCallback;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.network.WeatherRequester;
import com.caltavo.weather.forecast.radar.pro.utils.NotificationChecker;
import com.caltavo.weather.forecast.radar.pro.utils.ProPromptHelper;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.weather.CirclePageIndicatorLockScreen;
import com.caltavo.weather.forecast.radar.pro.weather.HeaderClickListener;
import com.caltavo.weather.forecast.radar.pro.weather.UnlockCallback;
import com.caltavo.weather.forecast.radar.pro.weather.kenburnsview.KenBurnsView;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.util.List;

/**
 * Acts as its own listener for header clicks, unlock, pager callbacks and network replies, so the
 * adapter and the requester call straight back into these methods; nearly all of them touch view
 * fields that initViews fills.
 */
public class LockScreen extends Service implements Response.ErrorListener, RequestCallback, HeaderClickListener, LockScreenPagerAdapter.LockScreenCallback, UnlockCallback {
    private NotificationChecker notificationChecker;
    /**
     * Hàng loạt objects phục vụ dự án, và đại đa số chỉ áp dụng ở đây
     */
    private Context context;
    /**
     * Inflated lock layout with no parent; it becomes a top-level window only once addOverlayViews
     * hands it to windowManager, and onDestroy removes it again.
     */
    private View rootView;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Weather on screen: first the copy cached under the preference key read in onCreate, then
     * each successful parse in onSuccess.
     */
    private WeatherEntity weatherEntity;
    /**
     * Location the lock screen asks weather for; refreshWeather replaces it with the first saved
     * address when that list is non-empty, otherwise the earlier value stays.
     */
    private Address currentAddress = new Address();
    /**
     * Created lazily by bindWeather; stays null when onCreate stops for lack of overlay
     * permission.
     */
    private LockScreenPagerAdapter pagerAdapter;
    // Root layout
    private SwipeLayout swipeLayout;
    /**
     * Blank view added as the zero-sized first window in addOverlayViews.
     */
    private View overlayView;
    private WindowManager windowManager;
    private ViewPager viewPager;
    private CirclePageIndicatorLockScreen pageIndicator;
    private SwipeRefreshLayout refreshLayout;
    private KenBurnsView backgroundView;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the lock screen is only started, never bound.
        return null;
    }

    //apply left or right swiping
    private void applySwipeForPage() {
        // Page 0 lets the lock be swiped away to the left, page 1 to the right; any other page
        // keeps whichever edge was set before.
        if (viewPager.getCurrentItem() == 0) {
            setLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            setRightSwipe();
        }
    }

    //initialize views
    private void initViews() {
        swipeLayout = rootView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = rootView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = rootView.findViewById(R.id.iv_bg_lock_screen);
        /* viewpager indicators */
        pageIndicator = rootView.findViewById(R.id.indicator_lock);
        Resources r = getResources();
        // Converts 5 dp to pixels for the indicator dots; at a density of 2.0 the radius is 10 px.
        float px = 5 * (r.getDisplayMetrics().density);
        //sets radius
        pageIndicator.setRadius(px);

        //disables swipe refresh
        refreshLayout.setEnabled(false);

        //sets swipe refresh listener
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With the layout disabled above, the pull gesture can't start a refresh, so this
                // listener runs only if the layout is enabled again.
                refreshWeather();
            }
        });
        //consumes all touches on the page indicator
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch on the indicator, so its dots can't change
                // pages; paging goes through the ViewPager alone.
                return true;
            }
        });
        //sets left swipe
        setLeftSwipe();
    }

    /**
     * Refresh weather data in Lock screen
     */
    private void refreshWeather() {
        //starts loader
        refreshLayout.setRefreshing(true);
        // The first saved address becomes the location to query.
        List<Address> listAddresses = ApplicationModules.getAddressList(context);
        if (listAddresses != null && !listAddresses.isEmpty()) {
            currentAddress = listAddresses.get(0);
        }
        // Each link to the coordinates is checked; an address without geometry or location sends
        // no request.
        if (currentAddress != null && currentAddress.getGeometry() != null && currentAddress.getGeometry().getLocation() != null) {
            double latitude = currentAddress.getGeometry().getLocation().getLat();
            double longitude = currentAddress.getGeometry().getLocation().getLng();
            // Being offline only raises a toast; the request below is still made.
            if (!WeatherUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            }
            // Passes 0 as the last update time; onSuccess accepts only replies of type
            // LOCK_WEATHER.
            new WeatherRequester(RequestType.LOCK_WEATHER, this).getWeatherIfOlderThan30Min(latitude, longitude, 0);
        }
    }

    //sets left swipe for swipe layout
    private void setLeftSwipe() {
        // Attaches img_background as the view revealed from the left edge and blocks the other
        // three edges, so only one swipe direction can open the layout.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    //sets right swipe for swipe layout
    private void setRightSwipe() {
        // Mirror of setLeftSwipe: the same background view goes to the right edge and only right
        // swipes are enabled.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Adds two windows: a 0x0 overlay view and the full-screen lock layout. Needs windowManager,
     * overlayView and rootView already set, and on API 23+ the overlay permission. From Android O
     * apps may only add TYPE_APPLICATION_OVERLAY windows.
     */
    public void addOverlayViews() {
        WindowManager.LayoutParams layoutParamsOverlayView;
        // Zero-size window that takes no focus and lets touches outside it pass to the windows
        // behind.
        layoutParamsOverlayView = new WindowManager.LayoutParams(
                0,
                0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // A second WindowManager lookup serves the blank window; the lock layout below goes
        // through the field.
        WindowManager wmOverlayView = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wmOverlayView.addView(overlayView, layoutParamsOverlayView);

        WindowManager.LayoutParams localLayoutParams;
        // Full-screen window; without FLAG_NOT_FOCUSABLE it can take focus and key input, and
        // FLAG_WATCH_OUTSIDE_TOUCH reports touches outside it.
        localLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        // WindowManager throws if rootView is already attached, so this may run only once per
        // service instance.
        windowManager.addView(rootView, localLayoutParams);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the service as the Context handed to helpers and preference reads.
        context = this;
        notificationChecker = new NotificationChecker(context);
        overlayView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated before checkOverlayPermission because addOverlayViews attaches rootView, and
        // before initViews, which looks up children in it.
        rootView = inflater.inflate(R.layout.activity_lock_screen, null);
        //adds window view
        if (checkOverlayPermission()) {
            // Reached only after the windows were added; without permission the settings screen
            // opens and the service stops at once.
            initViews();
            // Shows the weather saved under KEY_ADD_DATABASE_WEATHER straight away, before the
            // network refresh; when nothing was saved it is null and bindWeather builds an empty
            // adapter.
            weatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
            }.getType(), context);
            bindWeather(weatherEntity);
            //loads weather data for currentAddress location
            refreshWeather();
            //sets status bar
            int currentapiVersion = Build.VERSION.SDK_INT;
            // From HONEYCOMB up to the last release before ICE_CREAM_SANDWICH the system bars are
            // only dimmed; newer versions lay out full screen and hide navigation in sticky
            // immersive mode, where an edge swipe shows the bars briefly.
            if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && currentapiVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            // Stops with no window added; onDestroy then finds no adapter.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //removes window view if attached
        try {
            // The catch covers a view that was never attached or that an earlier call already
            // removed.
            if (rootView != null && windowManager != null) {
                windowManager.removeView(rootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // pagerAdapter is null when onCreate stopped for lack of permission; the exception
            // that raises is logged instead of breaking teardown.
            pagerAdapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Volley failure path: only the loader stops, and the weather already shown stays.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        //stops refresh loader
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
    }

    /**
     * Header button actions
     */
    @Override
    public void onViewClick(View v, boolean tag) {
        // Dispatches on the clicked view's id; the tag argument is not read.
        switch (v.getId()) {
            case R.id.tvDoneLock:
                // Done dismisses only while KEY_LOCK_SCREEN is false, then broadcasts the
                // package's unlock action; while it is true the tap does nothing.
                boolean isLockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
                if (!isLockScreen) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.caltavo.weather.forecast.radar.pro.unlock"));
                }
                break;
            case R.id.iv_camera_lock: //mo app
                // Cold-starts the app through its launch intent when no instance runs; the null
                // check covers a launch intent that can't be resolved.
                if (!WeatherUtils.isAppRunning(context, "com.caltavo.weather.forecast.radar.pro")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.caltavo.weather.forecast.radar.pro");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);//null pointer check in case package name was not found
                        startActivity(launchIntent);
                    }
                } else {
                    // With the app already running and caching off, the live MainActivity is
                    // finished and a fresh one starts in a cleared task; with caching on, nothing
                    // is launched.
                    if (!BaseApplication.isCacheEnabled()) {
                        //kill current activity
                        MainActivity.getInstance().finish();
                        //start new instant of main activity
                        Intent processIntent = new Intent(this, MainActivity.class);
                        processIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(processIntent);
                    }
                }
                // Both branches of this case close the lock screen, whether or not an activity was
                // launched.
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_rate_details_lock:
                // The lock screen closes before the rating helper runs, and the helper receives
                // the service as its context.
                stopSelf();
                onDestroy();
                ProPromptHelper.rateApp(context);
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                ProPromptHelper.shareApp(context);
                break;
        }
    }

    @Override
    public void disallowPagerIntercept() {
        // Called back from the adapter so that a child view keeps the current gesture instead of
        // the pager taking it as a page swipe.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void dismissLockScreen() {
        // Same teardown as the header actions; SwipeLayout's onOpen also ends here.
        stopSelf();
        onDestroy();
    }

    /**
     * Asks for the overlay permission when missing, otherwise adds the overlay views
     *
     * @return true if the overlay views were added
     */
    public boolean checkOverlayPermission() {
        // Below API 23 the permission comes with installation, so the windows are added directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // Opens the system overlay settings for this package; NEW_TASK is needed to start
                // an activity from a service.
                Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                overlaySettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(overlaySettings);
                return false;
            }
        }
        addOverlayViews();
        return true;
    }

    @Override
    public void onSuccess(RequestType requestType, String data, String locationKey) {
        // Replies of any other request type are ignored.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            //stops loader
            refreshLayout.setRefreshing(false);
            // A failed parse leaves weatherEntity null, nothing is rebound, and the earlier pages
            // stay.
            weatherEntity = WeatherUtils.parseWeather(data);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (currentAddress != null) {
                    weatherEntity.setAddressFormatted(currentAddress.getFormatted_address());
                    //saves weather data keyed by "lat,lng"
                    try {
                        // Key example: latitude 10.5 and longitude -20.25 give "10.5,-20.25"; a
                        // null geometry throws here and the weather just isn't saved.
                        String key = currentAddress.getGeometry().getLocation().getLat() + "," + currentAddress.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(this, key, weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reuses the existing adapter, so only its pages are refreshed with the new data.
                bindWeather(weatherEntity);
            }
            //stops refresh loader
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Bind data weather into another object witch in view layout
     */
    private void bindWeather(WeatherEntity weather) {
        //sets weather data to views and dynamic lists
        if (weather != null) {
            // Lock screen change background
            backgroundView.setImageResource(WeatherUtils.getBackgroundImage(weather.getCurrently().getIcon()));
            // The adapter is created on the first call only, with or without data; later calls
            // reuse it and just refresh pages. weather.getCurrently() must be non-null.
            String addressName = weather.getAddressFormatted();
            // The first call fixes the address name the adapter is built with; later data reaches
            // it only through refreshPages.
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, weather, addressName, this, this, this, notificationChecker, viewPager);
                //sets viewpager adapter
                viewPager.setAdapter(pagerAdapter);
                //sets viewpager to page indicator
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            if (pagerAdapter == null) {
                // With no data yet, the adapter is built without weather or address so the pages
                // still exist.
                pagerAdapter = new LockScreenPagerAdapter(this, null, null, this, this, this, notificationChecker, viewPager);
                //sets viewpager adapter
                viewPager.setAdapter(pagerAdapter);
                //sets viewpager to page indicator
                pageIndicator.setViewPager(viewPager);
            }
        }
        // Runs on every call, so both the cached entity and the fresh one reach the pages; weather
        // may be null here.
        pagerAdapter.refreshPages(weather);
        //viewpager page changed listener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Switches the swipe edge whenever the visible page changes.
                applySwipeForPage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        //sets swipe layout listener
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            // Fades the pager as the surface slides: x = 150 gives (300 - 150) / 300 = 0.5, and x
            // = 300 gives 0.
            @Override
            public void onUpdate(SwipeLayout layout, int x, int y) {
                //changes viewpager alpha when swiping
                viewPager.setAlpha(((float) (300 - Math.abs(x))) / 300);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            // A fully opened swipe is the unlock gesture.
            @Override
            public void onOpen(SwipeLayout layout) {
                //closes lock screen
                dismissLockScreen();
            }

            // A swipe released short of opening snaps back, so full opacity returns.
            @Override
            public void onClose(SwipeLayout layout) {
                //sets default viewpager alpha
                viewPager.setAlpha(1f);
            }
        });
    }

    @Override
    public void onError(RequestType requestType, int error, String errorMessage) {
        // Request failure: the loader stops and the current pages stay.
        refreshLayout.setRefreshing(false);
    }
}
