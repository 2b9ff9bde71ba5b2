/*
 * Launches the welcome screen with no saved phone number and drives the phone number dialog. A
 * number that is too short is refused, with the error shown and the dialog kept open; then PHONE
 * is accepted. The test then checks that accepting logs in with the back office, connects the
 * native video client with LOGIN to localhost:5000, reports the device ID as imei and saves the
 * number in the default preferences.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: with no saved number the phone number dialog registers the phone and logs in. */
public class RegisterJobTest extends AppTestCase {

    @Test
    public void phoneNumberDialogRegistersAndLogsIn() {
        // The device ID is set before launch because the device information sent after log-in is
        // expected to carry it as imei.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        VisioActivity welcome = launch(VisioActivity.class);
        waitFor("the phone number dialog", () -> ShadowDialog.getLatestDialog() instanceof PhoneNumberDialog);
        PhoneNumberDialog dialog = (PhoneNumberDialog) ShadowDialog.getLatestDialog();

        ((EditText) dialog.findViewById(R.id.phone_number)).setText("12345");
        dialog.findViewById(R.id.ok).performClick();
        // A refused number leaves the error view visible and the dialog open for another try.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.error).getVisibility());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.phone_number)).setText(PHONE);
        dialog.findViewById(R.id.ok).performClick();
        // A valid number closes the dialog and updates the screen at once, before any back-office
        // answer.
        assertTrue(!dialog.isShowing());
        assertEquals("Your phone number: " + PHONE, text(welcome, R.id.phone_number));

        waitFor("the ready message", () -> text(welcome, R.id.message).contains("is ready"));
        assertTrue(backOffice.requests.stream().anyMatch(r -> r.contains("?cmd=login&user=" + PHONE)));
        // LOGIN and the server address are read from the native client shadow, which records what
        // the app connected with.
        assertEquals(LOGIN, ShadowVisioClientNative.connectedLogin());
        assertEquals("localhost:5000", ShadowVisioClientNative.server());
        waitFor("the device information", () -> "356938035643809".equals(backOffice.account(PHONE).device.get("imei")));
        waitFor("the saved number", () -> PHONE.equals(PreferenceManager.getDefaultSharedPreferences(app).getString("preference_phone_number", null)));
    }
}
