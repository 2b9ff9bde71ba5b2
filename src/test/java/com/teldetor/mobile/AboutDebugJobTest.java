/*
 * Walks through the about screen and the debug screen hidden behind it. It checks the version,
 * build and package lines and the licence list, then the countdown toasts from tapping the icon.
 * Finally it sends the logs to the back office and checks that sending is refused once the client
 * is offline.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** Job 12: the about screen, and the debug screen behind five taps on the icon. */
public class AboutDebugJobTest extends AppTestCase {

    @Test
    public void aboutShowsVersionsAndFiveTapsOpenDebugThatSendsLogs() throws Exception {
        VisioActivity welcome = loggedIn();
        welcome.findViewById(R.id.about).performClick();
        AboutActivity about = started(welcome, AboutActivity.class);
        assertEquals("Version 1.4.1122", text(about, R.id.dialog_about_app_version));
        assertEquals("Built on 2016-11-22", text(about, R.id.dialog_about_app_build_date));
        assertEquals("Package com.teldetor.mobile", text(about, R.id.dialog_about_app_package));
        assertTrue(text(about, R.id.dialog_about_twilio_version).startsWith("Twilio Client "));
        // The licence text fills in later, so the test waits for one name before checking all
        // five.
        waitFor("the licences", () -> text(about, R.id.licenses).contains("XVID"));
        for (String license : new String[] {"BOOST", "OPENSSL", "SPEEX", "X264", "XVID"})
            assertTrue(license, text(about, R.id.licenses).contains(license));

        // Four taps count down from 4 to 1, and at 1 the toast switches to the singular "tap".
        for (int i = 4; i > 0; i--) {
            about.findViewById(R.id.dialog_about_icon).performClick();
            assertEquals(i + (i == 1 ? " more tap" : " more taps") + " to open the debug screen", ShadowToast.getTextOfLatestToast());
        }
        // The fifth tap starts the debug screen.
        about.findViewById(R.id.dialog_about_icon).performClick();
        DebugActivity debug = started(about, DebugActivity.class);
        waitFor("the last log", () -> text(debug, R.id.content).contains("Connected to localhost:5000 as " + LOGIN));

        debug.findViewById(R.id.send).performClick();
        // This wait allows 30 seconds, longer than the default 20.
        waitFor("the uploaded logs", 30000, () -> backOffice.outbox().length() > 0);
        String outbox = new String(Files.readAllBytes(backOffice.outbox().toPath()));
        // Expects one batch line for the user, with an empty e-mail list and a single visio-*.log
        // file, ending in a newline.
        assertTrue(outbox, outbox.matches("batch=\\d+ user=" + LOGIN + " emails= files=visio-.*\\.log\\n"));

        // Once the client reports it is offline, Send shows a toast instead of uploading.
        WebClient.sInstance.setConnected(false);
        debug.findViewById(R.id.send).performClick();
        assertEquals("Not connected: the logs cannot be sent.", ShadowToast.getTextOfLatestToast());
    }
}
