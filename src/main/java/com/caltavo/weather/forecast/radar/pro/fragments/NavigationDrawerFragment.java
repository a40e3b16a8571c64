package com.caltavo.weather.forecast.radar.pro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;

/**
 * The home screen's drawer, which is also its settings menu (MainActivity opens it for the
 * OPEN_APP_SETTINGS extra): item 0 My locations, item 1 the first page, the auto-changing
 * background and lock-screen settings, and the way to the settings screen. The two settings are
 * re-read whenever the drawer opens or is refreshed.
 */
public class NavigationDrawerFragment extends Fragment {

    /** Told which item was picked: 0 My locations, 1 the first page. */
    public interface DrawerItemListener {
        void onDrawerItemSelected(int position);
    }

    /** Set by setUp; the home screen and its pages lock, open and close the drawer through it. */
    public static DrawerLayout drawerLayout;
    public static int drawerGravity = GravityCompat.START;

    private DrawerItemListener drawerItemListener;
    private SwitchCompat autoChangeBgSwitch;
    private SwitchCompat lockScreenSwitch;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        view.findViewById(R.id.tv_drawer_my_locations).setOnClickListener(v -> selectItem(0));
        view.findViewById(R.id.tv_drawer_home).setOnClickListener(v -> selectItem(1));
        view.findViewById(R.id.tv_drawer_settings).setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(getActivity(), SettingActivity.class));
        });
        autoChangeBgSwitch = view.findViewById(R.id.sw_drawer_auto_change_bg);
        lockScreenSwitch = view.findViewById(R.id.sw_drawer_lock_screen);
        // Both settings change through the home screen's own toggles, which ask for what they
        // need (the overlay permission, the turn-off dialog); the switches then show what is saved.
        autoChangeBgSwitch.setOnClickListener(v -> toggleHomeSetting(R.id.auto_change_bg));
        lockScreenSwitch.setOnClickListener(v -> toggleHomeSetting(R.id.ll_lock_home));
        refreshDrawer();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDrawer();
    }

    public void setDrawerItemListener(DrawerItemListener listener) {
        drawerItemListener = listener;
    }

    /** Wires the drawer that holds this fragment; the toolbar's button is handled by the activity. */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                refreshDrawer();
            }
        });
    }

    /** Shows the saved settings. */
    public void refreshDrawer() {
        if (getActivity() == null || autoChangeBgSwitch == null) {
            return;
        }
        autoChangeBgSwitch.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        lockScreenSwitch.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
    }

    private void toggleHomeSetting(int toggleId) {
        getActivity().findViewById(toggleId).performClick();
        refreshDrawer();
    }

    private void selectItem(int position) {
        closeDrawer();
        if (drawerItemListener != null) {
            drawerItemListener.onDrawerItemSelected(position);
        }
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerGravity);
        }
    }
}
