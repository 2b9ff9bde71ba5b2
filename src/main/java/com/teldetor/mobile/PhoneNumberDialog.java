/*
 * Shows a title-less, full-width dialog that asks for a phone number with the soft keyboard kept
 * visible, and reports the outcome to a registered Listener. OK checks the text with
 * Utils.isPhoneNumberValid: a failing number reveals the error line and keeps the dialog open, and
 * a passing one is handed to setDialogPhoneNumber before dismissing. The other button calls
 * cancelDialogPhoneNumber and cancels. Until setListener is called, both buttons do nothing.
 */
package com.teldetor.mobile;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PhoneNumberDialog extends Dialog implements View.OnClickListener {
	public interface Listener {
		void setDialogPhoneNumber(String phoneNumber);
		void cancelDialogPhoneNumber();
	}
	
	Listener mListener;
	
	final EditText mViewPhoneNumber;
	final TextView mPhoneNumberError;
	
	public PhoneNumberDialog(Context context) {
		super(context);
		final Window window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // requestFeature must run before setContentView, because Android refuses window features
        // once content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_phone_number);
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mViewPhoneNumber = (EditText)findViewById(R.id.phone_number);

        mPhoneNumberError = (TextView)findViewById(R.id.error);
        // Hidden until OK is pressed with a failing number.
        mPhoneNumberError.setVisibility(View.GONE);

        Button button = (Button)findViewById(R.id.ok);
        button.setOnClickListener(this);
        
        button = (Button)findViewById(R.id.cancel);
        button.setOnClickListener(this);
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		// A null argument leaves whatever text the field already holds.
		if (phoneNumber != null)
			mViewPhoneNumber.setText(phoneNumber);
	}

	@Override
	public void onClick(View view) {
		// With no listener, neither button closes the dialog.
		if (mListener != null) {
			if (view.getId() == R.id.ok) {
				String phoneNumber = mViewPhoneNumber.getText().toString();
				if (!Utils.isPhoneNumberValid(phoneNumber)) {
					mPhoneNumberError.setVisibility(View.VISIBLE);
				} else {
					mPhoneNumberError.setVisibility(View.GONE);
					mListener.setDialogPhoneNumber(phoneNumber);
					dismiss();
				}
			}
			else {
				mListener.cancelDialogPhoneNumber();
				cancel();
			}
		}
	}
}
