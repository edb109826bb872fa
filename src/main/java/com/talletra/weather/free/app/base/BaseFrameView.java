/*
 * Frame layout base that links itself to a BaseActivity context at construction and calls its
 * onBaseInit hook.
 */
package com.talletra.weather.free.app.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameView extends FrameLayout implements FrameView {

    private BaseActivity activity;

    public BaseFrameView(Context context) {
        super(context);
        // Runs inside each subclass's super call, before any subclass field is assigned.
        bindActivity(context);
    }

    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
            activity.onBaseInit();
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    protected abstract void loadData();
}
