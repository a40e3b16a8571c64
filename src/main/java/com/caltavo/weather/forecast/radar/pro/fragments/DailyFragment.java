package com.caltavo.weather.forecast.radar.pro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.adapters.WeatherDetailsAdapter;
import com.caltavo.weather.forecast.radar.pro.models.weather.DataDay;

import java.util.ArrayList;

/**
 * The daily list of one place, opened from a weather page ("more days") with the page's days in
 * KEY_DAY, its time zone, its offset in ms and the address name.
 */
public class DailyFragment extends BaseWeatherFragment {
    private ListView dayList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_list, container, false);
        dayList = rootView.findViewById(R.id.lv_detail);
        ((TextView) rootView.findViewById(R.id.tv_detail_address))
                .setText(getArguments().getString("KEY_ADDRESS_NAME"));
        // The pager and its options stay hidden until MainActivity's back shows them again.
        mainActivity.setHomeBackgroundRes(mainActivity.getBackgroundRes());
        refreshData();
        return rootView;
    }

    /**
     * Rebinds the rows, so they follow the current unit settings.
     */
    @SuppressWarnings("unchecked")
    public void refreshData() {
        if (dayList == null) {
            return;
        }
        Bundle args = getArguments();
        dayList.setAdapter(new WeatherDetailsAdapter(getActivity(),
                (ArrayList<DataDay>) args.getSerializable("KEY_DAY"), args.getString("KEY_TIMEZONE"),
                args.getInt("KEY_OFFSET"), isFahrenheit(), true, false));
    }
}
