package com.teldetor.mobile;

import android.os.Bundle;

/**
 * Activity class that sets the visio options before the welcome activity starts
 */

public class VisioActivity extends WelcomeActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// good value
		mOfflineMode = false;
		mServerHost = null;
		mServerPort = 0;
		mUsePhoneNumber = true;
		mUseEmail = false;
		mDeleteUploadedFiles = true;
		// visio only values
		mDisplayButtons = true;
		mCanHangUp = false;
		mUseContacts = false;
		mUseTwilioDevicePhoneNumber = false;
		mTests = false;
        // parent
        super.onCreate(savedInstanceState);
    }
}
