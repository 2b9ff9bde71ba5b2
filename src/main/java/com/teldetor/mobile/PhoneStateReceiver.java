package com.teldetor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

/**
 * Registered by WelcomeActivity while it runs: an incoming call rings silently and its
 * notification is not passed on, and outgoing calls are stopped.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            Log.w("Outgoing call to " + getResultData() + " stopped");
            // A null number cancels the call
            setResultData(null);
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            Log.i("Incoming call silenced");
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }
}
