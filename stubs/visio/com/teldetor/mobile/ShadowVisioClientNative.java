/*
 * Stand-in for the video engine libvisio-client-jni, which is not in the project and can't be had:
 * a Robolectric shadow of VisioClientNative's native methods, named in robolectric.properties. It
 * keeps per-context state (server, started, login, session, whiteboard, video slots, camera
 * parameters), writes the native log to a file in the logs directory given to init, and offers a
 * small static remote-side API: what a caller or the video server does is queued as the
 * VisioMessage that processMessage returns next, and what the app sends is recorded. No video is
 * encoded, carried or decoded.
 */
package com.teldetor.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@Implements(VisioClientNative.class)
public class ShadowVisioClientNative {

    public static final int MAX_VIDEOS = 4;

    /** One native client context, as nativeInit creates it. */
    static class Context {
        Writer log;
        String server;
        int port;
        String certificatePath;
        boolean started;
        String login;
        boolean useWhiteboard;
        CameraParameters cameraParameters;
        final Map<Integer, String> videos = new ConcurrentHashMap<Integer, String>();
    }

    private static final Map<Long, Context> sContexts = new ConcurrentHashMap<Long, Context>();
    private static final AtomicLong sNextPointer = new AtomicLong(1);
    private static volatile Context sCurrent;

    // The remote side: the session, its users, what the server queued for the app
    private static final ConcurrentLinkedQueue<VisioMessage> sMessages = new ConcurrentLinkedQueue<VisioMessage>();
    /** Upload ends, each handed out once its time has come. */
    private static final Map<VisioMessage, Long> sUploadEnds = new ConcurrentHashMap<VisioMessage, Long>();
    public static final long UPLOAD_MILLIS = 300;
    private static final AtomicInteger sNextSessionId = new AtomicInteger(1000);
    private static volatile int sSessionId = 0;
    private static volatile boolean sInSession = false;
    private static final List<String> sJoinedUsers = new CopyOnWriteArrayList<String>();
    private static volatile Contact[] sServerContacts = new Contact[0];

    // What the app sent
    public static final AtomicInteger sentFrames = new AtomicInteger();
    public static final List<byte[]> whiteboardImages = new CopyOnWriteArrayList<byte[]>();
    public static final AtomicInteger uploadsEnded = new AtomicInteger();
    public static final List<String> videoRequests = new CopyOnWriteArrayList<String>();
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    // ---------------------------------------------------------------------------------------
    // Remote-side API
    // ---------------------------------------------------------------------------------------

    /** The contacts the server lists to the next login. */
    public static void serverContacts(Contact... contacts) {
        sServerContacts = contacts;
    }

