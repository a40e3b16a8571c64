/*
 * Feeds a list of search-result Address entries to an AdapterView, showing each formatted address
 * in an item_search_location row. getView reuses convertView when one is given. The looked-up
 * child views are kept in a SearchViewHolder stored as the view's tag, so findViewById runs only
 * when a row is first inflated. A tap on a row reports its position to the listener.
 */
package com.caltavo.weather.forecast.radar.pro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.weather.ItemClickListener;

import java.util.ArrayList;

public class LocationSearchAdapter extends BaseAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();
    private ItemClickListener listener;
    private Context context;
    public class SearchViewHolder{
        TextView addressText;
        LinearLayout itemLayout;
    }

    public LocationSearchAdapter(Context context,ArrayList<Address> addresses,ItemClickListener listener){
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id, so an id names a position rather than a particular
        // address.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        if(convertView == null){
            holder = new SearchViewHolder();
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.item_search_location, null);
            holder.addressText = convertView.findViewById(R.id.tv_info_location_search);
            holder.itemLayout = convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        }else{
            holder = (SearchViewHolder)convertView.getTag();
        }
        final Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());

        // The click handler is replaced on every call so that a recycled row reports its new
        // position. The listener is called without a check and must be non-null.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDayClick(view,position,false);
            }
        });

        return convertView;
    }
}
