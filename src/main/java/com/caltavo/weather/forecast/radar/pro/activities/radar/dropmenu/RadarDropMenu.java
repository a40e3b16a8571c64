/*
 * Builds the radar-type picker: it inflates the menu layout, loads the available types and the
 * stored choice, and shows them in a two-column grid through RadarTypeAdapter. The menu registers
 * itself as that adapter's click listener, so a tap comes back to onTypeSelected. That method
 * stores the new type in preferences, moves the highlight and then notifies the outer
 * RadarTypeListener. The radarTypes list is shared with the adapter, and the preference store
 * keeps the selection across instances.
 */
package com.caltavo.weather.forecast.radar.pro.activities.radar.dropmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.activities.radar.adapter.RadarTypeAdapter;
import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.radar.RadarType;
import com.caltavo.weather.forecast.radar.pro.utils.radar.RadarTypeRepository;
import com.caltavo.weather.forecast.radar.pro.base.BaseCustomView;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenu extends BaseCustomView implements OnRadarTypeClickListener {

    private com.caltavo.weather.forecast.radar.pro.activities.radar.RadarTypeListener listener;
    private RecyclerView recyclerView;
    private RadarTypeAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so loadRadarTypes fills it in place instead
     * of replacing it.
     */
    private List<RadarType> radarTypes = new ArrayList<>();
    private String selectedType = "";
    private Context context;
    private View menuView;

    public RadarDropMenu(Context context, com.caltavo.weather.forecast.radar.pro.activities.radar.RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        // Runs after context is assigned because inflation and loading both read that field.
        init();
    }

    private void loadRadarTypes() {
        // Clearing first keeps repeated loads from duplicating entries in the shared list.
        radarTypes.clear();
        radarTypes.addAll(RadarTypeRepository.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // Fall back to the first radar type when none is stored yet
        if (selectedType.isEmpty()) {
            // Assumes the repository returns at least one type; the default is saved so later
            // reads find a stored value.
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    protected void setupRecycler() {
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
        recyclerView = menuView.findViewById(R.id.rv_drop_menu);
        // Two columns, so types fill the grid row by row; for example, four types form two rows.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);
    }

    /**
     * Order matters: menuView must exist before setupRecycler looks up rv_drop_menu, and
     * selectedType must be loaded before the adapter receives it.
     */
    public void init() {
        menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(menuView);
        loadRadarTypes();
        setupRecycler();
    }

    @Override
    public void onTypeSelected(RadarType type) {
        // Without a connection the tap is ignored with a toast, leaving the stored type, the
        // highlight and the outer listener untouched.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        selectedType = type.type;
        // The preference is written before the outer callback, so a read of the stored type during
        // that callback returns the new value.
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        listener.onRadarTypeSelected(type);
    }
}
