/*
 * A list of folders of contacts that sorts the folders and then each folder's contacts, and
 * gathers or detects checked contacts across every folder, in folder order.
 */
package com.teldetor.mobile;

import java.util.ArrayList;
import java.util.Collections;

public class Folders extends ArrayList<Folder> {

	private static final long serialVersionUID = 3L;

	public Folders() {
	}

	// Sort the folders, then their contact lists
	public void sort() {
		Collections.sort(this);
		for (Folder folder : this) {
			folder.sortContacts();
		}
	}

	public Contacts getCheckedContacts() {
		Contacts res = new Contacts();
		for (Folder folder : this) {
			Contacts contacts = folder.getContacts();
			for (Contact contact : contacts) {
				if (contact.isChecked()) {
					res.add(contact);
				}
			}
		}
		return res;
	}

	/**
	 * This stops at the first checked contact it finds and builds no list, unlike
	 * getCheckedContacts.
	 */
	public boolean hasCheckedContacts() {
		for (Folder folder : this) {
			Contacts contacts = folder.getContacts();
			for (Contact contact : contacts) {
				if (contact.isChecked()) {
					return true;
				}
			}
		}
		return false;
	}
}
