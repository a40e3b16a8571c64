/*
 * Handles the search flow from input to saved place. The search button or the keyboard's search
 * action calls search(), which checks the trimmed text and the network, shows the progress bar and
 * sends one request. onSuccess acts only when the reply's message equals the current query, and
 * refills the results list that the adapter displays. Tapping a row appends that place to the
 * stored addresses and closes the screen with RESULT_OK.
 */
package com.caltavo.weather.forecast.radar.pro.activities;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.adapters.LocationSearchAdapter;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.network.NetworkRequester;
import com.caltavo.weather.forecast.radar.pro.network.RequestCallback;
import com.caltavo.weather.forecast.radar.pro.network.RequestType;
import com.caltavo.weather.forecast.radar.pro.network.WeatherApiUrls;
import com.caltavo.weather.forecast.radar.pro.weather.ItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.UtilsLib;

import java.util.ArrayList;

/**
 * Finds places by name through the proxy's geocoding request. The picked place is added to the
 * saved addresses and RESULT_OK tells MyLocationActivity (request 115) to reload them.
 */
public class SearchLocationActivity extends AppCompatActivity implements ItemClickListener, RequestCallback {
    private EditText searchText;
    private ProgressBar progressBar;
    private TextView noResultText;
    private LocationSearchAdapter adapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place. Assigning a new
     * list here would leave the adapter showing the old one.
     */
    private ArrayList<Address> results = new ArrayList<>();
    /** The name last searched for; replies to older searches are dropped. */
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);

        Toolbar toolbar = findViewById(R.id.toolbar_search);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        searchText = findViewById(R.id.et_search_location);
        progressBar = findViewById(R.id.pb_search_location);
        noResultText = findViewById(R.id.tv_no_location_found);
        // Passing this as the listener routes row taps to onDayClick.
        adapter = new LocationSearchAdapter(this, results, this);
        ((ListView) findViewById(R.id.lv_search_location)).setAdapter(adapter);

        findViewById(R.id.btn_search_location).setOnClickListener(v -> search());
        // Returning true consumes only the search action; other editor actions return false and
        // keep their default handling.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
    }

    private void search() {
        // The query is stored before the checks, so even an empty or offline attempt makes older
        // replies stale. For example, after searching "Paris" and then searching with an empty
        // field, the "Paris" reply no longer matches "" and is dropped.
        query = searchText.getText().toString().trim();
        if (query.isEmpty()) {
            UtilsLib.showToast(this, getString(R.string.lbl_enter_location_name));
            return;
        }
        if (!UtilsLib.isNetworkConnect(this)) {
            UtilsLib.showToast(this, getString(R.string.network_not_found));
            return;
        }
        // The "no result" label from the previous search is hidden while the new request runs.
        noResultText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        new NetworkRequester().requestWithTypeAndTag(WeatherApiUrls.getAddressGeocodeUrl(query),
                "SEARCH_LOCATION", true, this, RequestType.ADDRESS_DETAILS, query);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String message) {
        // For a "Rome" search followed by a "Paris" search, the late "Rome" reply is ignored. The
        // progress bar stays visible until the "Paris" reply arrives.
        if (!query.equals(message)) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        // Clearing happens before parsing, so a reply that fails to parse leaves an empty list and
        // shows the "no result" label.
        results.clear();
        try {
            // Geocoding results carry formatted_address and geometry.location, the fields of Address.
            JsonObject json = new Gson().fromJson(response, JsonObject.class);
            ArrayList<Address> found = new Gson().fromJson(json.get("results"),
                    new TypeToken<ArrayList<Address>>() {
                    }.getType());
            // A reply without "results" yields null here. addAll then throws, and the catch leaves
            // the list empty.
            results.addAll(found);
        } catch (Exception ignored) {
        }
        adapter.notifyDataSetChanged();
        noResultText.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(RequestType requestType, int code, String errorMessage) {
        // On an error the previous results stay on screen; only the progress bar is hidden.
        progressBar.setVisibility(View.GONE);
        UtilsLib.showToast(this, getString(R.string.network_not_found));
    }

    @Override
    public void onDayClick(View view, int position, boolean selected) {
        // This is null when nothing was ever saved, so a new list is started.
        ArrayList<Address> addresses = Preference.getAddressList(this);
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        // The position indexes results, the list the adapter shows, so the row and the saved place
        // match.
        addresses.add(results.get(position));
        Preference.saveAddressList(this, addresses);
        // The result is set before finish so that the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
