/*
 * Hides the soft keyboard when a touch ends outside the focused text field, forwards activity
 * results to fragments and keeps a loading dialog. Between onCreate and onDestroy the activity is
 * registered with TemperatureRefresher and DistanceRefresher. The unit-change hooks are empty
 * defaults that subclasses can override.
 */
package com.talletra.weather.free.app.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.weather.listener.current.CurrentWeatherListener;
import com.talletra.weather.free.app.weather.listener.daily.DailyWeatherListener;
import com.talletra.weather.free.app.weather.WeatherAds.DistanceRefresher;
import com.talletra.weather.free.app.weather.WeatherAds.TemperatureRefresher;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity
        implements ActivityView,
        CurrentWeatherListener,
        DailyWeatherListener {

    private ProgressDialog progressDialog;
    private MaterialDialog loadingDialog;


    /**
     * hide keyboard if touch outside of keyboard area
     */

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch, so the check applies when a text field had focus as the
        // touch arrived. It is read again after dispatch because the touch may have moved it.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            if (w == null) return ret;
            int[] scrcoords = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns the screen point into w's parent coordinates. For example, with left 20, right
            // 220 and w on screen at x 100, a tap at raw x 50 gives 50 + 20 − 100 = −30. That is
            // left of 20, so the keyboard is hidden.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            // Checked only on ACTION_UP, so earlier events of the same gesture never hide the
            // keyboard.
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom()))  {
                // Any exception while hiding is ignored, so the touch result is still returned.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow()
                            .getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                }

            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLoadingDialog();
        // Each register here has a matching unregister in onDestroy.
        TemperatureRefresher.register(this);
        DistanceRefresher.register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        // Null entries are skipped, and fragments receive the result before the activity's own
        // handling. An activity with no fragments gets a null list.
        if (fragments != null)
        for (Fragment fragment : fragments) {
            // Each non-null fragment gets every result whatever the requestCode, so fragments must
            // pick out their own codes.
            if(fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initLoadingDialog() {
        loadingDialog= WeatherUtils.createLoadingDialog(this);
    }

    /**
     * Empty hook that BaseFrameView calls when it is constructed with this activity as its
     * context.
     */
    public void onBaseInit() {
    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onDistanceUnitChanged() {

    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try{
                loadingDialog.dismiss();
            }catch (Exception ex){

            }

        }
    }

    public Context getActivityContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before their fields are nulled, since the null checks in
        // hideProgress and dismissLoading would otherwise skip them.
        hideProgress();
        dismissLoading();
        loadingDialog = null;
        progressDialog = null;
        TemperatureRefresher.unregister(this);
        DistanceRefresher.unregister(this);
        super.onDestroy();
    }




}
