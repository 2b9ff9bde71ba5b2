/*
 * Runs the contacts job end to end. It covers an early contact update, folders built from server
 * and device contacts, search and checking, adding a contact, and then the video call and the
 * mailed link. Results between screens are handed over by hand with receiveResult.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 9: calling or e-mailing contacts from the server and the device. */
public class CallContactsJobTest extends AppTestCase {

    @Test
    public void checkedContactsAreCalledAndMailed() {
        // A contact update that comes before any contact is listed waits for the list
        assertTrue(VisioClient.sInstance.getContacts().isEmpty());
        // A contact update reaches a fresh screen before any contact list exists, and
        // handleMessage must still return true.
        Message update = Message.obtain(null, 20);
        update.getData().putParcelable("contact", new Contact("boss@teldetor.test", "Boss", "", "", "", "", "", Contact.STATUS_LOGGEDIN, false));
        assertTrue(Robolectric.buildActivity(CallContactsActivity.class).setup().get().handleMessage(update));

        ShadowVisioClientNative.serverContacts(
                new Contact("expert@teldetor.test", "Expert", "Experts", "expert@teldetor.test", "+33698765432", "Boiler", "", Contact.STATUS_LOGGEDIN, true),
                new Contact("boss@teldetor.test", "Boss", "Office", "boss@teldetor.test", "+33611111111", "Manager", "", Contact.STATUS_LOGGEDIN, false));
        // A device contact with no login, stored through ContactsHelper before the welcome screen
        // starts.
        Contact local = new Contact("", "Neighbour", "", "neighbour@mail.test", "0622222222", "", "", Contact.STATUS_LOGGEDIN, true);
        new ContactsHelper(app).addContact(local);
        ContactsConfiguration welcome = loggedIn(ContactsConfiguration.class);

        welcome.findViewById(R.id.reply).performClick();
        // peek leaves the intent queued so started can still take it below. The test keeps this
        // intent to route the contacts screen's result back later.
        Intent intent = shadowOf(welcome).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra("canCall", false));
        CallContactsActivity contacts = started(welcome, CallContactsActivity.class);
        waitFor("the contacts", () -> contacts.findViewById(R.id.search).getVisibility() == View.VISIBLE);
        ExpandableListView list = contacts.findViewById(android.R.id.list);
        FoldersAdapter adapter = (FoldersAdapter) list.getExpandableListAdapter();
        // Two server folders plus Local contacts, which comes last at index 2.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Local contacts", ((Folder) adapter.getGroup(2)).getName());
        // Call stays disabled until a contact is checked.
        assertFalse(contacts.findViewById(R.id.call).isEnabled());

        // Search narrows the folders to the matching contacts
        ((EditText) contacts.findViewById(R.id.search)).setText("boil");
        // The search matches Expert's "Boiler" field rather than only names, which leaves a single
        // folder.
        waitFor("the search", () -> adapter.getGroupCount() == 1);
        assertEquals("Expert", adapter.getChild(0, 0).toString());
        // Checking the first child of the filtered list enables both Call and Send e-mail.
        contacts.onChildClick(list, null, 0, 0, 0);
        assertTrue(contacts.findViewById(R.id.call).isEnabled());
        assertTrue(contacts.findViewById(R.id.send_email).isEnabled());
        ((EditText) contacts.findViewById(R.id.search)).setText("");
        waitFor("the full list", () -> adapter.getGroupCount() == 3);

        // A contact added from here is stored and listed
        contacts.findViewById(R.id.add_contact).performClick();
        Intent edit = shadowOf(contacts).getNextStartedActivity();
        Intent added = new Intent().putExtra("contact", (android.os.Parcelable) new Contact("", "Zed", "", "", "0633333333", "", "", 0, true));
        // Feeds back the edit screen's result as if it returned Zed, then waits for the local
        // folder to hold two contacts.
        shadowOf(contacts).receiveResult(edit, Activity.RESULT_OK, added);
        waitFor("the added contact", () -> ((FoldersAdapter) list.getExpandableListAdapter()).getChildrenCount(2) == 2);
        contacts.onChildClick(list, null, 2, 0, 0);

        contacts.findViewById(R.id.call).performClick();
        assertTrue(contacts.isFinishing());
        // Robolectric does not deliver this result itself, so the contacts screen's result code
        // and intent are passed to the welcome screen here.
        shadowOf(welcome).receiveResult(intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

        waitFor("the video call", () -> ShadowVisioClientNative.calls.containsAll(java.util.Arrays.asList("expert@teldetor.test")));
        // The link is mailed to both checked addresses, with each @ encoded as %40.
        waitFor("the e-mailed link", () -> backOffice.requests.stream().anyMatch(r -> r.contains("cmd=email_rtmp_link&emails[]=expert%40teldetor.test&emails[]=neighbour%40mail.test")));
    }
}
