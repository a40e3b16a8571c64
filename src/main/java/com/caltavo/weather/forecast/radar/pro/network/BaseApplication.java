/*
 * Application subclass that records itself as a static instance, owns a lazily built Volley queue
 * and holds a process-wide cache flag. onCreate unregisters and then re-registers the widget
 * clock, each step in its own try so one failure does not skip the other. LocationDetector and
 * WeatherRequester reach the queue through getInstance().getRequestQueue() to cancel tagged
 * requests.
 */
package com.caltavo.weather.forecast.radar.pro.network;

import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.caltavo.weather.forecast.radar.pro.widgets.WidgetStateStore;

public class BaseApplication extends MultiDexApplication {
	public static final String TAG = BaseApplication.class.getSimpleName();
	private RequestQueue requestQueue;
	private static BaseApplication instance;

	/**
	 * Process-wide flag, changed only through disableCache and enableCache. It is true only while
	 * MainActivity is resumed, so a process started by an alarm or a widget begins with it off.
	 */
	private static boolean cacheEnabled = false;
	
	public static void disableCache() {
		cacheEnabled = false;
	}
	
	public static void enableCache() {
		cacheEnabled = true;
	}
	
	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * Synchronized so concurrent first calls share one object; normally onCreate has already
	 * stored the running application here.
	 */
	public static synchronized BaseApplication getInstance() {
		if (instance == null) {
			instance = new BaseApplication();
		}
		return instance;
	}

    /**
     * Built on first use from the application context and then reused, so every tagged request
     * shares one queue and cancelAll by tag reaches all of them.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this.getApplicationContext());
        }
        return requestQueue;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		MultiDex.install(this);
        try {
            // Clears any earlier clock registration before registering again.
            WidgetStateStore.unregisterClock(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WidgetStateStore.registerClock(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks the VM for a collection; the runtime may ignore the hint.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * TextUtils.isEmpty treats null as empty too, so a null tag also becomes TAG, and such
     * requests can still be cancelled together.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

}
