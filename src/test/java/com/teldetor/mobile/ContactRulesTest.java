/*
 * Unit checks of the rules the contact jobs use: phone and e-mail validation, phone normalisation,
 * grouping into folders, filtering and checking in the adapter, and the contacts database upgrade.
 * They run under Robolectric without the back office that AppTestCase starts.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules the contact jobs rest on: numbers and e-mails, folders, search and checking, storage. */
@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {

    /**
     * The login doubles as the e-mail address.
     */
    private static Contact contact(String name, String folder, String login, String phone) {
        return new Contact(login, name, folder, login, phone, "Technician", "", Contact.STATUS_LOGGEDIN, true);
    }

    @Test
    public void phoneNumbersAndEmails() {
        assertTrue(Utils.isPhoneNumberValid("0612345678"));
        assertTrue(Utils.isPhoneNumberValid("+33612345678"));
        assertTrue(Utils.isPhoneNumberValid("0033612345678"));
        assertTrue(Utils.isPhoneNumberValid("+4915112345678"));
        // This number differs from the valid 06 number only in its prefix and has the same count
        // of digits.
        assertFalse("08 numbers are refused", Utils.isPhoneNumberValid("0812345678"));
        assertFalse(Utils.isPhoneNumberValid("+33812345678"));
        // Nine digits are refused, and so are spaced digits. Empty and null give false rather than
        // throwing.
        assertFalse(Utils.isPhoneNumberValid("061234567"));
        assertFalse(Utils.isPhoneNumberValid("06 12 34 56 78"));
        assertFalse(Utils.isPhoneNumberValid(""));
        assertFalse(Utils.isPhoneNumberValid(null));

        // A national 06 number gets +33 in place of its leading 0. An international number is kept
        // as it is, and an invalid one comes back unchanged.
        assertEquals("+33612345678", Utils.fixPhoneNumber("0612345678"));
        assertEquals("+33612345678", Utils.fixPhoneNumber("+33612345678"));
        assertEquals("061234567", Utils.fixPhoneNumber("061234567"));

        assertTrue(Utils.isEmailValid("tech.one@teldetor.test"));
        // An address is invalid if it has upper-case letters or a domain without a dot.
        assertFalse(Utils.isEmailValid("Tech@teldetor.test"));
        assertFalse(Utils.isEmailValid("tech@teldetor"));
        assertFalse(Utils.isEmailValid(null));
    }

    @Test
    public void foldersGroupSearchAndChecking() {
        Contacts contacts = new Contacts();
        contacts.add(contact("Zoe", "experts", "zoe@t.test", "0611111111"));
        contacts.add(contact("Dupont", "Office", "dupont@t.test", "0622222222"));
        contacts.add(contact("Adam", "Experts", "adam@t.test", "0633333333"));
        contacts.add(contact("Durand", "Office", "durand@t.test", "0644444444"));
        // experts and Experts end up in one folder named experts. The test expects Office first,
        // and within a folder contacts ordered by name, with Adam before Zoe.
        Folders folders = contacts.toFolders();
        assertEquals(2, folders.size());
        assertEquals("Office", folders.get(0).getName());
        assertEquals("experts", folders.get(1).getName());
        assertEquals("Adam", folders.get(1).getContacts().get(0).getName());

        FoldersAdapter adapter = new FoldersAdapter(RuntimeEnvironment.getApplication(), folders);
        // Filtering runs off the UI thread, so the test idles the looper and waits. du matches
        // Dupont and Durand, both in Office.
        adapter.getFilter().filter("du");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        AppTestCase.waitFor("du", () -> adapter.getGroupCount() == 1 && adapter.getChildrenCount(0) == 2);
        adapter.getFilter().filter("dup");
        AppTestCase.waitFor("dup", () -> adapter.getChildrenCount(0) == 1);
        // Checks Dupont, the only match for dup, and his folder in the full list becomes expanded.
        adapter.setClicked(0, 0);
        assertTrue("checking expands the folder in the full list", folders.get(0).isExpanded());
        // The ad filter shows only experts, yet getCheckedContacts still returns Dupont even
        // though he is hidden.
        adapter.getFilter().filter("ad");
        AppTestCase.waitFor("ad from the full list", () -> adapter.getGroupCount() == 1 && "experts".equals(((Folder) adapter.getGroup(0)).getName()));
        assertTrue("a hidden checked contact still counts", adapter.hasCheckedContacts());
        assertEquals("Dupont", adapter.getCheckedContacts().get(0).getName());

        Folders reloaded = new Contacts().toFolders();
        // A reloaded list with an upper-case OFFICE folder. The filter is cleared first so the
        // adapter shows both folders again.
        reloaded.add(new Folder("OFFICE"));
        adapter.getFilter().filter("");
        AppTestCase.waitFor("the full list", () -> adapter.getGroupCount() == 2);
        // updateFolders carries the expanded state over to the folder with the same name, ignoring
        // case.
        adapter.updateFolders(reloaded);
        assertTrue("expansion passes to the same folder, ignoring case", reloaded.get(0).isExpanded());
    }

    @Test
    public void databaseUpgradeFromVersionOneKeepsContacts() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("contacts.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Builds a version 1 contact table holding one row with id 7. Opening it through
        // ContactsHelper runs the upgrade.
        old.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phonenumber TEXT, email TEXT, calls INTEGER);");
        old.execSQL("INSERT INTO contact (_id, name, phonenumber, email, calls) VALUES (7, 'Plumber', '0612121212', 'p@t.test', 3);");
        old.setVersion(1);
        old.close();

        ContactsHelper helper = new ContactsHelper(RuntimeEnvironment.getApplication());
        Contacts contacts = Contacts.fromCursor(helper.getContactCursor());
        assertEquals(1, contacts.size());
        Contact plumber = contacts.get(0);
        assertEquals(7, plumber.getId());
        assertEquals("Plumber", plumber.getName());
        assertEquals("0612121212", plumber.getPhoneNumber());
        // The upgrade keeps the id, name and number, and gives the row an empty login.
        assertEquals("", plumber.getLogin());

        plumber.setName("Electrician");
        assertTrue(helper.setContact(plumber));
        Cursor cursor = helper.getContactCursor();
        assertTrue(cursor.moveToNext());
        // After setContact, column 1 holds the new name and column 5 reads 0.
        assertEquals("Electrician", cursor.getString(1));
        assertEquals(0, cursor.getInt(5));
        cursor.close();
        // deleteContact reports whether a row was removed: true the first time, and false once id
        // 7 is gone.
        assertTrue(helper.deleteContact(7));
        assertFalse(helper.deleteContact(7));
        helper.closeDatabase();
    }
}
