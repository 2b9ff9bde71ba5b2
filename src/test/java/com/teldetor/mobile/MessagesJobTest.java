/*
 * Drives two back-office message kinds end to end on a logged-in welcome screen. A display message
 * must open a web dialog that loads its URL, and a coords message must open the GPS dialog while
 * no provider is on. The first two messages must each come back to the back office as a clear
 * request carrying their id. The coords part then walks the dialog's buttons in order: cancelling
 * releases the dialog held by the location manager, the positive button opens location settings
 * without closing it, and the neutral button posts the coordinates once a GPS fix exists.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: messages from the back office. */
public class MessagesJobTest extends AppTestCase {

    @Test
    public void displayAndCoordsMessagesAreHandledAndCleared() {
        VisioActivity welcome = loggedIn();

        // queueMessage returns the message id, which is kept so the clear request for this exact
        // message can be found among all logged requests.
        int display = backOffice.queueMessage(PHONE, "display", "http://localhost/notice.html");
        waitFor("the web dialog", () -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals("http://localhost/notice.html", shadowOf(web).getLastLoadedUrl());
        // Matching on the id, not just on cmd=clear, stops a clear for some other message from
        // ending the wait.
        waitFor("the cleared display", () -> backOffice.requests.stream().anyMatch(r -> r.contains("cmd=clear&message=" + display)));
        ((Dialog) ShadowDialog.getLatestDialog()).dismiss();

        // No location provider is on: the GPS dialog asks for one
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A coords message carries no URL, so null is passed as its payload.
        int coords = backOffice.queueMessage(PHONE, "coords", null);
        waitFor("the GPS dialog", () -> ShadowDialog.getLatestDialog() instanceof GpsDialog);
        waitFor("the cleared coords", () -> backOffice.requests.stream().anyMatch(r -> r.contains("cmd=clear&message=" + coords)));

        // Back closes the dialog and the location manager lets it go
        GpsDialog dialog = (GpsDialog) ShadowDialog.getLatestDialog();
        dialog.cancel();
        idle();
        // The singleton's private mDialog field is read by reflection; null shows the manager
        // dropped its reference on cancel, which the next step relies on.
        assertNull(ReflectionHelpers.getField(GpsManager.sInstance, "mDialog"));

        // Asked again, the settings button opens the location settings; the dialog stays for OK
        backOffice.queueMessage(PHONE, "coords", null);
        // The cancelled dialog may still be the latest one, so the wait is for a different
        // instance rather than for any GpsDialog.
        waitFor("the GPS dialog again", () -> ShadowDialog.getLatestDialog() != dialog);
        GpsDialog again = (GpsDialog) ShadowDialog.getLatestDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity pops the intent the welcome activity started, which must be the
        // system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
        assertTrue(again.isShowing());

        // Once the user turned it on, OK sends the location
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 45.75 and 4.85 are the values the checks below look for, both in the account record and
        // as lat and long in the cmd=coords request.
        fix.setLatitude(45.75);
        fix.setLongitude(4.85);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // No location update is fed to the manager, so the position the check expects is the last
        // known fix set above.
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("the coordinates", () -> backOffice.account(PHONE).coords.contains("45.75,4.85"));
        assertTrue(backOffice.requests.stream().anyMatch(r -> r.contains("cmd=coords&lat=45.75&long=4.85")));
    }
}
