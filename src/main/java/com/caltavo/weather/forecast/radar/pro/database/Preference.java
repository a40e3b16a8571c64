package com.caltavo.weather.forecast.radar.pro.database;

import android.content.Context;

import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The addresses the user saved, in display order, stored as one JSON list among the settings.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /** The saved addresses; null when none were ever saved. */
    @SuppressWarnings("unchecked")
    public static ArrayList<Address> getAddressList(Context context) {
        return (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {}.getType(), context);
    }

    public static void saveAddressList(Context context, ArrayList<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    /** Removes every saved address with this formatted address. */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            return;
        }
        for (int i = addresses.size() - 1; i >= 0; i--) {
            String name = addresses.get(i).getFormatted_address();
            if (name != null && name.equals(formattedAddress)) {
                addresses.remove(i);
            }
        }
        saveAddressList(context, addresses);
    }

    /** Removes the saved address at this index of getAddressList. */
    public static void removeDataBase(Context context, int index) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null || index < 0 || index >= addresses.size()) {
            return;
        }
        addresses.remove(index);
        saveAddressList(context, addresses);
    }
}
