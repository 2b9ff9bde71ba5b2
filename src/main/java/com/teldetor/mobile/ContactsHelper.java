/*
 * Stores contacts in a SQLite table named contact inside contacts.db, at schema version 2. One
 * SQLiteDatabase is kept open in mDb, and each data method first calls openDatabase with the
 * access it needs. openDatabase reopens the database only when the current mode does not match,
 * and closeDatabase releases it. Saving inserts or updates depending on the contact's id, deleting
 * goes by _id, and reading returns a cursor ordered by name.
 */
package com.teldetor.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactsHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onUpgrade when an existing database has a lower version than this.
     */
    private static final int sDatabaseVersion = 2;
    private static final String sDatabaseName = "contacts.db";
    private static final String sTable = "contact";

    /**
     * The %s is replaced by the table name. The _id column is the key that updates and deletes
     * match on.
     */
    private static final String sCreateDb = "CREATE TABLE %s "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT, "
            + "phonenumber TEXT, "
            + "email TEXT, "
            + "login TEXT, "
            + "calls INTEGER);";
    private static final String sAlterDb = "ALTER TABLE %s RENAME TO %s_old;";
    private static final String sDropOldDb = "DROP TABLE %s_old;";
    /**
     * Copies version 1 rows into the new table with the same _id values, and sets login to an
     * empty string for each.
     */
    private static final String sUpgradeFrom1ToLast = "INSERT INTO %s "
            + "(_id, name, phonenumber, email, login, calls) "
            + "SELECT _id, name, phonenumber, email, '', calls "
            + "FROM %s_old ORDER BY _id;";

    /**
     * The shared open database, or null after closeDatabase.
     */
    private SQLiteDatabase mDb;

    public ContactsHelper(Context context) {
        super(context, sDatabaseName, null, sDatabaseVersion);
    }

    public void openDatabase(boolean readOnly) {
        if (mDb != null) {
            // The four cases: read-only held and write wanted reopens writable; writable held and
            // read-only wanted reopens readable; a matching mode is kept; nothing held opens the
            // requested mode.
            if (mDb.isReadOnly()) {
                if (!readOnly) {
                    closeDatabase();
                    mDb = getWritableDatabase();
                }
            } else if (readOnly){
                closeDatabase();
                mDb = getReadableDatabase();
            }
        } else {
            if (readOnly) {
                mDb = getReadableDatabase();
            } else {
                mDb = getWritableDatabase();
            }
        }
    }

    public void closeDatabase() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(sCreateDb, sTable));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is rebuilt by renaming the old one, creating the current schema, copying the
        // rows and dropping the old table.
        if (oldVersion < newVersion) {
            //rename existing table in old table
            db.execSQL(String.format(sAlterDb, sTable, sTable));
            //create new table with the new version
            db.execSQL(String.format(sCreateDb, sTable));
            //insert values from the old table into the new table
            if (oldVersion == 1) {
                // Only version 1 rows are copied. From any other older version, the rows are
                // dropped with the old table.
                db.execSQL(String.format(sUpgradeFrom1ToLast, sTable, sTable));
            }
            //remove the old table
            db.execSQL(String.format(sDropOldDb, sTable));
        }
    }

    public boolean addContact(Contact contact) {
        // An id of -1 sends setContact down the insert path.
        contact.setId(-1);
        return setContact(contact);
    }

    public boolean setContact(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("name", contact.getName());
        values.put("phonenumber", contact.getPhoneNumber());
        values.put("email", contact.getEmail());
        values.put("login", contact.getLogin());
        // calls is written as 0 on every save, updates included.
        values.put("calls", 0);

        openDatabase(false);
        int id = contact.getId();
        int res;
        // -1 inserts a new row. Any other id updates the row whose _id matches it.
        if (id == -1) {
            // SQLiteDatabase.insert returns the new row id, or -1 on error, while update returns
            // the number of rows changed. So res > 0 means success, and an update that matches no
            // row returns false.
            res = (int) mDb.insert(sTable, null, values);
        } else {
            res = mDb.update(sTable, values, "_id = ?", new String[]{Integer.toString(id)});
        }

        boolean ok;
        if (res > 0) {
            Log.d("Inserting contact " + contact + " with id " + String.valueOf(res));
            ok = true;
        } else {
            Log.e("Error when inserting contact " + contact);
            ok = false;
        }
        return ok;
    }

    public boolean deleteContact(int id) {
        openDatabase(false);
        // True only when exactly one row was removed.
        return mDb.delete(sTable, "_id=?", new String[]{Integer.toString(id)}) == 1;
    }

    public Cursor getContactCursor() {
        openDatabase(true);
        // Returns all columns, sorted by name. The caller must close the cursor, and mDb stays
        // open.
        return mDb.query(sTable, null, null, null, null, null, "name");
    }
}
