/*
 * Holds one contact's identity, reachability and presence status, with ordering by name,
 * upper-case substring filtering and a color for the status. It can travel between Android
 * components as a Parcelable, where the Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and it can be built from a database row with fromCursor().
 */
package com.teldetor.mobile;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Locale;

/**
 * Represent a contact.
 *
 */
public class Contact implements Comparable<Contact>, Parcelable, Serializable {

    /** Status constant: connected. */
    public final static int STATUS_LOGGEDIN = 0;

    /** Status constant: not connected. */
    public final static int STATUS_LOGGEDOUT = 1;
    
    /** Status constant: away. */
    public final static int STATUS_AWAY = 2;
    
    /** Login name. */
    private String mLogin;
    /** Name used for display. */
    private String mName;
    private String mFolder;
    private String mEmail;
    private String mPhoneNumber;
    private String mFunction;
    private String mDescription;
    /**
     * One of the STATUS constants; other values are accepted and shown white by getColor().
     */
    private int mStatus;
    /**
     * True after the no-argument constructor and for every contact built by fromCursor(); the
     * Parcel constructor reads it from a byte.
     */
    private boolean mTwilio;
    /**
     * -1 until a record id is set, as fromCursor() does from the row's first column.
     */
    private int mId;
    /**
     * Selection flag kept only in memory: writeToParcel does not write it, so an unparcelled copy
     * starts unchecked.
     */
    private boolean mChecked;
    
    /**
     * Contructor.
     */
    public Contact() {
        mStatus = STATUS_LOGGEDOUT;
        mTwilio = true;
        mId = -1;
        mChecked = false;
     } // Contact

    public Contact(String login, String name, String folder, String email, String phoneNumber, String function, String description, int status, boolean twilio) {
        mLogin = login;
        mName = name;
        mFolder = folder;
        mEmail = email;
        mPhoneNumber = phoneNumber;
        mFunction = function;
        mDescription = description;
        mStatus = status;
        mTwilio = twilio;
        mId = -1;
        mChecked = false;
    }
    
    /**
     * Reads fields in the same order writeToParcel() writes them; changing one order without the
     * other shifts every later field.
     */
    public Contact(Parcel in) {
        mLogin = in.readString();
        mName = in.readString();
        mFolder = in.readString();
        mEmail = in.readString();
        mPhoneNumber = in.readString();
        mFunction = in.readString();
        mDescription = in.readString();
        mStatus = in.readInt();
        mTwilio = in.readByte() == 1;
        mId = in.readInt();
    }
    
    /**
     * @return the mLogin.
     */
    public String getLogin() {
        return mLogin;
    }

    /**
     * @param login
     *            the login to set.
     */
    public void setLogin(String login) {
        mLogin = login;
    }

    /**
     * @return the name.
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name
     *            the name to set.
     */
    public void setName(String name) {
        mName = name;
    }
    
    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String folder){
        mFolder = folder;
    }
    
    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * @return the Phone number.
     */
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * @param phoneNumber
     *            the Phone number.
     */
    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }    
    
    /**
     * @return the function.
     */
    public String getFunction() {
        return mFunction;
    }

    /**
     * @param function
     *            the function to set.
     */
    public void setFunction(String function) {
        mFunction = function;
    }

    /**
     * @return the description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description
     *            the description to set.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the status.
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * @param status
     *            the status to set.
     */
    public void setStatus(int status) {
        mStatus = status;
    }

    public boolean getTwilio() {
        return mTwilio;
    }

    public void setTwilio(boolean twilio) {
        mTwilio = twilio;
    }
    
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
    
    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }
    
    /**
     * Generate a color depending on the status.
     * 
     * @return the color.
     */
    public int getColor() {
        // Example: STATUS_AWAY (2) gives yellow, and any value outside the three constants gives
        // white.
        int color;
        switch (mStatus) {

        case Contact.STATUS_LOGGEDIN:
            color = Color.GREEN;
            break;

        case Contact.STATUS_LOGGEDOUT:
            color = Color.RED;
            break;

        case Contact.STATUS_AWAY:
            color = Color.YELLOW;
            break;

        default:
            color = Color.WHITE;
        }
        return color;
    }

    /**
     * Try to apply a filter to the contact.
     * 
     * @param filter
     *            The filter to apply.
     * 
     * @return true, if the contact match the filter.
     */
    public boolean match(String filter) {
        // Only the stored fields are upper-cased, with French locale rules, and the filter is not,
        // so the caller must pass it in upper case: "DUP" matches a name of Dupont while "dup"
        // does not. The phone number is compared as it is.
        return (mName.toUpperCase(Locale.FRANCE).contains(filter) || mLogin.toUpperCase(Locale.FRANCE).contains(filter) || mEmail.toUpperCase(Locale.FRANCE).contains(filter) || mFunction.toUpperCase(Locale.FRANCE).contains(filter) || mPhoneNumber.contains(filter));
    }

    @Override
    public int compareTo(Contact other) {
        // Orders by name with String.compareTo, which is case-sensitive, so "bob" sorts after
        // "Zoe".
        if (mName == null || other == null) {
            throw new IllegalArgumentException();
        }
        return mName.compareTo(other.mName);
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(mLogin);
        dest.writeString(mName);
        dest.writeString(mFolder);
        dest.writeString(mEmail);
        dest.writeString(mPhoneNumber);
        dest.writeString(mFunction);
        dest.writeString(mDescription);
        dest.writeInt(mStatus);
        // The boolean is written as one byte, 1 or 0, which matches the readByte() == 1 test in
        // the Parcel constructor.
        dest.writeByte( (byte) (mTwilio?1:0));
        dest.writeInt(mId);
    }
    
    @Override
    public String toString() {
        // Returns the display name, and so null when no name is set.
        return mName;
    }

    /**
     * Required by Parcelable to rebuild contacts, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
    
    /**
     * Reads the cursor's current row by position: column 0 is the record id, 1 the name, 2 the
     * phone number, 3 the email and 4 the value stored as login. The folder, function and
     * description are empty strings, the status is always STATUS_LOGGEDIN and the twilio flag is
     * true.
     */
    public static Contact fromCursor(Cursor cursor) {
        final int recordId = cursor.getInt(0);
        String name = cursor.getString(1);
        String folder = "";
        String phone = cursor.getString(2);
        String email = cursor.getString(3);
        String number = cursor.getString(4);
        int status = Contact.STATUS_LOGGEDIN;
        Contact contact = new Contact(number, name, folder, email, phone, "", "", status, true);
        contact.setId(recordId);
        return contact;        
    }
}
