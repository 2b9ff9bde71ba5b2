/*
 * Opens the licence screen from the launcher intent with the accepted flag cleared, once to accept
 * and once to refuse. Accepting stores license_accepted in the default preferences, starts
 * VisioActivity and finishes, and a later launch goes straight on. Refusing shows the support
 * number in place of Accept and offers Quit.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the licence screen. */
public class LicenseJobTest extends AppTestCase {

    /**
     * setup() carries the activity through create, start and resume, so its redirect or layout is
     * in place when the activity is returned.
     */
    private LicenseActivity launchFresh() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LicenseActivity.class, launcher).setup().get();
    }

    @Test
    public void acceptOpensVisioAndIsRemembered() {
        // commit() writes synchronously, so the flag is false before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("license_accepted", false).commit();
        LicenseActivity license = launchFresh();
        assertTrue(text(license, R.id.license).contains("Teldetor Mobile"));

        license.findViewById(R.id.accept).performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("license_accepted", false));
        assertEquals(VisioActivity.class.getName(), shadowOf(license).getNextStartedActivity().getComponent().getClassName());
        assertTrue(license.isFinishing());

        // A second launch sees the stored flag and starts VisioActivity again without any click.
        LicenseActivity next = launchFresh();
        assertEquals(VisioActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refuseShowsSupportNumberAndQuit() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("license_accepted", false).commit();
        LicenseActivity license = launchFresh();

        license.findViewById(R.id.refuse).performClick();

        assertEquals(View.VISIBLE, license.findViewById(R.id.license_refused).getVisibility());
        assertTrue(text(license, R.id.license_refused).contains(license.getString(R.string.license_refused_phonenumber)));
        // After a refusal, Accept is removed from the layout and Quit takes its place.
        assertEquals(View.GONE, license.findViewById(R.id.accept).getVisibility());
        assertEquals(View.VISIBLE, license.findViewById(R.id.quit).getVisibility());

        license.findViewById(R.id.quit).performClick();
        assertTrue(license.isFinishing());
    }
}
