/*
 * Lists saved Address entries in item_location rows and works in two modes. In normal mode each
 * row shows a delete icon, and a tap on the row goes to itemListener with its position. A
 * confirmed delete then removes that one address from the list and from Preference storage by
 * index. In selection mode the icon is hidden, and a tap toggles the row's formatted address in
 * selectedAddresses and highlights it. A confirmed delete then removes every selected address from
 * storage by that string. Each storage change is followed by changeListener.onDataChanged.
 */
package com.caltavo.weather.forecast.radar.pro.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.database.Preference;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.weather.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder>{
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address strings rather than positions, so two entries with the same text are
     * selected together.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private boolean selectionMode = false;
    private ItemClickListener itemListener;
    private Context context;
    /**
     * Called after every deletion without a null check, so it must be non-null.
     */
    private LocationChangeListener changeListener;

    public LocationListAdapter(Context context,ArrayList<Address> addresses,boolean selectionMode,ItemClickListener listener,LocationChangeListener changeListener){
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.itemListener = listener;
        this.changeListener = changeListener;
    }
    public interface LocationChangeListener{
        void onDataChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public LocationListAdapter.LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(itemView);
    }

    private void deleteSelected(){
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context,selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        changeListener.onDataChanged();
    }

    private void removeLocation(final int position){
        // The in-memory list and storage are updated by the same index, so both must hold the
        // addresses in the same order.
        addresses.remove(position);
        Preference.removeDataBase(context,position);

        notifyItemRemoved(position);
        // Click handlers capture their position at bind time, so the rows after the removed one
        // are rebound to pick up their shifted positions. For example, removing row 1 of 4 makes
        // the old row 2 report position 1.
        notifyItemRangeChanged(position,addresses.size());
        changeListener.onDataChanged();
    }

    /**
     * Returns the live list, so a caller's changes affect which rows show as selected.
     */
    public List<String> getSelectedAddresses(){
        return selectedAddresses;
    }

    /**
     * Replaces the list reference without redrawing any rows.
     */
    public void setSelectedAddresses(List<String> addresses){
        selectedAddresses = addresses;
    }
    public boolean isSelectionEmpty(){
        return selectedAddresses.isEmpty();
    }
    /**
     * Switching in either direction empties the selection and rebinds every row, so icons and
     * highlights match the new mode.
     */
    public void setSelectionMode(boolean mode){
        selectionMode = mode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, final int position) {
        // setup root layout

        holder.rootLayout.setBackgroundColor(Color.parseColor("#00000000"));
        if(selectionMode){
            holder.deleteIcon.setVisibility(View.GONE);
            if(selectedAddresses.contains(addresses.get(position).getFormatted_address())){
                holder.rootLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        }else{
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }

        holder.addressText.setText(addresses.get(position).getFormatted_address());

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(position);
            }
        });

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectionMode){
                    toggleSelection(addresses.get(position).getFormatted_address());
                }else{
                    // itemListener is called without a null check, so it must be given whenever
                    // rows can be tapped outside selection mode.
                    itemListener.onDayClick(view,position,false);
                }
            }
        });

    }

    private void toggleSelection(String address){
        if(selectedAddresses.contains(address)){
            selectedAddresses.remove(address);
        }else{
            selectedAddresses.add(address);
        }
        notifyDataSetChanged();
    }

    /**
     * In selection mode the positive button deletes the whole selection and ignores position;
     * otherwise it removes only the row at position. Cancel just dismisses the dialog.
     */
    public void confirmDelete(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(selectionMode){
                    deleteSelected();
                }else{
                    removeLocation(position);
                }
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteIcon;
        private LinearLayout rootLayout;

        public LocationViewHolder(View itemView){
            super(itemView);
            addressText = itemView.findViewById(R.id.tvInfoLocation);
            deleteIcon = itemView.findViewById(R.id.ivDelete);
            rootLayout = itemView.findViewById(R.id.ll_my_location);
        }
    }
}
