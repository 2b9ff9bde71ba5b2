/*
 * Builds an android.media.MediaFormat through reflection for MediaCodecWrapper's configure calls,
 * which receive it through getNativeObject. The first init call looks up the static method
 * handles, which every instance shares; each instance holds its own format. createVideoFormat has
 * to succeed before setInteger does anything, since setInteger is skipped while no format exists.
 */
package com.teldetor.mobile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaFormatWrapper {
    // mMediaFormat could be null
    private static Class<?> sMediaFormatClass = null;
    private static Method sCreateVideoFormatMethod = null;
    private static Method sSetIntegerMethod = null;

    private Object mMediaFormat = null;
    private static boolean sInitialized = false;

    /**
     * These strings match the platform MediaFormat key constants, so they can be passed to
     * setInteger in place of those constants.
     */
    public static final String KEY_BIT_RATE = "bitrate";
    public static final String KEY_FRAME_RATE = "frame-rate";
    public static final String KEY_I_FRAME_INTERVAL = "i-frame-interval";
    public static final String KEY_COLOR_FORMAT = "color-format";

    public MediaFormatWrapper(){
        init();
    }

    public Object getNativeObject() {
        return mMediaFormat;
    }

    @Override
    public String toString() {
        // Returns the text "null" rather than throwing, so log messages that concatenate the
        // wrapper still work before a format is created.
        return mMediaFormat != null ? mMediaFormat.toString() : "null";
    }

    public boolean isCreated() {
        return mMediaFormat != null;
    }

    public void init() {
        if (!sInitialized) {
            try {
                sMediaFormatClass = Class.forName("android.media.MediaFormat");
            } catch (ClassNotFoundException e) {
                Log.e("Can't find MediaFormat class");
            }
            if (sMediaFormatClass != null) {
                try {
                    sCreateVideoFormatMethod = sMediaFormatClass.getMethod("createVideoFormat", String.class, int.class, int.class);
                }
                catch (NoSuchMethodException e) {
                    Log.e("createVideoFormat not found");
                }
                try {
                    sSetIntegerMethod = sMediaFormatClass.getMethod("setInteger", String.class, int.class);
                }
                catch (NoSuchMethodException e) {
                    Log.e("createVideoFormat not found");
                }
            }

            // Set whether or not the lookups succeeded, so a missing method is not searched for
            // again.
            sInitialized = true;
        }
    }

    public final boolean createVideoFormat(String mime, int width, int height) {
        boolean created = false;
        if (sCreateVideoFormatMethod != null) {
            try {
                // Static factory invoked with a null receiver; a second call replaces the earlier
                // format. Example: createVideoFormat("video/avc", 640, 480) followed by
                // setInteger(KEY_FRAME_RATE, 30).
                mMediaFormat = sCreateVideoFormatMethod.invoke(null, mime, width, height);
                created = true;
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when creating video format " + mime + " " + width + "x" + height);
                Log.c(e);
            }
        }

        return created;
    }

    public final void setInteger(String name, int value) {
        // Silently does nothing before a successful createVideoFormat, or when setInteger was not
        // found.
        if (sSetIntegerMethod != null && mMediaFormat != null) {
            try {
                sSetIntegerMethod.invoke(mMediaFormat, name, value);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when setting integer " + name + " as " + value);
                Log.c(e);
            }
        }
    }
}
