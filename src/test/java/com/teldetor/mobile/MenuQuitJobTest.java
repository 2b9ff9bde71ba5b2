/*
 * Opens the menu of a logged-in welcome screen with contacts enabled and picks Contacts, Settings
 * and About in turn, checking the activity each one starts. Then it picks Quit. The activity
 * finishes, and once its lifecycle is run to destroy, the engine, Twilio and the phone login are
 * down and the two clients are not both connected.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.twilio.client.Twilio;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: the welcome menu opens its screens; Quit finishes and disconnects everything. */
public class MenuQuitJobTest extends AppTestCase {

    /**
     * Opens the menu and clicks each item whose text equals the entry; with no match nothing is
     * clicked, and the assertion that follows fails.
     */
    private void choose(WelcomeActivity welcome, String entry) {
        welcome.findViewById(R.id.menu).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(entry))
                shadowOf(menu).clickOnItem(i);
    }

    @Test
    public void menuEntriesOpenTheirScreensAndQuitDisconnects() {
        // This configuration turns contacts on, which the Contacts entry needs.
        ContactsConfiguration welcome = loggedIn(ContactsConfiguration.class);
        waitFor("Twilio", () -> BasicPhone.sInstance.isLogged());

        choose(welcome, "Contacts");
        assertEquals(ContactsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        choose(welcome, "Settings");
        assertEquals(VisioPreferenceActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        choose(welcome, "About");
        assertEquals(AboutActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        choose(welcome, "Quit");
        assertTrue(welcome.isFinishing());
        // Finishing alone does not run the later lifecycle steps under Robolectric, so the
        // controller drives pause, stop and destroy.
        welcomeController.pause().stop().destroy();
        waitFor("the disconnected engine", () -> !VisioClientNative.sInstance.isInitialized());
        assertFalse(Twilio.isInitialized());
        assertFalse(BasicPhone.sInstance.isLogged());
        // The check passes as long as at least one of the two clients is disconnected.
        assertFalse(WebClient.sInstance.isConnected() && VisioClient.sInstance.isConnected());
    }
}
