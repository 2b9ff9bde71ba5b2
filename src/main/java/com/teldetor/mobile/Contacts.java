/*
 * Holds a list of Contact objects that can be passed between Android components as a Parcel, and
 * can be built from an array or a database cursor. writeToParcel writes the list, and the Parcel
 * constructor, reached through CREATOR, reads it back in the same order. The list can sort itself,
 * copy fields onto the entry whose login matches, clear every check mark, and group its entries
 * into Folders by each contact's folder name.
 */
package com.teldetor.mobile;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Contacts extends ArrayList<Contact> implements Parcelable, Serializable {

    private static final long serialVersionUID = 2L;

    public static final Parcelable.Creator<Contacts> CREATOR
            = new Parcelable.Creator<Contacts>() {

        public Contacts createFromParcel(Parcel in) {
            return new Contacts(in);
        }

        public Contacts[] newArray(int size) {
            return new Contacts[size];
        }
    };

    public Contacts() {
    }

    public Contacts(Parcel in) {
        // readList fills this list with the entries writeToParcel wrote, and it needs Contact's
        // class loader to rebuild each Contact.
        in.readList(this, Contact.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this);
    }

    public void sort() {
        // Collections.sort needs Contact to be Comparable, so the order comes from Contact's
        // compareTo.
        Collections.sort(this);
    }

    public void updateContact(Contact contact) {
        for (Contact c : this) {
            // Logins are matched without regard to case, and only the first match is updated. If
            // no login matches, the list is left unchanged. Folder, id and check state are not
            // copied.
            if (c.getLogin().equalsIgnoreCase(contact.getLogin())) {
                c.setName(contact.getName());
                c.setEmail(contact.getEmail());
                c.setPhoneNumber(contact.getPhoneNumber());
                c.setFunction(contact.getFunction());
                c.setDescription(contact.getDescription());
                c.setStatus(contact.getStatus());
                c.setTwilio(contact.getTwilio());
                break;
            }
        }
    }

    public static Contacts fromArray(Contact[] contacts) {
        Contacts res = new Contacts();
        if (contacts != null) {
            // A null array gives an empty list rather than an error.
            Collections.addAll(res, contacts);
        }
        return res;
    }

    public static Contacts fromCursor(Cursor cursor) {
        Contacts contacts = new Contacts();
        // Reads from the cursor's current position to the end, so a cursor that was already moved
        // skips the rows before it.
        while (cursor.moveToNext()) {
            Contact contact = Contact.fromCursor(cursor);
            contacts.add(contact);
        }
        // The cursor is closed here, so callers must not use it afterwards.
        cursor.close();
        return contacts;
    }

    public Folders toFolders() {
        Folders folders = new Folders();
        for (Contact contact : this) {
            Folder tmp = null;
            // Linear search with a case-insensitive name match. For example, contacts in "Work"
            // and then "work" share one folder, named "Work" after the first contact seen.
            for (Folder folder : folders) {
                if (folder.getName().equalsIgnoreCase(contact.getFolder())) {
                    tmp = folder;
                    break;
                }
            }
            if (tmp == null) {
                tmp = new Folder(contact.getFolder());
                folders.add(tmp);
            }
            tmp.addContact(contact);
        }
        // Only the folders are sorted. Contacts inside each folder keep this list's order.
        folders.sort();
        return folders;
    }

    public void uncheckAll() {
        for (Contact contact : this) {
            if (contact.isChecked()) {
                contact.setChecked(false);
            }
        }
    }
}
