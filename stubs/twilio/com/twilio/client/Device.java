/*
 * Stand-in for the Twilio Client SDK's Device (see Twilio.java). Its capabilities come from the
 * capability token the back office issues: "expires=<seconds since the epoch>;scope=incoming,outgoing".
 */
package com.twilio.client;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Device {

    public enum Capability {
        INCOMING,
        OUTGOING,
        EXPIRATION
    }

    private final DeviceListener mListener;
    private final List<Connection> mConnections = new ArrayList<Connection>();
    private Map<Capability, Object> mCapabilities;
    private PendingIntent mIncomingIntent;

    Device(String capabilityToken, DeviceListener listener) {
        mListener = listener;
        updateCapabilityToken(capabilityToken);
    }

    public Map<Capability, Object> getCapabilities() {
        return mCapabilities;
    }

    /**
     * The token is read as plain semicolon-separated fields, and no signature is checked, whereas
     * the Twilio SDK takes signed JWT capability tokens.
     */
    public void updateCapabilityToken(String capabilityToken) {
        Map<Capability, Object> capabilities = new HashMap<Capability, Object>();
        capabilities.put(Capability.INCOMING, false);
        capabilities.put(Capability.OUTGOING, false);
        for (String field : capabilityToken.trim().split(";")) {
            String[] pair = field.split("=", 2);
            if (pair.length != 2)
                throw new IllegalArgumentException("Malformed capability token");
            if (pair[0].equals("expires")) {
                capabilities.put(Capability.EXPIRATION, Long.parseLong(pair[1]));
            } else if (pair[0].equals("scope")) {
                for (String scope : pair[1].split(",")) {
                    if (scope.equals("incoming"))
                        capabilities.put(Capability.INCOMING, true);
                    else if (scope.equals("outgoing"))
                        capabilities.put(Capability.OUTGOING, true);
                }
            }
        }
        if (!capabilities.containsKey(Capability.EXPIRATION))
            throw new IllegalArgumentException("Capability token without expiry");
        mCapabilities = capabilities;
        if (mListener != null && Boolean.TRUE.equals(capabilities.get(Capability.INCOMING)))
            mListener.onStartListening(this);
    }

    /**
     * This stub only stores the intent and never sends it, since no incoming connection ever
     * arrives; the Twilio SDK fires it when one comes in.
     */
    public void setIncomingIntent(PendingIntent intent) {
        mIncomingIntent = intent;
    }

    /**
     * Null when the token does not allow outgoing calls.
     */
    public Connection connect(Map<String, String> parameters, ConnectionListener listener) {
        if (!Boolean.TRUE.equals(mCapabilities.get(Capability.OUTGOING)))
            return null;
        Connection connection = new Connection(parameters, listener);
        synchronized (mConnections) {
            mConnections.add(connection);
        }
        connection.start();
        return connection;
    }

    public void disconnectAll() {
        synchronized (mConnections) {
            for (Connection connection : mConnections)
                connection.disconnect();
            mConnections.clear();
        }
    }

    public void release() {
        disconnectAll();
        mIncomingIntent = null;
        if (mListener != null)
            mListener.onStopListening(this);
    }
}
