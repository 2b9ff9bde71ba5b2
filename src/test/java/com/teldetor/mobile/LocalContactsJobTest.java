/*
 * Walks one contact through the contacts list: it is added, then renamed with a new number, then
 * deleted after a confirmation. Each change goes through EditContactActivity, whose result is
 * handed back to the list by hand. The test waits on the list adapter before each check.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: local contacts, added, edited and deleted. */
public class LocalContactsJobTest extends AppTestCase {

    /** A long-press menu item on the given row. */
    private static RoboMenuItem menuItem(int id, final int position) {
        // onContextItemSelected reads the row from getMenuInfo, so this item returns adapter info
        // with no view and with the position used as both position and id.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /**
     * Takes the editor the list started, fills it in and confirms it, then passes its result code
     * and intent back to the list. Under Robolectric a finished activity's result is not delivered
     * on its own.
     */
    private void edit(ContactsActivity contacts, String name, String phone) {
        EditContactActivity edit = started(contacts, EditContactActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        ((EditText) edit.findViewById(R.id.phone_number)).setText(phone);
        edit.findViewById(R.id.ok).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(contacts).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void contactIsAddedEditedAndDeleted() {
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        ListView list = contacts.getListView();
        // The adapter is only checked once it exists, so the counts below never read a null
        // adapter.
        waitFor("the empty list", () -> list.getAdapter() != null);

        contacts.findViewById(R.id.add_contact).performClick();
        edit(contacts, "Plumber", "0612121212");
        waitFor("the new contact", () -> list.getAdapter().getCount() == 1);
        assertEquals("Plumber", ((Contact) list.getAdapter().getItem(0)).getName());

        // A true return means the list handled the edit entry for row 0 and opened the editor on
        // it.
        assertTrue(contacts.onContextItemSelected(menuItem(R.id.edit, 0)));
        edit(contacts, "Electrician", "0613131313");
        waitFor("the edited contact", () -> "Electrician".equals(((Contact) list.getAdapter().getItem(0)).getName()));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("0613131313", ((Contact) list.getAdapter().getItem(0)).getPhoneNumber());

        assertTrue(contacts.onContextItemSelected(menuItem(R.id.delete, 0)));
        // Delete first asks through a ConfirmDialog; the row goes only after the positive button
        // is clicked.
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the empty list", () -> list.getAdapter().getCount() == 0);
        // The list's own result code stays cancelled through all of these edits.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(contacts).getResultCode());
    }
}
