/*
 * Wraps the Twilio Client SDK as one shared phone object that logs in, places calls, joins or
 * creates conferences and handles incoming calls. Login initializes the SDK only once, guarded by
 * static flags; onInitialized then starts LoginTask, which fetches a capability token over HTTP
 * and creates or updates the Device. Outgoing calls and conference joins run as AsyncTasks, and if
 * the token has expired they set mQueuedConnect and log in again so that LoginTask can replay the
 * action. SDK device and connection callbacks update mConnection, mPendingIncomingConnection and
 * the in-call flag, which drive the audio mode and speaker route, and are forwarded to three
 * optional listener interfaces. The context, auth URL and listeners should be set before login,
 * because login, LoginTask and the audio methods read them.
 */
package com.teldetor.mobile;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicPhone implements DeviceListener, ConnectionListener, Twilio.InitListener {

    /**
     * Eager shared instance. After releaseInstance the same object stays referenced, with no
     * listeners, device or calls, and the next login initializes the SDK again.
     */
    public static BasicPhone sInstance = new BasicPhone();

    /**
     * Ends both calls, releases the device, shuts the SDK down and clears sTwilioSdkInited.
     */
    public static void releaseInstance() {
        sInstance.destroy();
    }

    /**
     * Shared by all instances. It is set in onInitialized and cleared in destroy.
     */
    private static boolean sTwilioSdkInited = false;
    /**
     * Set just before Twilio.initialize and cleared in onInitialized or onError, so a second login
     * during a pending init does not start another initialize.
     */
    private static boolean sTwilioSdkInitInProgress = false;

    /**
     * CallTask dials only element 0, while conferences pass the whole list as participants.
     */
    private List<String> mPhoneNumbers;
    /**
     * Stored URL-encoded by login and inserted as-is into the token and conference URLs.
     */
    private String mCallerPhoneNumber;
    private Device mDevice;
    /**
     * The active call. It is cleared only in onDisconnected or destroy.
     */
    private Connection mConnection;
    /**
     * At most one incoming call waiting for accept or ignore. A second one arriving by intent is
     * ignored.
     */
    private Connection mPendingIncomingConnection;
    private Context mContext;
    /**
     * Set by a task that found the token expired, and cleared by LoginTask after it replays that
     * task once.
     */
    private boolean mQueuedConnect;
    private boolean mSpeakerEnabled = false;
    private int mSavedAudioMode = AudioManager.MODE_INVALID;
    /**
     * When true, a join skips the in-progress polling and, once connected, calls the participants.
     */
    private boolean mCreateConference = false;
    /**
     * Set by leaveConference and checked once per second while a join is polling. Each join resets
     * it at its start.
     */
    private boolean mLeaveConference = false;

    /**
     * Sent to the auth URL as askValidationCode=1 or 0.
     */
    private boolean mAskValidationCode = true;

    // Phone is ringing for an incoming call
    private boolean mRinging = false;
    // An incoming or outgoing call is established
    private boolean mInCall = false;

    /**
     * onLoginFinished gets true when the token response carried a validation code. The String
     * error covers a missing auth URL or a null token, while the Throwable error covers SDK init
     * and device failures.
     */
    public interface LoginListener
    {
        void onLoginStarted();
        void onLoginFinished(boolean validation);
        void onLoginValidationCode(String code);
        void onLoginError(String message);
        void onLoginError(Throwable error);
    }
    /**
     * onDeviceStoppedListening gets null for a plain stop and the SDK message for a stop caused by
     * an error.
     */
    public interface BasicDeviceListener
    {
        void onDeviceStartedListening();
        void onDeviceStoppedListening(String error);
    }
    /**
     * onConnectionFailedConnecting reports failed connects, exceptions in conference HTTP requests
     * and disconnects with an error. onIncomingConnectionDisconnected fires when the pending
     * incoming call ends before it is accepted.
     */
    public interface BasicConnectionListener
    {
        void onConnectionConnecting();
        void onConnectionConnected();
        void onConnectionFailedConnecting(String message);
        void onConnectionDisconnecting();
        void onConnectionDisconnected();
        void onIncomingConnectionDisconnected();
        void onConnectionFailed(String error);
    }

    private LoginListener mLoginListener;
    private BasicDeviceListener mBasicDeviceListener;
    private BasicConnectionListener mBasicConnectionListener;

    private String mAuthUrl;	// URL for getting the capability token
    /**
     * Base for both the in-progress check and the participant call request. See getRestUrl.
     */
    private String mConferenceUrl;
    private String mConferenceName;

    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * Listeners are cleared first, so SDK callbacks caused by the disconnects below find null
     * listeners and forward nothing.
     */
    private void destroy()
    {
        setListeners(null, null, null);
        if(mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
        if(mPendingIncomingConnection != null)
        {
            mPendingIncomingConnection.disconnect();
            mPendingIncomingConnection = null;
        }
        if(mDevice != null) {
            mDevice.release();
            mDevice = null;
        }
        // With the flag cleared, the next login calls Twilio.initialize again instead of going
        // straight to LoginTask.
        Twilio.shutdown();
        sTwilioSdkInited = false;
    }

    public void setAuthUrl(String url)
    {
        mAuthUrl = url;
    }

    public void setConferenceUrl(String conferenceUrl)
    {
        mConferenceUrl = conferenceUrl;
    }
    public void setConferenceName(String conferenceName)
    {
        mConferenceName = conferenceName;
    }
    public void setCreateConference(boolean yes)
    {
        mCreateConference = yes;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.mPhoneNumbers = phoneNumbers;
    }

    /**
     * Any argument may be null, because every callback checks for null before using it.
     */
    public void setListeners(LoginListener loginListener, BasicConnectionListener basicConnectionListener, BasicDeviceListener basicDeviceListener)
    {
        mLoginListener = loginListener;
        mBasicConnectionListener = basicConnectionListener;
        mBasicDeviceListener = basicDeviceListener;
    }

    public void askValidationCode(boolean yes)
    {
        mAskValidationCode = yes;
    }
    /**
     * Runs on the LoginTask background thread and builds
     * <auth>?caller=<caller>&askValidationCode=1. The response may be "token#code", and LoginTask
     * splits it. A null result is treated there as a login failure.
     */
    private String getCapabilityToken() {
        String url = mAuthUrl + "?caller=" + mCallerPhoneNumber + "&askValidationCode=" + (mAskValidationCode ? "1" : "0");
        return Utils.httpGet(url);
    }

    /**
     * EXPIRATION is compared in whole seconds since the epoch. With expiration 1700 and a clock of
     * 1699.5 s, 1700 - 1699 = 1 > 0, so the token is valid. With no device or no capabilities the
     * result is false, which makes the tasks log in.
     */
    private boolean isCapabilityTokenValid() {
        boolean valid = false;
        if(mDevice != null && mDevice.getCapabilities() != null) {
            Long expTime = (Long) mDevice.getCapabilities().get(Device.Capability.EXPIRATION);
            valid = (expTime - System.currentTimeMillis() / 1000) > 0;
        }
        return valid;
    }

    /**
     * Returns null unless the conference URL, the caller and the name are all set. The name and
     * participants are encoded here. For example, name "room" with participants a and b gives
     * "?conferenceName=room&caller=<caller>&participants[]=a&participants[]=b".
     */
    private String getRestUrl(String conferenceName, List<String> participants)
    {
        if((mConferenceUrl == null) || (mCallerPhoneNumber == null) || (conferenceName == null))
            return null;
        StringBuilder urlBuilder = new StringBuilder(mConferenceUrl);
        urlBuilder.append("?conferenceName=").append(Uri.encode(conferenceName));
        // The caller is not encoded again here because login already stored it encoded.
        urlBuilder.append("&caller=").append(mCallerPhoneNumber);
        if(participants != null) {
            for (String participant : participants) {
                urlBuilder.append("&participants[]=").append(Uri.encode(participant));
            }
        }
        return urlBuilder.toString();
    }
    // Call the number of every participant and add them to the conference
    private boolean callConference()
    {
        boolean ret = false;
        try {
            String url = getRestUrl(mConferenceName, mPhoneNumbers);
            if(url != null)
            {
                String res = Utils.httpGet(url);
                Log.i("Calling conference " + mConferenceName + " returned " + res);

                ret = true;
            }
        } catch (Exception e) {
            if (mBasicConnectionListener != null) {
                mBasicConnectionListener.onConnectionFailedConnecting(e.toString());
            }
        }
        return ret;
    }
    /**
     * Sends the same URL without participants. Only the exact response "1" means the conference is
     * in progress; any other text, null or an exception gives false.
     */
    private boolean isInProgressConference(String conferenceName)
    {
        boolean ret = false;
        try {
            String url = getRestUrl(conferenceName, null);
            if(url != null)
            {
                String res = Utils.httpGet(url);
                Log.i("Conference " + conferenceName + " in progress: " + res);
                if((res != null) && res.equals("1"))
                {
                    ret = true;
                }
            }
        } catch (Exception e) {
            if (mBasicConnectionListener != null) {
                mBasicConnectionListener.onConnectionFailedConnecting(e.toString());
            }
        }
        return ret;
    }
    /**
     * Runs JoinConferenceTask off the main thread. The outcome reaches callers only through the
     * listeners, since onPostExecute does nothing.
     */
    public void joinConference()
    {
        new JoinConferenceTask().execute();
    }
    private class JoinConferenceTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            // Cleared here so that a leave request from an earlier join does not end this one.
            mLeaveConference = false;
            Log.i("Joining conference " + mConferenceName);
            if (mConferenceName == null || mConferenceName.length() < 1) {
                Log.e("Conference name null or empty");
                return ret;
            }
            // login() only starts the token request and returns at once. mQueuedConnect makes
            // LoginTask rerun the call or conference after the token arrives, so this run stops.
            if (!isCapabilityTokenValid()) {
                // if the token has expired, log in again
                mQueuedConnect = true;
                login(mCallerPhoneNumber);
                return ret;
            }

            if (mDevice == null) {
                return ret;
            }
            // Check if device can make outgoing calls
            if (!canMakeOutgoing()) {
                return ret;
            }
            if(!mCreateConference)
            {
                // Check up to 5 times, every 5 seconds, if the conference is in progress
                boolean inProgressConference = false;
                int i;
                // Each round checks once and then waits five one-second sleeps, so five failed
                // checks give five checks and about 25 seconds of waiting before the join gives
                // up.
                for(i=0;i<5;i++)
                {
                    inProgressConference = isInProgressConference(mConferenceName);
                    if(inProgressConference)
                        break;
                    // Wait 5 seconds until the next check
                    int j = 0;
                    for(;j<5;j++)
                    {
                        try
                        {
                            // Checked before each one-second sleep, so leaveConference stops the
                            // wait within about a second.
                            if(mLeaveConference)
                            {
                                return ret;
                            }
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            break;
                        }
                    }
                    // j stays below 5 only when a sleep was interrupted. The check before it was
                    // false, so the join then returns false.
                    if(j<5)
                        break;
                }
                if(!inProgressConference)
                    return ret;
            }

            // Ends the current call before mConnection is replaced, since only one connection is
            // kept.
            disconnect();
            Map<String, String> parameters = new HashMap<>();
            // Sent as a connect parameter with the outgoing call.
            parameters.put("ConferenceName", mConferenceName);
            mConnection = mDevice.connect(parameters, BasicPhone.this);
            if (mConnection == null && mBasicConnectionListener != null) {
                mBasicConnectionListener.onConnectionFailedConnecting("Couldn't create new connection");
            }
            // Call the participants into the new conference
            if(mCreateConference && (mPhoneNumbers != null))
            {
                callConference();
            }
            ret = true;
            return ret;
        }
        @Override
        protected void onPostExecute(Boolean result)
        {

        }
    }
    /**
     * Only stops a join that is still polling for the conference. An established conference call
     * is ended with disconnect.
     */
    public void leaveConference()
    {
        mLeaveConference = true;
    }

    /**
     * Applies mSpeakerEnabled. It is called on every connect and on each speaker toggle.
     */
    private void updateAudioRoute() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(mSpeakerEnabled);
    }

    @SuppressLint("InlinedApi")
    private void updatePhoneMode() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int mode = AudioManager.MODE_NORMAL;
        if(mInCall) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            mode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL;
        } else if(mRinging) {
            mode = AudioManager.MODE_RINGTONE;
        }
        if(!mInCall) {
            audioManager.abandonAudioFocus(null);
        }
        audioManager.setMode(mode);
    }

    // Login with phoneNumber
    public void login(String phoneNumber) {
        if(phoneNumber == null) {
            Log.e("Phone number is null");
            return;
        }
        // A number starting with '%' is already encoded
        if(! phoneNumber.startsWith("%"))
            mCallerPhoneNumber = Uri.encode(Utils.fixPhoneNumber(phoneNumber));
        else
            mCallerPhoneNumber = phoneNumber;

        // Check if we have a URL defined to get Capabilities Token
        if((mAuthUrl == null))
        {
            if (mLoginListener != null)
            {
                mLoginListener.onLoginError("AuthURL not defined");
            }
            return;
        }
        if (mLoginListener != null) {
            mLoginListener.onLoginStarted();
        }
        // If Twilio.initialize has already been called, do not call it again!
        if (!sTwilioSdkInited) {
            // If init already in progress: reinit will call reallyLogin anyway
            if(!sTwilioSdkInitInProgress) {
                // shut down Twilio before re-initializing it
                sTwilioSdkInitInProgress = true;
                if (Twilio.isInitialized())
                    Twilio.shutdown();
                // The result comes back through onInitialized or onError on this object.
                Twilio.initialize(mContext, this /* Twilio.InitListener */);
            }
        } else {
            // The SDK is already ready, so the token is fetched now.
            reallyLogin();
        }
    }

    private void reallyLogin()
    {
        new LoginTask().execute();
    }

    /**
     * Does nothing if the value is unchanged. Otherwise the mode is set before the route, and
     * during a call that also requests audio focus again.
     */
    public void setSpeakerEnabled(boolean enabled) {
        if (enabled != mSpeakerEnabled) {
            mSpeakerEnabled = enabled;
            updatePhoneMode();
            updateAudioRoute();
        }
    }

    public boolean isSpeakerEnabled() {
        return mSpeakerEnabled;
    }
    public void call()
    {
        new CallTask().execute();
    }
    /**
     * Only asks the SDK to disconnect. mConnection is cleared later in onDisconnected, so the
     * listener hears "disconnecting" here and "disconnected" there.
     */
    public void disconnect() {
        if(mConnection != null) {
            mConnection.disconnect();
            if(mBasicConnectionListener != null) {
                mBasicConnectionListener.onConnectionDisconnecting();
            }
        }
    }

    /**
     * Unlike releaseInstance, this keeps the device and the SDK alive for later calls.
     */
    public void shutdown() {
        disconnect();
        if(mDevice != null) {
            mDevice.disconnectAll();
        }
    }

    /**
     * Ends any current call, then makes the pending call current. onConnected later switches the
     * audio to in-call mode.
     */
    public void acceptConnection() {
        if (mPendingIncomingConnection != null) {
            if (mConnection != null) {
                disconnect();
            }
            mPendingIncomingConnection.accept();
            mConnection = mPendingIncomingConnection;
            mPendingIncomingConnection = null;
        }
    }

    /**
     * The pending call stays stored until the SDK reports its disconnect or it is accepted.
     */
    public void ignoreIncomingConnection() {
        if(mPendingIncomingConnection != null) {
            mPendingIncomingConnection.ignore();
        }
    }

    /**
     * True once a device exists, whether or not its token has expired.
     */
    public boolean isLogged() {
        return mDevice != null;
    }

    public boolean isConnected() {
        return mConnection != null && mConnection.getState() == Connection.State.CONNECTED;
    }

    public Connection.State getConnectionState() {
        return mConnection != null ? mConnection.getState() : Connection.State.DISCONNECTED;
    }

    public boolean hasPendingConnection() {
        return mPendingIncomingConnection != null;
    }

    /**
     * Reads the device and connection extras from the incoming-call intent that LoginTask
     * registered. Returns true only when a new pending connection was stored; this object becomes
     * its listener.
     */
    public boolean handleIncomingIntent(Intent intent) {

        boolean startedAppViaIntent = false;
        Device inDevice = (Device) intent.getParcelableExtra("com.twilio.client.Device");
        Connection inConnection = (Connection) intent.getParcelableExtra("com.twilio.client.Connection");

        if (inDevice != null || inConnection != null) {
            // Don't process the same Intent twice
            intent.removeExtra("com.twilio.client.Device");
            intent.removeExtra("com.twilio.client.Connection");

            if(mPendingIncomingConnection != null) {
                Log.w("A pending connection already exists");
                inConnection.ignore();
            } else {
                mPendingIncomingConnection = inConnection;
                mPendingIncomingConnection.setConnectionListener(this);
                startedAppViaIntent = true;
            }
        }
        return startedAppViaIntent;
    }

    /**
     * Accepts the call at once, replacing any current call, without going through the pending
     * state.
     */
    public void handleIncomingConnection(Device inDevice, Connection inConnection) {

        if(mConnection != null) {
            mConnection.disconnect();
        }

        mConnection = inConnection;
        mConnection.accept();
    }

    /**
     * A missing OUTGOING capability or no device gives false. Otherwise the capability value is
     * read as a Boolean.
     */
    public boolean canMakeOutgoing() {
        boolean result = false;
        if(mDevice != null) {
            Map<Device.Capability, Object> capabilities = mDevice.getCapabilities();
            result = capabilities.containsKey(Device.Capability.OUTGOING) && (Boolean)capabilities.get(Device.Capability.OUTGOING);
        }
        return result;
    }

    /**
     * Same check as canMakeOutgoing, for the INCOMING capability.
     */
    public boolean canAcceptIncoming() {
        boolean result = false;
        if(mDevice != null) {
            Map<Device.Capability, Object> capabilities = mDevice.getCapabilities();
            result = capabilities.containsKey(Device.Capability.INCOMING) && (Boolean)capabilities.get(Device.Capability.INCOMING);
        }
        return result;
    }

    /**
     * The next three callbacks only forward device listening changes.
     */
    @Override
    public void onStartListening(Device inDevice)
    {
        if (mBasicDeviceListener != null)
        {
            mBasicDeviceListener.onDeviceStartedListening();
        }
    }

    @Override
    public void onStopListening(Device inDevice)
    {
        if (mBasicDeviceListener != null)
        {
            mBasicDeviceListener.onDeviceStoppedListening(null);
        }
    }

    @Override
    public void onStopListening(Device inDevice, int inErrorCode, String inErrorMessage)
    {
        if (mBasicDeviceListener != null)
        {
            mBasicDeviceListener.onDeviceStoppedListening(inErrorMessage);
        }
    }

    /**
     * Returns false to decline presence events. onPresenceChanged only logs.
     */
    @Override
    public boolean receivePresenceEvents(Device inDevice)
    {
        return false;
    }

    @Override
    public void onPresenceChanged(Device inDevice, PresenceEvent inPresenceEvent)
    {
        Log.d("onPresenceChanged " + inPresenceEvent.toString());
    }

    @Override
    public void onConnecting(Connection inConnection) {
        if (mBasicConnectionListener != null) {
            mBasicConnectionListener.onConnectionConnecting();
        }
    }

    /**
     * The audio mode switches once per call, while the speaker route is applied again on every
     * connect so that a choice made earlier takes effect.
     */
    @Override
    public void onConnected(Connection inConnection) {
        if(!mInCall) {
            mInCall = true;
            updatePhoneMode();
        }
        updateAudioRoute();
        if (mBasicConnectionListener != null) {
            mBasicConnectionListener.onConnectionConnected();
        }
    }

    /**
     * Compares by identity to tell the current call from the pending incoming one. Other
     * connections are ignored.
     */
    @Override
    public void onDisconnected(Connection inConnection) {
        if(inConnection == mConnection) {
            mConnection = null;
            if (mInCall) {
                mInCall = false;
                updatePhoneMode();
            }
            if (mBasicConnectionListener != null) {
                mBasicConnectionListener.onConnectionDisconnected();
            }
        } else if(inConnection == mPendingIncomingConnection) {
            mPendingIncomingConnection = null;
            if (mBasicConnectionListener != null) {
                mBasicConnectionListener.onIncomingConnectionDisconnected();
            }
        }
    }

    /**
     * Only the current call is handled, and its error end is reported as a failed connection with
     * the SDK message.
     */
    @Override
    public void onDisconnected(Connection inConnection, int inErrorCode, String inErrorMessage) {
        if(inConnection == mConnection) {
            mConnection = null;
            if (mInCall) {
                mInCall = false;
                updatePhoneMode();
            }
            if (mBasicConnectionListener != null) {
                mBasicConnectionListener.onConnectionFailedConnecting(inErrorMessage);
            }
        }
    }

    /**
     * Init failed. Clearing the in-progress flag lets the next login call initialize again.
     */
    @Override
    public void onError(Exception error) {
        sTwilioSdkInitInProgress = false;
        if (mLoginListener != null) {
            mLoginListener.onLoginError(error);
        }
    }

    /**
     * Marks the SDK ready for every later login and continues the login that triggered
     * initialization.
     */
    @Override
    public void onInitialized() {
        sTwilioSdkInited = true;
        sTwilioSdkInitInProgress = false;
        reallyLogin();
    }

    /**
     * Fetches the token on a background thread, then creates or updates the device on the main
     * thread in onPostExecute.
     */
    private class LoginTask extends AsyncTask<Void, Void, String>
    {
        protected String doInBackground(Void... params) {
            return getCapabilityToken();
        }

        protected void onPostExecute(String capabilityToken) {
            if (capabilityToken == null) {
                if (mLoginListener != null) {
                    mLoginListener.onLoginError("Capability token is null");
                }
                return;
            }
            // The code is separated from the token with a '#'
            String validationCode = null;
            // "abc#1234" splits into token "abc" and code "1234". A response with no '#', or with
            // more than one, is used whole as the token with no code.
            String tokens[] = capabilityToken.split("#");
            if(tokens.length == 2)
            {
                capabilityToken = tokens[0];
                validationCode = tokens[1];
            }

            try {
                if (mDevice == null) {
                    // The first login creates the device with this object as its listener. Later
                    // logins only refresh its token.
                    mDevice = Twilio.createDevice(capabilityToken, BasicPhone.this/* DeviceListener */);

                    if (mDevice == null) {
                        Log.e("Unable to call Twilio.createDevice because Twilio.initialize() not called");
                        return;
                    }
                    // Incoming calls open WelcomeActivity through this intent, whose SDK extras
                    // handleIncomingIntent reads. FLAG_UPDATE_CURRENT reuses a matching pending
                    // intent but replaces its extras.
                    Intent intent = new Intent(mContext, WelcomeActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mDevice.setIncomingIntent(pendingIntent);
                } else {
                    mDevice.updateCapabilityToken(capabilityToken);
                }
                if (mLoginListener != null) {
                    if(validationCode != null)
                        mLoginListener.onLoginValidationCode(validationCode);
                    mLoginListener.onLoginFinished(validationCode != null);
                }
                // Replays the action a background task deferred while the token was refreshed.
                // A conference name joins it again off the main thread, calling the participants
                // into a conference it creates, and numbers alone dial the first number. The flag
                // is cleared so the action runs only once per login.
                if (mQueuedConnect) {
                    if(mConferenceName != null) {
                        joinConference();
                    } else if(mPhoneNumbers != null) {
                        call();
                    }
                    mQueuedConnect = false;
                }
            } catch (Exception e) {
                // Any failure drops the device, so the next login creates a new one.
                if(mDevice != null)
                {
                    mDevice.release();
                }
                mDevice = null;
                if (mLoginListener != null) {
                    mLoginListener.onLoginError(e);
                }
            }
        }
    }

    /**
     * Dials only the first stored number, using the same expired-token replay as a conference
     * join.
     */
    private class CallTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            String phoneNumber = mPhoneNumbers.get(0);
            Log.i("Calling phone number " + phoneNumber);
            if(phoneNumber == null || phoneNumber.length() < 1) {
                Log.e("Phone number is null or empty");
                return ret;
            }
            if(!isCapabilityTokenValid()) {
                // if the token has expired, log in again; LoginTask calls again
                mQueuedConnect = true;
                login(mCallerPhoneNumber);
                return ret;
            }

            if (mDevice == null) {
                return ret;
            }
            // Check if device can make outgoing calls
            if (!canMakeOutgoing()) {
                return ret;
            }
            // Only one active connection is supported at a time.

            disconnect();
            Map<String, String> parameters = new HashMap<String, String>();
            // Sent as a connect parameter with the outgoing call.
            parameters.put("PhoneNumber", phoneNumber);
            mConnection = mDevice.connect(parameters, BasicPhone.this);
            if (mConnection == null) {
                if (mBasicConnectionListener != null) {
                    mBasicConnectionListener.onConnectionFailedConnecting("Couldn't create new connection");
                }
            }

            ret = true;

            return ret;
        }

        /**
         * Nothing runs after the call attempt. Results reach callers through the connection
         * listener.
         */
        protected void onPostExecute(Boolean result){

        }
    }
}
