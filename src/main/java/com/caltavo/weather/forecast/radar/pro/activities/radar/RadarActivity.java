/*
 * Shows a radar map for one location in a WebView and lets the user switch the map overlay from a
 * drop-down menu. onCreate reads the saved radar type and the intent's address and coordinates,
 * then starts a RadarPresenter that calls back showAddress and onSettingsLoaded. It also loads a
 * banner ad with up to two fallback ad IDs and loads the radar page, whose URL carries lat, lng
 * and the overlay. Later overlay changes and reloads do not reload the page; they run JavaScript
 * calls on the page's W object. One Handler, shared by the page callbacks and startTimeout, stops
 * any page load that has not finished within 90 seconds.
 */
package com.caltavo.weather.forecast.radar.pro.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.activities.radar.dropmenu.RadarDropMenu;
import com.caltavo.weather.forecast.radar.pro.base.BaseActivity;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.FeatureFlags;
import com.caltavo.weather.forecast.radar.pro.models.AppSettings;
import com.caltavo.weather.forecast.radar.pro.models.radar.RadarType;
import com.caltavo.weather.forecast.radar.pro.utils.AdHelper;
import com.caltavo.weather.forecast.radar.pro.utils.radar.RadarUtils;
import com.caltavo.weather.forecast.radar.pro.weather.AdViews;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {

    TextView tvAddressRadar;
    TextView tvTypeRadar;
    ImageView ivDropMenu;
    ImageView ivCloseRadar;
    LinearLayout btnDropMenuRadar;
    LinearLayout viewTitleRadar;
    WebView webViewRadar;
    ProgressBar progressBar;
    TextView tvProgress;
    RelativeLayout rlProgress;
    ImageView btnRadarReload;
    ImageView btnRadarGift;
    FrameLayout frDropMenuRadar;
    RelativeLayout rlContentRadar;
    LinearLayout llAdsRadar;
    LinearLayout btnBackRadar;

    // overlay menu
    private RadarDropMenu dropMenuView;
    /**
     * Tracks whether the overlay menu is showing; toggleDropMenu flips it, and onRadarTypeSelected
     * clears it when a choice closes the menu.
     */
    private boolean isDropMenuOpen = false;

    private RadarPresenter presenter;
    private Context context;
    /**
     * Set false by onPageStarted and true on the first onPageFinished after it, so later finish
     * callbacks for the same load do not repeat the reveal step.
     */
    private boolean isPageLoaded = false;
    /**
     * Coordinates stay 0 when the intent has no ADDRESS_NAME extra; setLocation overwrites them.
     */
    private double lat = 0;
    private double lng = 0;
    /**
     * Replaced in onCreate by the type saved in PreferenceHelper and later by onRadarTypeSelected;
     * it picks the overlay in the page URL and in every JavaScript overlay call.
     */
    private String radarType = RadarUtils.DEFAULT_TYPE;
    private String addressName;
    /**
     * Created lazily by startTimeout or onPageFinished, so it stays null until the first page load
     * starts; WebViewClient callbacks run on the UI thread, so it posts to the main looper.
     */
    private Handler handler;
    /**
     * Timeout action posted by startTimeout: if the page has not finished within 90 seconds, it
     * stops the load and hides the progress panel.
     */
    Runnable runnable = () -> {
        if (webViewRadar != null) {
            webViewRadar.stopLoading();
            rlProgress.setVisibility(View.GONE);
        }
    };

    /**
     * Position in the banner fallback chain: 0 for the first ID, 1 and 2 for the two retry IDs; a
     * success or a third failure resets it to 0.
     */
    int adRetryCount = 0;

    /**
     * Loads a banner for adId into the shared AdViews.bannerRadar slot and does nothing when
     * FeatureFlags turns banners off; the listener shows and attaches the banner on success and
     * falls back to the next retry ID on failure.
     */
    private void loadBannerAd(String adId) {
        if (!FeatureFlags.bannerEnabled) return;

        AdViews.bannerRadar = AdHelper.loadBannerView(asContext(), adId,
                new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adRetryCount = 0; // Reset counter on success
                        if (AdViews.bannerRadar != null) {
                            AdViews.bannerRadar.setVisibility(View.VISIBLE);
                        }
                        AdHelper.addBannerToContainer(llAdsRadar, AdViews.bannerRadar);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                        // Hide the failed banner
                        if (AdViews.bannerRadar != null) {
                            AdViews.bannerRadar.setVisibility(View.GONE);
                        }

                        DebugLog.loge("\n" +
                                "---\n" +
                                "adsId: " + adId + "\n" +
                                "tryToReloadBannerAdsradar: " + adRetryCount + "\n" +
                                "---");

                        // Worked example: the first ID fails with adRetryCount 0, so the count
                        // becomes 1 and retry_1 loads; if that fails, the count becomes 2 and
                        // retry_2 loads; if retry_2 fails, the count is 2, not below 2, so it is
                        // only reset.
                        if (adRetryCount < 2) {
                            // Detaches the failed banner from any parent before the recursive
                            // loadBannerAd call reassigns AdViews.bannerRadar.
                            if (AdViews.bannerRadar != null) {
                                if (AdViews.bannerRadar.getParent() != null) {
                                    ((ViewGroup) AdViews.bannerRadar.getParent()).removeView(AdViews.bannerRadar);
                                }
                            }

                            adRetryCount++;

                            if (adRetryCount == 1) {
                                loadBannerAd(getString(R.string.banner_radar_retry_1));
                            } else if (adRetryCount == 2) {
                                loadBannerAd(getString(R.string.banner_radar_retry_2));
                            }
                        } else {
                            adRetryCount = 0;
                        }
                    }
                });
    }

    void onShowGift() {
    }

    void onBack() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        // Fills the view fields through RadarActivity_ViewBinding; it must come before
        // presenter.start, which calls showAddress and writes to tvAddressRadar.
        ButterKnife.bind(this);
        context = this;

        // Read before setupWebView so the first page URL uses the saved overlay type.
        radarType = PreferenceHelper.getRadarType(context);

        // Runs before the presenter and setupWebView are built, because both read addressName, lat
        // and lng.
        readIntentExtras();

        presenter = new RadarPresenter(context, addressName, lat, lng);
        presenter.attachView(this);
        presenter.start();

        setupAds();

        setupWebView();

        // showAddress, called during presenter.start, already set this title from the preference;
        // this sets it again from the radarType field.
        tvTypeRadar.setText(RadarUtils.getTitle(context, radarType));
    }

    /**
     * Click handler bound to both ivDropMenu and ivCloseRadar, so one toggle serves both opening
     * and closing.
     */
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    private void toggleDropMenu() {
        // Opening needs a network connection; without one it only shows a toast and leaves the
        // flag unchanged, while closing is always allowed.
        if (!isDropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        isDropMenuOpen = !isDropMenuOpen;
        if (isDropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * Address and coordinates are read only when ADDRESS_NAME is present; otherwise addressName
     * stays null, so the presenter never calls showAddress, and lat and lng stay 0.
     */
    private void readIntentExtras() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("ADDRESS_NAME")) {
                addressName = getIntent().getStringExtra("ADDRESS_NAME");
                lat = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
                lng = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
            }
        }
    }

    /**
     * Hides the gift button and starts the banner chain with the first ad ID, retry_0.
     */
    public void setupAds() {
        btnRadarGift.setVisibility(View.GONE);
        loadBannerAd(getString(R.string.banner_radar_retry_0));
    }

    /**
     * Builds the page URL from lat, lng and the overlay and extra parameters for radarType, so
     * onCreate must set these first; JavaScript is enabled because overlay changes and recentring
     * go through javascript: URLs.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {
        String url = "http://radar.example/en/radar-mobile" +
                "?lat=" + this.lat +
                "&lng=" + this.lng +
                "&overlay=" + RadarUtils.getOverlay(this.radarType) +
                RadarUtils.getUrlParams(asContext(), this.radarType);

        // webview settings
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);

        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    tvProgress.setText(String.format("%d%%", progress));
                } catch (Exception ignored) {
                }
            }
        });


        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                isPageLoaded = false;
                startTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (handler == null) {
                        handler = new Handler();
                    }
                    handler.removeCallbacks(runnable);
                } catch (Exception e) {
                    // ignore
                }

                // Only the first finish after a page start makes the map visible.
                if (!isPageLoaded) {
                    isPageLoaded = true;

                    // Posted with zero delay, so the reveal runs on a later pass of the main
                    // message queue rather than inside this callback.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // the default handling cancels loads with invalid certificates
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    /**
     * Cancels any pending timeout before posting a new one, so repeated page starts keep a single
     * timer of 90 * 1000 = 90000 ms, counted from the latest start.
     */
    private void startTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 90 * 1000);
    }

    /**
     * Switches the page's overlay by running W.store.set('overlay', ...) through a javascript:
     * URL, then sets the metric for the same type; the page itself is not reloaded.
     */
    void changeOverlay(String type) {
        StringBuilder script = new StringBuilder();
        // change overlay
        script.append("W.store").append(".set('overlay', '").append(RadarUtils.getOverlay(type)).append("')");
        this.webViewRadar.loadUrl("javascript:" + script.toString());
        DebugLog.loge("changeLayer\n" + script.toString());

        this.changeMetric(type);
    }

    /**
     * Sets the overlay's display metric through W.overlays.<overlay>.setMetric(...); the call is
     * skipped when RadarUtils returns an empty metric for the type.
     */
    void changeMetric(String type) {
        String metric = RadarUtils.getMetric(asContext(), type);

        if (metric.isEmpty()) {
            return;
        }

        StringBuilder script = new StringBuilder();
        // change metric
        script.append("W.overlays.").append(RadarUtils.getOverlay(type)).append(".setMetric('").append(metric).append("')");
        this.webViewRadar.loadUrl("javascript:" + script.toString());
        DebugLog.loge("changeMetric:\n" + script.toString());
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Clears the flag directly rather than through toggleDropMenu, so closing after a choice
        // skips the network check.
        this.isDropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();

        this.radarType = radarType.type;
        changeOverlay(this.radarType);

    }

    /**
     * Removing the menu view here means showDropMenu builds a fresh RadarDropMenu on every open.
     */
    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);

        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);

        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            dropMenuView = new RadarDropMenu(asContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    @Override
    public void onSettingsLoaded(AppSettings appSettings) {
    }

    @Override
    public void showAddress(String addressName) {
        this.tvAddressRadar.setText(addressName);

        // Sets the type title from the saved preference, not from the radarType field.
        tvTypeRadar.setText(RadarUtils.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    protected void onDestroy() {
        // All teardown steps share one try block, so their order matters: an exception in an
        // earlier step skips the later ones without any report.
        try {
            webViewRadar.stopLoading();
            webViewRadar.destroy();
            presenter.detachView();
            AdViews.bannerRadar = null;
            handler.removeCallbacks(runnable);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Reload recentres the already loaded page on the stored coordinates and reapplies the overlay
     * instead of loading the URL again.
     */
    void onReload() {
        setLocation(lat, lng);
    }

    /**
     * Stores the coordinates, recentres the map, then reapplies the current overlay; for example,
     * lat 40.5 and lng -3.7 run javascript:W.maps.setView([40.5,-3.7]).
     */
    public void setLocation(double lat, double lng) {

        try {
            this.lat = lat;
            this.lng = lng;

            String loadUrl = "javascript:" + "W.maps.setView([" + lat + "," + lng + "])";
            this.webViewRadar.loadUrl(loadUrl);

            changeOverlay(radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
