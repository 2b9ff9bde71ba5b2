/*
 * Binds each Contact of a Contacts list to a contacts_item row that shows the name, phone number,
 * email and login. Rows are recycled: a Holder caching the row's four TextViews is kept as the
 * row's tag, so a reused row skips findViewById. Optional fields with no text are hidden, so a
 * recycled row never shows the previous contact's value.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ContactsAdapter extends ArrayAdapter<Contact> {
    private LayoutInflater mLayoutInflater;
    /**
     * This is the same list handed to the superclass, so getView and getContact index exactly the
     * entries the adapter counts.
     */
    private Contacts mContacts;

    private static class Holder {
        public TextView name;
        public TextView phonenumber;
        public TextView email;
        public TextView login;
    }

    public ContactsAdapter(Context context, Contacts contacts) {
        // The resource id is 0 because getView inflates its own layout instead of using
        // ArrayAdapter's.
        super(context, 0, contacts);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContacts = contacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.contacts_item, parent, false);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.contact_item_name);
            holder.phonenumber = (TextView) convertView.findViewById(R.id.contact_item_phonenumber);
            holder.email = (TextView) convertView.findViewById(R.id.contact_item_email);
            holder.login = (TextView) convertView.findViewById(R.id.contact_item_login);
            convertView.setTag(holder);
        } else {
            // A recycled row brings the Holder stored in its tag when it was first inflated.
            holder = (Holder) convertView.getTag();
        }

        Contact contact = mContacts.get(position);
        // The name is always set, with no check for null or empty.
        holder.name.setText(contact.getName());
        // A null or empty phone number hides the line with GONE, so it takes no space. For
        // example, a contact with phone number "" shows only its name, email and login.
        if (contact.getPhoneNumber() != null && (contact.getPhoneNumber().length()) > 0) {
            holder.phonenumber.setText(contact.getPhoneNumber());
            holder.phonenumber.setVisibility(View.VISIBLE);
        } else {
            holder.phonenumber.setVisibility(View.GONE);
        }
        if (contact.getEmail() != null && (contact.getEmail().length() > 0)) {
            holder.email.setText(contact.getEmail());
            holder.email.setVisibility(View.VISIBLE);
        } else {
            holder.email.setVisibility(View.GONE);
        }
        if (contact.getLogin() != null && (contact.getLogin().length() > 0)) {
            holder.login.setText(contact.getLogin());
            holder.login.setVisibility(View.VISIBLE);
        } else {
            holder.login.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Lets the activity map a chosen list position back to its Contact.
     */
    public Contact getContact(int index) {
        return mContacts.get(index);
    }
}
