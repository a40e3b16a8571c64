/*
 * Checks under Robolectric that the manifest's application object is a BaseApplication, that
 * BaseApplication.getInstance() returns that same object, and that it hands out one request queue.
 */
package com.caltavo.weather.forecast.radar.pro.network;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The process starts as Android would start it: the manifest's application with its request queue. */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void manifestApplicationIsBaseApplicationWithRequestQueue() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        assertSame(app, BaseApplication.getInstance());
        assertNotNull(BaseApplication.getInstance().getRequestQueue());
        // Two calls must give back the same queue object, so the queue is built once and then
        // reused rather than rebuilt on each call.
        assertSame(BaseApplication.getInstance().getRequestQueue(), BaseApplication.getInstance().getRequestQueue());
    }
}
