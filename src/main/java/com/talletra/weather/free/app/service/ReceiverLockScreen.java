/*
 * Reacts to system broadcasts by restarting the lock-screen service when the screen turns on or
 * the device finishes booting, and otherwise asks the app to refresh the lock screen. The phone's
 * call state, read only while the permission is held, blocks the restart during a ringing or
 * active call.
 */
package com.talletra.weather.free.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.talletra.weather.free.app.utils.LockScreenManager;
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.talletra.weather.free.app.database.PreferenceHelper;
import com.utility.DebugLog;

/**
 * Receiver lock screen
 */
public class ReceiverLockScreen extends BroadcastReceiver {

    /**
     * Call-state flags kept on the receiver instance; without phone permission they keep their
     * earlier values, which start as false.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (LockScreenManager.getInstance().hasPhonePermission(context)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telephony.getCallState();
            switch (callState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    // Answering a ringing call clears isRinging, so from then on only isOffHook
                    // blocks the restart.
                    isOffHook = true;
                    isRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                    break;
            }
        }

        // The restart needs all five conditions: network, a screen-on or boot broadcast, no
        // ringing, no active call, and the lock-screen setting on.
        if (WeatherUtils.isNetworkConnected(context)
                && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED))
                && !isOffHook && !isRinging &&
                PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent lockIntent = new Intent(context, LockScreen.class);
                context.stopService(lockIntent);
                lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockIntent);
            } catch (Exception ex) {
                // A failure to stop or start the service is only logged, and no refresh follows.
                DebugLog.loge(ex);
            }
        } else {
            // Every other broadcast, or a blocked restart, ends here instead.
            WeatherUtils.refreshLockScreen(context);
        }
    }
}
