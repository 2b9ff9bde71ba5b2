/*
 * Login dialog that lets the user sign in either by phone number or by email with a password, then
 * reports the choice to a Listener. The mode follows two fields: mInitialFocus, set by
 * setUserUsePhoneNumber, and mCurrentFocus, updated whenever a field gains focus or is edited.
 * When the dialog is shown, only the message, the phone and the login fields are visible; the
 * first focus change or edit hides the message and reveals the password field. The OK button is
 * re-enabled or disabled after each such event according to the active mode. Field listeners are
 * attached in onShow and removed after any button click.
 */
package com.teldetor.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class LoginDialog extends Dialog implements View.OnClickListener, View.OnFocusChangeListener, DialogInterface.OnShowListener {
    public static int FIELD_FOCUS_NONE = 0;
    public static int FIELD_FOCUS_PHONE_NUMBER = 1;
    public static int FIELD_FOCUS_LOGIN = 2;

    private TextView mMessage;
    private EditText mPhoneNumberEdit;
    private EditText mLoginEdit;
    private EditText mPasswordEdit;
    private PhoneNumberWatcher mPhoneNumberWatcher;
    private LoginWatcher mLoginWatcher;
    private PasswordWatcher mPasswordWatcher;
    private TextView mError;
    /**
     * Mirrors whether the error text is visible; read through getError.
     */
    private boolean mLoginError = false;
    /**
     * Which field the dialog starts on, chosen by setUserUsePhoneNumber; NONE until that call.
     */
    private int mInitialFocus = FIELD_FOCUS_NONE;
    /**
     * Field the user last focused or typed in; NONE means the initial choice still decides the
     * mode.
     */
    private int mCurrentFocus = FIELD_FOCUS_NONE;
    private Button mOkButton;

    private Listener mListener;

    /**
     * The title feature must be requested before setContentView, or the window would reject the
     * request; the password and error views start hidden.
     */
    public LoginDialog(Context context) {
        super(context);

        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mMessage = (TextView) findViewById(R.id.login_message);
        mPhoneNumberEdit = (EditText) findViewById(R.id.phone_number);
        mLoginEdit = (EditText) findViewById(R.id.username);
        mPasswordEdit = (EditText) findViewById(R.id.password);
        mPasswordEdit.setVisibility(View.GONE);
        mError = (TextView) findViewById(R.id.error);
        mError.setVisibility(View.GONE);
        mOkButton = (Button) findViewById(R.id.ok);
        mOkButton.setOnClickListener(this);
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        setOnShowListener(this);
    }

    private void addListeners() {
        mPhoneNumberEdit.setOnFocusChangeListener(this);
        mPhoneNumberWatcher = new PhoneNumberWatcher();
        mPhoneNumberEdit.addTextChangedListener(mPhoneNumberWatcher);

        mLoginEdit.setOnFocusChangeListener(this);
        mLoginWatcher = new LoginWatcher();
        mLoginEdit.addTextChangedListener(mLoginWatcher);

        mPasswordWatcher = new PasswordWatcher();
        mPasswordEdit.addTextChangedListener(mPasswordWatcher);
    }

    private void removeListeners() {
        mPhoneNumberEdit.setOnFocusChangeListener(null);
        mPhoneNumberEdit.setOnEditorActionListener(null);
        mPhoneNumberEdit.removeTextChangedListener(mPhoneNumberWatcher);
        mPhoneNumberWatcher = null;

        mLoginEdit.setOnFocusChangeListener(null);
        mLoginEdit.removeTextChangedListener(mLoginWatcher);
        mLoginWatcher = null;

        mPasswordEdit.removeTextChangedListener(mPasswordWatcher);
        mPasswordWatcher = null;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber != null)
            mPhoneNumberEdit.setText(phoneNumber);
    }

    public void setLogin(String login) {
        if (login != null)
            mLoginEdit.setText(login);
    }

    public void setPassword(String password) {
        mPasswordEdit.setText(password);
    }

    /**
     * Resetting mCurrentFocus makes the new initial choice decide the mode until the user
     * interacts again.
     */
    public void setUserUsePhoneNumber(boolean userUsePhoneNumber) {
        mInitialFocus = userUsePhoneNumber ? FIELD_FOCUS_PHONE_NUMBER : FIELD_FOCUS_LOGIN;
        mCurrentFocus = FIELD_FOCUS_NONE;
    }

    public void setError(boolean error) {
        mLoginError = error;
        if (error)
            mError.setVisibility(View.VISIBLE);
        else
            mError.setVisibility(View.GONE);
    }

    public boolean getError() { return mLoginError; }

    @Override
    public void onClick(View view) {
        if (view == mOkButton) {
            String login = mLoginEdit.getText().toString();
            String phoneNumber = mPhoneNumberEdit.getText().toString();
            // Phone mode applies when the phone field is current, or nothing is current and the
            // dialog started on phone; if the number is not valid, the email branch is tried next,
            // and if that also fails the error is shown.
            if ((mCurrentFocus == FIELD_FOCUS_PHONE_NUMBER || (mInitialFocus == FIELD_FOCUS_PHONE_NUMBER && mCurrentFocus == FIELD_FOCUS_NONE)) && Utils.isPhoneNumberValid(phoneNumber)) {
                mListener.setDialogUserUsePhoneNumber(true);
                mListener.setDialogPhoneNumber(phoneNumber);
                setError(false);
                dismiss();
            } else if (Utils.isEmailValid(login)) {
                String password = mPasswordEdit.getText().toString();
                mListener.setDialogUserUsePhoneNumber(false);
                // The phone number text is passed along even in email mode; the password is not
                // checked here, since updateOKButton only enables OK in this mode when it is
                // non-empty.
                mListener.setDialogLogin(phoneNumber, login, password);
                setError(false);
                dismiss();
            } else
                setError(true);
        } else {
            mListener.cancelDialogLogin();
            cancel();
        }
        // Runs after either button; onShow attaches the listeners again the next time the dialog
        // is shown.
        removeListeners();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Any focus change, including losing focus, switches to the full layout with the password
        // visible.
        showFields(false);

        if (hasFocus)
            mCurrentFocus = view == mPhoneNumberEdit ? FIELD_FOCUS_PHONE_NUMBER : FIELD_FOCUS_LOGIN;
        updateOKButton();
    }

    /**
     * Example: in phone mode, OK is enabled only while Utils.isPhoneNumberValid accepts the phone
     * text; in email mode it needs a non-empty password and a valid email.
     */
    private void updateOKButton() {
        if (mCurrentFocus == FIELD_FOCUS_PHONE_NUMBER || (mCurrentFocus == FIELD_FOCUS_NONE && mInitialFocus == FIELD_FOCUS_PHONE_NUMBER))
            mOkButton.setEnabled(Utils.isPhoneNumberValid(mPhoneNumberEdit.getText().toString()));
        else
            mOkButton.setEnabled(mPasswordEdit.getText().length() > 0 && Utils.isEmailValid(mLoginEdit.getText().toString()));
    }

    private void showFields(boolean showMessage) {
        if (showMessage) {
            mMessage.setVisibility(View.VISIBLE);
            mPhoneNumberEdit.setVisibility(View.VISIBLE);
            mLoginEdit.setVisibility(View.VISIBLE);
            mPasswordEdit.setVisibility(View.GONE);
        } else {
            mMessage.setVisibility(View.GONE);
            mPhoneNumberEdit.setVisibility(View.VISIBLE);
            mLoginEdit.setVisibility(View.VISIBLE);
            mPasswordEdit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Listeners are attached only after the initial focus request, so that this programmatic
        // focus neither hides the message nor changes mCurrentFocus.
        showFields(true);
        // Any value other than LOGIN, including NONE, starts on the phone field.
        if (mInitialFocus == FIELD_FOCUS_LOGIN)
            mLoginEdit.requestFocus();
        else
            mPhoneNumberEdit.requestFocus();
        updateOKButton();
        addListeners();
    }

    public interface Listener {
        public void cancelDialogLogin();
        public void setDialogUserUsePhoneNumber(boolean userUsePhoneNumber);
        public void setDialogPhoneNumber(String phoneNumber);
        public void setDialogLogin(String phoneNumber, String login, String password);
    }

    private class PhoneNumberWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            showFields(false);
            mCurrentFocus = FIELD_FOCUS_PHONE_NUMBER;
            updateOKButton();
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    }

    private class LoginWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            showFields(false);
            mCurrentFocus = FIELD_FOCUS_LOGIN;
            updateOKButton();
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    }

    private class PasswordWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            showFields(false);
            // Typing a password counts as choosing the email login, so the current focus moves to
            // the login mode.
            mCurrentFocus = FIELD_FOCUS_LOGIN;
            updateOKButton();
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    }
}
