/*
 * Checks that the welcome screen's phone-number dialog keeps an unknown number after the back
 * office refuses it. Checks the login dialog in two modes: in e-mail mode OK stays disabled until
 * the username is valid, and in phone mode a valid number logs in. Success shows the number field
 * and a "ready" message.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: an unknown number is refused; the login dialog in its phone and e-mail modes. */
public class LoginDialogJobTest extends AppTestCase {

    @Test
    public void unknownNumberIsRefusedThenLoginDialogLogsIn() {
        VisioActivity welcome = launch(VisioActivity.class);
        // Launching with no login asks for a phone number first.
        waitFor("the phone number dialog", () -> ShadowDialog.getLatestDialog() instanceof PhoneNumberDialog);
        PhoneNumberDialog phoneDialog = (PhoneNumberDialog) ShadowDialog.getLatestDialog();
        ((EditText) phoneDialog.findViewById(R.id.phone_number)).setText("0611111111");
        phoneDialog.findViewById(R.id.ok).performClick();

        // A refusal shows as a login request for that number while the dialog stays open.
        waitFor("the refusal", () -> backOffice.requests.stream().anyMatch(r -> r.contains("cmd=login&user=0611111111")) && phoneDialog.isShowing());
        // The refused number stays in the field so it can be corrected.
        assertEquals("0611111111", ((EditText) phoneDialog.findViewById(R.id.phone_number)).getText().toString());

        // E-mail mode: the login and password fields
        welcome.showDialog(WelcomeActivity.DIALOG_LOGIN);
        // idle() lets the dialog show before it is fetched as the latest one.
        idle();
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.username)).setText("not an e-mail");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        // OK stays disabled while the username is not an e-mail, even though a password is
        // present.
        assertFalse(login.findViewById(R.id.ok).isEnabled());
        ((EditText) login.findViewById(R.id.username)).setText(LOGIN);
        assertTrue(login.findViewById(R.id.ok).isEnabled());
        login.findViewById(R.id.ok).performClick();
        assertFalse(login.isShowing());
        // Accepting the e-mail login closes the dialog and shows the login on the screen.
        assertEquals("Login: " + LOGIN, text(welcome, R.id.login));
        // This screen logs in by the dialog's phone number, which is refused and asked for again
        waitFor("the number asked again", () -> ShadowDialog.getLatestDialog() instanceof PhoneNumberDialog);

        // Phone mode: a valid number logs in by phone
        welcome.showDialog(WelcomeActivity.DIALOG_LOGIN);
        idle();
        login = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.phone_number)).setText(PHONE);
        login.findViewById(R.id.ok).performClick();
        // After a phone login, the screen shows its number field and waits for the back office to
        // report the ready state.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.phone_number).getVisibility());
        waitFor("the ready message", () -> text(welcome, R.id.message).contains("is ready"));
        assertTrue(backOffice.requests.stream().anyMatch(r -> r.contains("cmd=login&user=" + PHONE)));
    }
}
