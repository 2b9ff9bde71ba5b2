/*
 * Shows the license screen at launch unless the license_accepted preference is already true, in
 * which case it moves straight on to VisioActivity when resumed. Accept stores true and moves on.
 * Refuse stores false and swaps the screen to a refusal message with a linked phone number and a
 * quit button.
 */
package com.teldetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LicenseActivity extends Activity implements View.OnClickListener {
    private boolean mAccepted = false;
    private Button mAccept;
    private Button mRefuse;
    private Button mQuit;
    private TextView mLicense;
    private TextView mLicenseRefused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here. Accepting later does not need to update it, because nextActivity
        // finishes this activity.
        mAccepted = settings.getBoolean("license_accepted", false);
        if (!mAccepted) {
            // The layout is only inflated when the license is not yet accepted, so the button
            // fields stay null otherwise and onClick cannot be reached.
            setContentView(com.teldetor.mobile.R.layout.license);

            mAccept = (Button) this.findViewById(com.teldetor.mobile.R.id.accept);
            mAccept.setOnClickListener(this);
            mRefuse = (Button) this.findViewById(com.teldetor.mobile.R.id.refuse);
            mRefuse.setOnClickListener(this);
            mQuit = (Button) this.findViewById(com.teldetor.mobile.R.id.quit);
            mQuit.setOnClickListener(this);
            mLicense = (TextView) this.findViewById(com.teldetor.mobile.R.id.license);
            mLicenseRefused = (TextView) this.findViewById(com.teldetor.mobile.R.id.license_refused);

            // The app name is inserted into the license text, and the refusal text gets its phone
            // number.
            mLicense.setText(getString(com.teldetor.mobile.R.string.license, getString(R.string.app_name)));
            mLicenseRefused.setText(getString(com.teldetor.mobile.R.string.license_refused, getString(com.teldetor.mobile.R.string.license_refused_phonenumber)));
            // The quit button and refusal text stay hidden until the user refuses.
            mQuit.setVisibility(View.GONE);
            mLicenseRefused.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moving on from onResume rather than onCreate means the switch happens once the activity
        // is running.
        if (mAccepted) {
            nextActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onClick(View v) {
        if (v == mAccept) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean("license_accepted", true);
            // apply writes to disk in the background, but the value can be read in memory at once.
            edit.apply();
            nextActivity();
        } else if (v == mRefuse) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = settings.edit();
            // Storing false means the license screen appears again on the next launch.
            edit.putBoolean("license_accepted", false);
            edit.apply();

            // Turns the phone number in the refusal text into a tappable link.
            Linkify.addLinks(mLicenseRefused, Linkify.PHONE_NUMBERS);
            mLicense.setVisibility(View.GONE);
            mLicenseRefused.setVisibility(View.VISIBLE);
            mAccept.setVisibility(View.GONE);
            mRefuse.setVisibility(View.GONE);
            mQuit.setVisibility(View.VISIBLE);
        } else if (v == mQuit) {
            finish();
        } else {
            android.util.Log.e("VisioDroid", "No button");
        }
    }

    void nextActivity() {
        Intent i = new Intent(this, VisioActivity.class);
        startActivity(i);
        // Finishing removes the license screen from the back stack, so Back from VisioActivity
        // does not return here.
        finish();
    }
}
