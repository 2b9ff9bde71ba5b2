package com.teldetor.mobile;

import android.os.Bundle;

/**
 * A configuration of the welcome screen with contacts, offline mode and e-mail, as the product's
 * own (VisioActivity) sets its options before the welcome screen starts.
 */
public class ContactsConfiguration extends WelcomeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mOfflineMode = true;
        mUseContacts = true;
        mUseEmail = true;
        super.onCreate(savedInstanceState);
    }
}
