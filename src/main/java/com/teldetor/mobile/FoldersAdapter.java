/*
 * Feeds an expandable list with folders as groups and their contacts as children, and filters the
 * list by keywords. mOriginalFolders holds the full set and mFolders the set on screen. Filtering
 * swaps mFolders for trimmed folder copies that hold the same Contact objects, so a contact
 * checked in a filtered view is checked in the full set too. Expanded state lives on each Folder
 * and is copied by name into the full set. updateFolders replaces both lists and carries expanded
 * flags over by name.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class FoldersAdapter extends BaseExpandableListAdapter implements Filterable {
	private Folders mFolders;
	/**
	 * The shown list and this one are the same object until a filter publishes a new list.
	 */
	private Folders mOriginalFolders;
	private LayoutInflater mInflater;
	private String mKeywords;
	/**
	 * The last constraint filtered, used to tell whether the new keywords only narrow the previous
	 * search.
	 */
	private String mPreviousKeywords;
	private FoldersFilter mFilter;
	/**
	 * Only stored and read back through setListenExpanded and getListenExpanded.
	 */
	private boolean mListenExpanded;
	
	public FoldersAdapter(Context context, Folders folders) {
		super();
		mFolders = folders;
		mOriginalFolders = folders;
		mInflater = LayoutInflater.from(context);
		mFilter = new FoldersFilter();
		mListenExpanded = true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mFolders.get(groupPosition).getContacts().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View rowView = convertView;
		Holder holder;
		// A recycled row already carries its Holder as a tag, so findViewById runs only when a row
		// is first inflated.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.visio_contacts_item,  parent, false);
			holder = new Holder();
			holder.contact = (CheckBox) rowView.findViewById(R.id.contact);
			holder.twilio = (ImageView) rowView.findViewById(R.id.twilio);
			holder.email = (ImageView) rowView.findViewById(R.id.email);
			holder.visio = (ImageView) rowView.findViewById(R.id.visio);
			rowView.setTag(holder);
		} else {
			holder = (Holder) rowView.getTag();
		}
		Contact contact = (Contact) getChild(groupPosition, childPosition);
		holder.contact.setText(contact.getName());
		holder.contact.setChecked(contact.isChecked());

		// Twilio needs the contact's flag plus either a valid login email or a valid phone number.
		boolean isTwilio = contact.getTwilio() && (Utils.isEmailValid(contact.getLogin()) ||
				Utils.isPhoneNumberValid(contact.getPhoneNumber()));
		boolean isEmail = Utils.isEmailValid(contact.getEmail());
		// Visio needs a valid login email and any status other than logged out.
		boolean isVisio = Utils.isEmailValid(contact.getLogin()) && contact.getStatus() != Contact.STATUS_LOGGEDOUT;
		// Unavailable actions stay on screen but are disabled, so every row keeps the same layout.
		holder.twilio.setEnabled(isTwilio);
		holder.email.setEnabled(isEmail);
		holder.visio.setEnabled(isVisio);

		return rowView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mFolders.get(groupPosition).getContacts().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mFolders.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mFolders.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.visio_folders_item, parent, false);
		}
		TextView tv = (TextView) rowView;
		Folder folder = (Folder) getGroup(groupPosition);
		tv.setText(folder.getName());

		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which change when a filter drops folders.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Toggles the contact. Checking it also expands its folder, while unchecking leaves the folder
	 * as it is.
	 */
	public void setClicked(int groupPosition, int childPosition) {
		Contact contact = (Contact) getChild(groupPosition, childPosition);
		boolean checked = !contact.isChecked();
		contact.setChecked(checked);
		if (checked) {
			setGroupExpanded(groupPosition, true);
		}
		notifyDataSetChanged();
	}
	
	public boolean hasCheckedContacts() {
		// Reads the full set so that contacts hidden by the current filter still count.
		return mOriginalFolders.hasCheckedContacts();
	}
	
	public Contacts getCheckedContacts() {
		return mOriginalFolders.getCheckedContacts();
	}

	public void setGroupExpanded(int groupPosition, boolean isExpanded) {
		Folder folder = mFolders.get(groupPosition);
		folder.setExpanded(isExpanded);
		// In a filtered view the folder is a copy, so the flag is also set on the first full-set
		// folder with exactly the same name.
		for (Folder f : mOriginalFolders) {
			if (f.getName().equals(folder.getName())) {
				f.setExpanded(isExpanded);
				break;
			}
		}
	}
	
	public boolean isGroupExpanded(int groupPosition) {
		return mFolders.get(groupPosition).isExpanded();
	}
	
	public void updateContact(Contact contact) {
		for (Folder folder : mFolders) {
			folder.getContacts().updateContact(contact);
		}
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	public boolean hasKeywords() {
		return mKeywords != null && mKeywords.length() > 0;
	}

	private class FoldersFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Filter runs this on a worker thread and publishResults on the UI thread. The
			// constraint must not be null.
			mKeywords = constraint.toString();
			Folders source = mFolders;
			// After "jo", the keywords "joh" start with "jo", so the already trimmed list is
			// searched again. "ja" does not, so the search restarts from the full set.
			if (mPreviousKeywords == null || mKeywords.startsWith(mPreviousKeywords)) {
				// narrowing the search: filter the current results
			} else {
				source = mOriginalFolders;
			}
			mPreviousKeywords = mKeywords;
			FilterResults results = new FilterResults();
			// An empty constraint, for example after clearing "jo", fails the startsWith check, so
			// the whole full set comes back unchanged.
			if (constraint.length() == 0) {
				results.values = source;
				results.count = source.size();
			} else {
				Folders folders = new Folders();
				// Upper-cased with the French locale, so match receives upper-case keywords.
				String keywords = mKeywords.toUpperCase(Locale.FRANCE);
				for (Folder f : source) {
					// Each copy keeps its folder's name and expanded flag, and a copy with no
					// matching contact is dropped.
					Folder folder = new Folder(f.getName());
					folder.setExpanded(f.isExpanded());
					Contacts contacts = f.getContacts();
					for (Contact c : contacts) {
						if (c.match(keywords)) {
							folder.addContact(c);
						}
					}
					if (!folder.isEmpty()) {
						folders.add(folder);
					}
				}
				results.values = folders;
				results.count = folders.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// From here on, every group and child lookup reads the filtered list.
			mFolders = (Folders) results.values;
			notifyDataSetChanged();
		}
	}

	public void setListenExpanded(boolean listenExpanded) {
		mListenExpanded = listenExpanded;
	}
	
	public boolean getListenExpanded() {
		return mListenExpanded;
	}

	/**
	 * Expanded flags are matched by name, ignoring case, against the folders on screen, which may
	 * be a filtered subset. Afterwards both lists point to the new folders, so the view is no
	 * longer filtered.
	 */
	public void updateFolders(Folders folders) {
		for (Folder oldFolder : mFolders) {
			for (Folder newFolder : folders) {
				if (oldFolder.getName().equalsIgnoreCase(newFolder.getName())) {
					newFolder.setExpanded(oldFolder.isExpanded());
					break;
				}
			}
		}
		mFolders = folders;
		mOriginalFolders = folders;
	}

	/**
	 * Caches a row's views so that rebinding a recycled row only sets values.
	 */
	private static class Holder {
		public CheckBox contact;
		public ImageView email;
		public ImageView twilio;
		public ImageView visio;
	}
}
