/*
 * Shows the stored weather for the first saved address in an overlay Dialog that can be opened
 * from a non-activity context. show inflates the layout, binds the view fields through
 * WeatherNewsDialog_ViewBinding, builds the turn-off hint text, configures and shows the window,
 * then calls refreshContent to fill it from storage. The bound click views call onClickContainer,
 * onOpenAppSettings, onGotIt and onMoreDetails, which dismiss the dialog and may open
 * MainActivity; dismissal reaches the listener passed to show. setAdView and
 * adjustBackgroundHeight resize the background for a banner, and unbind must run once after the
 * dialog is gone.
 */
package com.caltavo.weather.forecast.radar.pro.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jaredrummler.android.util.HtmlBuilder;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.utils.AdHelper;
import com.caltavo.weather.forecast.radar.pro.utils.IconResolver;
import com.caltavo.weather.forecast.radar.pro.utils.TimeFormatter;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.Currently;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.network.BaseApplication;
import com.caltavo.weather.forecast.radar.pro.service.LockScreen;
import com.caltavo.weather.forecast.radar.pro.weather.customview.TextViewIos;
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {

    /**
     * The view fields are package-private so the binding class in this package can assign and
     * clear them; they are null before show and after unbind.
     */
    ImageView ivBackgroundWeatherNews;
    TextView tvAddressName;
    TextView tvDate;
    TextView tvHour;
    TextView tvHourType;
    TextViewIos tvTemperature;
    TextView tvTypeTemperature;
    ImageView ivSummary;
    TextView tvSummary;
    TextView tvWind;
    TextView tvRainProbability;
    TextView tvMaxTemperature;
    TextView tvMinTemperature;
    TextView tvLinkToAppSettings;
    LinearLayout llAdsWeatherNews;
    LinearLayout llTurnOffFeature;
    LinearLayout llContentNews;
    CardView containerWeatherNews;

    private Unbinder unbinder;
    private Context context;
    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;
    private Dialog dialog;
    /**
     * Offset from UTC in milliseconds used to format the shown date and time, set by
     * refreshContent.
     */
    private int timeOffsetMillis = 0;
    /**
     * Taps on the background; the second tap opens the app.
     */
    int containerClickCount = 0;

    /**
     * Any exception during setup is only logged, so a failure can leave the dialog unshown.
     */
    public void show(Context context, final DialogInterface.OnDismissListener listener) {
        try {
            this.context = context;
            View rootView =
                    LayoutInflater.from(this.context).inflate(
                            R.layout.view_weather_news, null);

            // Binding must happen before any view field below is used.
            unbinder = ButterKnife.bind(this, rootView);
            // The hint reads as the white description, a space, a line break, then the settings
            // label in blue; the whole view is clickable through onOpenAppSettings.
            HtmlBuilder builder = new HtmlBuilder();

            HtmlBuilder.Font font = builder.font();
            font.color(Color.WHITE);
            font.text(context.getString(R.string.lbl_turn_off_feature_description));
            font.close().append(" ");
            builder.br();

            font = builder.font();
            font.color(Color.parseColor("#42A8D0"));
            font.text(context.getString(R.string.lbl_app_settings));
            font.close();

            CharSequence text;
            // FROM_HTML_MODE_LEGACY needs API 24; older versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY);
            } else {
                text = Html.fromHtml(builder.toString());
            }
            tvLinkToAppSettings.setText(text);

            dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Not cancelable, so the back key and outside touches leave it open; only the click
            // handlers close it.
            dialog.setCancelable(false);
            dialog.setContentView(rootView);
            // An overlay window lets the dialog open from a service context with no activity. It
            // depends on the overlay permission that ScreenStateReceiver checks. From Android O
            // apps may only use TYPE_APPLICATION_OVERLAY.
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.setOnDismissListener(listener);

            // Starts from the window's current attributes and changes only the size and gravity:
            // full width, content height, centred.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            // Content is filled and sized once the window is up, so missing data can dismiss it.
            dialog.show();
            refreshContent();

            // The hint shows while its counter is below 10, and the counter is raised on every
            // show that gets this far, so it appears on the first ten shows: a count of 9 shows it
            // and becomes 10, hiding it next time.
            if (WeatherNewsSettings.shouldShowTurnOffDescription(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            WeatherNewsSettings.increaseTurnOffDescriptionCount(this.context);

            //Set flag show.
            WeatherNewsSettings.saveShowDate(this.context);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * False both before show and after dismissDialog, which sets dialog to null.
     */
    public boolean isShowing() {
        return !(dialog == null || !dialog.isShowing());
    }

    /**
     * After this the view fields are null, so none of the content methods may run; a second call
     * on the same unbinder throws.
     */
    public void unbind() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * The counter is per instance and is never reset, so any two taps on the same dialog open the
     * app.
     */
    void onClickContainer() {
        containerClickCount++;
        if (containerClickCount >= 2) {
            openMainActivity();
            dismissDialog();
        }
    }

    void onGotIt() {
        dismissDialog();
    }

    void onMoreDetails() {
        openMainActivity();
        dismissDialog();
    }

    /**
     * Stops the lock screen and dismisses first; when BaseApplication.isCacheEnabled() is true it
     * does nothing more. The activity starts in a new task because context may be a service, and
     * CLEAR_TOP brings an existing MainActivity forward by closing activities above it.
     */
    void onOpenAppSettings() {
        stopLockScreen();

        dismissDialog();

        if (BaseApplication.isCacheEnabled()) {
            return;
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }


    /**
     * Stops LockScreen only when it is running; a failure to stop it is printed and not rethrown.
     */
    private void stopLockScreen() {
        if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * dismiss fires the listener from show; clearing dialog makes later calls do nothing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openMainActivity() {
        stopLockScreen();

        if (!BaseApplication.isCacheEnabled()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Content height is 255 dp, or 285 dp while the turn-off hint is shown, and the card is 326 dp
     * wide; both views need RelativeLayout parents for the casts.
     */
    private void adjustLayoutSize() {
        int heightDp = 255;
        if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            heightDp = 285;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, heightDp);
        llContentNews.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        layoutParams.width = UtilsLib.convertDPtoPixel(context, 326);
        containerWeatherNews.setLayoutParams(layoutParams);

    }

    /**
     * A banner grows the background by 103 dp: with the hint shown that is 285 + 103 = 388 dp.
     */
    public void setAdView(AdView adView) {
        if (adView == null) {
            return;
        }
        AdHelper.addBannerToContainer(llAdsWeatherNews, adView);
        adjustBackgroundHeight(103);
    }

    /**
     * adHeight is in dp and is added to the same 255 or 285 dp base as adjustLayoutSize; 0 gives
     * the height without an ad. The cast needs a FrameLayout parent.
     */
    public void adjustBackgroundHeight(int adHeight) {
        int heightDp;
        if (!WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            heightDp = 255;
        }else {
            heightDp = 285;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, (heightDp + adHeight));
        ivBackgroundWeatherNews.setLayoutParams(layoutParams);
    }

    /**
     * The card stays hidden until the stored data has been read; with no address, no stored entity
     * or no daily data the dialog is dismissed instead.
     */
    public void refreshContent() {
        containerWeatherNews.setVisibility(View.GONE);

        adjustLayoutSize();

        List<Address> locations = ApplicationModules.getAddressList(context);
        if (locations == null || locations.isEmpty()) {
            dismissDialog();
            return;
        }
        try {
            address = locations.get(0);
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            currently = weatherEntity.getCurrently();
            DataDay dailyData = weatherEntity.getDaily().getData().get(0);
            containerWeatherNews.setVisibility(View.VISIBLE);

            try {
                // The offset is stored in hours: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. An
                // unparsable value keeps the previous offset.
                timeOffsetMillis = (int) ((Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000));
            } catch (NumberFormatException ignored) {
            }

            // Both branches set the offset from a TimeZone at the current moment: raw offset plus
            // DST savings while daylight time is in effect, so UTC+1 with one hour of DST in
            // summer gives 7,200,000 ms. The address flagged isCurrentAddress uses the device's
            // default zone, any other the zone id stored with the weather; an unknown id yields
            // GMT, so 0.
            if (address.isCurrentAddress) {
                int currentOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    currentOffset += TimeZone.getDefault().getDSTSavings();
                }
                if (timeOffsetMillis != currentOffset) {
                    timeOffsetMillis = currentOffset;
                }
            } else {
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int currentOffset = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    currentOffset += timeZone.getDSTSavings();
                }
                if (timeOffsetMillis != currentOffset) {
                    timeOffsetMillis = currentOffset;
                }
            }

            int icon = WeatherUtils.getIconResource(currently.getIcon());

            // A case-sensitive match on the summary text replaces the condition icon with the
            // humidity one.
            if (currently.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }

            int backgroundId = IconResolver.getBackgroundResource(currently.getIcon());

            ivBackgroundWeatherNews.setImageResource(backgroundId);
            ivSummary.setImageResource(icon);

            tvDate.setText(TimeFormatter.formatDate(context, timeOffsetMillis));
            tvHour.setText(TimeFormatter.formatTime(timeOffsetMillis, "HH:mm"));
            tvHourType.setText("");
            // 24-hour time by default; in 12-hour mode the hour uses hh:mm and the AM/PM marker
            // goes to its own view.
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(TimeFormatter.formatTime(timeOffsetMillis, "hh:mm"));
                tvHourType.setText(TimeFormatter.formatTime(timeOffsetMillis, "a"));
            }

            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(),this.context));
            tvAddressName.setText(address.getFormatted_address());

            // Stored temperatures are Fahrenheit: that setting only rounds them, so 68.4 shows as
            // 68, while Celsius converts first; only the current temperature goes through
            // formatTemperature.
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                tvMinTemperature.setText(Math.round(dailyData.getTemperatureMin()) + "");
                tvMaxTemperature.setText(Math.round(dailyData.getTemperatureMax()) + "");
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                tvMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dailyData.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dailyData.getTemperatureMax())) + "");
                tvTypeTemperature.setText("C");
            }

            String stringWind = WeatherUtils.formatWindSpeed(context,currently.getWindSpeed());
            String stringCompass = WeatherUtils.getWindDirection(currently.getWindBearing(),this.context);
            tvWind.setText(stringWind + ", " + stringCompass);

            // A probability of 0.37 gives "(type) 37%"; with no precipitation type the leading
            // space is trimmed, leaving "37%".
            StringBuilder stringBuilder = new StringBuilder();
            if (!WeatherUtils.isEmptyPrecipType(context, currently.getPrecipType())) {
                stringBuilder.append("(");
                stringBuilder.append(WeatherUtils.getPrecipTypeText(context,currently.getPrecipType()));
                stringBuilder.append(")");
            }
            stringBuilder.append(" " + Math.round(currently.getPrecipProbability() * 100));
            stringBuilder.append("%");
            tvRainProbability.setText(stringBuilder.toString().trim());

        } catch (Exception ex) {
            dismissDialog();
            ex.printStackTrace();
        }
    }

}
