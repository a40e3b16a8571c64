/*
 * FrameLayout base that, when built from a BaseActivity context, keeps that activity and calls its
 * onBaseViewAttached hook; with any other context, getBaseActivity returns null.
 */
package com.caltavo.weather.forecast.radar.pro.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseCustomView extends FrameLayout implements ActivityBoundView {

    private BaseActivity baseActivity;

    public BaseCustomView(Context context) {
        super(context);
        attachToActivity(context);
    }

    private void attachToActivity(Context context) {

        if (context instanceof BaseActivity){
            this.baseActivity = (BaseActivity) context;
            this.baseActivity.onBaseViewAttached();
        }
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }
}
