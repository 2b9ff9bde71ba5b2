/*
 * Prepares a Robolectric application to run the app. It starts a BackOffice with the stub accounts
 * file and a data directory, and stores its endpoint in the default preferences. It grants camera,
 * audio, phone-state and location permissions, and registers one back-facing camera. It also makes
 * Wi-Fi the active connected network, with mobile data disconnected. start returns the BackOffice,
 * and stopping it is left to the caller.
 */
package com.teldetor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import backoffice.BackOffice;

/**
 * The host's part, which Robolectric leaves to its user: a device with a back camera and Wi-Fi,
 * runtime permissions granted as by a user who accepted them, and the back-office stand-in on
 * localhost with the endpoint preference pointing at it.
 */
public final class Host {
    private Host() {
    }

    public static BackOffice start(Application app, File backOfficeData) throws IOException {
        // The accounts file path is relative, so the working directory must be the project root.
        BackOffice backOffice = new BackOffice(0, new File("stubs/backoffice/accounts.txt"), backOfficeData);
        // commit writes synchronously, so the endpoint is stored before any activity reads
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_endpoint", backOffice.endpoint())
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is the only camera registered, and it faces back.
        ShadowCamera.addCameraInfo(0, back);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Mobile is registered as disconnected, so code asking for it gets an entry rather than
        // nothing.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.DISCONNECTED));
        // The active network is the same Wi-Fi object registered above.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        return backOffice;
    }

    private static NetworkInfo network(int type, String name, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
        // The type name is set on the private mTypeName field, so getTypeName reports WIFI or
        // MOBILE.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }
}
