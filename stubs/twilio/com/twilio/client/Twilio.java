/*
 * Stand-in for the Twilio Client SDK (com.twilio.client), a sign-in and telephony service that no
 * package registry serves. It holds only the members the app calls and carries no audio:
 * initialization is answered on the main looper and devices are built from the capability token
 * that the back office issues.
 */
package com.twilio.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Twilio {

    public interface InitListener {
        void onInitialized();
        void onError(Exception error);
    }

    private static boolean sInitialized = false;

    public static void initialize(Context context, final InitListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sInitialized = true;
                listener.onInitialized();
            }
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void shutdown() {
        sInitialized = false;
    }

    public static String getVersion() {
        return "1.2.0-stand-in";
    }

    /**
     * Null while the SDK is not initialized. A malformed token throws IllegalArgumentException.
     */
    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        return sInitialized ? new Device(capabilityToken, listener) : null;
    }
}
