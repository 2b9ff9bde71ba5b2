/*
 * Shows the app's last log content and lets the user upload the logs. The log text loads on a
 * background task, then the view scrolls to its end. Pressing send while WebClient reports a
 * connection opens a non-cancelable progress dialog and starts Log.uploadLogs. Upload progress
 * arrives as VISIO_PROGRESS messages on mHandler, which onResume registers with WebClient, and the
 * dialog closes once progress equals total.
 */
package com.teldetor.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class DebugActivity extends Activity implements View.OnClickListener, Handler.Callback {
    private ProgressDialog mProgressDialog;

    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so messages sent to it run handleMessage on the UI thread.
        mHandler = new Handler(this);
        setContentView(R.layout.debug);
        Button sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        new LoadLogTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a dialog still open from an unfinished upload.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so that WebClient routes progress messages to this activity.
        // onPause does not unregister it.
        WebClient.sInstance.setCurrentActivityHandler(mHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean processed = false;
        // Once the activity is finishing, every message is ignored and reported as not processed.
        if (!isFinishing()) {
            switch (msg.what) {
                // Log upload progress
                case Messages.VISIO_PROGRESS:
                    Bundle b = msg.getData();
                    // The message data carries the keys "progress" and "total".
                    int progress = b.getInt("progress");
                    int total = b.getInt("total");
                    if (mProgressDialog != null) {
                        // The indeterminate dialog opened by onClick marks the first progress
                        // message, which switches it to a bar with the real total.
                        if (mProgressDialog.isIndeterminate()) {
                            mProgressDialog.setIndeterminate(false);
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mProgressDialog.setMax(total);
                        }
                        // With a total of 5, progress 3 moves the bar to 3 of 5, and progress 5
                        // closes the dialog.
                        if (total == progress) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        } else {
                            mProgressDialog.setProgress(progress);
                        }
                    }
                    // Counted as processed even when no dialog is open.
                    processed = true;
                    break;

                default:
                    Log.w("Message " + msg.what + " not processed in DebugActivity");
                    break;
            }
        }
        return processed;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send) {
            if (WebClient.sInstance.isConnected()) {
                // A second press while the dialog is open reuses that dialog, but uploadLogs is
                // called again.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(DebugActivity.this);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setMessage(getString(R.string.sending_photo));
                    // This maximum is replaced by the real total when the first progress message
                    // arrives.
                    mProgressDialog.setMax(100);
                    mProgressDialog.show();
                }
                Log.uploadLogs();
            } else {
                Toast.makeText(this, R.string.cant_send_log, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class LoadLogTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... nothing) {
            // Reads the log off the main thread. The text is applied in onPostExecute.
            return Log.getLastLogContent();
        }

        @Override
        protected void onPostExecute(String result) {
            final TextView tv = (TextView) findViewById(R.id.content);
            tv.setText(result);

            // Auto scroll down
            final ScrollView scrollview = (ScrollView) findViewById(R.id.content_scroll);
            // Posting defers the scroll until the new text is laid out, so fullScroll reaches the
            // real end.
            scrollview.post(new Runnable() {
                @Override
                public void run() {
                    scrollview.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }
}
