/*
 * Checks the Twilio phone path from a logged-in contacts screen through the BasicPhone singleton.
 * After log-in, the back office's validation code for the number must appear in an alert dialog. A
 * one-number call then toggles the speaker and hang-up views with the connection, and a two-number
 * call lets a named conference be joined with both numbers as participants. The test also forces a
 * disconnect with an error to check that the audio mode returns to normal. Finally it expires the
 * capability token to check that joining logs in first. Every step reuses the same contacts list,
 * so their order matters.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.twilio.client.Connection;
import com.twilio.client.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: phone audio through Twilio. */
public class PhoneAudioJobTest extends AppTestCase {

    @Test
    public void tokenValidationCodeCallsAndButtons() {
        ContactsConfiguration welcome = loggedIn(ContactsConfiguration.class);

        // The token carries a validation code, shown in a dialog
        waitFor("the validation code", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && backOffice.validationCodes.containsKey("+33612345678"));
        // The code is read from the back office only after the wait, so the dialog text is
        // compared with the code actually issued.
        String code = backOffice.validationCodes.get("+33612345678");
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains(code));
        assertTrue(BasicPhone.sInstance.isLogged());

        // A call to a phone number: speaker and hang-up follow the connection
        View speaker = welcome.findViewById(R.id.speaker);
        View hangUp = welcome.findViewById(R.id.hang_up);
        assertEquals(View.GONE, hangUp.getVisibility());
        Contacts contacts = new Contacts();
        // The number is in national form; the Twilio log check below expects it sent as
        // +33698765432, so 0698765432 loses its leading 0 and gains +33.
        contacts.add(new Contact("", "Plumber", "", "", "0698765432", "", "", Contact.STATUS_LOGGEDIN, true));
        welcome.twilioCall(contacts);
        // Both conditions are polled together, so the speaker check runs only once the connection
        // is up and the buttons have switched.
        waitFor("the phone call", () -> BasicPhone.sInstance.isConnected() && hangUp.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, speaker.getVisibility());
        assertTrue(ShadowLog.getLogsForTag("Twilio").stream().anyMatch(l -> l.msg.contains("PhoneNumber=+33698765432")));

        hangUp.performClick();
        waitFor("the hang-up", () -> hangUp.getVisibility() == View.GONE);
        assertEquals(View.GONE, speaker.getVisibility());
        // Hanging up must leave the connection DISCONNECTED, not merely hide the buttons.
        assertEquals(Connection.State.DISCONNECTED, BasicPhone.sInstance.getConnectionState());

        // Several numbers: a conference with them as participants
        contacts.add(new Contact("", "Expert", "", "", "+33611111111", "", "", Contact.STATUS_LOGGEDIN, true));
        // The list now holds two numbers and the plumber stays first, which is the participant
        // order expected below.
        welcome.twilioCall(contacts);
        // The conference name is set on the singleton before joinConference, which takes it from
        // there.
        BasicPhone.sInstance.setConferenceName("room_1");
        BasicPhone.sInstance.joinConference();
        waitFor("the conference", () -> BasicPhone.sInstance.isConnected() && backOffice.conferences.containsKey("room_1"));
        assertEquals(java.util.Arrays.asList("+33698765432", "+33611111111"), backOffice.conferences.get("room_1"));

        // The call ends on an error: the audio is no longer in call
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // MODE_IN_COMMUNICATION is the mode held while the conference is connected; the error
        // below must reset it.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // onDisconnected is called directly with the live connection from the private mConnection
        // field and an error. No idle follows, so the mode reset must happen synchronously inside
        // this call.
        BasicPhone.sInstance.onDisconnected(ReflectionHelpers.getField(BasicPhone.sInstance, "mConnection"), 31003, "Connection lost");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // With an expired token the log-in runs first, then the conference is joined
        Device device = ReflectionHelpers.getField(BasicPhone.sInstance, "mDevice");
        // Replacing the device's token with one marked expires=1 makes the next joinConference
        // need a fresh log-in before it can join.
        device.updateCapabilityToken("expires=1;scope=incoming,outgoing");
        BasicPhone.sInstance.setConferenceName("room_2");
        BasicPhone.sInstance.joinConference();
        waitFor("the conference after the log-in", () -> BasicPhone.sInstance.isConnected() && backOffice.conferences.containsKey("room_2"));
        // The same two participants appear, so the contacts from the earlier call are reused for
        // room_2.
        assertEquals(java.util.Arrays.asList("+33698765432", "+33611111111"), backOffice.conferences.get("room_2"));
    }
}
