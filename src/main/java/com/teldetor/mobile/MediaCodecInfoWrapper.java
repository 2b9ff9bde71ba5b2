/*
 * Exposes an android.media.MediaCodecInfo object, held only as Object, through reflection, so no
 * compile-time reference to that class is needed. The first constructor call looks up the class,
 * its CodecCapabilities nested class and the needed methods and field into static handles that
 * every instance shares; each instance then stores only its own info object. Every accessor checks
 * its handle and the object, invokes reflectively, and returns false or null when a lookup failed,
 * the object is null or the call throws. MediaCodecWrapper.getCodecInfoAt builds these instances
 * from MediaCodecList results.
 */
package com.teldetor.mobile;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaCodecInfoWrapper {
    private static Class<?> sMediaCodecInfoClass = null;
    private static Class<?> sCodecCapabilitiesClass = null;
    private static Field sColorFormatsField = null;
    private static Method sIsEncoderMethod = null;
    private static Method sGetSupportedTypesMethod = null;
    private static Method sGetCapabilitiesForTypeMethod = null;
    private static Method sGetNameMethod = null;

    private Object mMediaCodecInfo = null;
    /**
     * Set after the first lookup pass whether or not the lookups succeeded, so a missing class or
     * method is not searched for again and its handle stays null for the rest of the process.
     */
    private static boolean sInitialized = false;

    /**
     * Holds only the colorFormats array read from a platform CodecCapabilities object; the
     * constructor stores the given array without copying it.
     */
    public static class Capabilities {
        public int[] colorFormats;

        public Capabilities(int[] colorFormats) {
            this.colorFormats = colorFormats;
        }
    }

    /**
     * init runs before the object is stored; a null argument is accepted and makes every accessor
     * return its default.
     */
    public MediaCodecInfoWrapper(Object mediaCodecInfo){
        init();
        mMediaCodecInfo = mediaCodecInfo;
    }

    private void init() {
        // find supported classes
        if (!sInitialized) {
            try {
                sMediaCodecInfoClass = Class.forName("android.media.MediaCodecInfo");
            } catch (ClassNotFoundException e) {
                Log.e("Can't find MediaFormatInfo class");
            }
            try {
                sCodecCapabilitiesClass = Class.forName("android.media.MediaCodecInfo$CodecCapabilities");
            } catch (ClassNotFoundException e) {
                Log.e("Can't find MediaCodecInfo.CodecCapabilities class");
            }
            if (sCodecCapabilitiesClass != null) {
                try {
                    // getDeclaredField finds colorFormats as declared on CodecCapabilities itself;
                    // the platform field is public, so Field.get reads it without setAccessible.
                    sColorFormatsField = sCodecCapabilitiesClass.getDeclaredField("colorFormats");
                } catch (NoSuchFieldException e) {
                    Log.e("Unable to find CodecCapabilities colorFormats field");
                }
            }

            if (sMediaCodecInfoClass != null) {
                try {
                    sIsEncoderMethod = sMediaCodecInfoClass.getMethod("isEncoder");
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodecInfo isEncoder not found");
                }
                try {
                    sGetSupportedTypesMethod = sMediaCodecInfoClass.getMethod("getSupportedTypes");
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodecInfo getSupportedTypes not found");
                }
                try {
                    sGetCapabilitiesForTypeMethod = sMediaCodecInfoClass.getMethod("getCapabilitiesForType", String.class);
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodecInfo getCapabilitiesForType not found");
                }
                try {
                    sGetNameMethod = sMediaCodecInfoClass.getMethod("getName");
                } catch (NoSuchMethodException e) {
                    Log.e("MediaCodecInfo getName not found");
                }
            }
            sInitialized = true;
        }
    }

    public final boolean isEncoder() {
        boolean isEncoder = false;
        if (sIsEncoderMethod != null && mMediaCodecInfo != null) {
            try {
                // The cast unboxes the Boolean returned by invoke; false is also the result when
                // the method is missing or fails, so callers cannot tell those cases from a
                // decoder.
                isEncoder = (boolean)sIsEncoderMethod.invoke(mMediaCodecInfo);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling MediaCodecInfo isEncoder");
                Log.c(e);
            }
        }

        return isEncoder;
    }

    public final String[] getSupportedTypes() {
        String[] types = null;
        if (sGetSupportedTypesMethod != null && mMediaCodecInfo != null) {
            try {
                // Stays null when the method or object is unavailable or the call throws, so
                // callers must check before iterating.
                types = (String[])sGetSupportedTypesMethod.invoke(mMediaCodecInfo);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling MediaCodecInfo getSupportedTypes");
                Log.c(e);
            }
        }

        return types;
    }

    public final Capabilities getCapabilitiesForType(final String type) {
        Capabilities capabilities = null;
        if (sGetSupportedTypesMethod != null && mMediaCodecInfo != null) {
            try {
                // Two reflective steps: call getCapabilitiesForType with the MIME type, then read
                // colorFormats from the returned object. If the colorFormats field was not found,
                // get is called on a null Field, and the resulting NullPointerException lands in
                // the generic catch, giving null.
                Object codecCapabilities = sGetCapabilitiesForTypeMethod.invoke(mMediaCodecInfo, type);
                int[] colorFormats = (int[])sColorFormatsField.get(codecCapabilities);
                capabilities = new Capabilities(colorFormats);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling MediaCodecInfo getSupportedTypes");
                Log.c(e);
            }
        }

        return capabilities;
    }

    public final String getName() {
        String name = null;
        if (sGetNameMethod != null && mMediaCodecInfo != null) {
            try {
                // Returns null rather than an empty name when unavailable.
                name = (String)sGetNameMethod.invoke(mMediaCodecInfo);
            } catch (InvocationTargetException e) {
                Log.c(e);
            } catch (Exception e) {
                Log.e("Unknown exception when calling MediaCodecInfo getName");
                Log.c(e);
            }
        }

        return name;
    }
}
