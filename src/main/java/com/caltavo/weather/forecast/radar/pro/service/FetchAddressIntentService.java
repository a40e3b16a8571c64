/*
 * Turns a Location from the starting intent into an address string and returns it through the
 * ResultReceiver passed in the same intent, with code 0 for an address and 1 for none. It asks the
 * platform Geocoder for one address first. When that yields nothing or fails, it falls back to a
 * place cached by CountryTracker for the same coordinates rounded to four decimals. Each Geocoder
 * result is saved back into that cache, and either the full or the short form of the name is sent,
 * depending on the full-address setting.
 */
package com.caltavo.weather.forecast.radar.pro.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.caltavo.weather.forecast.radar.pro.utils.CountryTracker;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Set from each intent before a result is sent; sendResult uses it for every reply, including
     * those from lookupAddress.
     */
    protected ResultReceiver receiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    private void lookupAddress(Location location) {
        // Coordinates are rounded to at most four decimals, so 37.774929 becomes 37.7749; places
        // are saved in the same format, which lets this lookup find them.
        DecimalFormat df = new DecimalFormat("#.####");
        GeoPlace place = CountryTracker.findPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
        if(place != null) {
            if(!WeatherUtils.isFullAddressEnabled(this)) {
                sendResult(0, place.short_address_name);
            } else {
                sendResult(0, place.full_address_name);
            }
        } else {
            // Code 1 tells the caller nothing was found; LocationService then falls back to a
            // network reverse-geocode.
            sendResult(1, "No address found");
        }
    }

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message instead.
     *
     * This service calls this method from the default worker thread with the intent that started
     * the service. When this method returns, the service automatically stops.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Location location;
        try {
            // A bad or missing extra ends the work without any reply to the receiver.
            location = intent.getParcelableExtra("com.caltavo.weather.forecast.radar.pro" +
                    ".LOCATION_DATA_EXTRA");
        } catch (Exception e) {
            return;
        }

        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            receiver = intent.getParcelableExtra("com.caltavo.weather.forecast.radar.pro" +
                    ".RECEIVER");
            List<android.location.Address> addresses = null;
            try {
                // An IOException or out-of-range coordinates leave addresses null, which sends the
                // work down the cache fallback below.
                addresses = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        1); // get just a single address.
            } catch (IOException | IllegalArgumentException ioException) {

            }

            DecimalFormat df = new DecimalFormat("#.####");

            // Handle case where no address was found.
            if (addresses == null || addresses.size() == 0) {
                lookupAddress(location);
            } else {
                android.location.Address address = addresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<String>();
                ArrayList<String> region = new ArrayList<String>();

                try {
                    // Fetch the address lines using getAddressLine,
                    // join them, and send them to the receiver.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        // Address lines run from index 0 to getMaxAddressLineIndex inclusive; a
                        // failure keeps whatever lines were read so far.
                        addressFragments.add(address.getAddressLine(i));
                    }
                } catch (Exception e) {

                }

                if(addressFragments.size() > 2) {
                    region.add(addressFragments.get(addressFragments.size()-2));
                    region.add(addressFragments.get(addressFragments.size()-1));
                }

                String info = TextUtils.join(", ", addressFragments);
                String shortName = TextUtils.join(", ", region);

                if (!WeatherUtils.isFullAddressEnabled(this)) {
                    sendResult(0, shortName);
                } else {
                    sendResult(0, info);
                }

                // The result is cached with the same four-decimal coordinates that lookupAddress
                // searches by.
                GeoPlace place = new GeoPlace();
                place.latitude = df.format(location.getLatitude());
                place.longitude = df.format(location.getLongitude());
                place.full_address_name = info;
                place.short_address_name = shortName;
                CountryTracker.savePlace(this, place);
            }
        }catch(Exception e){
            // Any failure in the Geocoder path falls back to the cache; if that also fails, the
            // receiver gets no reply.
            try {
                lookupAddress(location);
            } catch (Exception ignored) {

            }
        }

    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void sendResult(int resultCode, String message) {
        // The message goes under RESULT_DATA_KEY, which AddressResultTask reads back.
        Bundle bundle = new Bundle();
        bundle.putString("com.caltavo.weather.forecast.radar.pro.RESULT_DATA_KEY", message);

        receiver.send(resultCode, bundle);
    }
}
