/*
 * Lets the user turn daily weather notifications on or off and pick the morning, afternoon and
 * night times, which are stored as preferences. refreshTimeTexts renders the stored hours and
 * minutes as 12-hour text and syncs the toggle with KEY_DAILY_NOTIFICATION. A TimePickerActivity
 * launched with request code 1990 edits one time. onActivityResult then refreshes the text and,
 * when the toggle is on, replaces the alarms. The alarms are three daily repeating AlarmService
 * PendingIntents under request codes 111, 112 and 113, and they are cancelled before each new
 * schedule.
 */
package com.caltavo.weather.forecast.radar.pro.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.utils.NotificationChecker;
import com.caltavo.weather.forecast.radar.pro.utils.StatusBarUtils;
import com.caltavo.weather.forecast.radar.pro.service.AlarmService;

import java.util.Calendar;
import java.util.Random;

public class NotificationSetting extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Decides whether notifications are enabled. Only then is the toggle made clickable and given
     * its listener.
     */
    private NotificationChecker notificationGate;
    private LinearLayout morningLayout;
    private LinearLayout afternoonLayout;
    private LinearLayout nightLayout;
    private TextView morningTimeText;
    private TextView afternoonTimeText;
    private TextView nightTimeText;
    private ToggleButton notificationToggle;

    /**
     * Cancels the three alarms by rebuilding PendingIntents for AlarmService with the same request
     * codes, 111 to 113, that scheduleAlarm uses. This is how AlarmManager matches them to the
     * alarms already set.
     */
    private void cancelAlarms() {
        Intent intent = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * second is written into the SECOND field, not used as a period. The repeat period is fixed
     * at 86400000 ms, which is 24 hours. A trigger time already past today is moved to
     * tomorrow, so the first alarm comes at the slot's next occurrence.
     */
    private void scheduleAlarm(int requestCode, int hour, int minute, int second) {
        Intent intent = new Intent(this, AlarmService.class);
        // The hour travels as an extra. Extras are ignored when PendingIntents are matched, so the
        // request code alone tells the three alarms apart.
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // For example, at 14:00 a morning time of 6:08 lies earlier today, so it moves to 6:08
        // tomorrow, and an afternoon time of 12:08 moves the same way.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * All three times share the one key_notiff_minutes value, and each gets the same random offset
     * and second. nextInt(5) gives an offset of 0 to 4, so alarms fire 6 to 10 minutes after the
     * stored minute, and the second is 0 to 58.
     */
    private void scheduleAlarms() {
        int morningHour = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
        int morningMinute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        int afternoonHour = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
        int afternoonMinute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        int nightHour = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
        int nightMinute = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        int minuteOffset = new Random().nextInt(5);
        int second = new Random().nextInt(59);

        morningMinute += 6 + minuteOffset;
        afternoonMinute += 6 + minuteOffset;
        nightMinute += 6 + minuteOffset;

        // Clamp to 59
        nightMinute = nightMinute > 59 ? 59 : nightMinute;
        afternoonMinute = afternoonMinute > 59 ? 59 : afternoonMinute;
        morningMinute = morningMinute > 59 ? 59 : morningMinute;

        // Request codes 111, 112 and 113 must match cancelAlarms, or old alarms would survive a
        // reschedule.
        scheduleAlarm(111, morningHour, morningMinute, second);
        scheduleAlarm(112, afternoonHour, afternoonMinute, second);
        scheduleAlarm(113, nightHour, nightMinute, second);
    }

    /**
     * Builds each label from its stored hour and the shared minute; the default hours are 6, 12
     * and 18, with minute 0. Morning 6 with minute 5 shows 6:05 AM, afternoon 12 shows 12:00 PM,
     * and night 18 becomes 18 % 12 = 6, shown as 6:00 PM.
     */
    private void refreshTimeTexts() {
        String nightMinuteText = "00";
        String nightPeriod = "PM";
        String minuteText;
        int morning = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
        int morningMinutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        if (morningMinutes == 0) {
            minuteText = "00";
        } else {
            minuteText = (morningMinutes < 10 ? "0" : "") + morningMinutes;
        }
        // Hour 12 is PM, and any hour above 12 is reduced modulo 12 and marked PM. Hours below 12
        // stay as stored with AM, so 0 would show as 0:00 AM.
        String morningPeriod = morning == 12 ? "PM" : "AM";
        if (morning > 12) {
            morning %= 12;
            morningPeriod = "PM";
        }
        this.morningTimeText.setText(morning + ":" + minuteText + " " + morningPeriod);
        int afternoon = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
        int afternoonMinutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        if (afternoonMinutes == 0) {
            minuteText = "00";
        } else {
            minuteText = (afternoonMinutes < 10 ? "0" : "") + afternoonMinutes;
        }
        String afternoonPeriod = afternoon == 12 ? "PM" : "AM";
        if (afternoon > 12) {
            afternoon %= 12;
            afternoonPeriod = "PM";
        }
        this.afternoonTimeText.setText(afternoon + ":" + minuteText + " " + afternoonPeriod);
        int night = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
        int nightMinutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
        if (nightMinutes != 0) {
            nightMinuteText = (nightMinutes < 10 ? "0" : "") + nightMinutes;
        }
        // Night starts as PM, and only an hour below 12 switches it to AM, so 12 stays 12 PM.
        if (night > 12) {
            night %= 12;
        } else if (night < 12) {
            nightPeriod = "AM";
        }
        this.nightTimeText.setText(night + ":" + nightMinuteText + " " + nightPeriod);
        // Clickability is only ever turned on here.
        if (this.notificationGate.isNotificationEnabled()) {
            notificationToggle.setClickable(true);
        }
        // The flag is stored as the text true or false. parseBoolean gives false for any other
        // value, including null, so notifications start off.
        boolean showNotif = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        notificationToggle.setChecked(showNotif);

        if (showNotif)
            findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.notif_time_info).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, including a cancelled picker, so the shown times always match the
        // stored values. A picked time moves the alarms while notifications are on.
        refreshTimeTexts();
        // Alarms are replaced only after a confirmed pick while notifications are on. With the
        // toggle off, the new time takes effect when the toggle is next switched on.
        if (requestCode == 1990 && resultCode == RESULT_OK && notificationToggle.isChecked()) {
            cancelAlarms();
            scheduleAlarms();
        }
    }

    @Override
    public void onBackPressed() {
        // The slide animation is applied after the default back handling finishes the activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the status bar translucent; the status_bar_overlay view below is sized to its
        // height so the content starts beneath it.
        com.jaeger.library.StatusBarUtil.setTranslucent(this, 0);

        setContentView(R.layout.activity_notification_setting);

        LinearLayout statusBar = findViewById(R.id.status_bar_overlay);
        // Size the overlay to the status bar height
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
        params.height = StatusBarUtils.getStatusBarHeight(this);
        statusBar.setLayoutParams(params);

        notificationGate = new NotificationChecker(getApplicationContext());
        morningLayout = findViewById(R.id.layout_morning_notify);
        afternoonLayout = findViewById(R.id.layout_afternoon_notify);
        nightLayout = findViewById(R.id.layout_night_notify);
        morningTimeText = findViewById(R.id.tv_morning_time);
        afternoonTimeText = findViewById(R.id.tv_afternoon_time);
        nightTimeText = findViewById(R.id.tv_night_time);
        notificationToggle = findViewById(R.id.toggle_notiff_show);

        // This first refresh runs before the toggle listener is attached, so setting the stored
        // state here neither cancels nor schedules alarms.
        refreshTimeTexts();

        // The three time rows share request code 1990 and tell the picker which one to edit
        // through key_time_type_notify: 0 for morning, 1 for afternoon, 2 for night.
        morningLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 0);
                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        afternoonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 1);
                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        nightLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(NotificationSetting.this, TimePickerActivity.class);
                intent.putExtra("key_time_type_notify", 2);
                startActivityForResult(intent, 1990);
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The toggle saves its state and manages alarms only when the checker reports
        // notifications enabled.
        if (notificationGate.isNotificationEnabled()) {
            notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The state is saved as a string that refreshTimeTexts reads back with
                    // parseBoolean. Turning on cancels before scheduling, so each time has one
                    // alarm; turning off only cancels.
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "" + isChecked, NotificationSetting.this);
                    if (isChecked) {
                        cancelAlarms();
                        scheduleAlarms();
                        findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
                    } else {
                        cancelAlarms();
                        findViewById(R.id.notif_time_info).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

}
