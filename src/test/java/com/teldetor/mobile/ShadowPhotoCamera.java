/*
 * Robolectric shadow for android.hardware.Camera that caches one Parameters object advertising
 * flash modes, auto-focus and zoom, and answers takePicture with a real JPEG. getParameters builds
 * the cached object on its first call. setParameters keeps whatever the app passes, so later reads
 * return the app's own settings. The static jpeg helper is also used by other tests to make image
 * bytes.
 */
package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The host's camera: Robolectric's, with a flash and auto-focus, taking a real JPEG picture.
 */
@Implements(Camera.class)
public class ShadowPhotoCamera extends ShadowCamera {
    /**
     * Size of the JPEG that takePicture returns; it is static, so a change made by one test stays
     * until it is set again.
     */
    public static int pictureWidth = 1600;
    public static int pictureHeight = 1200;

    /**
     * The real Camera being shadowed, handed back to the picture callback.
     */
    @RealObject
    private Camera camera;
    private Camera.Parameters parameters;

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        // Built only once, so later calls return the same object and values the app sets on it
        // directly still show.
        if (parameters == null) {
            parameters = super.getParameters();
            ShadowParameters shadow = Shadow.extract(parameters);
            shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO,
                    Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH);
            shadow.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            // Zoom is declared through raw keys: supported, with a maximum of 10 and a current
            // level of 0.
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "10");
            parameters.set("zoom", "0");
        }
        return parameters;
    }

    @Override
    @Implementation
    protected void setParameters(Camera.Parameters params) {
        super.setParameters(params);
        // Stored after the superclass call, so from then on getParameters returns the app's object
        // instead of the defaults.
        parameters = params;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        // Only the shutter and jpeg callbacks are invoked, shutter first; raw and postview are
        // never called.
        if (shutter != null)
            shutter.onShutter();
        if (jpeg != null)
            jpeg.onPictureTaken(jpeg(pictureWidth, pictureHeight), camera);
    }

    public static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bitmap is filled with one opaque colour so compress has pixels to encode, at JPEG
        // quality 90 of 100.
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
