/*
 * Connects RadarActivity's view fields to the activity_radar layout and wires five click handlers.
 * The constructor looks up each required view by ID and casts it into the matching activity field.
 * For clickable views it also keeps a reference and attaches a DebouncingOnClickListener that
 * forwards to an activity method; ivDropMenu and ivCloseRadar both forward to
 * onShowMenuRadarOverlayType. unbind reverses this: it nulls the activity fields, removes the
 * listeners and clears the kept references, and a second call throws.
 */
package com.caltavo.weather.forecast.radar.pro.activities.radar;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltavo.weather.forecast.radar.pro.R;

public class RadarActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; unbind treats null here as a sign that it has
     * already run.
     */
    private RadarActivity target;

    /**
     * Each clickable view is kept in its own field so unbind can remove its listener after the
     * activity fields are nulled.
     */
    private View backRadarView;

    private View dropMenuView;

    private View closeRadarView;

    private View radarReloadView;

    private View radarGiftView;

    /**
     * Every lookup is required: Utils.findRequiredView fails when the ID is missing from the
     * layout, and the description string names the field and method in that failure.
     */
    public RadarActivity_ViewBinding(final RadarActivity radarActivity, View view) {
        this.target = radarActivity;
        View backRadar = Utils.findRequiredView(view, R.id.btn_back_radar, "field 'btnBackRadar' and method 'onBack'");
        radarActivity.btnBackRadar = Utils.castView(backRadar, R.id.btn_back_radar, "field 'btnBackRadar'", LinearLayout.class);
        this.backRadarView = backRadar;
        // DebouncingOnClickListener suppresses further clicks until the main thread posts its
        // reset, so a fast double tap calls onBack once.
        backRadar.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                radarActivity.onBack();
            }
        });
        radarActivity.tvAddressRadar = Utils.findRequiredViewAsType(view, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
        radarActivity.tvTypeRadar = Utils.findRequiredViewAsType(view, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);
        View dropMenu = Utils.findRequiredView(view, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
        radarActivity.ivDropMenu = Utils.castView(dropMenu, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
        this.dropMenuView = dropMenu;
        dropMenu.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                radarActivity.onShowMenuRadarOverlayType();
            }
        });
        // Same handler as ivDropMenu; the activity swaps the two icons' visibility, so whichever
        // icon is showing toggles the menu.
        View closeRadar = Utils.findRequiredView(view, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
        radarActivity.ivCloseRadar = Utils.castView(closeRadar, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
        this.closeRadarView = closeRadar;
        closeRadar.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                radarActivity.onShowMenuRadarOverlayType();
            }
        });
        radarActivity.btnDropMenuRadar = Utils.findRequiredViewAsType(view, R.id.btn_drop_menu_radar, "field 'btnDropMenuRadar'", LinearLayout.class);
        radarActivity.viewTitleRadar = Utils.findRequiredViewAsType(view, R.id.view_title_radar, "field 'viewTitleRadar'", LinearLayout.class);
        // Must be bound before onCreate calls setupWebView, which configures and loads this
        // WebView.
        radarActivity.webViewRadar = Utils.findRequiredViewAsType(view, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
        radarActivity.progressBar = Utils.findRequiredViewAsType(view, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        radarActivity.tvProgress = Utils.findRequiredViewAsType(view, R.id.tv_progress, "field 'tvProgress'", TextView.class);
        radarActivity.rlProgress = Utils.findRequiredViewAsType(view, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);
        View radarReload = Utils.findRequiredView(view, R.id.btn_radar_reload, "field 'btnRadarReload' and method 'onReload'");
        radarActivity.btnRadarReload = Utils.castView(radarReload, R.id.btn_radar_reload, "field 'btnRadarReload'", ImageView.class);
        this.radarReloadView = radarReload;
        radarReload.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                radarActivity.onReload();
            }
        });
        // The gift button is hidden in setupAds, and its handler is empty.
        View radarGift = Utils.findRequiredView(view, R.id.btn_radar_gift, "field 'btnRadarGift' and method 'onShowGift'");
        radarActivity.btnRadarGift = Utils.castView(radarGift, R.id.btn_radar_gift, "field 'btnRadarGift'", ImageView.class);
        this.radarGiftView = radarGift;
        radarGift.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                radarActivity.onShowGift();
            }
        });
        radarActivity.frDropMenuRadar = Utils.findRequiredViewAsType(view, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
        radarActivity.rlContentRadar = Utils.findRequiredViewAsType(view, R.id.rl_content_radar, "field 'rlContentRadar'", RelativeLayout.class);
        radarActivity.llAdsRadar = Utils.findRequiredViewAsType(view, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        RadarActivity radarActivity = this.target;
        if (radarActivity != null) {
            // Target is nulled first, so any later unbind call takes the throw path.
            this.target = null;
            radarActivity.btnBackRadar = null;
            radarActivity.tvAddressRadar = null;
            radarActivity.tvTypeRadar = null;
            radarActivity.ivDropMenu = null;
            radarActivity.ivCloseRadar = null;
            radarActivity.btnDropMenuRadar = null;
            radarActivity.viewTitleRadar = null;
            radarActivity.webViewRadar = null;
            radarActivity.progressBar = null;
            radarActivity.tvProgress = null;
            radarActivity.rlProgress = null;
            radarActivity.btnRadarReload = null;
            radarActivity.btnRadarGift = null;
            radarActivity.frDropMenuRadar = null;
            radarActivity.rlContentRadar = null;
            radarActivity.llAdsRadar = null;
            // Listeners are removed through the kept references because the activity fields were
            // already nulled above.
            this.backRadarView.setOnClickListener(null);
            this.backRadarView = null;
            this.dropMenuView.setOnClickListener(null);
            this.dropMenuView = null;
            this.closeRadarView.setOnClickListener(null);
            this.closeRadarView = null;
            this.radarReloadView.setOnClickListener(null);
            this.radarReloadView = null;
            this.radarGiftView.setOnClickListener(null);
            this.radarGiftView = null;
            return;
        }
        // Reached only when target is already null, that is, on a second unbind.
        throw new IllegalStateException("Bindings already cleared.");
    }
}
