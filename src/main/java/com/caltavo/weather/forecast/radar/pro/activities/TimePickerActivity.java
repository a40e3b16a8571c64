package com.caltavo.weather.forecast.radar.pro.activities;

import android.os.Bundle;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;

/**
 * Picks the time of one daily-notification slot, started for result by NotificationSetting with
 * key_time_type_notify 0 (morning), 1 (afternoon) or 2 (night). OK stores the slot's hour and the
 * minute all slots share, and returns RESULT_OK; NotificationSetting then moves the alarms.
 */
public class TimePickerActivity extends AppCompatActivity {
    private static final String[] HOUR_KEYS = {"key_notiff_hour_morning", "key_notiff_hour_afternoon", "key_notiff_hour_night"};
    private static final int[] DEFAULT_HOURS = {6, 12, 18};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);
        final int type = getIntent().getIntExtra("key_time_type_notify", 0);

        final TimePicker timePicker = findViewById(R.id.time_picker_notify);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(PreferenceHelper.getIntSPR(HOUR_KEYS[type], this, DEFAULT_HOURS[type]));
        timePicker.setCurrentMinute(PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0));

        findViewById(R.id.btn_ok_time).setOnClickListener(view -> {
            PreferenceHelper.saveIntSPR(HOUR_KEYS[type], timePicker.getCurrentHour(), this);
            PreferenceHelper.saveIntSPR("key_notiff_minutes", timePicker.getCurrentMinute(), this);
            setResult(RESULT_OK);
            onBackPressed();
        });
        findViewById(R.id.btn_cancel_time).setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }
}
