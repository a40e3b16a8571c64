/*
 * Manages the saved locations: lists them in a RecyclerView through LocationListAdapter, adds one
 * through SearchLocationActivity, deletes selected ones in an edit mode, and switches automatic
 * current-location use on or off. The address list is read from Preference and put into a fresh
 * adapter after each change from outside the list. addressListChanged records that anything
 * changed, so the result intent returned to the caller can carry a change marker. Each change to
 * the locations or to the toggle ends with WeatherUtils.onLocationsChanged and a possible restart
 * of NotificationService. Leaving is refused while there are no addresses and current location is
 * off.
 */
package com.caltavo.weather.forecast.radar.pro.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.FeatureFlags;
import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.adapters.LocationListAdapter;
import com.caltavo.weather.forecast.radar.pro.base.BaseActivity;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.utils.AdHelper;
import com.caltavo.weather.forecast.radar.pro.utils.StatusBarUtils;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.service.NotificationService;
import com.caltavo.weather.forecast.radar.pro.weather.AdRegistry;
import com.caltavo.weather.forecast.radar.pro.weather.ItemClickListener;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements ItemClickListener, LocationListAdapter.LocationChangeListener {
    Toolbar toolbar;
    private Context context;
    private RecyclerView myLocationList;
    private LocationListAdapter adapter;
    private LinearLayout bannerLayout;
    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    private ImageView editIcon;
    private ImageView deleteIcon;
    /**
     * After initViews this is never null, because a null or empty list from Preference is replaced
     * with a new empty list. Later size() and get() calls rely on that.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * True while the list is in selection mode. It is passed to each new LocationListAdapter, so a
     * rebuilt adapter keeps the current mode.
     */
    private boolean editMode = false;
    private boolean currentLocationEnabled = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Set by any add, delete or toggle change. When true, onBack and onDayClick put
     * KEY_ADDRESS_LIST_BE_CHANGED into the result intent.
     */
    private boolean addressListChanged = false;

    /**
     * Refuses to close while there would be nothing to show. With no stored address list, or an
     * empty in-memory list, and current location off, it only shows a toast. Otherwise it returns
     * RESULT_OK, adds the change marker when addressListChanged is set, and plays the slide-back
     * animation.
     */
    private void onBack() {
        boolean curLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context());
        if (((Preference.getAddressList(context()) == null) || (addresses != null && addresses.size() == 0)) && !curLocation) {
            Toast.makeText(context(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            if (addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        }
    }

    /**
     * Does nothing when already editing. Otherwise it swaps the edit icon for the delete icon and
     * puts the adapter into selection mode, creating the adapter first if none exists, then
     * redraws all rows.
     */
    private void enterEditMode() {
        if (!editMode) {
            editMode = true;
            editIcon.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.VISIBLE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            
            if (adapter == null) {
                adapter = new LocationListAdapter(this, addresses, editMode, this, this);
                myLocationList.setAdapter(adapter);
            } else {
                adapter.setSelectionMode(editMode);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Must run after setContentView, since every view is looked up here. The toggle state and text
     * color come from KEY_CURRENT_LOCATION before the listener is attached, so the initial
     * setChecked neither writes the preference back nor marks the list as changed.
     */
    private void initViews() {
        addresses = Preference.getAddressList(this);

        if (addresses == null || (addresses != null && addresses.size() == 0)) {
            addresses = new ArrayList<>();
        }

        toolbar = findViewById(R.id.toolbar_edit);
        bannerLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editIcon = findViewById(R.id.iv_edit_location);
        deleteIcon = findViewById(R.id.iv_delete_location);
        myLocationList = findViewById(R.id.rv_my_location);
        adapter = new LocationListAdapter(this, addresses, editMode, this, this);

        LinearLayoutManager llm = new LinearLayoutManager(context(), LinearLayoutManager.VERTICAL, false);
        myLocationList.setLayoutManager(llm);
        myLocationList.setItemAnimator(new DefaultItemAnimator());
        myLocationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        deleteIcon.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Initialize current location toggle from preferences
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context());
        currentLocationToggle.setChecked(currentLocationEnabled);

        // Set initial text color based on current state
        TextView autoDetectionText = findViewById(R.id.auto_detection_text);
        if (currentLocationEnabled) {
            autoDetectionText.setTextColor(0xFFFFFFFF);
        } else {
            autoDetectionText.setTextColor(0xFF000000);
        }

        // Set up current location toggle listener
        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any flip counts as a change to the location set, even one that turns it back to
                // its original state.
                addressListChanged = true;
                
                if (isChecked) {
                    // Enable current location
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
                    currentLocationEnabled = true;
                    autoDetectionText.setTextColor(0xFFFFFFFF);
                } else {
                    // Disable current location
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context());
                    currentLocationEnabled = false;
                    autoDetectionText.setTextColor(0xFF000000);
                }

                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, 3);
                WeatherUtils.onLocationsChanged(context());
                // Start notification service if enabled
                startNotificationServiceIfNeeded();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
            }
        });

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty selection, the delete icon becomes a way out of edit mode rather
                // than a delete.
                if (adapter != null) {
                    if (adapter.isSelectionEmpty()) {
                        // If no items are selected, exit edit mode
                        editMode = false;
                        deleteIcon.setVisibility(View.GONE);
                        editIcon.setVisibility(View.VISIBLE);
                        adapter.setSelectionMode(false);
                    } else {
                        // With something selected, the deletion itself is left to the adapter.
                        adapter.confirmDelete(0);
                    }
                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the one onActivityResult checks before reloading the list.
                startActivityForResult(intent, 115);
            }
        });

        // Edit mode is offered only while there is an address to delete.
        editIcon.setVisibility(addresses.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void loadBanner() {
        // Called only from onCreate, when the banner flag is on and a network connection exists.
        AdHelper.showBanner(bannerLayout, AdRegistry.myLocationBannerId);
    }

    /**
     * Helper method to start the NotificationService if the setting is enabled
     */
    private void startNotificationServiceIfNeeded() {
        boolean isOngoingEnabled = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isOngoingEnabled) {
            Intent serviceIntent = new Intent(this, NotificationService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Routes this BaseActivity callback to onBack, so the empty-list rule applies here too.
     */
    @Override
    public synchronized void onBackRequested() {
        onBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the location search counts; a cancelled search leaves the
        // list untouched.
        if (resultCode == RESULT_OK && requestCode == 115) {
            addressListChanged = true;
            addresses = Preference.getAddressList(this);
            if (addresses == null || (addresses != null && addresses.size() == 0)) {
                addresses = new ArrayList<>();
            }
            // Selections are copied from the old adapter into the new one, so adding a location
            // while in edit mode keeps what the user had ticked.
            List<String> selectedAddresses = new ArrayList<>();
            if (adapter != null) {
                selectedAddresses = adapter.getSelectedAddresses();
            }
            // A new adapter is built over the reloaded list with the current editMode, rather than
            // updating the old one.
            adapter = new LocationListAdapter(this, addresses, editMode, this, this);
            adapter.setSelectedAddresses(selectedAddresses);
            myLocationList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Icon state follows the list. Both icons are hidden when it is empty; otherwise the
            // icon for the current mode is shown.
            if (addresses == null || (addresses != null && addresses.size() == 0)) {
                editIcon.setVisibility(View.GONE);
                deleteIcon.setVisibility(View.GONE);
            } else {
                (editMode ? deleteIcon : editIcon).setVisibility(View.VISIBLE);
            }
            WeatherUtils.onLocationsChanged(context());
            // Start notification service if enabled
            startNotificationServiceIfNeeded();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before initViews, because the toggle listener passes this field to
        // saveKeyWeatherDataCurAllChange.
        context = this;
        setContentView(R.layout.activity_history_location);

        // Add padding for edge-to-edge
        try {
            // Makes the status bar transparent and draws behind it, then pads main_view by the
            // status bar height so the toolbar is not covered. Any exception is printed and
            // ignored, leaving the default window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(Color.TRANSPARENT);
                RelativeLayout mainView = findViewById(R.id.main_view);
                mainView.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        initViews();

        // No ad is requested when the banner flag is off or there is no network connection.
        if (FeatureFlags.bannerEnabled && UtilsLib.isNetworkConnect(context())) {
            loadBanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDataChanged() {
        // Outside edit mode the list and adapter stay as they are. In edit mode both are reloaded
        // from Preference, and the previous selection is not carried over.
        if (editMode) {
            addresses = Preference.getAddressList(context());
            if (addresses == null || (addresses != null && addresses.size() == 0)) {
                this.addresses = new ArrayList<>();
            }
            adapter = new LocationListAdapter(this, this.addresses, editMode, this, this);
            myLocationList.setAdapter(adapter);
        }
        addressListChanged = true;

        // When the last address is gone, both icons are hidden, so edit mode cannot be entered
        // with nothing to delete.
        if (this.addresses.size() == 0) {
            editIcon.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
        }
        
        // Same follow-up as after adding a location in onActivityResult
        WeatherUtils.onLocationsChanged(context());
        // Start notification service if enabled
        startNotificationServiceIfNeeded();
    }

    /**
     * Only taps on a row's ll_my_location view close the screen. The position indexes addresses,
     * the same list the adapter was built over. The chosen formatted address, plus the change
     * marker if anything changed, goes back with RESULT_OK.
     */
    @Override
    public void onDayClick(View view, int position, boolean selected) {
        if (view.getId() == R.id.ll_my_location) {
            Intent intent = new Intent();
            if (addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            intent.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
