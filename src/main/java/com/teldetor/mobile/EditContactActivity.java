/*
 * A form for a contact's name, phone number, email and login. It fills the fields from the Contact
 * passed as the "contact" extra, or starts from a new Contact when none is given. OK writes the
 * field text back into that same Contact and returns it under "contact" with RESULT_OK, while any
 * other click returns RESULT_CANCELED. Properties the form does not show, such as the id, travel
 * back as they arrived, so the caller can save to the right row.
 */
package com.teldetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditContactActivity extends Activity implements View.OnClickListener {

    private EditText mNameEdit;
    private EditText mPhoneNumberEdit;
    private EditText mEmailEdit;
    private EditText mLoginEdit;
    private TextView mPhoneNumberError;
    private Button mButtonOk;

    private Contact mContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard showing while the form is open.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.edit_contact);

        mNameEdit = (EditText) findViewById(R.id.name);
        mPhoneNumberEdit = (EditText) findViewById(R.id.phone_number);
        mEmailEdit = (EditText) findViewById(R.id.email);
        mLoginEdit = (EditText) findViewById(R.id.login);

        mPhoneNumberError = (TextView) findViewById(R.id.error);
        // The error label is hidden when the form opens.
        mPhoneNumberError.setVisibility(View.GONE);

        mButtonOk = (Button) findViewById(R.id.ok);
        mButtonOk.setOnClickListener(this);
        Button buttonCancel = (Button) findViewById(R.id.cancel);
        buttonCancel.setOnClickListener(this);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (b != null) {
            mContact = b.getParcelable("contact");
            if (mContact != null) {
                mNameEdit.setText(mContact.getName());
                mNameEdit.requestFocus();
                // A null phone number, email or login leaves its field empty. The name is set
                // without a check.
                if (mContact.getPhoneNumber() != null) {
                    mPhoneNumberEdit.setText(mContact.getPhoneNumber());
                }
                if (mContact.getEmail() != null) {
                    mEmailEdit.setText(mContact.getEmail());
                }
                if (mContact.getLogin() != null) {
                    mLoginEdit.setText(mContact.getLogin());
                }
            }
        }
        // Without extras or without a "contact" extra, a new Contact is used, so onClick always
        // has one to fill.
        if (mContact == null) {
            mContact = new Contact();
        }
    }

    @Override
    public void onClick(View view) {
        // Any view other than OK, that is the cancel button, ends with RESULT_CANCELED.
        if (view == mButtonOk) {
            Bundle b = new Bundle();
            mContact.setName(mNameEdit.getText().toString());
            // Empty fields are stored as empty strings, not null.
            mContact.setPhoneNumber(mPhoneNumberEdit.getText().toString());
            mContact.setEmail(mEmailEdit.getText().toString());
            mContact.setLogin(mLoginEdit.getText().toString());
            b.putParcelable("contact", mContact);
            Intent intent = new Intent();
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
