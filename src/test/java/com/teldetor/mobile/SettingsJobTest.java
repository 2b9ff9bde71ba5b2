/*
 * Changes settings in the preference screen while the welcome screen is paused, then checks they
 * take effect when it resumes. The settings are the Android H.264 encoder flag, the back-office
 * endpoint and the certificate-validation switch. For the switch, the test records the default
 * HTTPS socket factory first. Turning validation off must install a different factory, and turning
 * it back on must restore that same instance.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Job 11: the settings screen, applied when the welcome screen resumes. */
public class SettingsJobTest extends AppTestCase {

    @Test
    public void changedSettingsApplyOnResume() {
        loggedIn();
        // Pausing first matches leaving for the settings screen, so the following resume is what
        // reads the changed values.
        welcomeController.pause();
        VisioPreferenceActivity settings = Robolectric.buildActivity(VisioPreferenceActivity.class).setup().get();
        ListPreference camera = (ListPreference) settings.findPreference("preference_camera");
        // The camera list's first entry must read as the back camera, the only camera the host
        // registers.
        assertEquals("Back camera", camera.getEntries()[0]);
        camera.setValue("0");
        ((CheckBoxPreference) settings.findPreference("preference_use_android_h264_encoder")).setChecked(true);
        ((EditTextPreference) settings.findPreference("preference_endpoint")).setText("http://localhost:9/other");
        assertTrue(settings.findPreference("preference_disable_certificate_validation") instanceof CheckBoxPreference);

        welcomeController.resume();
        waitFor("the Android encoder", () -> VideoCodec.sUseAndroidH264Encoder);
        // The endpoint is read from WebClient's private mInternalEndpoint field by reflection and
        // is only compared as text.
        waitFor("the new endpoint", () -> "http://localhost:9/other".equals(ReflectionHelpers.getField(WebClient.sInstance, "mInternalEndpoint")));

        // Certificate validation turned off, then on again, checks certificates as before
        SSLSocketFactory checking = HttpsURLConnection.getDefaultSSLSocketFactory();
        CheckBoxPreference validation = (CheckBoxPreference) settings.findPreference("preference_disable_certificate_validation");
        validation.setChecked(true);
        // Each change needs its own pause and resume, since the settings are only checked after a
        // resume.
        welcomeController.pause().resume();
        waitFor("all certificates accepted", () -> Utils.sTrustAllHosts);
        assertNotSame(checking, HttpsURLConnection.getDefaultSSLSocketFactory());
        validation.setChecked(false);
        welcomeController.pause().resume();
        waitFor("certificates checked", () -> !Utils.sTrustAllHosts);
        assertSame(checking, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
