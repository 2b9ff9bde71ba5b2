package com.teldetor.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks the user to turn on location. The positive button opens the system location settings; the
 * neutral OK button asks the listener to try again.
 */
public class GpsDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnShowListener {

	public interface Listener {
		void onDialogGpsClick();
		void onDialogGpsCancel();
	}

	private Listener mListener;

	public GpsDialog(Context context) {
		super(context);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setCancelable(true);
		setOnCancelListener(this);
		setOnShowListener(this);
		setMessage(context.getString(com.teldetor.mobile.R.string.please_turn_on_gps));
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(com.teldetor.mobile.R.string.gps_settings), this);
		setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(android.R.string.ok), this);
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener set, no button does anything, not even opening the settings.
		if (mListener != null) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The listener is not told; the dialog stays open and the user presses OK afterwards
				// to retry.
				getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				mListener.onDialogGpsClick();
				break;
			default:
				mListener.onDialogGpsCancel();
				break;
			}
		}
	}

	// Back or a touch outside the dialog
	@Override
	public void onCancel(DialogInterface dialog) {
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	// The settings button keeps the dialog open, so its OK is there when the user comes back
	@Override
	public void onShow(DialogInterface dialog) {
		getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GpsDialog.this.onClick(GpsDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
}
