/*
 * Lets the user pick contacts and return them to the caller with a "call" or "send_email" action.
 * GetContactTask loads contacts in the background: server contacts grouped into folders, plus one
 * folder of local contacts. It then installs a FoldersAdapter that holds the check and expansion
 * state. Clicking a contact updates the buttons, typing in the search box filters the adapter, and
 * the chosen button finishes with the checked contacts. Contacts added through EditContactActivity
 * are saved by SetContactTask, which then reloads the list.
 */
package com.teldetor.mobile;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageButton;

/**
 * Activity to select contacts for calling or sending an email.
 * 
 */
public class CallContactsActivity extends ExpandableListActivity implements
		View.OnClickListener, ExpandableListView.OnChildClickListener, TextWatcher, Handler.Callback {

	/**
	 * Request code for EditContactActivity; onActivityResult matches on it to save the returned
	 * contact.
	 */
	public static final int REQUEST_EDIT_CONTACT = 0;

	/**
	 * Stays null until the first load that finds at least one folder, so every user of it checks
	 * for null.
	 */
	private FoldersAdapter mAdapter;
	private ExpandableListView mListView;

	// Calling
	private Button mCallButton;
	/**
	 * Replaced in onCreate by the "canCall" extra and combined with the checked state in
	 * updateButtons.
	 */
	private boolean mCanCall = true;

	// Send email
	private Button mSendEmailButton;
	private boolean mCanSendEmail = true;

	// Search
	private EditText mSearch;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(R.layout.visio_contacts);

		// Contact list
		mListView = (ExpandableListView) findViewById(android.R.id.list);
		mListView.setOnChildClickListener(this);

		// Call
		mCallButton = (Button) findViewById(R.id.call);
		if (mCallButton != null) {
			// Disabled until a contact is checked; updateButtons enables it later.
			mCallButton.setEnabled(false);
			mCallButton.setOnClickListener(this);
		}

		// Send email
		mSendEmailButton = (Button) findViewById(R.id.send_email);
		if (mSendEmailButton != null) {
			mSendEmailButton.setEnabled(false);
			mSendEmailButton.setOnClickListener(this);
		}

		// Search
		mSearch = (EditText) findViewById(R.id.search);
		mSearch.addTextChangedListener(this);
		// Hidden until a non-empty contact list has been loaded.
		mSearch.setVisibility(View.GONE);

		// Add contact button
		ImageButton addContact = (ImageButton) findViewById(R.id.add_contact);
		if (addContact != null) {
			addContact.setOnClickListener(this);
		}

		fillData();

		Intent data = getIntent();

		// The task started by fillData finishes on the main thread only after onCreate returns, so
		// these flags are already set when onPostExecute calls updateButtons.
		mCanCall = data.getBooleanExtra("canCall", true);
		mCanSendEmail = data.getBooleanExtra("canSendEmail", true);

		// Set this class as handler for messages (used for this activity)
		VisioClient.sInstance.setHandler(new Handler(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_EDIT_CONTACT) {
			if (resultCode == RESULT_OK) {
				Contact c = data.getExtras().getParcelable("contact");
				// Saves the new contact in the background; the list is reloaded only if the save
				// succeeds.
				new SetContactTask().execute(c);
			}
		}
	}

	/**
	 * Fill the view with contacts.
	 */
	private void fillData() {
		new GetContactTask().execute();
	}

	/**
	 * Update call and send email buttons.
	 */
	private void updateButtons() {
		// A button is enabled only when at least one contact is checked and the caller allowed
		// that action.
		boolean hasChecked = mAdapter.hasCheckedContacts();
		mCallButton.setEnabled(hasChecked && mCanCall);
		mSendEmailButton.setEnabled(hasChecked && mCanSendEmail);
	}

	// ListView item clicked
	@Override
	public boolean onChildClick(ExpandableListView listView, View v,
			int groupPosition, int childPosition, long id) {
		if (mAdapter == null)
			return false;

		mAdapter.setClicked(groupPosition, childPosition);
		updateButtons();

		return true;
	}

	// View clicked
	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Only the call and send_email buttons reach the result code below; add_contact returns
		// early.
		String type = "";
		if (id == R.id.call) {
			type = "call";
		} else if (id == R.id.send_email) {
			type = "send_email";
		} else if (id == R.id.add_contact) {
			Intent intent = new Intent(this, EditContactActivity.class);
			startActivityForResult(intent, REQUEST_EDIT_CONTACT);
			return;
		}

		if (mAdapter == null)
			return;

		Contacts c = mAdapter.getCheckedContacts();

		Bundle bundle = new Bundle();
		bundle.putParcelable("contacts", c);
		bundle.putString("action", type);

		Intent data = new Intent();
		data.putExtras(bundle);

		// Unchecks the contacts after they are placed in the result bundle and before the activity
		// finishes.
		c.uncheckAll();

		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mAdapter != null) {
			Filter filter = mAdapter.getFilter();
			if (filter != null)
				filter.filter(s.toString());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	// Expand or collapse groups, don't callback
	// when updating an adapter from the list view
	private void expandAll() {
		if (mAdapter != null) {
			// expandGroup and collapseGroup fire onGroupExpand and onGroupCollapse. Turning
			// listening off stops those callbacks from overwriting the expansion state saved in
			// the adapter.
			mAdapter.setListenExpanded(false);

			// While search keywords are active, every group is expanded so that all matches show.
			// Otherwise each group goes back to its saved state.
			boolean expandAll = mAdapter.hasKeywords();
			int groupCount = mAdapter.getGroupCount();
			for (int i = 0; i < groupCount; ++i) {
				if (expandAll || mAdapter.isGroupExpanded(i))
					mListView.expandGroup(i);
				else
					mListView.collapseGroup(i);
			}

			mAdapter.setListenExpanded(true);
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// Records only expansions the user makes; changes made by expandAll are ignored.
		if ((mAdapter != null) && mAdapter.getListenExpanded()) {
			mAdapter.setGroupExpanded(groupPosition, false);
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		if ((mAdapter != null) && mAdapter.getListenExpanded()) {
			mAdapter.setGroupExpanded(groupPosition, true);
		}
	}

	/**
	 * Message handler.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Messages that reach a finishing activity are reported as not handled.
		if (isFinishing())
			return false;

		switch (msg.what) {
		case Messages.VISIO_UPDATE_CONTACT: {
			final Contact contact = msg.getData().getParcelable("contact");
			// No adapter exists before the contacts are loaded, or when none were found.
			if (mAdapter != null)
				mAdapter.updateContact(contact);
			return true;
		}
		default: {
			Log.w("Message " + msg
					+ "not processed in CallContactsActivity");
			break;
		}
		}
		return false;
	}

	/**
	 * Async task to get contacts from both server and local database.
	 * 
	 */
	private class GetContactTask extends AsyncTask<Void, Void, Folders> {
		@Override
		protected Folders doInBackground(Void... none) {
			Folders folders = null;

			// With no server contacts, the result starts as an empty Folders so the local folder
			// can still be added.
			Contacts contacts = VisioClient.sInstance.getContacts();
			if (contacts != null)
				folders = contacts.toFolders();
			else
				folders = new Folders();

			Folder folder = new Folder(getString(R.string.local_contacts));
			ContactsHelper helper = new ContactsHelper(CallContactsActivity.this);
			Cursor cursor = helper.getContactCursor();
			while (cursor.moveToNext()) {
				Contact contact = Contact.fromCursor(cursor);
				folder.addContact(contact);
			}

			cursor.close();

			// A local folder with no contacts is left out, so an empty device address book adds no
			// group.
			if (folder.isEmpty() == false)
				folders.add(folder);

			return folders;
		}

		@Override
		protected void onPostExecute(Folders result) {
			// If no folders were found, nothing changes: the buttons stay disabled and the search
			// box stays hidden.
			if (result != null && result.size() > 0) {
				if (mAdapter != null)
					mAdapter.updateFolders(result);

				mAdapter = new FoldersAdapter(
						CallContactsActivity.this, result);
				// Filtering or updates change the adapter's data, so the group expansion is
				// applied again after each change.
				mAdapter.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						expandAll();
					}
				});

				mListView.setAdapter(mAdapter);
				mSearch.setVisibility(View.VISIBLE);

				expandAll();
				updateButtons();
			}
		}
	}

	/**
	 * Async task to set contact.
	 * 
	 */
	private class SetContactTask extends AsyncTask<Contact, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Contact... params) {
			ContactsHelper helper = new ContactsHelper(CallContactsActivity.this);
			return helper.addContact(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success)
				fillData();
		}
	}
}
