/*
 * Shows a message in a yes/no alert dialog and reports the outcome to one Listener. Yes and no
 * arrive as onDialogConfirmClick(true) or onDialogConfirmClick(false), while back or a touch
 * outside goes through onCancel() to onDialogConfirmCancel().
 */
package com.teldetor.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A modal yes/no confirmation dialog.
 * 
 */
public class ConfirmDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Main listener interface.
     * 
     */
    public interface Listener {
        /**
         * buttonStatus is true for yes and false for no.
         */
        void onDialogConfirmClick(boolean buttonStatus);
        void onDialogConfirmCancel();
    }
    
    private Listener mListener;
    
    /**
     * Without a listener, the buttons and cancel still close the dialog but report nothing.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
    
    /**
     * Construction
     * 
     * @param context
     * @param message
     */
    public ConfirmDialog(Context context, String message) {
        
        super(context);

        // Stretches the dialog to the full window width, with its height fitted to the message.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setTitle(context.getString(R.string.dialog_confirm_title));
        setCancelable(true);
        setOnCancelListener(this);

        TextView text = new TextView(context);
        text.setPadding(5, 5, 5, 5);
        text.setText(message);
        setView(text);       
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.yes), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.no), this);        
        
    } // ConfirmDialog

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener == null) return;
        switch (which) {
        case BUTTON_POSITIVE:
            mListener.onDialogConfirmClick(true);
            break;

        case BUTTON_NEGATIVE:
            mListener.onDialogConfirmClick(false);
            break;
        // Reached when the dialog is cancelled, with back or a touch outside.
        default:
            mListener.onDialogConfirmCancel();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // No neutral button is added, so BUTTON_NEUTRAL only arrives from here and always falls to
        // the default branch.
        onClick(dialog, BUTTON_NEUTRAL);
    }
    
} // ConfirmDialog
