/*
 * Runs the app's main screen. It loads settings and stored credentials, walks the login chain with
 * the web and video servers, and starts calls or offline capture sessions. Startup runs from
 * onCreate to initLogs, which starts LoadSettingsPreferencesTask. That task starts
 * LoadLoginPreferencesTask, whose values go to setDialogPhoneNumber or setDialogLogin and then to
 * loginServer. From there the chain moves through messages on mHandler: WEB_CHECK_CONNECTION
 * starts the web login, WEB_LOGIN stores server details and calls connectTwilio and startGCLib,
 * and the VISIO_RESPONSE actions start, connect and open the camera screen. Much of the state
 * lives in shared singletons, so each resume rebinds mHandler to them, and background mode decides
 * whether onPause releases the system listeners.
 */
package com.teldetor.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for every interface it implements: button clicks, the phone number and
 * login dialogs, sensor events, messages posted to mHandler, the BasicPhone login, connection and
 * device events, dialog cancellation and GpsManager.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener, PhoneNumberDialog.Listener, SensorEventListener, Handler.Callback, LoginDialog.Listener, BasicPhone.LoginListener, BasicPhone.BasicConnectionListener, BasicPhone.BasicDeviceListener, DialogInterface.OnCancelListener, GpsManager.Listener {
    // Dialogs
    public static final int DIALOG_LOGIN = 0;
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog refreshes
     * the login and phone number dialogs before every show.
     */
    public static final int DIALOG_PHONE_NUMBER = 1;
    public static final int DIALOG_MENU = 2;
    public static final int DIALOG_VALIDATION = 3;

    // Activity requests
    public static final int REQUEST_CALL_CONTACTS = 1;
    /**
     * Request codes for startActivityForResult, read back in onActivityResult. They belong to a
     * separate space from the permission codes below, so sharing the value 1 with
     * REQUEST_READ_PHONE_STATE_PERMISSION causes no clash.
     */
    public static final int REQUEST_CAMERA = 2;

    // Android Permissions
    public static final int REQUEST_PREFERENCES = 0;
    /**
     * Permission request codes dispatched in onRequestPermissionsResult, where a grant re-runs the
     * step that asked for the permission.
     */
    public static final int REQUEST_READ_PHONE_STATE_PERMISSION = 1;
    public static final int REQUEST_CAMERA_PERMISSION = 3;
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 4;
    // Information displayed
    private TextView mMessageLabel;

    // User phone number
    protected String mPhoneNumber;
    /**
     * Credentials kept for the login dialog and written by SavePreferencesTask. Unlike mLogin and
     * mPassword, they are also filled while phone number mode is active.
     */
    private String mSavedLogin;
    private String mSavedPassword;

    // GC Broker connection
    private String mInternalEndpoint;

    // Visio Server connection
    private String mLogin;
    private String mPassword;
    /**
     * Video server address from the WEB_LOGIN message. A null host makes startGCLib skip library
     * setup and go straight to connectGCLib.
     */
    protected String mServerHost;
    protected int mServerPort;
    /**
     * Passed to the login dialog through setError. It is set when a web or video login is refused
     * and cleared before the dialog callbacks reopen a dialog.
     */
    private boolean mLoginError = false;
    /**
     * Login of the last successful VISIO_CONNECT. startGCLib compares it with mLogin to decide
     * whether the current connection must be dropped first.
     */
    private String mPreviousLogin;

    // Twilio connection
    private String mTwilioAuthUrl;
    /**
     * BasicPhone settings taken from the WEB_LOGIN message. connectTwilio only logs in when
     * mTwilioAuthUrl and mTwilioPhoneNumber are both set.
     */
    private String mTwilioConferenceUrl;
    private String mTwilioPhoneNumber;
    /**
     * Code received in onLoginValidationCode and shown by DIALOG_VALIDATION. While it is null,
     * connectTwilio asks BasicPhone for a code.
     */
    private String mValidationCode;

    // Logs configured
    private boolean mLogsInitialized = false;
    /**
     * Set once LoadLoginPreferencesTask has applied its values. Together with the logs flag, it
     * enables the settings reload in onResume and stops LoadSettingsPreferencesTask from starting
     * the login load again.
     */
    private boolean mLoginInitialized = false;
    /**
     * Caller of the current incoming call, replaced from the VISIO_CALLED message. onClick reads
     * its phone number and flag to decide whether to place a phone call when answering.
     */
    private Contact mContact = new Contact();
    private AnswerButton mAnswerButton;
    /**
     * Holds at most one web dialog, because WEB_DISPLAY dismisses the previous one before showing
     * a new URL.
     */
    private WebDialog mWebDialog;

    // User phone number settings
    private boolean mSavedUsePhoneNumber = false;
    /**
     * Set when the phone number dialog is shown in login mode, so the login dialog follows once a
     * number is entered or a dialog is cancelled. While it is set, setDialogLogin does not reopen
     * the login dialog itself.
     */
    private boolean mShowDialogLoginLater = false;

    // Options menu
    private int mMenuConnect = -1;
    /**
     * Positions of the entries in DIALOG_MENU, assigned in onCreateDialog. -1 marks an entry left
     * out, and it never matches a tapped index.
     */
    private int mMenuAbout = -1;
    private int mMenuQuit = -1;
    private int mMenuContacts = -1;
    private int mMenuSettings = -1;

    // Speaker Button
    private CheckBox mSpeakerButton;
    /**
     * Spacer shown and hidden together with mSpeakerButton in updateSpeakerIcons.
     */
    private View mSpeakerSpacer;

    // Others
    private Button mMenuButton;
    private Button mAboutButton;
    private Button mQuitButton;
    private Button mHangUpButton;
    /**
     * Created in onCreate with this activity as callback, so every message posted to it lands in
     * handleMessage. It is handed to WebClient and VisioClient again on each resume.
     */
    protected Handler mHandler;

    // Sensor accelerometers values
    private float[] mGravity = new float[3];
    /**
     * Latest accelerometer and magnetic readings, combined in onSensorChanged to compute a roll
     * angle.
     */
    private float[] mGeoMagnetic = new float[3];
    private SensorManager mSensorManager;
    private final boolean mEnableAccelerometer = false;

    // Mobile devices
    private String mImei;
    /**
     * Null while no battery receiver is registered. Register and unregister test this, so calling
     * either twice has no extra effect.
     */
    private BroadcastReceiver mBatteryReceiver;
    /**
     * Battery percentage and signal strength percentage, -1 until a value is known.
     * WEB_DEVICE_INFORMATION skips a value while it is -1.
     */
    private int mBattery = -1;
    /**
     * Ringer mode saved before the phone is silenced, -1 when nothing is saved. It is restored and
     * reset when the phone state receiver is removed.
     */
    private int mPreviousRingerMode = -1;
    private int mSignal = -1;

    /**
     * Static so other classes can reach it through getConnectivityManager. It stays null until the
     * first onResume.
     */
    private static ConnectivityManager sConnectivityManager;
    /**
     * Upload progress dialog driven by VISIO_PROGRESS, null when none is shown.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Both are null when unregistered, and each register method creates one only if none exists.
     */
    private PhoneStateListener mPhoneStateListener;
    private PhoneStateReceiver mPhoneStateReceiver;

    // Background mode
    private boolean mBackground = false;
    /**
     * Set while this activity opens its own About or camera screen, so onUserLeaveHint does not
     * count that as leaving. onResume clears it.
     */
    private boolean mOtherActivity = false;

    // Offline mode
    private boolean mCanCall = false;

    // Define in preferences
    protected boolean mOfflineMode = false;
    /**
     * Mode flags read across the class: mUsePhoneNumber selects the phone number flow over the
     * email login flow, mUseContacts switches to the menu button layout, and mOfflineMode lets the
     * answer button start offline capture.
     */
    protected boolean mUsePhoneNumber = true;
    protected boolean mUseEmail = false;
    protected boolean mDeleteUploadedFiles = true;
    protected boolean mDisplayButtons = true;
    protected boolean mCanHangUp = true;
    protected boolean mUseContacts = false;
    protected boolean mUseTwilioDevicePhoneNumber = false;
    protected boolean mTests = false;
    private boolean mDisableCertificateValidation = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because onResume and the login chain hand this handler to the shared
        // clients.
        mHandler = new Handler(this);

        // Gives the Log helper the application object before initLogs calls Log.init.
        Log.application = (VisioApplication) getApplication();

        if (mInternalEndpoint != null) {
            WebClient.sInstance.setInternalEndpoint(mInternalEndpoint);
        }

        // Set view
        setContentView(R.layout.welcome);

        // Keep the screen on
        Window w = getWindow();
        // Keeps the display on while this window is visible.
        w.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mMessageLabel = (TextView) findViewById(R.id.message);

        // Without buttons and without email, the message gets extra top padding. Dp values become
        // pixels with rounding: at density 1.5 the top is 30*1.5+0.5 = 45.5, cast to 45 px, and
        // each side is 15 px.
        if (mMessageLabel != null && !mDisplayButtons && !mUseEmail) {
            final float scale = getResources().getDisplayMetrics().density;
            int paddingTop = (int) (30 * scale + 0.5f);
            int paddingOthers = (int) (10 * scale + 0.5f);

            mMessageLabel.setPadding(paddingOthers, paddingTop, paddingOthers, paddingOthers);
        }

        // The answer button both answers an incoming call and, in offline mode, starts a capture
        // session; see onClick.
        mAnswerButton = (AnswerButton) findViewById(R.id.reply);

        if (mAnswerButton != null) {
            mAnswerButton.setOnClickListener(this);
        }
        // The login and phone number labels start hidden. updateLogin or updatePhoneNumber later
        // shows one of them.
        TextView loginLabel = (TextView) findViewById(R.id.login);
        if (loginLabel != null) {
            loginLabel.setVisibility(View.GONE);
        }
        TextView phoneNumberLabel = (TextView) findViewById(R.id.phone_number);
        if (phoneNumberLabel != null) {
            phoneNumberLabel.setVisibility(View.GONE);
        }
        mQuitButton = (Button) findViewById(R.id.quit);
        mAboutButton = (Button) findViewById(R.id.about);
        mMenuButton = (Button) findViewById(R.id.menu);
        // In contacts mode the quit and about buttons are hidden, and the menu button opens
        // DIALOG_MENU, which offers those actions. Otherwise the two buttons are wired and the
        // menu button is hidden.
        if (mUseContacts) {
            if (mQuitButton != null) {
                mQuitButton.setVisibility(View.GONE);
            }
            if (mAboutButton != null) {
                mAboutButton.setVisibility(View.GONE);
            }
            if (mMenuButton != null) {
                mMenuButton.setOnClickListener(this);
            }
        } else {
            if (mQuitButton != null) {
                mQuitButton.setOnClickListener(this);
            }
            if (mAboutButton != null) {
                mAboutButton.setOnClickListener(this);
            }
            if (mMenuButton != null) {
                mMenuButton.setVisibility(View.GONE);
            }
        }

        // The speaker controls and the hang-up button start hidden. updateSpeakerIcons and the
        // SHOW/HIDE_HANGUP messages reveal them once the phone connection is up.
        mSpeakerButton = (CheckBox) findViewById(R.id.speaker);
        if (mSpeakerButton != null) {
            mSpeakerButton.setOnClickListener(this);
            mSpeakerButton.setVisibility(View.GONE);
        }

        mSpeakerSpacer = findViewById(R.id.speaker_spacer);
        if (mSpeakerSpacer != null) {
            mSpeakerSpacer.setVisibility(View.GONE);
        }

        mHangUpButton = (Button) findViewById(R.id.hang_up);
        if (mHangUpButton != null) {
            mHangUpButton.setOnClickListener(this);
            mHangUpButton.setVisibility(View.GONE);
        }

        // Get an instance of the SensorManager
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Copies the hang-up setting into the camera screen's static state before that screen can
        // be opened.
        CameraActivity.setCanHangUp(mCanHangUp);

        // The hardware volume keys adjust the voice call stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Intercept phone calls and silence the ringer
        registerBroadcastReceiver();

        // Initialize logs
        initLogs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog so it does not outlive the window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // Removes the listeners here in every case, including when onPause kept them because the
        // activity was not in background mode.
        GpsManager.sInstance.unregisterLocationCallback();
        unregisterBatteryCallback();
        unregisterSignalCallback();
        unregisterBroadcastReceiver();

        // Only a real finish tears down the shared clients. A destroy followed by recreation keeps
        // the phone, web and video sessions alive.
        if (isFinishing()) {
            disconnectTwilio();

            WebClient.releaseInstance();

            // Disconnects the video client with forced set before destroying it.
            VisioClient.sInstance.disconnect(true);
            VisioClient.sInstance.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinds GpsManager to this activity on every resume. onGpsEnabled is how a pending
        // location request ends in joinSession.
        GpsManager.sInstance.setCurrentActivity(this);
        GpsManager.sInstance.setListener(this);

        // Refreshes the static connectivity manager returned by getConnectivityManager.
        sConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        mOtherActivity = false;

        // Set handler to receive future GC events
        WebClient.sInstance.setMainActivityHandler(mHandler);
        WebClient.sInstance.setCurrentActivityHandler(mHandler);
        // Repeats these three bindings on every resume, so events from the shared clients come
        // back to handleMessage after another screen has run.
        VisioClient.sInstance.setHandler(mHandler);

        updateMessage();

        // Reloads settings only after startup has finished both the logs setup and the login load.
        // Before that, initLogs and the task chain do the loading.
        if (mLogsInitialized && mLoginInitialized) {
            new LoadSettingsPreferencesTask().execute();
        }

        // Syncs the answer button with whether a call arrived while the screen was hidden.
        mAnswerButton.setCalled(VisioClient.sInstance.isCalled());
        updateSpeakerIcons(true);

        // Background mode was set by onUserLeaveHint or quit. Returning undoes what onPause
        // released: location refresh when enabled, the battery and signal listeners, the phone
        // state receiver with the silent ringer, and high priority on both clients.
        if (mBackground) {
            if (GpsManager.sInstance.isLocationEnabled()) {
                // Refresh GPS coordinates
                GpsManager.sInstance.registerLocationCallback(false);
            }

            registerBatteryCallback();
            registerSignalCallback();

            // Register to notifications
            registerBroadcastReceiver();

            // Cancel background mode
            WebClient.sInstance.setHighPriority(true);
            VisioClient.sInstance.setHighPriority(true);

            mBackground = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Keeps resources while another screen of this app is on top and releases them only in
        // background mode.
        if (mBackground) {
            GpsManager.sInstance.unregisterLocationCallback();

            unregisterBatteryCallback();
            unregisterSignalCallback();

            unregisterBroadcastReceiver();

            // Leave high priority
            WebClient.sInstance.setHighPriority(false);
            VisioClient.sInstance.setHighPriority(false);
        }
    }

    @Override
    public void onUserLeaveHint() {
        // Marks background mode when the user leaves, unless this screen has just opened its own
        // About or camera screen.
        if (!mOtherActivity) {
            mBackground = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true only when Log.init succeeds. If it fails, neither the video client init nor the
     * settings load starts and mLogsInitialized stays false, which also blocks the reload in
     * onResume.
     */
    public boolean initLogs() {
        boolean result = false;
        if (Log.init(this)) {
            VisioClient.sInstance.init();
            mLogsInitialized = true;
            new LoadSettingsPreferencesTask().execute();
            result = true;
        }
        return result;
    }

    /**
     * Builds the phone numbers for BasicPhone from the contacts flagged for it, then chooses
     * between a direct call and a conference.
     */
    protected void twilioCall(Contacts contacts) {
        List<String> phoneNumbers = new ArrayList<>();
        List<String> logins = new ArrayList<>();

        if (contacts != null) {
            // Puts each flagged contact in at most one list. A valid, unseen phone number goes to
            // phoneNumbers; otherwise a valid, unseen email login goes to logins. So a contact
            // whose valid number is already listed falls through to the login check.
            for (int i = 0, l = contacts.size(); i < l; i++) {
                String phoneNumber = Utils.fixPhoneNumber(contacts.get(i).getPhoneNumber());
                String login = contacts.get(i).getLogin();
                boolean twilio = contacts.get(i).getTwilio();

                if (twilio) {
                    if (!phoneNumbers.contains(phoneNumber) && Utils.isPhoneNumberValid(phoneNumber)) {
                        phoneNumbers.add(phoneNumber);
                    } else if (!logins.contains(login) && Utils.isEmailValid(login)) {
                        logins.add(login);
                    }
                }
            }
        }

        // Only the numbers reach BasicPhone; the logins just tip the choice toward a conference.
        BasicPhone.sInstance.setPhoneNumbers(phoneNumbers);
        BasicPhone.sInstance.setConferenceName(null);

        updateSpeakerIcons(false);

        // More than one number or any login makes BasicPhone create a conference without dialing
        // here. Exactly one number and no login dials it directly, and none leaves the conference
        // off. For example, numbers A and B give a conference, while A alone is called at once.
        if (phoneNumbers.size() > 1 || logins.size() > 0) {
            BasicPhone.sInstance.setCreateConference(true);
        } else if (phoneNumbers.size() == 1) {
            BasicPhone.sInstance.setCreateConference(false);
            BasicPhone.sInstance.call();
        } else {
            BasicPhone.sInstance.setCreateConference(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CALL_CONTACTS:
                if (resultCode == RESULT_OK) {
                    // The contacts screen returns an action string and a Contacts list in its
                    // extras.
                    Bundle bundle = data.getExtras();

                    String action = bundle.getString("action");
                    Contacts contacts = bundle.getParcelable("contacts");

                    // Force whiteboard for user + all selected experts
                    if (action != null && action.equals("call") && mAnswerButton.canCall()) {
                        VisioClient.sInstance.useWhiteboard(true);

                        // Places a phone call only when BasicPhone is not already connected, so an
                        // existing connection is left as it is.
                        if (!BasicPhone.sInstance.isConnected()) {
                            twilioCall(contacts);
                        }
                    }

                    updateSpeakerIcons(false);

                    // Sends every returned contact's email to WebClient, null values included. A
                    // link email goes out only for the call action.
                    if (contacts != null) {
                        ArrayList<String> contactEmails = new ArrayList<>();
                        for (int i = 0, l = contacts.size(); i < l; i++) {
                            String contactEmail = contacts.get(i).getEmail();
                            contactEmails.add(contactEmail);
                        }

                        WebClient.sInstance.setEmails(contactEmails);

                        if (action != null && action.equals("call")) {
                            sendEmail();
                        }
                    }

                    // In the call branch, the list starts with WebClient's multipoint contacts and
                    // adds each returned login longer than one character that is not already
                    // present. With multipoint [a@x] and contacts a@x and b@x, the call goes to
                    // [a@x, b@x].
                    if (contacts != null && action != null && action.equals("call") && mAnswerButton.canCall()) {
                        ArrayList<String> logins = new ArrayList<>();

                        ArrayList<String> multipointContacts = WebClient.sInstance.getMultipointContacts();
                        if (multipointContacts != null) {
                            logins.addAll(multipointContacts);
                        }

                        for (int i = 0, l = contacts.size(); i < l; i++) {
                            String contactLogin = contacts.get(i).getLogin();

                            if (contactLogin != null && contactLogin.length() > 1 && !logins.contains(contactLogin)) {
                                logins.add(contactLogin);
                            }
                        }

                        // If there is no contact, the call is not possible and the call is used as offline mode to send photos/videos by email/ftp
                        CameraActivity.sOfflineMode = contacts.size() == 0;

                        // callMulti gets the merged list. An empty list only logs an error, and no
                        // call starts.
                        if (logins.size() > 0) {
                            VisioClient.sInstance.callMulti(logins);
                        } else {
                            Log.e("No logins to call");
                        }
                    } else {
                        // Any other result (no call action, no contacts or calling not allowed)
                        // opens an offline session.
                        CameraActivity.sOfflineMode = true;

                        // Without an incoming call, joining depends on GpsManager: it happens at
                        // once only when registerLocationCallback(true) returns true, and
                        // otherwise only through a later onGpsEnabled(true). An incoming call
                        // joins immediately.
                        if (!VisioClient.sInstance.isCalled()) {
                            if (GpsManager.sInstance.registerLocationCallback(true)) {
                                joinSession();
                            }
                        } else {
                            // Join session
                            joinSession();
                        }
                    }
                }
                break;

            // On return from the camera screen, uploads the remaining batch under the same
            // condition used after login, then restarts the connection check if the web link
            // dropped.
            case REQUEST_CAMERA:
                // Send remaining offline files
                if (!WebClient.sInstance.isOfflineUseWhiteboard() && VisioClient.sInstance.canCall()) {
                    // If in call or with whiteboard, then upload can be performed
                    WebClient.sInstance.uploadCurrentBatch();
                }

                // Check the connection again if it was lost
                if (!WebClient.sInstance.isConnected()) {
                    WebClient.sInstance.checkConnection(true);
                }
                break;
        }
    }

    /**
     * Logs only when WebClient reports the link as sent. A false result is silent.
     */
    public void sendEmail() {
        if (WebClient.sInstance.sendRtmpLinkByEmail()) {
            Log.i("Sent RTMP link to emails");
        }
    }

    /**
     * The platform calls this once per id for dialogs shown through showDialog and reuses the
     * result. That is why per-show values for the login and phone number dialogs are set in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_LOGIN:
                dialog = new LoginDialog(this);
                break;

            case DIALOG_PHONE_NUMBER:
                dialog = new PhoneNumberDialog(this);
                break;

            case DIALOG_MENU: {
                // Numbers the menu entries in display order as they are added, so the indices
                // depend on the mode flags. With mUsePhoneNumber false and mUseContacts true:
                // connect 0, contacts 1, settings 2, about 3, quit 4, array size 5. With
                // mUsePhoneNumber true and mUseContacts false, only settings 0, about 1 and quit 2
                // remain.
                int i = 0;
                if (!mUsePhoneNumber) {
                    mMenuConnect = i++;
                }
                if (mUseContacts) {
                    mMenuContacts = i++;
                }
                mMenuSettings = i++;
                mMenuAbout = i++;
                mMenuQuit = i++;

                CharSequence[] items = new CharSequence[i];
                if (mMenuConnect > -1) {
                    items[mMenuConnect] = getString(R.string.connect);
                }
                if (mMenuContacts > -1) {
                    items[mMenuContacts] = getString(R.string.contacts);
                }
                items[mMenuSettings] = getString(R.string.settings);
                items[mMenuAbout] = getString(R.string.about);
                items[mMenuQuit] = getString(R.string.quit);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Matches the tapped index against the stored positions. Entries left out
                        // keep -1 and never match.
                        if (which == mMenuConnect) {
                            showDialog(DIALOG_LOGIN);
                        } else if (which == mMenuContacts) {
                            Intent intent = new Intent(WelcomeActivity.this, ContactsActivity.class);
                            startActivity(intent);
                        } else if (which == mMenuSettings) {
                            Intent intent = new Intent(WelcomeActivity.this, VisioPreferenceActivity.class);
                            startActivity(intent);
                        } else if (which == mMenuAbout) {
                            // Marks an in-app screen so onUserLeaveHint does not switch to
                            // background mode.
                            mOtherActivity = true;

                            Intent intent = new Intent(WelcomeActivity.this, AboutActivity.class);
                            startActivity(intent);
                        } else if (which == mMenuQuit) {
                            quit();
                        }
                    }
                });

                dialog = builder.create();
                break;
            }

            // Cancelling this dialog goes to onCancel, which opens the login dialog if one is
            // pending.
            case DIALOG_VALIDATION:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.phonenumber_validation, mValidationCode));
                builder.setOnCancelListener(this);
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_LOGIN:
                // Refreshes the login dialog from current state before each show. The phone number
                // toggle is on when it was chosen before, or when a phone number exists and no
                // login is saved.
                LoginDialog loginDialog = (LoginDialog) dialog;
                loginDialog.setListener(this);
                loginDialog.setPhoneNumber(mPhoneNumber);
                loginDialog.setLogin(mSavedLogin);
                loginDialog.setPassword(mSavedPassword);
                loginDialog.setUserUsePhoneNumber(mSavedUsePhoneNumber || (mPhoneNumber != null && mSavedLogin == null));
                loginDialog.setError(mLoginError);
                break;
            case DIALOG_PHONE_NUMBER:
                // Refreshes the phone number dialog's listener and current number before each
                // show.
                PhoneNumberDialog phoneDialog = (PhoneNumberDialog) dialog;
                phoneDialog.setListener(this);
                phoneDialog.setPhoneNumber(mPhoneNumber);
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Dispatches events from WebClient, VisioClient and this activity's own posts. It returns
     * false for unknown ids and for progress messages after finish, which leaves them to the
     * Handler's own handleMessage, and that does nothing for a plain Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean res = true;

        switch (msg.what) {
            case Messages.VISIO_UPDATE_CONTACT:
                // Selection of the best video sender
                // Currently disabled, all videos are sent/received by default
                res = true;
                break;

            // The camera screen itself is opened from the VISIO_GET_CAMERA_PARAMETERS response
            // below.
            case Messages.VISIO_SESSION_SHOULD_JOIN:
                // Start camera
                VisioClient.sInstance.getCameraParameters();
                break;
            // When the video session ends, the answer button is reset, the phone side leaves its
            // conference and disconnects if still connected, and stored photos are deleted.
            case Messages.VISIO_SESSION_CLOSED:
                // Visio server disconnected
                mAnswerButton.setCalled(false);
                BasicPhone.sInstance.leaveConference();
                if (BasicPhone.sInstance.isConnected()) {
                    BasicPhone.sInstance.disconnect();
                }
                Log.deletePhotos();
                break;

            case Messages.VISIO_RESPONSE: {
                // Web client event
                Bundle data = msg.getData();
                // Each response carries the action it answers plus a success flag; the inner
                // switch dispatches on the action.
                boolean result = data.getBoolean("result");

                final int action = data.getInt("action");
                switch (action) {
                    case Messages.VISIO_DESTROY: // Destroyed: close Activity
                        // Destroy client
                        VisioClient.releaseInstance();
                        mHandler = null;
                        break;

                    // A successful start goes on to the video login with different set to false. A
                    // failed start retries the web login.
                    case Messages.VISIO_START: // Check connection
                        if (result) {
                            if (!connectGCLib(false)) {
                                Log.e("Unable to connect with GCLib");
                            }
                        } else {
                            WebClient.sInstance.login();
                        }
                        break;

                    case Messages.VISIO_CONNECT: // Login
                        if (result) {
                            // After a successful connect, calling is allowed only when the video
                            // client can call and WebClient has at least one multipoint contact.
                            // The login is remembered for startGCLib, and the credentials are
                            // saved.
                            mCanCall = VisioClient.sInstance.canCall() && WebClient.sInstance.getMultipointContacts() != null && !WebClient.sInstance.getMultipointContacts().isEmpty();
                            mPreviousLogin = mLogin;
                            new SavePreferencesTask().execute();

                            updateMessage();
                        } else {
                            // Asks again after a refused video login. In phone number mode,
                            // setPhoneNumber re-checks the current number; otherwise the login
                            // dialog returns with its error flag set.
                            mLoginError = true;
                            if (mUsePhoneNumber) {
                                setPhoneNumber(mPhoneNumber);
                            } else {
                                showDialog(DIALOG_LOGIN);
                            }
                        }
                        break;

                    case Messages.VISIO_DISCONNECT:
                        mCanCall = false;
                        break;

                    case Messages.VISIO_GET_CAMERA_PARAMETERS: // Enable camera
                        // Opening the camera counts as an in-app screen for background detection.
                        mOtherActivity = true;

                        // Send video fullscreen with the back camera or without remote videos
                        final int remoteLength = VisioClientNative.sInstance.getMaxVideos();
                        final int cameraId = VisioClient.sInstance.getDefaultCamera();
                        final int facing = CameraWrapper.getCameraInfo(cameraId);
                        // Uses fullscreen sending when the default camera faces back or no remote
                        // videos are expected. A front camera with getMaxVideos() of 0 still goes
                        // fullscreen; a front camera with 2 does not.
                        CameraActivity.sSentVideoFullscreen = facing == Camera.CameraInfo.CAMERA_FACING_BACK || remoteLength == 0;

                        final Intent intent = new Intent(this, CameraActivity.class);
                        startActivityForResult(intent, REQUEST_CAMERA);
                        break;
                }
            }
            break;

            case Messages.VISIO_ERROR: {
                // Error
                Bundle data = msg.getData();
                // Maps the numeric error code through VisioClient.getErrorMessage before showing
                // it.
                String error = VisioClient.getErrorMessage(data.getInt("error"));
                displayError(error);
            }
            break;

            case Messages.VISIO_CALLED: {
                // Contact added
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    // Replaces mContact only when the message has data; otherwise the previous
                    // caller is kept.
                    mContact = bundle.getParcelable("contact");
                }

                mAnswerButton.setCalled(true);
            }
            break;

            case Messages.VISIO_PROGRESS: {
                // If activity already destroyed, don't retry to send photo
                if (isFinishing()) {
                    res = false;
                    break;
                }

                final Bundle bundle = msg.getData();
                final int num = bundle.getInt("progress");
                final int max = bundle.getInt("total");

                // The first message with a positive total creates the dialog; later ones move the
                // bar until progress equals total, which dismisses it. With total 3, 0/3 opens the
                // dialog, 1/3 and 2/3 move the bar, and 3/3 closes it.
                if (mProgressDialog != null) {
                    if (max == num) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    } else {
                        mProgressDialog.setProgress(num);
                    }
                } else if (max > 0) {
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setMessage(getString(R.string.sending_photo));
                    mProgressDialog.setMax(max);
                    mProgressDialog.show();
                }
            }
            break;

            case Messages.VISIO_PICTURE_TAKEN:
                // Photo upload cancelled
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                break;

            // Shuts down the phone side as well. The fresh connection check restarts the chain
            // that ends in a new login.
            case Messages.VISIO_DISCONNECTED:
                // Disconnect WebClient and start again connection test
                WebClient.sInstance.setConnected(false);
                WebClient.sInstance.checkConnection(true);

                // Shutdown Twilio
                BasicPhone.sInstance.shutdown();
                break;

            case Messages.WEB_LOGIN: {
                // Visio server authentication
                final Bundle data = msg.getData();
                // A successful web login supplies the video server, the phone settings and an
                // optional expert number. The auth and conference URLs keep their old values when
                // a key is absent, while the phone login number falls back to the user's own
                // number.
                final boolean loginOk = data.getBoolean("result");
                if (loginOk) {
                    mLogin = data.getString("login");

                    if (mSavedUsePhoneNumber) {
                        updatePhoneNumber();
                    } else {
                        updateLogin();
                    }

                    // The password key is optional; without it the previous mPassword is kept, for
                    // example one typed in the login dialog.
                    if (data.get("password") != null) {
                        mPassword = data.getString("password");
                    }

                    // A missing port reads as 0, which startGCLib treats as unset and refuses to
                    // start with. A missing host reads as null, which makes startGCLib connect
                    // directly.
                    mServerHost = data.getString("server_host");
                    mServerPort = data.getInt("server_port");

                    final String twilioAuthUrl = data.getString("twilio_auth_url");
                    if (twilioAuthUrl != null) {
                        mTwilioAuthUrl = twilioAuthUrl;
                    }

                    final String twilioConferenceUrl = data.getString("twilio_conference_url");
                    if (twilioConferenceUrl != null) {
                        mTwilioConferenceUrl = twilioConferenceUrl;
                    }

                    final String twilioPhoneNumber = data.getString("twilio_phone_number");
                    if (twilioPhoneNumber != null) {
                        mTwilioPhoneNumber = twilioPhoneNumber;
                    } else {
                        mTwilioPhoneNumber = mPhoneNumber;
                    }

                    final String expertPhoneNumber = data.getString("expert_phone_number");
                    if (expertPhoneNumber != null) {
                        mContact.setPhoneNumber(expertPhoneNumber);
                    }

                    // Send files that was stored offline
                    if (!WebClient.sInstance.isOfflineUseWhiteboard() && VisioClient.sInstance.canCall()) {
                        // If in call or with whiteboard, then upload can be performed
                        WebClient.sInstance.uploadOfflineFiles();
                    }

                    Log.i("Connecting to " + mServerHost + " with login " + mLogin);

                    // Calls connectTwilio first. startGCLib then either connects at once, or
                    // starts the library and connects on the VISIO_START response.
                    connectTwilio();

                    startGCLib();
                } else {
                    String error = data.getString("error");

                    mLoginError = true;
                    if (mUsePhoneNumber) {
                        // The refused number is asked for again
                        setPhoneNumber(null);
                    } else {
                        showDialog(DIALOG_LOGIN);
                    }
                }
            }
            break;

            case Messages.WEB_SEND_COORDINATES:
                if (!GpsManager.sInstance.isLocationEnabled()) {
                    // Register location callback to start GPS if enabled
                    GpsManager.sInstance.registerLocationCallback(false);
                }
                break;

            case Messages.WEB_ERROR: {
                Bundle data = msg.getData();
                String error = data.getString("error");
                displayError(error);
            }
            break;

            case Messages.WEB_DISPLAY: {
                // Web view
                Bundle data = msg.getData();
                // An empty or missing URL only closes the current web dialog.
                String url = data.getString("url");
                if (mWebDialog != null) {
                    mWebDialog.dismiss();
                }
                if (url != null && url.length() > 0) {
                    mWebDialog = new WebDialog(this);
                    mWebDialog.setUrl(url);
                    mWebDialog.show();
                }
            }
            break;

            case Messages.WEB_DEVICE_INFORMATION:
                // Registers the battery receiver before reporting and sends only values already
                // known: a null IMEI and a battery or signal value of -1 are skipped.
                registerBatteryCallback();
                // Send device information at login to get them in stats
                if (mImei != null) {
                    WebClient.sInstance.deviceInformation("imei", mImei);
                }
                if (mBattery > -1) {
                    WebClient.sInstance.deviceInformation("battery", String.valueOf(mBattery));
                }
                if (mSignal > -1) {
                    WebClient.sInstance.deviceInformation("signal", String.valueOf(mSignal));
                }
                break;

            case Messages.WEB_CHECK_CONNECTION: {
                // Connection changed
                final Bundle data = msg.getData();
                // With a connection, the network type is logged and reported, and the login starts
                // only when a network is active and its rank is at least NETWORK_TYPE_3G. An EDGE
                // link ranks as 2G (1) and is refused, which leaves the status disconnected; wifi
                // (4) or LTE (3) pass.
                final boolean connectionOk = data.getBoolean("connection");

                int status = VisioClient.STATUS_DISCONNECTED;
                if (connectionOk) {
                    final int type = getNetworkConnectionType();
                    final String typeString = getNetworkConnectionTypeString();
                    Log.i("Network type: " + typeString);

                    WebClient.sInstance.deviceInformation("connection", typeString);

                    if (isNetworkAvailable() && type >= NETWORK_TYPE_3G) {
                        WebClient.sInstance.setConnected(true);
                        // Start visio-server login
                        WebClient.sInstance.login();
                        status = VisioClient.STATUS_CONNECTING;
                    } else {
                        Log.w("Refused to connect to network type: " + String.valueOf(type));
                    }
                }

                // Whatever the outcome, clears the connecting flag and refreshes the status and
                // message.
                WebClient.sInstance.setConnecting(false);
                VisioClient.sInstance.setStatus(status);
                updateMessage();
            }
            break;

            case Messages.MESSAGE_SHOW_HANGUP:
                // Twilio connected
                if (mUseContacts) {
                    // Shows the hang-up button only in contacts mode. The speaker check box
                    // follows the phone connection in both modes.
                    mHangUpButton.setVisibility(View.VISIBLE);
                }

                updateSpeakerIcons(true);
                break;

            case Messages.MESSAGE_HIDE_HANGUP:
                // Twilio disconnected
                if (mUseContacts) {
                    mHangUpButton.setVisibility(View.GONE);
                }

                updateSpeakerIcons(true);
                break;

            default:
                res = false;
                break;
        }

        return res;
    }

    /**
     * Shows the speaker controls only while BasicPhone is connected and the caller allows it.
     * Callers pass false just before placing a call, which hides them until MESSAGE_SHOW_HANGUP.
     * The check box mirrors BasicPhone's speaker state, and the camera screen gets the same
     * visibility through its static fields.
     */
    private void updateSpeakerIcons(boolean showSpeaker) {
        boolean connected = BasicPhone.sInstance.isConnected() && showSpeaker;
        boolean speakerEnabled = BasicPhone.sInstance.isSpeakerEnabled();

        // Update speaker button when on welcome screen
        if (mSpeakerButton != null) {
            mSpeakerButton.setChecked(speakerEnabled);
            mSpeakerButton.setVisibility(connected ? View.VISIBLE : View.GONE);
            mSpeakerSpacer.setVisibility(connected ? View.VISIBLE : View.GONE);
        }

        // Update speaker button when on video call screen
        CameraActivity.sShowSpeaker = connected;
        CameraActivity.sInstance.updateSpeakerIcon();
    }

    /**
     * Returns null before the first onResume.
     */
    public static ConnectivityManager getConnectivityManager() {
        return sConnectivityManager;
    }

    /**
     * Replaces the status message with the error, formatted with the support number. Nothing is
     * shown when the layout has no message view.
     */
    protected void displayError(String error) {
        if (mMessageLabel != null) {
            mMessageLabel.setText(getString(R.string.error, getString(R.string.support_phonenumber), error));
        }
    }

    /**
     * Takes one of two paths. With no server host, or with the native library already started, it
     * connects directly, passing true when the login differs from the last connected one
     * (mPreviousLogin "a" and mLogin "b" disconnect first). Otherwise it installs the root
     * certificate into app storage if absent and starts the library with the stored host and port,
     * leaving the login to the VISIO_START response.
     */
    public void startGCLib() {
        if (mServerHost == null || VisioClientNative.sInstance.isStarted()) {
            boolean different = mLogin != null && !mLogin.equals(mPreviousLogin);
            connectGCLib(different);
        } else {
            installResFile(R.raw.rootcertificate, "RootCertificate.crt");

            // An empty host or port 0, as left by a WEB_LOGIN message without them, is logged and
            // nothing starts.
            if ("".equals(mServerHost) || mServerPort == 0) {
                Log.c("Server host empty or port defined to 0, you forgot to define in back-office for login " + mLogin);
            } else {
                VisioClient.sInstance.setServer(mServerHost, mServerPort);
                VisioClient.sInstance.start();

                Log.d("Start GCLib");
            }
        }
    }

    /**
     * Returns true only when a connect request was sent. It returns false on an empty login or
     * password, when already connected with an unchanged login, or when the native library has not
     * started yet. A changed login first drops the current connection without forcing it.
     */
    public boolean connectGCLib(boolean different) {
        if (mLogin == null || mPassword == null || mLogin.length() == 0 || mPassword.length() == 0) {
            // Logs only whether the password is empty, never its value.
            Log.e("Login or password empty (login = " + mLogin + ", password = " + (mPassword == null || mPassword.length() == 0 ? "empty" : "***") + ")");
            return false;
        }

        if (different) {
            disconnectGCLib(false);
        } else if (VisioClient.sInstance.isConnected()) {
            Log.w("Already connected");
            return false;
        }

        // Switches the status and message to connecting before the started check, so they show
        // connecting even when this call returns false because the library has not started.
        VisioClient.sInstance.setStatus(VisioClient.STATUS_CONNECTING);
        updateMessage();

        if (!VisioClientNative.sInstance.isStarted()) {
            Log.w("Not started from connect()");
        } else {
            VisioClient.sInstance.connect(mLogin, mPassword);

            // In offline mode, reports device details by posting WEB_DEVICE_INFORMATION to this
            // same handler.
            if (mOfflineMode) {
                // Send device information
                mHandler.sendEmptyMessage(Messages.WEB_DEVICE_INFORMATION);
            }

            Log.i("Connecting to server...");

            return true;
        }

        return false;
    }

    /**
     * On Android 6 and later the microphone permission comes first: it is requested, and
     * onRequestPermissionsResult calls this method again once it is granted. With the permission,
     * the phone login runs only when WEB_LOGIN has supplied both the auth URL and the phone
     * number. The speaker is enabled before logging in.
     */
    public void connectTwilio() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                // No explanation is shown, the permission is requested anyway
            }
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
        } else {
            if ((mTwilioAuthUrl != null) && (mTwilioPhoneNumber != null)) {
                BasicPhone.sInstance.setContext(getApplicationContext());
                BasicPhone.sInstance.setListeners(this, this, this);
                BasicPhone.sInstance.setAuthUrl(mTwilioAuthUrl);
                BasicPhone.sInstance.setConferenceUrl(mTwilioConferenceUrl);
                // Ask for a validation code if none was received yet
                BasicPhone.sInstance.askValidationCode(mValidationCode == null);
                BasicPhone.sInstance.setSpeakerEnabled(true);
                BasicPhone.sInstance.login(mTwilioPhoneNumber);
                Log.i("Login to Twilio with URL " + mTwilioAuthUrl + " and phone number " + mTwilioPhoneNumber);

                updateSpeakerIcons(true);
            }
        }
    }

    /**
     * Releases the whole BasicPhone instance rather than only hanging up. It is used when the
     * activity finishes and when the device stops listening with an error.
     */
    public void disconnectTwilio() {
        BasicPhone.releaseInstance();
    }

    /**
     * Logs whether the disconnect is forced, then passes the flag to the video client.
     */
    public void disconnectGCLib(boolean forced) {
        Log.d("Disconnect " + (forced ? "forced" : "not forced"));
        VisioClient.sInstance.disconnect(forced);
    }

    /**
     * Starts a fresh upload batch, then posts VISIO_SESSION_SHOULD_JOIN so the camera parameters
     * are requested from the handler.
     */
    public void joinSession() {
        WebClient.sInstance.resetCurrentBatch();
        // Start camera
        mHandler.sendEmptyMessage(Messages.VISIO_SESSION_SHOULD_JOIN);
    }

    /**
     * GpsManager's callback. It joins only when the pending request asked for it, as in the
     * offline branch of onActivityResult.
     */
    @Override
    public void onGpsEnabled(boolean shouldJoinSession) {
        if (shouldJoinSession) {
            joinSession();
        }
    }

    /**
     * Nothing needs doing when the location state is unchanged.
     */
    @Override
    public void onGpsUnchanged() { }

    /**
     * Each granted permission resumes the step that asked for it: phone state reruns the login
     * load, camera the settings load, audio connectTwilio, and location registers GpsManager's
     * callback with its pending join flag. A denial only logs, so that step stays stopped until
     * something asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("Permission READ_PHONE_STATE Granted");
                    new LoadLoginPreferencesTask().execute();
                } else {
                    Log.e("Permission READ_PHONE_STATE Denied");
                }
                return;
            }
            case REQUEST_CAMERA_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("Permission CAMERA Granted");
                    new LoadSettingsPreferencesTask().execute();
                } else {
                    Log.e("Permission CAMERA Denied");
                }
                return;
            }
            case REQUEST_RECORD_AUDIO_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("Permission RECORD_AUDIO Granted");
                    connectTwilio();
                } else {
                    Log.e("Permission RECORD_AUDIO Denied");
                }
                return;
            }
            case GpsManager.REQUEST_ACCESS_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("Permission ACCESS_LOCATION Granted");
                    // Register location callback to start GPS if enabled
                    if (GpsManager.sInstance.registerLocationCallback(GpsManager.sInstance.shouldJoinSession())) {
                        // Location disabled and join session
                    }
                } else {
                    Log.e("Permission ACCESS_LOCATION Denied");
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Copies the stream into the app's private files under filename, unless a file of that name
     * already exists; then the stream is only closed and true is returned. It returns true after a
     * full copy and false on an I/O error, and the finally block closes both streams.
     */
    private boolean installFile(InputStream is, String filename) {
        File file = getFileStreamPath(filename);
        if (!file.exists()) {

            FileOutputStream fos = null;
            try {
                fos = openFileOutput(filename, Context.MODE_PRIVATE);
                // Copies in 2048-byte chunks, writing only the len bytes each read returned, until
                // read signals the end of the stream with -1.
                byte buff[] = new byte[2048];
                int len;

                while ((len = is.read(buff)) != -1) {
                    fos.write(buff, 0, len);
                }
                fos.flush();

                return true;

            } catch (IOException e) {
                Log.e(e);
            } finally {
                closeStream(is);
                closeStream(fos);
            }

        } else {
            closeStream(is);
            return true;
        }

        return false;
    }

    /**
     * Opens a bundled asset of the same name and installs it; returns false when the asset cannot
     * be opened.
     */
    private boolean installAssetFile(String filename) {
        try {
            InputStream is = getAssets().open(filename, AssetManager.ACCESS_BUFFER);
            return installFile(is, filename);
        } catch (IOException e) {
            Log.e(e);
        }
        return false;
    }

    /**
     * Installs a raw resource under the given file name, keeping any copy already present.
     */
    private boolean installResFile(int resId, String filename) {
        InputStream is = getResources().openRawResource(resId);
        return installFile(is, filename);
    }

    /**
     * Closes a stream if there is one, logging instead of throwing on failure, so cleanup in a
     * finally block cannot replace the method's result with an exception.
     */
    void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.reply) {
            // With a pending call, answering turns on the whiteboard, resets the conference state
            // and places a phone call to the caller only if the caller is flagged for it, has a
            // valid number and the phone is not already connected; otherwise the phone numbers are
            // cleared. Either way the camera session joins in online mode.
            if (mAnswerButton.isCalled()) {
                // Force whiteboard for user + selected expert
                VisioClient.sInstance.useWhiteboard(true);

                updateSpeakerIcons(false);

                BasicPhone.sInstance.setConferenceName(null);
                BasicPhone.sInstance.setCreateConference(false);

                if (mContact.getTwilio() && Utils.isPhoneNumberValid(mContact.getPhoneNumber()) && !BasicPhone.sInstance.isConnected()) {
                    List<String> phoneNumbers = new ArrayList<>();
                    phoneNumbers.add(Utils.fixPhoneNumber(mContact.getPhoneNumber()));
                    BasicPhone.sInstance.setPhoneNumbers(phoneNumbers);

                    BasicPhone.sInstance.call();
                } else {
                    BasicPhone.sInstance.setPhoneNumbers(null);
                }

                CameraActivity.sOfflineMode = false;
                joinSession();
            } else if (mOfflineMode) {
                if (mAnswerButton.canCall() || !VisioClient.sInstance.getContacts().isEmpty()) {
                    Intent intent = new Intent(this, CallContactsActivity.class);
                    intent.putExtra("canCall", mCanCall);
                    intent.putExtra("canSendEmail", mUseEmail);
                    startActivityForResult(intent, REQUEST_CALL_CONTACTS);
                } else {
                    CameraActivity.sOfflineMode = true;

                    joinSession();
                }
            }
        } else if (id == R.id.quit) {
            quit();
        } else if (id == R.id.about) {
            mOtherActivity = true;

            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.hang_up) {
            BasicPhone.sInstance.disconnect();
        } else if (id == R.id.menu) {
            showDialog(DIALOG_MENU);
        } else if (id == R.id.speaker) {
            // The check box has already toggled itself when the click arrives, so its new state is
            // passed on.
            if (mSpeakerButton != null) {
                BasicPhone.sInstance.setSpeakerEnabled(mSpeakerButton.isChecked());
            }
        }
    }

    @Override
    public void setDialogUserUsePhoneNumber(boolean usePhoneNumber) {
        mSavedUsePhoneNumber = usePhoneNumber;
    }

    @Override
    public void setDialogLogin(String phoneNumber, String login, String password) {
        if (mSavedUsePhoneNumber) {
            // Phone number
            if (Utils.isPhoneNumberValid(phoneNumber)) {
                mPhoneNumber = phoneNumber;
            } else {
                phoneNumber = null;
            }

            // Save default login and password
            mSavedLogin = login;
            mSavedPassword = password;

            if (phoneNumber != null) {
                mShowDialogLoginLater = false;
                updatePhoneNumber();
                loginServer();
            } else {
                if (!mShowDialogLoginLater) {
                    mLoginError = false;
                    showDialog(DIALOG_LOGIN);
                }
            }
        } else {
            if (Utils.isEmailValid(login)) {
                mLogin = login;
                mSavedLogin = login;
            } else {
                login = null;
            }
            if (password != null && password.length() > 0) {
                mPassword = password;
                mSavedPassword = password;
            } else {
                password = null;
            }

            // Save phone number
            mPhoneNumber = phoneNumber;

            if (login != null && password != null) {
                mShowDialogLoginLater = false;
                updateLogin();
                loginServer();
            } else {
                if (!mShowDialogLoginLater) {
                    mLoginError = false;
                    showDialog(DIALOG_LOGIN);
                }
            }
        }
    }

    @Override
    public void setDialogPhoneNumber(String phoneNumber) {
        if (Utils.isPhoneNumberValid(phoneNumber)) {
            mPhoneNumber = phoneNumber;
        } else {
            phoneNumber = null;
        }

        if (phoneNumber != null) {
            updatePhoneNumber();
            loginServer();
            if (mShowDialogLoginLater) {
                mShowDialogLoginLater = false;
                mLoginError = false;
                showDialog(DIALOG_LOGIN);
            }
        } else {
            mLoginError = false;
            showDialog(DIALOG_PHONE_NUMBER);
            if (!mUsePhoneNumber) {
                // Show the login dialog after the phone number dialog
                mShowDialogLoginLater = true;
            }
        }
    }

    /**
     * Runs the same steps as setDialogPhoneNumber; the failed-login cases of handleMessage call
     * it. Passing null ends with the phone number dialog shown.
     */
    public void setPhoneNumber(String phoneNumber) {
        // Save phone number
        if (Utils.isPhoneNumberValid(phoneNumber)) {
            mPhoneNumber = phoneNumber;
        } else {
            phoneNumber = null;
        }

        if (phoneNumber != null) {
            updatePhoneNumber();
            loginServer();
            if (mShowDialogLoginLater) {
                mShowDialogLoginLater = false;
                mLoginError = false;
                showDialog(DIALOG_LOGIN);
            }
        } else {
            mLoginError = false;
            showDialog(DIALOG_PHONE_NUMBER);
            if (!mUsePhoneNumber) {
                // Show the login dialog after the phone number dialog
                mShowDialogLoginLater = true;
            }
        }
    }

    /**
     * Picks the identity for WebClient: the phone number when phone mode is configured or chosen
     * and a number exists, else the email login when not in phone mode; with neither it logs and
     * stops. If WebClient is not connected yet, it starts a connection check and saves
     * preferences, and the login follows from WEB_CHECK_CONNECTION; otherwise the login starts at
     * once.
     */
    public void loginServer() {
        if ((mUsePhoneNumber || mSavedUsePhoneNumber) && mPhoneNumber != null) {
            WebClient.sInstance.setPhoneNumber(mPhoneNumber);
        } else if (!mUsePhoneNumber && mLogin != null) {
            WebClient.sInstance.setLogin(mLogin);
        } else {
            Log.e("Can't login with a phone number or a login!");
            return;
        }

        // Start login
        if (!WebClient.sInstance.isConnected()) {
            WebClient.sInstance.checkConnection(true);
            new SavePreferencesTask().execute();
        } else {
            WebClient.sInstance.login();
        }
    }

    /**
     * Shows the login label with the current login, or a default text when there is none, and
     * hides the phone number label. updatePhoneNumber does the reverse.
     */
    public void updateLogin() {
        String message = (mLogin == null) ? getString(R.string.login_default) : getString(R.string.login_display, mLogin);

        TextView view = (TextView) findViewById(R.id.login);
        view.setVisibility(View.VISIBLE);
        view.setText(message);

        view = (TextView) findViewById(R.id.phone_number);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the phone number label with the current number, or a default text, and hides the login
     * label.
     */
    public void updatePhoneNumber() {
        String message = (mPhoneNumber == null) ? getString(R.string.phone_number_default) : getString(R.string.your_phone_number, mPhoneNumber);

        TextView view = (TextView) findViewById(R.id.phone_number);
        view.setVisibility(View.VISIBLE);
        view.setText(message);

        view = (TextView) findViewById(R.id.login);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the video client state onto the message, spinner and answer button, checked in this
     * order. Connecting without a lost connection shows progress and hides the button. A lost
     * connection while still marked connected shows an error and keeps the button, callable only
     * with multipoint contacts. Not connected shows the offline welcome in offline mode, or a
     * connection error with the spinner otherwise. Connected shows the normal message and lets the
     * button call when mCanCall is set.
     */
    public void updateMessage() {
        if (mMessageLabel != null) {
            ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
            String message;

            final String appName = getString(R.string.app_name);

            if ((VisioClient.sInstance.getStatus() == VisioClient.STATUS_CONNECTING) && !VisioClient.sInstance.isConnectionLost()) {
                message = getString(R.string.connecting, appName);
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
                mAnswerButton.setVisibility(View.GONE);
                mAnswerButton.setCanCall(false);
            } else if (VisioClient.sInstance.isConnectionLost() && VisioClient.sInstance.getStatus() == VisioClient.STATUS_CONNECTED) {
                message = getString(mCanCall ? R.string.disconnection_error_call : R.string.disconnection_error);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                mAnswerButton.setVisibility(View.VISIBLE);
                mAnswerButton.setCanCall(VisioClient.sInstance.canCall() && !WebClient.sInstance.getMultipointContacts().isEmpty());
            } else if (VisioClient.sInstance.getStatus() != VisioClient.STATUS_CONNECTED) {
                // In offline mode the button stays visible but cannot call, so a tap takes the
                // offline path in onClick.
                if (mOfflineMode) {
                    message = getString(R.string.welcome_offline, getString(R.string.support_phonenumber));
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    mAnswerButton.setVisibility(View.VISIBLE);
                    mAnswerButton.setCanCall(false);

                } else {
                    message = getString(R.string.connection_error, getString(R.string.support_phonenumber));
                    if (progress != null) {
                        progress.setVisibility(View.VISIBLE);
                    }
                    mAnswerButton.setVisibility(View.GONE);
                    mAnswerButton.setCanCall(false);

                }
            } else {
                message = getString(mCanCall ? R.string.message_call : R.string.message, appName);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                mAnswerButton.setVisibility(View.VISIBLE);
                mAnswerButton.setCanCall(mCanCall);
            }

            mMessageLabel.setText(message);
        }
    }

    /**
     * Cancelling the phone number dialog quits in phone number mode, where there is no other
     * identity. In login mode it opens the pending login dialog.
     */
    @Override
    public void cancelDialogPhoneNumber() {
        if (mUsePhoneNumber) {
            quit();
        } else {
            if (mShowDialogLoginLater) {
                mShowDialogLoginLater = false;
                mLoginError = false;
                showDialog(DIALOG_LOGIN);
            }
        }
    }

    /**
     * Quits only while the video client is not connected; an existing session keeps the screen
     * open.
     */
    @Override
    public void cancelDialogLogin() {
        if (!VisioClient.sInstance.isConnected()) {
            quit();
        }
    }

    /**
     * Sets background mode before finishing, so onPause releases the listeners, and onDestroy then
     * tears down the shared clients because isFinishing is true.
     */
    public void quit() {
        // Background mode
        mBackground = true;
        finish();
    }

    /**
     * Keeps the latest accelerometer and magnetic vectors. Once a rotation matrix can be built
     * from both, it logs the roll angle in degrees.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, mGravity, 0, 3);
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, mGeoMagnetic, 0, 3);
                break;
        }

        float R[] = new float[16];
        float I[] = new float[16];

        // getRotationMatrix returns false for unusable input such as the zero starting vectors.
        // The roll is orientation[2], converted from radians to degrees and negated: 0.5 rad gives
        // -round(28.65) = -29.
        boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeoMagnetic);
        if (success) {
            float orientation[] = new float[3];
            SensorManager.getOrientation(R, orientation);
            // Orientation around the Y axis in degrees
            int roll = -Math.round((float) (orientation[2] * 180.0 / Math.PI));

            Log.d("Inclination " + String.valueOf(roll));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Mobile subtype codes with the same values as TelephonyManager's NETWORK_TYPE constants,
     * compared with NetworkInfo.getSubtype.
     */
    private static final int NETWORK_TYPE_GPRS = 1; // Using 2G network: bi-directional
    private static final int NETWORK_TYPE_EDGE = 2; // Using 2G network: bi-directional
    private static final int NETWORK_TYPE_UMTS = 3; // Using 3G network: bi-directional
    private static final int NETWORK_TYPE_CDMA = 4; // Using 2G network: bi-directional
    private static final int NETWORK_TYPE_EVDO_0 = 5; // Using 3G network: bi-directional
    private static final int NETWORK_TYPE_EVDO_A = 6; // Using 3G network: bi-directional
    private static final int NETWORK_TYPE_1xRTT = 7; // Using 2G network: bi-directional
    private static final int NETWORK_TYPE_HSDPA = 8; // Using 3G network: bi-directional
    private static final int NETWORK_TYPE_HSUPA = 9; // Using 3G network: bi-directional
    private static final int NETWORK_TYPE_HSPA = 10; // Using 3G network: bi-directional
    private static final int NETWORK_TYPE_IDEN = 11; // Using 2G network: bi-directional
    private static final int NETWORK_TYPE_EVDO_B = 12; // Using 3G network: bi-directional
    private static final int NETWORK_TYPE_LTE = 13; // Using 4G network: bi-directional
    private static final int NETWORK_TYPE_EHRPD = 14; // Using 3G network: bi-directional
    private static final int NETWORK_TYPE_HSPAP = 15; // (optimized version of HSPA)
    /**
     * Ranks returned by getNetworkConnectionType, ordered so a single >= test sets a minimum: 2G
     * is 1, 3G is 2, 4G is 3 and wifi is 4. The 4G constant is declared after wifi but still ranks
     * below it.
     */
    public static final int NETWORK_TYPE_2G = 1;
    public static final int NETWORK_TYPE_3G = 2;
    public static final int NETWORK_TYPE_WIFI = 4;
    public static final int NETWORK_TYPE_4G = 3;

    /**
     * Returns wifi when any wifi network is connected. Otherwise the first connected mobile
     * network with a listed subtype decides between 2G, 3G and 4G. An unlisted subtype, or no
     * connection at all, leaves the 4G default, which is why callers also check
     * isNetworkAvailable.
     */
    public int getNetworkConnectionType() {
        int type = NETWORK_TYPE_4G;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = cm.getAllNetworkInfo();
        for (NetworkInfo i : info) {
            if (i.getTypeName().equalsIgnoreCase("WIFI")) {
                if (i.isConnected()) {
                    type = NETWORK_TYPE_WIFI;
                    return type;
                }
            }
        }

        for (NetworkInfo i : info) {
            if (i.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (i.isConnected()) {
                    switch (i.getSubtype()) {
                        case NETWORK_TYPE_GPRS:
                        case NETWORK_TYPE_EDGE:
                        case NETWORK_TYPE_CDMA:
                        case NETWORK_TYPE_1xRTT:
                        case NETWORK_TYPE_IDEN:
                            // 2G
                            return NETWORK_TYPE_2G;
                        case NETWORK_TYPE_UMTS:
                        case NETWORK_TYPE_EVDO_0:
                        case NETWORK_TYPE_EVDO_A:
                        case NETWORK_TYPE_HSPA:
                        case NETWORK_TYPE_EVDO_B:
                        case NETWORK_TYPE_EHRPD:
                            // 3G
                            return NETWORK_TYPE_3G;
                        // These four subtypes return the 4G default held in type.
                        case NETWORK_TYPE_HSDPA:
                        case NETWORK_TYPE_HSUPA:
                        case NETWORK_TYPE_LTE:
                        case NETWORK_TYPE_HSPAP:
                            // 4G
                            return type;
                    }
                }
            }
        }

        return type;
    }

    /**
     * Searches in the same order as getNetworkConnectionType and returns a lowercase name for the
     * logs and device report. It returns "unknown" when nothing connected matches.
     */
    public String getNetworkConnectionTypeString() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = cm.getAllNetworkInfo();
        for (NetworkInfo i : info) {
            if (i.getTypeName().equalsIgnoreCase("WIFI")) {
                if (i.isConnected()) {
                    return "wifi";
                }
            }
        }

        for (NetworkInfo i : info) {
            if (i.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (i.isConnected()) {
                    switch (i.getSubtype()) {
                        case NETWORK_TYPE_GPRS:
                            return "gprs";

                        case NETWORK_TYPE_EDGE:
                            return "edge";

                        case NETWORK_TYPE_UMTS:
                            return "umts";

                        case NETWORK_TYPE_CDMA:
                            return "cdma";

                        case NETWORK_TYPE_EVDO_0:
                            return "evdo_0";

                        case NETWORK_TYPE_EVDO_A:
                            return "evdo_a";

                        case NETWORK_TYPE_1xRTT:
                            return "1xrtt";

                        case NETWORK_TYPE_HSDPA:
                            return "hsdpa";

                        case NETWORK_TYPE_HSUPA:
                            return "hsupa";

                        case NETWORK_TYPE_HSPA:
                            return "hspa";

                        case NETWORK_TYPE_EVDO_B:
                            return "evdo_b";

                        case NETWORK_TYPE_EHRPD:
                            return "ehrpd";

                        case NETWORK_TYPE_HSPAP:
                            return "hspap";

                        case NETWORK_TYPE_IDEN:
                            return "iden";

                        case NETWORK_TYPE_LTE:
                            return "lte";
                    }
                }
            }
        }

        return "unknown";
    }

    /**
     * Returns true whenever the system reports an active network, whatever its type and whether or
     * not it has finished connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        return activeNetworkInfo != null;
    }

    /**
     * Registers at most one battery receiver. Because the battery broadcast is sticky, it reports
     * the current level right after registration and then on each change.
     */
    protected void registerBatteryCallback() {
        if (mBatteryReceiver == null) {
            mBatteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int rawlevel = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);

                    // BATTERY_LEVEL is a percentage: [0-100]
                    int battery = (rawlevel * 100) / scale;
                    // The level is scaled to a percentage: level 45 of scale 50 gives 90. Only a
                    // change from the last value is logged and reported.
                    if (battery != mBattery) {
                        mBattery = battery;
                        Log.i("Battery is " + String.valueOf(battery));
                        WebClient.sInstance.deviceInformation("battery", String.valueOf(battery));
                    }
                }
            };
            registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    protected void unregisterBatteryCallback() {
        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
    }

    /**
     * Registers at most one signal listener, which receives ASU strength updates.
     */
    protected void registerSignalCallback() {
        if (mPhoneStateListener == null) {
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthChanged(int asu) {
                    super.onSignalStrengthChanged(asu);
                    // SIGNAL_STRENGTH_NONE_OR_UNKNOWN = 99 is unknown, as -1, and not sent
                    mSignal = (asu == 99) ? -1 : asu * 100 / 31;
                    // ASU is scaled from 0..31 to a percentage: 15 gives 1500/31 = 48 and 31 gives
                    // 100. The value 99 becomes -1 and is not reported.
                    if (mSignal > -1) {
                        WebClient.sInstance.deviceInformation("signal", String.valueOf(mSignal));
                    }
                }
            };

            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
        }
    }

    /**
     * Stops updates by listening again with LISTEN_NONE before dropping the listener.
     */
    protected void unregisterSignalCallback() {
        if (mPhoneStateListener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
    }

    /**
     * Registers the phone state receiver at priority 1000 and silences the ringer. The earlier
     * ringer mode is saved only while none is saved, so repeated calls cannot overwrite it with
     * silent.
     */
    protected void registerBroadcastReceiver() {
        if (mPhoneStateReceiver == null) {
            mPhoneStateReceiver = new PhoneStateReceiver();

            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000);
            // Used to disable the display of the Android call notification
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // Used to disable outgoing calls
            filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);

            registerReceiver(mPhoneStateReceiver, filter);

            if (mPreviousRingerMode == -1) {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mPreviousRingerMode = audio.getRingerMode();
                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        }
    }

    /**
     * Removes the receiver, restores the saved ringer mode, and resets the saved mode to -1 so the
     * next registration saves it again.
     */
    protected void unregisterBroadcastReceiver() {
        if (mPhoneStateReceiver != null) {
            unregisterReceiver(mPhoneStateReceiver);
            if (mPreviousRingerMode != -1) {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setRingerMode(mPreviousRingerMode);
                mPreviousRingerMode = -1;
            }
            mPhoneStateReceiver = null;
        }
    }

    @Override
    public void onDeviceStartedListening() {
        Log.d("Device started listening");
    }

    /**
     * Releases the BasicPhone instance only when an error is given; a plain stop is just logged.
     */
    @Override
    public void onDeviceStoppedListening(String error) {
        if (error == null) {
            Log.e("Device stopped listening");
        } else {
            Log.e("Device stopped listening with error: " + error);

            disconnectTwilio();
        }
    }

    @Override
    public void onIncomingConnectionDisconnected() {
        Log.d("Incoming connection disconnected");
    }

    @Override
    public void onConnectionConnecting() {
        Log.d("Connection connecting");
    }

    /**
     * Posts a message instead of touching views, so the hang-up and speaker updates run on
     * mHandler's thread, the one that created this activity.
     */
    @Override
    public void onConnectionConnected() {
        Log.d("Connection connected");

        // Twilio connected
        mHandler.sendEmptyMessage(Messages.MESSAGE_SHOW_HANGUP);
    }

    @Override
    public void onConnectionFailedConnecting(String error) {
        if (error == null) {
            Log.e("Connection failed connecting");
        } else {
            Log.e("Connection failed connecting with error: " + error);
        }
    }

    @Override
    public void onConnectionDisconnecting() {
        Log.d("Connection disconnecting");
    }

    /**
     * Hides the hang-up button through the handler, like the connected case.
     */
    @Override
    public void onConnectionDisconnected() {
        Log.d("Connection disconnected");

        // Twilio disconnected
        mHandler.sendEmptyMessage(Messages.MESSAGE_HIDE_HANGUP);
    }

    @Override
    public void onConnectionFailed(String error) {
        if (error == null) {
            Log.e("Connection failed");
        } else {
            Log.e("Connection failed with error: " + error);
        }
    }

    @Override
    public void onLoginStarted() {
        Log.d("Login started");
    }

    /**
     * Logs the phone connection state after login for diagnosis and changes no state.
     */
    @Override
    public void onLoginFinished(boolean validationSent) {
        Log.d("Login finished");

        if (BasicPhone.sInstance.isConnected()) {
            switch (BasicPhone.sInstance.getConnectionState()) {
                case DISCONNECTED: {
                    Log.d("Twilio disconnected");
                    break;
                }
                case CONNECTED: {
                    Log.d("Twilio connected");
                    break;
                }
                default: {
                    Log.d("Twilio default");
                    break;
                }
            }
        } else {
            if (BasicPhone.sInstance.hasPendingConnection()) {
                Log.d("Phone hasPendingConnection");
            } else {
                Log.d("Phone not connected");
            }
        }
    }

    @Override
    public void onLoginError(String error) {
        Log.e("Login error: " + error);
    }

    @Override
    public void onLoginError(Throwable throwable) {
        Log.e("Login error: exception");
        Log.e(throwable);
    }

    /**
     * Stores the code and shows DIALOG_VALIDATION. Once a code is stored, later connectTwilio
     * calls no longer ask for one.
     */
    @Override
    public void onLoginValidationCode(String validationCode) {
        mValidationCode = validationCode;

        showDialog(DIALOG_VALIDATION);
    }

    /**
     * Opens the login dialog if one is pending when the validation dialog is cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mShowDialogLoginLater) {
            mShowDialogLoginLater = false;
            mLoginError = false;
            showDialog(DIALOG_LOGIN);
        }
    }

    // Async Tasks
    /* Asynchronously write preferences values */
    private class SavePreferencesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Writes the identity and camera choice in the background with apply. The camera is stored
         * as a string that LoadSettingsPreferencesTask parses back with Integer.parseInt, so it
         * must stay an integer string.
         */
        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this).edit();

            editor.putBoolean("preference_use_phone_number", mSavedUsePhoneNumber);
            editor.putString("preference_phone_number", mPhoneNumber);
            editor.putString("preference_login", mSavedLogin);
            editor.putString("preference_password", mSavedPassword);
            editor.putString("preference_camera", String.valueOf(VisioClient.sInstance.getDefaultCamera()));

            editor.apply();

            return null;
        }
    }

    /* Asynchronously read login preferences values */
    private class LoadLoginPreferencesTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Values read in the background and handed to onPostExecute, which runs on the main
         * thread.
         */
        private String mPPhoneNumber;
        private String mPLogin;
        private String mPPassword;

        @Override
        protected void onPreExecute() {
            // Called before execute is actually run in background
        }

        /**
         * On Android 6 and later without READ_PHONE_STATE, it requests the permission and returns
         * false, so onPostExecute does nothing; the grant reruns this task. Otherwise it loads the
         * use-phone-number choice (defaulting to mUsePhoneNumber), the saved number, login and
         * password, and stores the device id in mImei.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    // No explanation is shown, the permission is requested anyway
                }
                requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE_PERMISSION);
                return false;
            } else {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);

                // Get preferences
                mSavedUsePhoneNumber = preferences.getBoolean("preference_use_phone_number", mUsePhoneNumber);

                mPPhoneNumber = preferences.getString("preference_phone_number", null);

                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                mImei = manager.getDeviceId();

                // With no saved number, the SIM's line number is tried when the SIM is ready, and
                // it may still come back null or empty.
                if (mPPhoneNumber == null) {
                    int state = manager.getSimState();

                    if (state == TelephonyManager.SIM_STATE_READY) {
                        mPPhoneNumber = manager.getLine1Number();

                        if (mPPhoneNumber != null && mPPhoneNumber.length() >= 1) {
                            // SIM card exists, phone number is filled with it
                            Log.i("SIM card phone number: " + mPPhoneNumber);
                        } else {
                            // No phone number on SIM card
                            Log.w("SIM card ready, but no phone number on it");
                        }
                    } else {
                        // No SIM card
                        Log.w("SIM card not ready, state: " + String.valueOf(state));
                    }

                    if (mTests) {
                        mPPhoneNumber = "0612345678";
                    }
                }

                mPLogin = preferences.getString("preference_login", null);
                mPPassword = preferences.getString("preference_password", null);

                return true;
            }
        }

        /**
         * Passes the loaded values to the dialog callbacks, which validate them and either log in
         * or open a dialog. mLoginInitialized is set even while a dialog still waits for input.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (mUsePhoneNumber) {
                    setDialogPhoneNumber(mPPhoneNumber);
                } else {
                    setDialogLogin(mPPhoneNumber, mPLogin, mPPassword);
                }
                // With email enabled, the current contact's email becomes the default recipient
                // list.
                if (mUseEmail && mContact.getEmail() != null) {
                    ArrayList<String> contactEmails = new ArrayList<>();
                    contactEmails.add(mContact.getEmail());
                    WebClient.sInstance.setEmails(contactEmails);
                }
                mLoginInitialized = true;
            }
        }
    }

    /* Asynchronously read settings preferences values */
    private class LoadSettingsPreferencesTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            // Called before execute is actually run in background
        }

        /**
         * On Android 6 and later without CAMERA, it requests the permission and returns false.
         * That also holds back the login load chained in onPostExecute until the grant reruns this
         * task.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // No explanation is shown, the permission is requested anyway
                }
                requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                return false;
            } else {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);

                // Get preferences, the first back camera is the default one
                int defaultCamera = 0;
                // The default camera is the first back-facing index, or 0 when none faces back:
                // with a front camera at 0 and a back camera at 1, it is 1. A saved preference
                // overrides it.
                int numberOfCameras = CameraWrapper.getNumberOfCameras();
                for (int i = 0; i < numberOfCameras; i++) {
                    int cameraFacing = CameraWrapper.getCameraInfo(i);
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        defaultCamera = i;
                        break;
                    }
                }

                final String preferenceCamera = preferences.getString("preference_camera", String.valueOf(defaultCamera));
                final int camera = Integer.parseInt(preferenceCamera);
                // Updates and notifies the video client only when the chosen camera differs from
                // its current one.
                if (camera != VisioClient.sInstance.getDefaultCamera()) {
                    VisioClient.sInstance.setDefaultCamera(camera);
                    VisioClient.sInstance.sendCameraInformation();
                }


                // Use Android H.264 encoder if available
                VideoCodec.sUseAndroidH264Encoder = preferences.getBoolean("preference_use_android_h264_encoder", false);

                final String defaultInternalEndpoint = getString(R.string.preference_endpoint_default);
                String internalEndpoint = preferences.getString("preference_endpoint", defaultInternalEndpoint);
                // Ignores a stored endpoint of at most one character. A longer one is applied only
                // when it differs from the value applied last.
                if (internalEndpoint.length() > 1 && !internalEndpoint.equals(mInternalEndpoint)) {
                    mInternalEndpoint = internalEndpoint;
                    if (WebClient.sInstance != null) {
                        WebClient.sInstance.setInternalEndpoint(mInternalEndpoint);
                    }
                }

                boolean disableCertificateValidationDefault = getString(R.string.preference_disable_certificate_validation_default).equals("true");
                final boolean disableCertificateValidation = preferences.getBoolean("preference_disable_certificate_validation", disableCertificateValidationDefault);
                if (disableCertificateValidation != mDisableCertificateValidation) {
                    mDisableCertificateValidation = disableCertificateValidation;
                    if (disableCertificateValidation) {
                        // Accept all certificates
                        Utils.trustAllHosts();
                    } else {
                        // Use regular SSL certificate validation
                        Utils.dontTrustAllHosts();
                    }
                }

                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Starts the login preferences load once, after the first successful settings load;
            // later reloads from onResume skip it.
            if (result && !mLoginInitialized) {
                new LoadLoginPreferencesTask().execute();
            }
        }
    }
}
