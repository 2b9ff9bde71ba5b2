/*
 * Checks that a logged-in welcome screen silences the ringer, cancels an outgoing call, and
 * silences it again on an incoming ring, and that quitting and destroying the screen restores the
 * normal ringer.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Test;

/** Job 14: phone calls while the welcome screen runs. */
public class PhoneCallsJobTest extends AppTestCase {

    @Test
    public void ringerIsSilencedAndOutgoingCallsStopped() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts at normal, so silent mode after log-in can only come from the app.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        VisioActivity welcome = loggedIn();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // A one-element array lets the anonymous receiver store its result; the "unset" start
        // tells a receiver that never ran apart from one that read null.
        String[] result = {"unset"};
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, 0, "0698765432", null);
        idle();
        // Null result data means a receiver earlier in the ordered broadcast cleared the dialled
        // 0698765432, which is how an outgoing call is cancelled.
        assertNull(result[0]);

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The ringer is set back to normal first, so silent afterwards proves the ringing
        // broadcast itself was handled.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        welcome.quit();
        welcomeController.pause().stop().destroy();
        // The normal mode is back by the time the screen has been destroyed.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
