// Replacement for the maker's unpublished rate library (com.chanel.lib.RateDialogActivity):
// the rate prompt shown on leaving the app. "Rate" opens the app's store page, "Exit" leaves;
// both count a click under PREF_NAME/KEY_CLICK_COUNT and set ExitFlag. "Later" or back only
// closes the prompt. Its layout and strings (activity_rate_dialog, strings_stubs.xml) are
// looked up by name, as a library outside the app's R would.
package com.chanel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class RateDialogActivity extends Activity {
    public static final String PREF_NAME = "com.chanel.lib.RATE_DIALOG";
    public static final String KEY_CLICK_COUNT = "KEY_CLICK_COUNT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(resource("activity_rate_dialog", "layout"));
        findViewById(resource("btn_rate_dialog_rate", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
                leave();
            }
        });
        findViewById(resource("btn_rate_dialog_exit", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
        findViewById(resource("btn_rate_dialog_later", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private int resource(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (Exception ignored) {
            }
        }
    }

    private void leave() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putInt(KEY_CLICK_COUNT, pref.getInt(KEY_CLICK_COUNT, 0) + 1).apply();
        ExitFlag.set(true);
        finish();
    }
}
