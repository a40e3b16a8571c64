package com.caltavo.weather.forecast.radar.pro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.adapters.HourlyForecastAdapter;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataHour;

import java.util.ArrayList;

/**
 * The hourly list of one place, opened from a weather page ("more hours" or an hour tap) with
 * the page's hours in KEY_HOURLY, its time zone, its offset in ms and the address name.
 */
public class CurrentWeatherFragment extends BaseWeatherFragment {
    private ListView hourList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_list, container, false);
        hourList = rootView.findViewById(R.id.lv_detail);
        ((TextView) rootView.findViewById(R.id.tv_detail_address))
                .setText(getArguments().getString("KEY_ADDRESS_NAME"));
        // The pager and its options stay hidden until MainActivity's back shows them again.
        mainActivity.setHomeBackgroundRes(mainActivity.getBackgroundRes());
        refreshData();
        return rootView;
    }

    /**
     * Rebinds the rows, so they follow the current unit and time settings.
     */
    @SuppressWarnings("unchecked")
    public void refreshData() {
        if (hourList == null) {
            return;
        }
        Bundle args = getArguments();
        hourList.setAdapter(new HourlyForecastAdapter(getActivity(),
                (ArrayList<DataHour>) args.getSerializable("KEY_HOURLY"), args.getString("KEY_TIMEZONE"),
                args.getInt("KEY_OFFSET"), isFahrenheit(), isKmDistance(), is12HourFormat()));
    }
}
