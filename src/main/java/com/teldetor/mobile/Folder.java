/*
 * A named group of contacts with an expanded flag, ordered by name. Contacts.toFolders creates one
 * Folder per distinct folder name and fills it through addContact.
 */
package com.teldetor.mobile;

import java.util.Collections;

public class Folder implements Comparable<Folder> {

    private String mName;
    private Contacts mContacts;
    private boolean mExpanded;

    public Folder(String name) {
        mName = name;
        mContacts = new Contacts();
        mExpanded = false;
    }

    public Folder(String name, Contacts contacts) {
        mName = name;
        // Keeps the given list itself, so later changes to either one are seen by both.
        mContacts = contacts;
        mExpanded = false;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Contacts getContacts() {
        return mContacts;
    }

    public void setContacts(Contacts contacts) {
        mContacts = contacts;
    }

    public void addContact(Contact contact) {
        mContacts.add(contact);
    }

    public boolean isEmpty() {
        return mContacts.size() == 0;
    }


    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    public int compareTo(Folder another) {
        // Throws when this folder's name is null. The comparison is case-sensitive, so "Zeta"
        // sorts before "alpha".
        if (this.mName == null) {
            throw new IllegalArgumentException();
        }
        return mName.compareTo(another.mName);
    }

    public void sortContacts() {
        // Sorts in place, in the order given by Contact's compareTo.
        Collections.sort(mContacts);
    }
}
