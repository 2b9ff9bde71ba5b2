/*
 * Stand-in for the Twilio Client SDK's Connection (see Twilio.java). A connection steps through
 * its states and tells its listener on the main looper; no audio is carried.
 */
package com.twilio.client;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class Connection {

    public enum State {
        PENDING,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParameters;
    private ConnectionListener mListener;
    private volatile State mState = State.PENDING;

    Connection(Map<String, String> parameters, ConnectionListener listener) {
        mParameters = parameters;
        mListener = listener;
    }

    /**
     * This goes to CONNECTING and then CONNECTED on the main looper at once, with no network round
     * trip; the Twilio SDK reports a connection as connected only once the call is set up.
     */
    void start() {
        android.util.Log.i("Twilio", "connect " + mParameters);
        step(State.CONNECTING);
        step(State.CONNECTED);
    }

    private void step(final State state) {
        if (state != State.CONNECTED)
            mState = state;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.CONNECTED && mState == State.DISCONNECTED)
                    return;
                mState = state;
                ConnectionListener listener = mListener;
                if (listener == null)
                    return;
                if (state == State.CONNECTING)
                    listener.onConnecting(Connection.this);
                else if (state == State.CONNECTED)
                    listener.onConnected(Connection.this);
                else
                    listener.onDisconnected(Connection.this);
            }
        });
    }

    public State getState() {
        return mState;
    }

    public void setConnectionListener(ConnectionListener listener) {
        mListener = listener;
    }

    public void accept() {
        step(State.CONNECTED);
    }

    public void ignore() {
        disconnect();
    }

    public void disconnect() {
        if (mState != State.DISCONNECTED) {
            android.util.Log.i("Twilio", "disconnect " + mParameters);
            step(State.DISCONNECTED);
        }
    }
}
