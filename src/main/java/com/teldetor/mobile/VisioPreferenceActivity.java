package com.teldetor.mobile;

import android.hardware.Camera;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * The settings the welcome screen applies when it resumes. The camera list names each camera of
 * the device by its facing; its values are the camera ids.
 */
public class VisioPreferenceActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        int count = CameraWrapper.getNumberOfCameras();
        CharSequence[] entries = new CharSequence[count];
        CharSequence[] values = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            boolean front = CameraWrapper.getCameraInfo(i) == Camera.CameraInfo.CAMERA_FACING_FRONT;
            entries[i] = getString(front ? R.string.front_camera : R.string.back_camera);
            values[i] = String.valueOf(i);
        }
        ListPreference camera = (ListPreference) findPreference("preference_camera");
        camera.setEntries(entries);
        camera.setEntryValues(values);
    }
}