    /** A caller opens a session with this client. */
    public static void callerOpensSession(Contact caller) {
        sSessionId = sNextSessionId.incrementAndGet();
        sJoinedUsers.clear();
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_SESSION_CREATED, sSessionId, caller));
    }

    public static void userJoins(String login) {
        if (!sJoinedUsers.contains(login))
            sJoinedUsers.add(login);
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_USER_STATUS, 1, login));
    }

    public static void userLeaves(String login) {
        sJoinedUsers.remove(login);
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_USER_STATUS, 0, login));
    }

    public static void requestPhoto(int whiteboardId) {
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_PHOTO, whiteboardId, null));
    }

    public static void requestZoom(int zoom) {
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_ZOOM, zoom, null));
    }

    public static void requestReset() {
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_RESET, 0, null));
    }

    public static void requestFlash() {
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_FLASH, 0, null));
    }

    /** An image sent to the app, in a direct buffer as the engine hands it over. */
    public static void sendImage(byte[] image) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(image.length);
        buffer.put(image);
        buffer.rewind();
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_RECEIVE_IMAGE, image.length, buffer));
    }

    /** The session is closed by the other side. */
    public static void closeSession() {
        endSession();
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_SESSION_SHOULD_CLOSE, 0, null));
    }

    /** The video server is lost: every context stops. */
    public static void loseServer() {
        endSession();
        for (Context context : sContexts.values()) {
            context.started = false;
            context.login = null;
        }
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_SERVER_LOST, 0, null));
    }

    public static boolean isInSession() {
        return sInSession;
    }

    /** The login the current context is connected with, or null. */
    public static String connectedLogin() {
        Context context = sCurrent;
        return context == null ? null : context.login;
    }

    public static String server() {
        Context context = sCurrent;
        return context == null ? null : context.server + ":" + context.port;
    }

    public static boolean usesWhiteboard() {
        Context context = sCurrent;
        return context != null && context.useWhiteboard;
    }

    private static void endSession() {
        sInSession = false;
        sSessionId = 0;
        sJoinedUsers.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Native methods
    // ---------------------------------------------------------------------------------------

    @Implementation
    protected long nativeInit(String androidVersion, String logsDirectory) {
        Context context = new Context();
        if (logsDirectory != null) {
            String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            try {
                context.log = new FileWriter(logsDirectory + "/visio-" + name + ".log", true);
            } catch (IOException e) {
                return 0;
            }
        }
        long pointer = sNextPointer.getAndIncrement();
        sContexts.put(pointer, context);
        sCurrent = context;
        log("I", "Client " + androidVersion + " initialized");
        return pointer;
    }

    @Implementation
    protected void nativeDestroy(long pointer) {
        Context context = sContexts.remove(pointer);
        if (context != null && context.log != null) {
            try {
                context.log.close();
            } catch (IOException e) {
                // Already closed
            }
        }
        if (context == sCurrent)
            sCurrent = null;
    }

    @Implementation
    protected void nativeSetServer(long pointer, String address, int port) {
        Context context = sContexts.get(pointer);
        context.server = address;
        context.port = port;
    }

    @Implementation
    protected void nativeSetCertificatePath(long pointer, String path) {
        sContexts.get(pointer).certificatePath = path;
    }

    @Implementation
    protected boolean nativeSetSleep(long pointer, int sleep) {
        return sContexts.containsKey(pointer);
    }

    @Implementation
    protected boolean nativeIsStarted(long pointer) {
        Context context = sContexts.get(pointer);
        return context != null && context.started;
    }

    @Implementation
    protected boolean nativeStart(long pointer) {
        Context context = sContexts.get(pointer);
        context.started = context.server != null && !context.server.isEmpty() && context.port > 0;
        return context.started;
    }

    @Implementation
    protected boolean nativeConnect(long pointer, String login, String password) {
        Context context = sContexts.get(pointer);
        if (!context.started || login == null || login.isEmpty() || password == null || password.isEmpty())
            return false;
        context.login = login;
        log("I", "Connected to " + context.server + ":" + context.port + " as " + login);
        return true;
    }

    @Implementation
    protected boolean nativeCanCall(long pointer) {
        return sContexts.get(pointer).login != null;
    }

    @Implementation
    protected boolean nativeDisconnect(long pointer, boolean waitForCompletion) {
        Context context = sContexts.get(pointer);
        context.login = null;
        endSession();
        return true;
    }

    @Implementation
    protected boolean nativeStop(long pointer) {
        Context context = sContexts.get(pointer);
        context.started = false;
        context.login = null;
        return true;
    }

    @Implementation
    protected Contact[] nativeListContacts(long pointer) {
        return sContexts.get(pointer).login == null ? null : sServerContacts.clone();
    }

    @Implementation
    protected boolean nativeCall(long pointer, String contactId) {
        return nativeCallMulti(pointer, new String[] {contactId});
    }

    @Implementation
    protected boolean nativeCallMulti(long pointer, String[] contactIds) {
        if (sContexts.get(pointer).login == null)
            return false;
        calls.addAll(Arrays.asList(contactIds));
        sSessionId = sNextSessionId.incrementAndGet();
        sJoinedUsers.clear();
        return true;
    }

    @Implementation
    protected boolean nativeUncall(long pointer) {
        endSession();
        return true;
    }

    @Implementation
    protected boolean nativeJoin(long pointer) {
        sInSession = sContexts.get(pointer).login != null && sSessionId != 0;
        return sInSession;
    }

    @Implementation
    protected int nativeGetSessionId(long pointer) {
        return sSessionId;
    }

    @Implementation
    protected int nativeGetMaxVideos(long pointer) {
        return MAX_VIDEOS;
    }

    @Implementation
    protected int nativeGetSessionJoinedUsersCount(long pointer) {
        return sInSession ? sJoinedUsers.size() : 0;
    }

    @Implementation
    protected CameraParameters nativeGetCameraParameters(long pointer) {
        CameraParameters parameters = sContexts.get(pointer).cameraParameters;
        return parameters != null ? parameters : new CameraParameters();
    }

    @Implementation
    protected boolean nativeSetCameraParameters(long pointer, int width, int height, int pixelFormat, int orientation) {
        sContexts.get(pointer).cameraParameters = new CameraParameters(width, height, 15, pixelFormat, orientation, 0, 0);
        return width > 0 && height > 0;
    }

    @Implementation
    protected boolean nativeSendVideoBuffer(long pointer, byte[] buffer) {
        if (!sInSession || buffer == null)
            return false;
        sentFrames.incrementAndGet();
        return true;
    }

    /** Reports the upload as the engine does: the total first, then 0 once it is sent. */
    @Implementation
    protected boolean nativeSendImage(long pointer, byte[] image, int whiteboardId) {
        if (!sInSession || sJoinedUsers.isEmpty())
            return false;
        whiteboardImages.add(image);
        sMessages.add(new VisioMessage(VisioClient.MESSAGE_UPLOAD_PROGRESS, image.length, null));
        sUploadEnds.put(new VisioMessage(VisioClient.MESSAGE_UPLOAD_PROGRESS, 0, null), System.currentTimeMillis() + UPLOAD_MILLIS);
        return true;
    }

    @Implementation
    protected void nativeUseWhiteboard(long pointer, boolean useWhiteboard) {
        sContexts.get(pointer).useWhiteboard = useWhiteboard;
    }

    @Implementation
    protected VisioMessage nativeProcessMessage(long pointer) {
        if (!sContexts.containsKey(pointer))
            return null;
        VisioMessage message = sMessages.poll();
        if (message == null) {
            for (Map.Entry<VisioMessage, Long> end : sUploadEnds.entrySet()) {
                if (end.getValue() <= System.currentTimeMillis() && sUploadEnds.remove(end.getKey()) != null) {
                    uploadsEnded.incrementAndGet();
                    return end.getKey();
                }
            }
        }
        return message;
    }

    /**
     * Swaps the chroma planes of the frame in the buffer, up to its position: the V and U planes
     * of a YV12 frame (format 2), or each V,U pair of an NV21 frame (format 3).
     */
    @Implementation
    protected boolean nativeSwapUV(long pointer, int format, ByteBuffer buffer) {
        int length = buffer.position() > 0 ? buffer.position() : buffer.capacity();
        if (length % 6 != 0)
            return false;
        int ySize = length * 2 / 3;
        int planeSize = ySize / 4;
        if (format == CameraParameters.FORMAT_YV12) {
            for (int i = 0; i < planeSize; i++) {
                byte v = buffer.get(ySize + i);
                buffer.put(ySize + i, buffer.get(ySize + planeSize + i));
                buffer.put(ySize + planeSize + i, v);
            }
        } else if (format == CameraParameters.FORMAT_NV21) {
            for (int i = ySize; i + 1 < length; i += 2) {
                byte v = buffer.get(i);
                buffer.put(i, buffer.get(i + 1));
                buffer.put(i + 1, v);
            }
        } else {
            return false;
        }
        return true;
    }

    @Implementation
    protected boolean nativeSetVideo(long pointer, int videoIndex, String ownerId) {
        sContexts.get(pointer).videos.put(videoIndex, ownerId);
        videoRequests.add("set " + videoIndex + " " + ownerId);
        return true;
    }

    @Implementation
    protected boolean nativeUnsetVideo(long pointer, int videoIndex) {
        sContexts.get(pointer).videos.remove(videoIndex);
        videoRequests.add("unset " + videoIndex);
        return true;
    }

    @Implementation
    protected static boolean nativeDeleteBuffer(ByteBuffer byteBuffer) {
        return byteBuffer != null;
    }

    @Implementation
    protected static boolean nativeSetInputVideoAspectRatio(int width, int height) {
        return width >= 0 && height >= 0;
    }

    @Implementation
    protected static boolean nativeLogError(String msg) {
        return log("E", msg);
    }

    @Implementation
    protected static boolean nativeLogWarning(String msg) {
        return log("W", msg);
    }

    @Implementation
    protected static boolean nativeLogDebug(String msg) {
        return log("D", msg);
    }

    @Implementation
    protected static boolean nativeLogInfo(String msg) {
        return log("I", msg);
    }

    private static boolean log(String level, String msg) {
        android.util.Log.println(level.equals("E") ? android.util.Log.ERROR : android.util.Log.INFO, VisioClientNative.sTag, msg);
        Context context = sCurrent;
        if (context == null || context.log == null)
            return false;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (context) {
            try {
                context.log.write(time + " " + level + " " + msg + "\n");
                context.log.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
