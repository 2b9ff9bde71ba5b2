/*
 * Lists the stored contacts and lets the user add, edit and delete them. Loading, saving and
 * deleting run in AsyncTasks against ContactsHelper, and each successful save or delete reloads
 * the list through fillData. mPosition carries the chosen row from a tap or the context menu to
 * the edit screen and to the delete confirmation. Editing happens in EditContactActivity, whose
 * result comes back through onActivityResult.
 */
package com.teldetor.mobile;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

public class ContactsActivity extends ListActivity implements View.OnClickListener, ConfirmDialog.Listener {

    /**
     * Request code that onActivityResult checks before saving an edited contact.
     */
    public static final int REQUEST_EDIT_CONTACT = 0;

    public static final int DIALOG_CONFIRM = 4;

    private ContactsAdapter mAdapter;
    /**
     * Index of the row last chosen. -1 means no row, and displayContact then opens a blank
     * contact.
     */
    private int mPosition = -1;

    private ContactsHelper mHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);
        // Long-pressing a row opens the context menu with the edit and delete entries.
        registerForContextMenu(getListView());

        mHelper = new ContactsHelper(this);

        Button addButton = (Button) findViewById(R.id.add_contact);
        addButton.setOnClickListener(this);

        // The load is asynchronous, so mAdapter stays null until GetContactsTask finishes.
        fillData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper's open database along with the activity.
        mHelper.closeDatabase();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CONFIRM:
                // The framework creates this dialog once per id and reuses it later. For that
                // reason the listener is attached in onPrepareDialog rather than here.
                dialog = new ConfirmDialog(this, getString(R.string.confirm_delete_contact));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_CONFIRM:
                ConfirmDialog d = (ConfirmDialog) dialog;
                // Re-attached every time the dialog is shown, so confirm and cancel calls reach
                // this activity.
                d.setListener(this);
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.contacts_context, menu);
        } catch (ClassCastException e) {
            Log.w("Unable to inflate contacts menu: " + e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            // The row is known only when the menu info is an AdapterContextMenuInfo. Any other
            // type resets mPosition to -1 and leaves the item unhandled.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            mPosition = info.position;
        } catch (ClassCastException e) {
            mPosition = -1;
            return false;
        }

        int id = item.getItemId();
        // Edit opens the editor for the row, and delete first asks for confirmation. Any other
        // item is passed to the superclass.
        return id == R.id.edit ? displayContact():
              (id == R.id.delete ? displayConfirm(): super.onContextItemSelected(item));
    }

    private void fillData() {
        new GetContactsTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the editor that ended with OK are saved. A cancel leaves the database
        // untouched.
        if (requestCode == REQUEST_EDIT_CONTACT && resultCode == RESULT_OK) {
            Contact contact = (Contact) data.getExtras().getParcelable("contact");
            // Saves off the main thread. SetContactTask reloads the list only if the save
            // succeeded.
            new SetContactTask().execute(contact);
        }
    }

    private boolean displayContact() {
        Contact contact;
        // With no row chosen, a blank Contact is sent to the editor. Whether saving it inserts or
        // updates depends on its id in ContactsHelper.setContact.
        if (mPosition < 0) {
            contact = new Contact();
        } else {
            contact = mAdapter.getContact(mPosition);
        }

        Bundle b = new Bundle();
        b.putParcelable("contact", contact);
        Intent intent = new Intent(this, EditContactActivity.class);
        intent.putExtras(b);
        // The edited contact returns in onActivityResult under REQUEST_EDIT_CONTACT.
        startActivityForResult(intent, REQUEST_EDIT_CONTACT);
        return true;
    }

    private boolean displayConfirm() {
        showDialog(DIALOG_CONFIRM);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap only records the row and shows a hint. Editing and deleting need the long-press
        // menu.
        mPosition = position;
        Toast.makeText(this, R.string.long_press, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // The add button always edits a new contact, whatever row was chosen before.
        mPosition = -1;
        displayContact();
    }

    @Override
    public void onDialogConfirmClick(boolean confirm) {
        // The user clicked delete
        if (confirm && mPosition > -1) {
            // Deletes by the database id of the row that mPosition points to in the current
            // adapter.
            new DeleteContactTask().execute(mAdapter.getContact(mPosition).getId());
        }
    }

    @Override
    public void onDialogConfirmCancel() {
        // Nothing to do
    }

    private class GetContactsTask extends AsyncTask<Void, Void, Contacts> {
        @Override
        protected Contacts doInBackground(Void... args) {
            // Runs on a background thread. Contacts.fromCursor closes the cursor when it finishes.
            Cursor cursor = mHelper.getContactCursor();
            return Contacts.fromCursor(cursor);
        }

        @Override
        protected void onPostExecute(Contacts contacts) {
            // An empty result empties the list too.
            mAdapter = new ContactsAdapter(ContactsActivity.this, contacts);
            // A new adapter is built on each reload, so positions taken from mAdapter always refer
            // to the latest list.
            setListAdapter(mAdapter);
        }
    }

    private class SetContactTask extends AsyncTask<Contact, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Contact... contacts) {
            // Only the first argument is saved, and the result is the helper's success flag.
            return mHelper.setContact(contacts[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failed save keeps the list on screen unchanged.
            if (result) {
                fillData();
            }
        }
    }

    private class DeleteContactTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            // True only when ContactsHelper removed exactly one row.
            return mHelper.deleteContact(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                fillData();
            }
        }
    }
}
