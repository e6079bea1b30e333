/*
 * Watches call-state broadcasts. On each return to idle, it turns the call that just ended into a
 * CallInfo, which MessageManager checks on the SDK executor.
 */
package com.belrefen.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belrefen.model.CallInfo;

/**
 * Follows the phone's call state and, when a call ends, runs a message check carrying the call if
 * the settings enable calls of its direction.
 */
public final class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * These fields are static, so the last state and the direction persist across broadcasts only
     * while the process lives.
     */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    private static boolean incoming;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            incoming = false;
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null) {
            return;
        }
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            incoming = true;
        }
        // A call ends on any step to idle from ringing or off-hook. Ringing then idle is a missed
        // incoming call, and off-hook then idle ends a call of either direction.
        boolean ended = TelephonyManager.EXTRA_STATE_IDLE.equals(state) && !TelephonyManager.EXTRA_STATE_IDLE.equals(lastState);
        lastState = state;
        if (ended) {
            AppComponents.initialize(context.getApplicationContext());
            final AppComponents sdk = AppComponents.getInstance();
            final CallInfo callInfo = new CallInfo(incoming);
            // Reset so that the next call counts as outgoing unless ringing is seen.
            incoming = false;
            if (callInfo.incoming ? sdk.settings.SdkIncomingCallEnabled : sdk.settings.SdkOutgoingCallEnabled) {
                sdk.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        sdk.messageManager.onCallEnded(callInfo);
                        // Alarms are set again only once the SDK has started.
                        if (sdk.isStarted()) {
                            sdk.messageManager.scheduleAlarms();
                        }
                    }
                });
            }
        }
    }
}
