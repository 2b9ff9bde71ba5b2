/*
 * Wraps a native video-calling client library behind one shared Java object. The static block
 * loads the JNI library, and sInstance holds the only instance. init creates the native context,
 * and its handle mNativePointer is passed by every instance wrapper to a matching private native
 * method. The static log helpers write to Android's log until init is called, then to the native
 * logging routines. init must succeed before the instance wrappers are used, and releaseInstance
 * frees the context again.
 */
package com.teldetor.mobile;

import java.nio.ByteBuffer;

public class VisioClientNative {

    public static final String sTag = "TeldetorMobile";

    static {
        // A load failure is logged and swallowed so the class still initialises; any native method
        // called afterwards throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("visio-client-jni");
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e(sTag, "visio-client-jni not loaded: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The single shared instance, built when the class loads; the private constructor keeps other
     * code from creating more.
     */
    public static VisioClientNative sInstance = new VisioClientNative();
    /**
     * False until init is first called, so logging before that goes to android.util.Log; nothing
     * in this class sets it back to false.
     */
    private static boolean sUseNativeLog = false;
    /**
     * Handle to the native context; zero means none exists, and isInitialized, isStarted, init and
     * destroy all test for that.
     */
    private long mNativePointer = 0;

    /**
     * Frees the native context of the shared instance but keeps sInstance itself, so init may be
     * called on it again.
     */
    public static void releaseInstance() {
        sInstance.destroy();
    }

    private VisioClientNative() {
        // Empty
    }

    public boolean isInitialized() {
        return (mNativePointer != 0);
    }

    public boolean isStarted() {
        // Only query the native context once it exists
        return (mNativePointer != 0) && nativeIsStarted(mNativePointer);
    }

    /**
     * Each log helper picks its output from sUseNativeLog and ignores the boolean the native call
     * returns.
     */
    public static void logError(String msg) {
        if (sUseNativeLog) {
            nativeLogError(msg);
        } else {
            android.util.Log.e(sTag, msg);
        }
    }
    public static void logWarning(String msg) {
        if (sUseNativeLog) {
            nativeLogWarning(msg);
        } else {
            android.util.Log.w(sTag, msg);
        }
    }
    public static void logDebug(String msg) {
        if (sUseNativeLog) {
            nativeLogDebug(msg);
        } else {
            android.util.Log.d(sTag, msg);
        }
    }
    public static void logInfo(String msg) {
        if (sUseNativeLog) {
            nativeLogInfo(msg);
        } else {
            android.util.Log.i(sTag, msg);
        }
    }

    /**
     * When a handle already exists it returns true without calling native code again. Otherwise it
     * stores whatever nativeInit returns and reports success only for a non-zero handle, so a
     * failed call can be retried. Native logging is switched on even when nativeInit returns zero.
     */
    public boolean init(String androidVersion, String logsDirectory) {
        boolean success = true;
        if (mNativePointer == 0) {
            mNativePointer = nativeInit(androidVersion, logsDirectory);
            sUseNativeLog = true;
            success = mNativePointer != 0;
        }
        return success;
    }

    /**
     * Zeroing the handle after nativeDestroy stops a second call from freeing the same context,
     * and it lets isInitialized report false.
     */
    private void destroy() {
        if (mNativePointer != 0) {
            nativeDestroy(mNativePointer);
            mNativePointer = 0;
        }
    }

    /**
     * From here to unsetVideo the wrappers pass mNativePointer straight through without the zero
     * test that isStarted makes, so init must have succeeded first.
     */
    public void setServer(String addr, int port) {
        nativeSetServer(mNativePointer, addr, port);
    }

    public void setCertificatePath(String path) {
        nativeSetCertificatePath(mNativePointer, path);
    }

    public boolean start() {
        return nativeStart(mNativePointer);
    }

    public boolean connect(String user, String password) {
        return nativeConnect(mNativePointer, user, password);
    }

    public boolean canCall() {
        return nativeCanCall(mNativePointer);
    }

    public boolean disconnect(boolean waitForCompletion) {
        return nativeDisconnect(mNativePointer, waitForCompletion);
    }

    public boolean stop() {
        return nativeStop(mNativePointer);
    }

    public Contact[] listContacts() {
        return nativeListContacts(mNativePointer);
    }

    /**
     * A null callee returns false without reaching native code; callMulti, setCameraParameters and
     * sendImage guard their argument the same way.
     */
    public boolean call(String callee) {
        return callee != null && nativeCall(mNativePointer, callee);
    }

    public boolean callMulti(String[] callees) {
        return callees != null && nativeCallMulti(mNativePointer, callees);
    }

    public boolean uncall() {
        return nativeUncall(mNativePointer);
    }

    public boolean join() {
        return nativeJoin(mNativePointer);
    }

    public int getSessionId() {
        return nativeGetSessionId(mNativePointer);
    }

    public int getMaxVideos() {
        return nativeGetMaxVideos(mNativePointer);
    }

    public int getSessionJoinedUsersCount() {
        return nativeGetSessionJoinedUsersCount(mNativePointer);
    }

    public CameraParameters getCameraParameters() {
        return nativeGetCameraParameters(mNativePointer);
    }

    public boolean setCameraParameters(CameraParameters cp) {
        // The native side receives width, height, input format and output format as four plain
        // ints, in that order.
        return cp != null && nativeSetCameraParameters(mNativePointer, cp.getWidth(), cp.getHeight(), cp.getInputFormat(), cp.getOutputFormat());
    }

    public boolean sendVideoBuffer(byte[] buffer) {
        return nativeSendVideoBuffer(mNativePointer, buffer);
    }

    public boolean sendImage(byte[] streamBuffer, int wbId) {
        return streamBuffer != null && nativeSendImage(mNativePointer, streamBuffer, wbId);
    }

    public void useWhiteboard(boolean useWb) {
        nativeUseWhiteboard(mNativePointer, useWb);
    }

    public VisioMessage processMessage() {
        return nativeProcessMessage(mNativePointer);
    }

    public boolean swapUV(int format, ByteBuffer byteBuffer) {
        return nativeSwapUV(mNativePointer, format, byteBuffer);
    }

    public boolean setVideo(int videoIndex, String ownerId) {
        return nativeSetVideo(mNativePointer, videoIndex, ownerId);
    }

    public boolean unsetVideo(int videoIndex) {
        return nativeUnsetVideo(mNativePointer, videoIndex);
    }

    // Functions not needing the native context
    public static boolean deleteBuffer(ByteBuffer byteBuffer) {
        return nativeDeleteBuffer(byteBuffer);
    }
    public static boolean setInputVideoAspectRatio(int w, int h) {
        return nativeSetInputVideoAspectRatio(w, h);
    }

    /**
     * Each instance native method takes the context handle as its first argument.
     */
    private native long nativeInit(String androidVersion, String logsDirectory);
    private native void nativeDestroy(long nativePointer);
    private native void nativeSetServer(long nativePointer, String addr, int port);
    private native void nativeSetCertificatePath(long nativePointer, String path);
    private native boolean nativeSetSleep(long nativePointer, int sleep);
    private native boolean nativeIsStarted(long nativePointer);
    private native boolean nativeStart(long nativePointer);
    private native boolean nativeConnect(long nativePointer, String vuri, String mail);
    private native boolean nativeCanCall(long nativePointer);
    private native boolean nativeDisconnect(long nativePointer, boolean waitForCompletion);
    private native boolean nativeStop(long nativePointer);
    private native Contact[] nativeListContacts(long nativePointer);
    private native boolean nativeCall(long nativePointer, String contactId);
    private native boolean nativeCallMulti(long nativePointer, String[] contactIds);
    private native boolean nativeUncall(long nativePointer);
    private native boolean nativeJoin(long nativePointer);
    private native int nativeGetSessionId(long nativePointer);
    private native int nativeGetMaxVideos(long nativePointer);
    private native int nativeGetSessionJoinedUsersCount(long nativePointer);
    private native CameraParameters nativeGetCameraParameters(long nativePointer);
    private native boolean nativeSetCameraParameters(long nativePointer, int w, int h, int pixelFormat, int orientation);
    private native boolean nativeSendVideoBuffer(long nativePointer, byte[] yuvBuffer);
    private native boolean nativeSendImage(long nativePointer, byte[] streamBuffer, int cookie);
    private native void nativeUseWhiteboard(long nativePointer, boolean useWb);
    private native VisioMessage nativeProcessMessage(long nativePointer);
    private native boolean nativeSwapUV(long nativePointer, int format, ByteBuffer byteBuffer);
    private native boolean nativeSetVideo(long nativePointer, int videoIndex, String ownerId);
    private native boolean nativeUnsetVideo(long nativePointer, int videoIndex);

    // Native function not needing the native context
    private static native boolean nativeDeleteBuffer(ByteBuffer byteBuffer);
    private static native boolean nativeSetInputVideoAspectRatio(int w, int h);
    private static native boolean nativeLogError(String msg);
    private static native boolean nativeLogWarning(String msg);
    private static native boolean nativeLogDebug(String msg);
    private static native boolean nativeLogInfo(String msg);

}
