package com.caltavo.weather.forecast.radar.pro.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.caltavo.weather.forecast.radar.pro.MainActivity;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.news.WeatherNewsSettings;
import com.caltavo.weather.forecast.radar.pro.service.NotificationService;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.weather.WeatherSyncHelper;

/**
 * The settings screen: temperature unit and time format (stored as the strings "true"/"false"),
 * the wind speed (0 km/h, 1 mph, 2 m/s), pressure (0 mmHg, 1 hPa, 2 atm, 3 mbar) and
 * precipitation (0 mm, 1 inch) units, the ongoing notification, weather news, and the way to the
 * daily notifications. A changed unit reaches the open weather pages, the widgets and the ongoing
 * notification at once. The widgets start it with KEY_LOCATION_WIDGET (or appWidgetId): leaving
 * it then goes on to MainActivity, which shows that address.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        ToggleButton fahrenheitToggle = findViewById(R.id.tg_fahrenheit);
        fahrenheitToggle.setChecked(WeatherUtils.isFahrenheit(this));
        fahrenheitToggle.setOnCheckedChangeListener((button, isChecked) -> {
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "" + isChecked, this);
            onUnitChanged();
        });
        ToggleButton timeFormatToggle = findViewById(R.id.tg_time_12h);
        timeFormatToggle.setChecked(WeatherUtils.is12HourFormat(this));
        timeFormatToggle.setOnCheckedChangeListener((button, isChecked) -> {
            PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "" + isChecked, this);
            onUnitChanged();
        });
        bindUnit(R.id.rg_wind_speed_unit, "key_wind_speed_unit", 0);
        bindUnit(R.id.rg_pressure_unit, "key_pressure_unit", 1);
        bindUnit(R.id.rg_precipitation_unit, "key_precipitation_unit", 0);

        ToggleButton ongoingToggle = findViewById(R.id.tg_notification_ongoing);
        ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this));
        ongoingToggle.setOnCheckedChangeListener((button, isChecked) -> {
            PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", isChecked, this);
            if (!isChecked) {
                // The 30-minute alarm that MainActivity.scheduleNotification sets.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                        new Intent(this, NotificationService.class), PendingIntent.FLAG_CANCEL_CURRENT);
                ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pendingIntent);
            }
            // Posts the notification, or removes it once the setting is off.
            startService(new Intent(this, NotificationService.class));
        });

        ToggleButton weatherNewsToggle = findViewById(R.id.tg_weather_news);
        weatherNewsToggle.setChecked(WeatherNewsSettings.isWeatherNewsEnabled(this));
        weatherNewsToggle.setOnCheckedChangeListener(
                (button, isChecked) -> WeatherNewsSettings.setWeatherNewsEnabled(this, isChecked));

        findViewById(R.id.tv_daily_notification).setOnClickListener(view -> {
            startActivity(new Intent(this, NotificationSetting.class));
            overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        });
    }

    /** The group's buttons stand in the order of the unit values the readers expect. */
    private void bindUnit(int groupId, final String key, int defValue) {
        RadioGroup group = findViewById(groupId);
        ((RadioButton) group.getChildAt(PreferenceHelper.getIntSPR(key, this, defValue))).setChecked(true);
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            PreferenceHelper.saveIntSPR(key, radioGroup.indexOfChild(radioGroup.findViewById(checkedId)), this);
            onUnitChanged();
        });
    }

    private void onUnitChanged() {
        WeatherSyncHelper.notifySettingsChanged();
        WeatherUtils.updateWidgets(this);
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            startService(new Intent(this, NotificationService.class));
        }
    }

    @Override
    public void onBackPressed() {
        if (getIntent().hasExtra("KEY_LOCATION_WIDGET") || getIntent().hasExtra("appWidgetId")) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getStringExtra("KEY_LOCATION_WIDGET"));
            intent.putExtra("KEY_HAS_WIDGET", getIntent().hasExtra("KEY_LOCATION_WIDGET"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }
}
