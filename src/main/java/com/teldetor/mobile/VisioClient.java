/*
 * Connects an Android camera and its UI to a native conferencing layer, VisioClientNative. Public
 * calls pack a Bundle with an "action" code and queue it. A lazily started actions thread polls
 * the queue, runs each action against the native layer and returns the same Bundle to the activity
 * handler as VISIO_RESPONSE. A second, low-priority messages thread, started by VISIO_INIT, drains
 * native VisioMessage events and turns them into state changes and activity messages. Preview
 * frames fill one shared buffer, which is throttled by frame duration and encoded on the actions
 * thread; photos go through focus, flash, capture, downscaling and a whiteboard or batch send.
 */
package com.teldetor.mobile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("deprecation")
public class VisioClient implements Handler.Callback, Camera.AutoFocusCallback, Camera.ShutterCallback,
        Camera.PreviewCallback, Camera.PictureCallback
{
    /**
     * Native event types carried in VisioMessage.type; processMessage switches on them, and
     * paramInt and paramObj mean something different for each type.
     */
    static final int MESSAGE_NONE              = 0;
    static final int MESSAGE_ERROR             = 1;
    static final int MESSAGE_CONTACT_UPDATED   = 2;
    static final int MESSAGE_SESSION_CREATED   = 3;
    static final int MESSAGE_SESSION_SHOULD_JOIN  = 4;
    static final int MESSAGE_SESSION_SHOULD_CLOSE = 5;
    static final int MESSAGE_DISCONNECTED      = 6;
    static final int MESSAGE_SERVER_LOST       = 7;
    static final int MESSAGE_UPLOAD_PROGRESS   = 8;
    static final int MESSAGE_DOWNLOAD_PROGRESS = 9;
    static final int MESSAGE_ZOOM              = 10;
    static final int MESSAGE_RESET             = 11;
    static final int MESSAGE_ROTATE            = 12;
    static final int MESSAGE_PHOTO             = 13;
    static final int MESSAGE_FLASH             = 14;
    static final int MESSAGE_RECEIVE_IMAGE     = 15;
    static final int MESSAGE_RECEIVE_VIDEO     = 16;
    static final int MESSAGE_RECEIVE_AUDIO     = 17;
    static final int MESSAGE_USER_STATUS       = 18;

    // Camera/Video

    public static final int AUTOFOCUS_TIMEOUT = 10000;
    /**
     * Sent to mHandler by photo after AUTOFOCUS_TIMEOUT ms. onShutter and sendPicture remove it,
     * and if it is still pending when the timeout ends, handleMessage reports a failed picture.
     */
    static final int MESSAGE_AUTOFOCUS = 20;

    /**
     * Connection states kept in mStatus. Only STATUS_CONNECTED lets addCallbackBuffer feed the
     * camera and lets VISIO_SEND_VIDEO_BUFFER encode; VISIO_SET_CAMERA_PARAMETERS also needs it
     * before it queues a join.
     */
    public static final int STATUS_NONE         = 0;
    public static final int STATUS_CONNECTING   = 1;
    public static final int STATUS_CONNECTED    = 2;
    public static final int STATUS_DISCONNECTED = 3;
    public static final int STATUS_ERROR        = 4;
    public static final int STATUS_JOINED       = 5;

    /**
     * Codes passed to the activity under "error" in VISIO_ERROR; getErrorMessage gives their names.
     */
    static final int ERROR_NONE                       =  0;
    static final int ERROR_NO_CONNECTION              =  1;
    static final int ERROR_BAD_VERSION                =  2;
    static final int ERROR_BAD_LOGIN_OR_PASSWORD      =  3;
    static final int ERROR_SERVER_BUSY                =  4;
    static final int ERROR_SET_NUM_VIDEO              =  5;
    static final int ERROR_WAIT_CONNECTION            =  6;
    static final int ERROR_CONNECT                    =  7;
    static final int ERROR_MEDIA_TYPE_UNDEFINED       =  8;
    static final int ERROR_SESSION_PROPERTIES_UNDEFINED = 9;
    static final int ERROR_FILTER_NOT_CONNECTED       = 10;
    static final int ERROR_COMPRESS_BEGIN             = 11;
    static final int ERROR_COMPRESS                   = 12;
    static final int ERROR_COMPRESS_END               = 13;
    static final int ERROR_NOT_IMPLEMENTED            = 14;
    static final int ERROR_SESSION_UNDEFINED          = 15;
    static final int ERROR_SESSION_JOIN               = 16;
    static final int ERROR_SESSION_CREATE             = 17;
    static final int ERROR_CANT_CALL                  = 18;
    static final int ERROR_ALREADY_IN_SESSION         = 19;
    static final int ERROR_CANT_SELECT_CONTACT        = 20;
    static final int ERROR_THREAD_NOT_STARTED         = 21;
    static final int ERROR_THREAD_STARTED             = 22;
    static final int ERROR_THREAD_START               = 23;
    static final int ERROR_IMAGE_FORMAT_UNDEFINED     = 24;
    static final int ERROR_CANT_INITIALIZE_GCSYSTEM   = 25;
    static final int ERROR_CANT_LOAD_PROFILE          = 26;
    static final int ERROR_CANT_SET_NETWORK_TYPE      = 27;
    static final int ERROR_CANT_SET_PORT              = 28;
    static final int ERROR_DECOMPRESS_BEGIN           = 29;
    static final int ERROR_DECOMPRESS                 = 30;
    static final int ERROR_DECOMPRESS_END             = 31;

    /**
     * The activity handler is held weakly, so every use goes through get(), which returns null
     * before any handler is set and after setHandler(null).
     */
    private WeakReference<Handler>             mActivityHandler;
    /**
     * Bundles waiting for the actions thread; the queue object is also the monitor that pairs
     * notifyAll in addAction with wait in processActions.
     */
    private final ConcurrentLinkedQueue<Bundle> mActions     = new ConcurrentLinkedQueue<Bundle>();
    private Thread                              mActionsThread;
    private Thread                              mMessagesThread;
    private Contacts                            mContacts    = new Contacts();
    /**
     * Preview frame buffer shared by the camera callback path and the encode action; it is sized
     * by allocatesBuffer from width, height and bits per pixel.
     */
    private byte[]                              mBuffer;
    /**
     * Guards mSendingVideo, so sendVideoBuffer and the end of VISIO_SEND_VIDEO_BUFFER agree on
     * whether an encode is pending.
     */
    private final Object                        mBufferMutex = new Object();
    private int                                 mBufferSize  = 0;
    /**
     * Milliseconds the messages thread sleeps between drains of native messages; setHighPriority
     * changes it to 100 or 1000.
     */
    private int                                 mSleep       = 10;
    /**
     * Set while an upload runs, and sendVideoBuffer queues no frames meanwhile; a
     * MESSAGE_UPLOAD_PROGRESS of 0 clears it.
     */
    private   boolean                           mSendingPhotos                = false;
    /**
     * While set, setFlash is ignored and remote photo, reset and flash requests are dropped;
     * restartPreview and a successful join clear it.
     */
    private   boolean                           mTakingPhoto                  = false;
    /**
     * Lets onAutoFocus take only one picture per photo request, even if auto-focus calls back more
     * than once; restartPreview clears it.
     */
    private   boolean                           mAutoFocusTakingPhoto         = false;
    private   boolean                           mSendingVideo                 = false;
    /**
     * Upload progress: the first non-zero native value becomes the total and later values the
     * current progress, both reset to 0 when the upload ends.
     */
    private   int                               mCurrentProgressTotal         = 0;
    private   int                               mCurrentProgressValue         = 0;
    private   CameraWrapper                     mCamera                       = new CameraWrapper();
    private   CameraParameters                  mCameraParameters;
    /**
     * Starts as STATUS_CONNECTING; VISIO_CONNECT moves it to CONNECTED or ERROR, and a disconnect
     * or lost server moves it to DISCONNECTED.
     */
    private   int                               mStatus                       = STATUS_CONNECTING;
    private   boolean                           mConnectionLost               = false;
    private   boolean                           mInSession                    = false;
    private   int                               mSessionId                    = 0;
    /**
     * Time in ms of the last queued frame. A value of 0 stops sendVideoBuffer, and VISIO_JOIN or
     * VISIO_SET_CAMERA_PARAMETERS set it to 1, so the next frame passes the duration check at
     * once.
     */
    private   long                              mLastFrame                    = 0;
    /**
     * Minimum ms between queued frames, 1000 / fps; at 15 fps this is 66 ms.
     */
    private   long                              mFrameDuration                = 0;
    private   int                               mDefaultCamera                = 0;
    private   boolean                           mZoom                         = false;
    private   boolean                           mSmoothZoom                   = false;
    private   int                               mMinZoom                      = 0;
    private   int                               mMaxZoom                      = 0;
    /**
     * Whiteboard id of the last photo request; -1 means none, and sendImageByWhiteboard then uses
     * 0.
     */
    private   int                               mLastWhiteBoardId             = -1;
    /**
     * mIsCalled is set when the native layer reports a session created, and mIsCalling is set when
     * a call placed here succeeds. With neither flag set, camera parameters stay local and images
     * go by batch.
     */
    private   boolean                           mIsCalled                     = false;
    private   boolean                           mIsCalling                    = false;
    private   boolean                           mCanCall                      = false;
    private   boolean                           mIsFlashSupported             = false;
    private   boolean                           mIsFlashEnabled               = false;
    private   boolean                           mIsAutoFocusSupported         = false;
    private   VideoCodec                        mVideoCodec                   = new VideoCodec();
    /**
     * Positions of each flash mode in the camera's supported list, filled by initFlash; -1 means
     * the mode is absent.
     */
    private   int                               mFlashOff                     = -1;
    private   int                               mFlashOn                      = -1;
    private   int                               mFlashAuto                    = -1;
    private   int                               mFlashTorch                   = -1;
    /**
     * Handler(this) binds to the Looper of the thread that constructs this object, and
     * handleMessage runs there for the auto-focus timeout.
     */
    private   Handler                           mHandler                      = new Handler(this);

    /**
     * Clears the shared instance's activity handler, so later activity messages are skipped.
     */
    public static void releaseInstance()
    {
        sInstance.setHandler(null);
    }

    public VideoCodec getVideoCodec()
    {
        return mVideoCodec;
    }

    public void setDefaultCamera(int id)
    {
        mDefaultCamera = id;
    }

    public int getDefaultCamera()
    {
        return mDefaultCamera;
    }

    public void setHandler(Handler handler)
    {
        mActivityHandler = new WeakReference<Handler>(handler);
    }

    public void setStatus(int value)
    {
        mStatus = value;
    }

    public int getStatus()
    {
        return mStatus;
    }

    public boolean isConnectionLost()
    {
        return mConnectionLost;
    }

    public boolean isConnected()
    {
        return mStatus == STATUS_CONNECTED;
    }

    public boolean isCalled()
    {
        return mIsCalled;
    }

    public int getSessionId()
    {
        return mSessionId;
    }

    public boolean canCall()
    {
        return mCanCall;
    }

    /**
     * true makes the messages thread poll every 100 ms and false every 1000 ms; addAction passes
     * true when it starts the actions thread.
     */
    public void setHighPriority(boolean value)
    {
        mSleep = value ? 100 : 1000;
    }

    /**
     * Called on the messages thread when the native layer reports MESSAGE_SESSION_SHOULD_JOIN.
     */
    public void onSessionShouldJoin()
    {
        // Ask the activity to join the session
        if (mActivityHandler.get() != null)
            mActivityHandler.get().sendEmptyMessage(Messages.VISIO_SESSION_SHOULD_JOIN);
    }

    /**
     * Clears session, call and frame state, so sendVideoBuffer stops queuing and the next photo
     * has no whiteboard id. It resets the decoders and tells the activity with
     * VISIO_SESSION_CLOSED; it is called from both worker threads.
     */
    public void onSessionClosed()
    {
        mInSession     = false;
        mIsCalling     = false;
        mSessionId     = 0;
        mLastFrame     = 0;
        mLastWhiteBoardId = -1;

        mVideoCodec.resetDecoders();

        if (mActivityHandler.get() != null)
            mActivityHandler.get().sendEmptyMessage(Messages.VISIO_SESSION_CLOSED);
    }

    /**
     * Shared instance used across the app and created when the class loads.
     */
    public static VisioClient sInstance = new VisioClient();

    /**
     * Starts with a reference to null, so mActivityHandler.get() returns null rather than throwing
     * before an activity registers.
     */
    public VisioClient()
    {
        setHandler(null);
    }

    //-------------------------------------------------------------------------
    // Actions
    //-------------------------------------------------------------------------

    public void init()
    {
        // Each action method below queues a Bundle whose "action" picks a case in processActions.
        // Its other keys carry the arguments, and the same bundle, with "result" added, comes back
        // to the activity in VISIO_RESPONSE.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_INIT);
        addAction(data);
    }

    public void useWhiteboard(boolean use)
    {
        // The flag goes straight to the native whiteboard setting, and processActions adds no
        // "result" for this action.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_USE_WHITEBOARD);
        data.putBoolean("useWhiteboard", use);
        addAction(data);
    }

    public void destroy()
    {
        // Once processed, this stops both worker threads and releases the native instance.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_DESTROY);
        addAction(data);
    }

    public void setServer(String address, int port)
    {
        // When processed, the certificate path is set to the data directory before the address and
        // port are passed on.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_SET_SERVER);
        data.putString("address", address);
        data.putInt("port", port);
        addAction(data);
    }

    public void start()
    {
        // A second start, made while the native layer is already started, only logs a warning and
        // puts no "result" in the response.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_START);
        addAction(data);
    }

    public void connect(String login, String password)
    {
        // Processing this needs VISIO_START to have run, or it only logs a warning; when already
        // connected, the response carries true without reconnecting.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_CONNECT);
        data.putString("login", login);
        data.putString("password", password);
        addAction(data);
    }

    public void disconnect(boolean force)
    {
        // With force set, the native layer is also stopped after disconnecting, even if it had
        // never started.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_DISCONNECT);
        data.putBoolean("force", force);
        addAction(data);
    }

    public void call(String login)
    {
        Bundle data = new Bundle();
        data.putString("login", login);
        data.putInt("action", Messages.VISIO_CALL);
        addAction(data);
    }

    public void callMulti(List<String> logins)
    {
        Bundle data = new Bundle();
        // Logins are copied into a String array because a Bundle stores arrays, not lists.
        data.putStringArray("logins", logins.toArray(new String[logins.size()]));
        data.putInt("action", Messages.VISIO_CALL_MULTI);
        addAction(data);
    }

    public void uncall(boolean sessionClosed)
    {
        // When processed, sessionClosed true also clears mIsCalled; a native uncall runs only if a
        // call is active.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_UNCALL);
        data.putBoolean("sessionClosed", sessionClosed);
        addAction(data);
    }

    public void join()
    {
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_JOIN);
        addAction(data);
    }

    public void getCameraParameters()
    {
        // Outside a call the response carries fresh local CameraParameters under "parameters"; in
        // a call it carries the native layer's parameters.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_GET_CAMERA_PARAMETERS);
        addAction(data);
    }

    public void setCameraParameters()
    {
        // Sends mCameraParameters to the native layer when in a call, and restarts the frame flow;
        // startCamera queues it.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_SET_CAMERA_PARAMETERS);
        addAction(data);
    }

    public void setVideo(int pos, String login)
    {
        // Assigns the remote login's video to position pos; the activity is then asked to refresh
        // its previews.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_SET_VIDEO);
        data.putInt("pos", pos);
        data.putString("login", login);
        addAction(data);
    }

    public void unsetVideo(int pos)
    {
        // Uses the same action as setVideo but without "login", which processActions reads as an
        // unset.
        Bundle data = new Bundle();
        data.putInt("action", Messages.VISIO_SET_VIDEO);
        data.putInt("pos", pos);
        addAction(data);
    }

    //-------------------------------------------------------------------------
    // Camera/Video
    //-------------------------------------------------------------------------

    public boolean isTakingOrSendingPhotos()
    {
        // processMessage uses this to ignore remote reset, photo and flash requests during a
        // capture or upload.
        return mTakingPhoto || mSendingPhotos;
    }

    public void startTakingPhoto()
    {
        Log.d("start taking photo");

        mTakingPhoto = true;
    }

    public void stopTakingPhoto()
    {
        Log.d("stop taking photo");

        mTakingPhoto = false;
    }

    public void startSendingPhotos()
    {
        Log.d("start sending photos");

        mSendingPhotos = true;
    }

    public void stopSendingPhotos()
    {
        Log.d("stop sending photos");

        mSendingPhotos = false;
    }

    public boolean restartPreview()
    {
        // Restores video mode after a capture. onAutoFocus removed the preview callback, and
        // Android stops the preview on takePicture, so both are restored, the buffer is handed
        // back, and flash and focus return to their video modes.
        mAutoFocusTakingPhoto = false;

        // Any auto-focus still running from the photo is cancelled before the preview restarts.
        if (mIsAutoFocusSupported)
            mCamera.cancelAutoFocus();

        mCamera.setPreviewCallback(this);

        addCallbackBuffer();

        mCamera.startPreview();

        if (mIsFlashSupported)
            setFlashVideo(mIsFlashEnabled);

        if (mIsAutoFocusSupported)
            setAutoFocusVideo();

        // mTakingPhoto is cleared last, so setFlash and remote photo requests work again only once
        // video mode is back; the method always returns true.
        stopTakingPhoto();

        return true;
    }

    public boolean photo(int wbId)
    {
        // A negative wbId is refused and the method returns false. Otherwise it stores the id,
        // switches focus and flash to photo modes and starts auto-focus. Without auto-focus,
        // onAutoFocus is called directly with a null camera, so the picture is taken at once.
        boolean success = true;

        if (wbId >= 0) {
            mLastWhiteBoardId = wbId;

            startTakingPhoto();

            if (mIsAutoFocusSupported)
                setAutoFocusPhoto();

            if (mIsFlashSupported)
                setFlashPhoto(mIsFlashEnabled);

            if (mIsAutoFocusSupported) {
                mCamera.autoFocus(this);
                // If neither onShutter nor sendPicture removes this message within
                // AUTOFOCUS_TIMEOUT ms, handleMessage reports a failed picture to the activity.
                mHandler.sendEmptyMessageDelayed(MESSAGE_AUTOFOCUS, AUTOFOCUS_TIMEOUT);
            } else
                onAutoFocus(true, null);
        }
        else
            success = false;

        return success;
    }

    /**
     * Tells the activity through VISIO_PICTURE_TAKEN whether a picture came back; "result" is false after
     * an auto-focus timeout.
     */
    public void pictureTaken(boolean value)
    {
        Handler handler = mActivityHandler.get();

        if (handler != null) {
            Message msg = handler.obtainMessage(Messages.VISIO_PICTURE_TAKEN);
            msg.getData().putBoolean("result", value);
            handler.sendMessage(msg);
        }
    }

    public boolean sendCameraInformation()
    {
        // Returns false only when the camera can't be opened. An already open camera is used as
        // is; a closed one is opened for the query and released after it.
        boolean success = false;

        if (mCamera != null) {
            boolean mustRelease = false;

            if (mCamera.isOk() == false) {
                if (mCamera.open(mDefaultCamera) == false)
                    return success;
                mustRelease = true;
            }

            mCamera.loadParameters();

            Map<String, String> params = new HashMap<String, String>();

            List<Integer> formats = mCamera.getSupportedPreviewFormats();
            // Every key below, zoom included, is sent only when the preview format list is
            // non-null; with a null list nothing reaches deviceInformation.
            if (formats != null) {
                String supportedFormats = "";

                // Joins values with commas, so a list of 3 and 5 gives "3,5"; an empty list leaves
                // "", and the key is then not added.
                for (int format : formats) {
                    if ("".equals(supportedFormats) == false)
                        supportedFormats += ",";

                    supportedFormats += String.valueOf(format);
                }

                if ("".equals(supportedFormats) == false)
                    params.put("formats", supportedFormats);

                params.put("zoom",         mCamera.isZoomSupported()       ? "1" : "0");
                params.put("smooth_zoom", mCamera.isSmoothZoomSupported() ? "1" : "0");
                params.put("max_zoom",    String.valueOf(mCamera.getMaxZoom()));

                List<String> flashModes = mCamera.getSupportedFlashModes();

                if (flashModes != null) {
                    String supportedModes = "";

                    for(String flashMode : flashModes) {
                        // Null mode names are skipped, so they add neither a value nor a stray
                        // comma.
                        if (flashMode != null) {
                            if ("".equals(supportedModes) == false)
                                supportedModes += ",";

                            supportedModes += flashMode;
                        }
                    }

                    if ("".equals(supportedModes) == false)
                        params.put("flash_modes", supportedModes);
                }

                List<String> focusModes = mCamera.getSupportedFocusModes();

                if (focusModes != null) {
                    String supportedModes = "";

                    for (String focusMode: focusModes) {
                        if (focusMode != null) {
                            if ("".equals(supportedModes) == false)
                                supportedModes += ",";

                            supportedModes += focusMode;
                        }
                    }

                    if ("".equals(supportedModes) == false)
                        params.put("focus_modes", supportedModes);
                }

                WebClient.sInstance.deviceInformation(params);
            }

            // Only a camera opened by this method is released, so an already open one stays open.
            if (mustRelease)
                mCamera.release();

            success = true;
        }

        return success;
    }

    public boolean initFlash()
    {
        // Records where each known flash mode sits in the supported list; for [off, auto, on,
        // torch] that gives off 0, auto 1, on 2 and torch 3. Returns false when the list is null
        // or empty, and setupCamera stores that as mIsFlashSupported.
        boolean success = true;

        mCamera.loadParameters();

        List<String> supportedModes = mCamera.getSupportedFlashModes();

        if ((supportedModes == null) || (supportedModes.size() == 0))
            success = false;
        else {
            String mode;

            for (int i = 0, len = supportedModes.size(); i < len; i++) {
                mode = supportedModes.get(i);

                if (mode.equals(Camera.Parameters.FLASH_MODE_OFF))
                    mFlashOff = i;
                if (mode.equals(Camera.Parameters.FLASH_MODE_ON))
                    mFlashOn = i;
                if (mode.equals(Camera.Parameters.FLASH_MODE_AUTO))
                    mFlashAuto = i;
                if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH))
                    mFlashTorch = i;
            }
        }

        return success;
    }

    public int getFlashModeIndex()
    {
        // Maps the camera's current flash mode to its stored index. An unknown or null mode gives
        // -1, which setFlashVideo and setFlashPhoto read as no usable flash.
        int modeIndex = -1;

        mCamera.loadParameters();

        String mode = mCamera.getFlashMode();

        if (mode != null) {
            if (mode.equals(Camera.Parameters.FLASH_MODE_OFF))
                modeIndex = mFlashOff;
            else if (mode.equals(Camera.Parameters.FLASH_MODE_ON))
                modeIndex = mFlashOn;
            else if (mode.equals(Camera.Parameters.FLASH_MODE_AUTO))
                modeIndex = mFlashAuto;
            else if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH))
                modeIndex = mFlashTorch;
        }

        return modeIndex;
    }

    public void setFlashModeIndex(int modeIndex)
    {
        // Turns an index back into a mode name; -1 or an index no mode holds leaves mode null and
        // changes nothing. After a successful save the new mode is reported to WebClient.
        String mode = null;

        if (modeIndex != -1) {
            if (modeIndex == mFlashOff)
                mode = Camera.Parameters.FLASH_MODE_OFF;
            if (modeIndex == mFlashOn)
                mode = Camera.Parameters.FLASH_MODE_ON;
            if (modeIndex == mFlashAuto)
                mode = Camera.Parameters.FLASH_MODE_AUTO;
            if (modeIndex == mFlashTorch)
                mode = Camera.Parameters.FLASH_MODE_TORCH;
        }

        if (mode != null) {
            mCamera.loadParameters();
            mCamera.setFlashMode(mode);

            boolean success = mCamera.saveParameters();

            if (success == false)
                Log.e("Unable to set flash mode " + mode);
            else
                WebClient.sInstance.deviceInformation("flash_mode", mode);
        }
    }

    public boolean isFlashSupported()
    {
        return mIsFlashSupported;
    }

    public boolean getFlash()
    {
        return mIsFlashEnabled;
    }

    public void setFlash(boolean value)
    {
        // Ignored while a photo is being taken, so the photo flash mode set by photo stays in
        // place until restartPreview.
        if (mTakingPhoto == false) {
            mIsFlashEnabled = value;
            setFlashVideo(value);
        }
    }

    public void setFlashVideo(boolean value)
    {
        // In video, on means torch and off means off; when torch isn't supported, on falls back to
        // off. Nothing changes when the current mode has no index.
        int modeIndex = getFlashModeIndex();

        if (modeIndex > -1) {
            modeIndex = value ? mFlashTorch : -1;
            if (modeIndex == -1)
                modeIndex = mFlashOff;
            setFlashModeIndex(modeIndex);
        }
    }

    public void setFlashPhoto(boolean value)
    {
        // For photos, on prefers on and then torch, while off uses auto; any missing choice falls
        // back to off. With [off, torch] and value true, on is -1, so torch at index 1 is used.
        int modeIndex = getFlashModeIndex();

        if (modeIndex > -1) {
            if (value) {
                modeIndex = mFlashOn;
                if (modeIndex == -1)
                    modeIndex = mFlashTorch;
            } else
                modeIndex = mFlashAuto;
            if (modeIndex == -1)
                modeIndex = mFlashOff;
            setFlashModeIndex(modeIndex);
        }
    }

    @SuppressLint("InlinedApi")
    public void setAutoFocusPhoto()
    {
        // Tries continuous-picture, then auto, and saves the first one the camera lists. Unlike
        // setAutoFocusVideo, it leaves mIsAutoFocusSupported unchanged.
        mCamera.loadParameters();

        List<String> supportedFocusModes = mCamera.getSupportedFocusModes();

        if (supportedFocusModes == null)
            Log.e("No photo focus mode available");
        else {
            List<String> focusModesToTry = new ArrayList<String>();

            focusModesToTry.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            focusModesToTry.add(Camera.Parameters.FOCUS_MODE_AUTO);

            String focusModeUsed = null;

            for(String focusMode: focusModesToTry) {
                if (supportedFocusModes.contains(focusMode)) {
                    mCamera.setFocusMode(focusMode);
                    focusModeUsed = focusMode;
                    break;
                }
            }

            if (focusModeUsed != null) {
                boolean success = mCamera.saveParameters();

                if (success == false)
                    Log.e("Unable to set photo focus mode " + focusModeUsed);
            } else
                Log.e("No photo auto-focus mode available");
        }
    }

    @SuppressLint("InlinedApi")
    public void setAutoFocusVideo()
    {
        // Tries continuous-picture, continuous-video, then auto. mIsAutoFocusSupported becomes
        // true only when one of them is saved; it is set true nowhere else, so photo and
        // restartPreview use auto-focus only after this has run.
        mCamera.loadParameters();

        List<String> supportedFocusModes = mCamera.getSupportedFocusModes();

        if (supportedFocusModes == null) {
            mIsAutoFocusSupported = false;
            Log.e("No video focus mode available");
        } else {
            List<String> focusModesToTry = new ArrayList<String>();

            focusModesToTry.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            focusModesToTry.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            focusModesToTry.add(Camera.Parameters.FOCUS_MODE_AUTO);

            String focusModeUsed = null;

            for(String focusMode: focusModesToTry) {
                if (supportedFocusModes.contains(focusMode)) {
                    mCamera.setFocusMode(focusMode);
                    focusModeUsed = focusMode;
                    break;
                }
            }

            if (focusModeUsed != null) {
                boolean success = mCamera.saveParameters();

                if (success == false) {
                    mIsAutoFocusSupported = false;
                    Log.e("Unable to set video focus mode " + focusModeUsed);
                } else
                    mIsAutoFocusSupported = true;
            } else {
                mIsAutoFocusSupported = false;
                Log.e("No video auto-focus mode available");
            }
        }
    }

    private int getWorkingCameraFormat(List<Integer> formats)
    {
        // Tries each format in list order and returns the first one the camera accepts. A result
        // of 0 means none worked, which includes a null or empty list.
        int result = 0;

        if (formats != null) {
            Integer format;

            boolean success;

            for (int i = 0, len = formats.size(); i < len; i++) {
                format = formats.get(i);

                mCamera.setPreviewFormat(format);

                success = mCamera.saveParameters();

                if (success == false)
                    Log.e("Unable to set preview format " + format);
                else
                    return format;
            }

            Log.c("No supported video format found");
        }

        return result;
    }

    /**
     * Needs mCameraParameters from VISIO_GET_CAMERA_PARAMETERS and an open camera; otherwise returns false. For
     * picture size, FPS range and preview size, the first entry the camera accepts wins, so list
     * order sets preference. Also returns false when no camera format works or output setup fails.
     */
    public boolean setupCamera()
    {
        boolean result;

        if ((mCameraParameters == null) || (mCamera.isOk() == false))
            result = false;
        else {
            mCamera.loadParameters();

            // Flash support is decided here, from the freshly loaded parameters, before any size
            // or format is chosen.
            mIsFlashSupported = initFlash();

            // Copies the camera's capabilities into mCameraParameters; the loops below read the
            // lists back from mCameraParameters rather than straight from the camera.
            mCameraParameters.setSupportedPictureSizes(     mCamera.getSupportedPictureSizes());
            mCameraParameters.setSupportedVideoCameraFormats(mCamera.getSupportedPreviewFormats());
            mCameraParameters.setSupportedVideoFpsRanges(   mCamera.getSupportedPreviewFpsRanges());
            mCameraParameters.setSupportedVideoSizes(       mCamera.getSupportedPreviewSizes());

            // An aspect ratio of exactly 1 is passed to the native input as 1:1; any other ratio
            // is passed as 0, 0.
            if (mCamera.getVideoAspectRatio() == 1)
                VisioClientNative.setInputVideoAspectRatio(1, 1);
            else
                VisioClientNative.setInputVideoAspectRatio(0, 0);

            boolean success;

            List<CameraParameters.Size> sizes;

            sizes = mCameraParameters.getSupportedPictureSizes();

            if (sizes != null) {
                // For each list, a failed save logs the entry and moves on; an empty list leaves
                // success false, so the loop logs that nothing fitted.
                success = false;

                CameraParameters.Size size;

                for (int i = 0, len = sizes.size(); i < len; i++) {
                    size = sizes.get(i);

                    mCamera.setPictureSize(size.width, size.height);

                    success = mCamera.saveParameters();

                    if (success == false)
                        Log.e("Unable to set picture size " + size);
                    else
                        break;
                }

                if (success == false)
                    Log.c("No supported picture size found");
            }

            List<CameraParameters.FpsRange> ranges = mCameraParameters.getSupportedVideoFpsRanges();

            if (ranges != null) {
                success = false;

                CameraParameters.FpsRange range;

                for (int i = 0, len = ranges.size(); i < len; i++) {
                    range = ranges.get(i);

                    mCamera.setPreviewFpsRange(range);

                    success = mCamera.saveParameters();

                    if (success == false)
                        Log.e("Unable to set preview FPS range " + range);
                    else
                        break;
                }

                if (success == false)
                    Log.c("No supported video FPS range found");
            }

            sizes = mCameraParameters.getSupportedVideoSizes();

            if (sizes != null) {
                success = false;

                CameraParameters.Size size;

                for (int i = 0, len = sizes.size(); i < len; i++) {
                    size = sizes.get(i);

                    mCamera.setPreviewSize(size.width, size.height);

                    success = mCamera.saveParameters();

                    if (success == false)
                        Log.e("Unable to set preview size " + size);
                    else {
                        // The accepted preview size becomes the stream size; both the codec
                        // parameters and the buffer length below are derived from it.
                        mCameraParameters.setWidth( size.width);
                        mCameraParameters.setHeight(size.height);
                        break;
                    }
                }

                if (success == false)
                    Log.c("No supported video size found");
            }

            int foundFormat = 0;

            // Prefers a camera format the encoder also accepts, from the shared list the codec
            // builds. The encoder format is converted from the camera format, and if the encoder
            // setup fails, foundFormat drops back to 0 so the plain search below runs.
            mVideoCodec.setParameters(mCameraParameters);

            if (mVideoCodec.checkEncoderParameters()) {
                List<Integer> formats = mVideoCodec.findCommonEncoderCameraFormats();

                foundFormat = getWorkingCameraFormat(formats);

                if (foundFormat != 0) {
                    int encoderFormat = CameraParameters.convertCameraToEncoderFormat(foundFormat);

                    mVideoCodec.setEncoderFormat(encoderFormat);

                    boolean encoderReady = mVideoCodec.setupEncoder();

                    if (encoderReady)
                        mCameraParameters.setCameraFormat(CameraParameters.convertCameraToVideoFormat(foundFormat));
                    else
                        foundFormat = 0;
                }
            }

            // Falls back to any working camera format, used as both the camera and the input
            // format; if none works, setup ends here with false.
            if (foundFormat == 0) {
                foundFormat = getWorkingCameraFormat(mCameraParameters.getSupportedVideoFormats());
                if (foundFormat == 0) {
                    Log.c("Unable to find a compatible camera format");
                    return false;
                }
                else {
                    mCameraParameters.setCameraFormat(CameraParameters.convertCameraToVideoFormat(foundFormat));
                    mCameraParameters.setInputFormat(mCameraParameters.getCameraFormat());
                }
            }

            // The result of setupDecoders decides the outcome; output surface bitmaps are created
            // only when it is false, and then their result decides.
            result = mVideoCodec.setupDecoders();

            if (result == false)
                result = mVideoCodec.createOutputSurfaceBitmaps();

            if (result == false)
                Log.c("Unable to create bitmaps for output surfaces");
            else {
                WebClient.sInstance.deviceInformation("format", String.valueOf(foundFormat));

                // JPEG quality and white balance are each saved separately, so a refusal of one is
                // logged without undoing the other.
                mCamera.setJpegQuality(100);

                success = mCamera.saveParameters();

                if (success == false)
                    Log.e("Unable to set JPEG quality");

                mCamera.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

                success = mCamera.saveParameters();

                if (success == false)
                    Log.e("Unable to set white balance");

                // Zoom capability is read before focus and flash are set, and read again
                // afterwards only where the first read gave no zoom, no smooth zoom or a maximum
                // below 1.
                mZoom       = mCamera.isZoomSupported();
                mSmoothZoom = mCamera.isSmoothZoomSupported();
                mMaxZoom    = mCamera.getMaxZoom();

                setAutoFocusVideo();
                setFlashVideo(mIsFlashEnabled);

                if (mZoom == false)
                    mZoom = mCamera.isZoomSupported();
                if (mSmoothZoom == false)
                    mSmoothZoom = mCamera.isSmoothZoomSupported();
                if (mMaxZoom < 1)
                    mMaxZoom = mCamera.getMaxZoom();

                // fps is clamped to at least 1, so the division never divides by zero: 0 gives a
                // 1000 ms frame duration and 30 gives 33 ms.
                int fps = mCameraParameters.getFps();

                if (fps < 1)
                    fps = 1;

                mFrameDuration = 1000 / fps;

                // For 640×480 at 12 bits per pixel this is 640*480*12/8 = 460800 bytes;
                // allocatesBuffer keeps the old buffer if the size hasn't changed.
                int bufferLength = mCameraParameters.getWidth() * mCameraParameters.getHeight() * mCameraParameters.getCameraFormatBitsPerPixel() / 8;

                allocatesBuffer(bufferLength);
            }
        }

        return result;
    }

    public boolean openCamera()
    {
        // Any camera held before is released first, so reopening never holds two cameras; the
        // result is whether the default camera opened.
        mCamera.release();

        return mCamera.open(mDefaultCamera);
    }

    public void attachCamera(SurfaceHolder holder)
    {
        // Connects the preview to the surface and routes preview, shutter and picture callbacks
        // here, then creates the encoder; detachCamera undoes the preview callback and the codec
        // parts.
        mCamera.setPreviewDisplay(holder);

        mCamera.setPreviewCallback(this);

        mCamera.setShutterCallback(this);

        mCamera.setPictureCallback(this);

        mVideoCodec.createEncoder();
    }

    public void detachCamera()
    {
        // The preview callback is removed before the codec is torn down, so no frame reaches a
        // destroyed encoder.
        mCamera.setPreviewCallback(null);

        mVideoCodec.destroyEncoder();
        mVideoCodec.destroyDecoders();
    }

    public void startCamera()
    {
        mCamera.startPreview();

        // Queues VISIO_SET_CAMERA_PARAMETERS once preview runs, which starts the frame loop or pushes the parameters
        // to the session.
        setCameraParameters();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // Every preview frame goes to sendVideoBuffer, which decides whether to queue an encode.
        sendVideoBuffer(data);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        // Called by the camera after takePicture with the JPEG bytes, which sendPicture resizes
        // and routes.
        Log.d("onPictureTaken " + data.length + " bytes");

        sendPicture(data);
    }

    public void stopCamera()
    {
        // Stops the preview only; the camera stays open until releaseCamera.
        mCamera.stopPreview();
    }

    public void releaseCamera()
    {
        // The encoder is destroyed before the camera is released.
        mVideoCodec.destroyEncoder();

        mCamera.release();
    }

    public void attachCodec(int i, SurfaceHolder holder)
    {
        // Gives decoder slot i a surface to draw into; detachCodec clears it by passing null.
        mVideoCodec.setOutputSurfaceHolder(i, holder);
    }

    public void detachCodec(int i)
    {
        mVideoCodec.setOutputSurfaceHolder(i, null);
    }

    public void sendVideoBuffer(byte[] data)
    {
        // Runs for each preview frame and, without a camera, from the delayed runnable in
        // addCallbackBuffer. Nothing happens outside a session. In a session, the buffer is handed
        // back on every call, even when no encode is queued, so frames keep arriving.
        if (mInSession) {
            if ((data != null) && (mLastFrame != 0)) {
                if (mCamera.isOk() == false) {
                    // Without a camera, fill the first bytes with a value derived from the frame time
                    data[0] = (byte) ( mLastFrame % 255);
                    data[1] = data[0];
                    data[2] = data[0];
                    data[4] = data[0];
                }

                // The check and set of mSendingVideo share mBufferMutex with the reset at the end
                // of VISIO_SEND_VIDEO_BUFFER, so at most one encode action is pending at a time.
                synchronized (mBufferMutex) {
                    long timestamp = System.currentTimeMillis();

                    // A frame is queued only after mFrameDuration ms, with no encode pending and
                    // no photo upload. With 66 ms and the last frame at 1000, a frame at 1040 is
                    // skipped and one at 1070 is queued.
                    if (((timestamp - mLastFrame) >= mFrameDuration) && (mSendingVideo == false) && (mSendingPhotos == false)) {
                        mSendingVideo = true;

                        Bundle action = new Bundle();
                        action.putInt("action", Messages.VISIO_SEND_VIDEO_BUFFER);
                        addAction(action);

                        // mLastFrame moves only when a frame is queued, so skipped frames don't
                        // push the next one back.
                        mLastFrame = timestamp;
                    }
                }
            }

            // Runs outside the lock, whether or not a frame was queued, so the camera always gets
            // a buffer for its next frame.
            addCallbackBuffer();
        }
    }

    public void sendPicture(byte[] data)
    {
        Log.d("sendPicture");

        // A picture has arrived, so the auto-focus timeout no longer applies and must not report a
        // failure.
        mHandler.removeMessages(MESSAGE_AUTOFOCUS);

        if (data != null) {
            // Downscales the JPEG to fit MAX_PHOTO_WIDTH by MAX_PHOTO_HEIGHT, keeping its aspect
            // ratio, and re-encodes it at quality 90. When decoding or compression fails, the
            // camera bytes are sent as they are.
            int width  = CameraParameters.MAX_PHOTO_WIDTH;
            int height = CameraParameters.MAX_PHOTO_HEIGHT;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;

            // Load only photo informations
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            int photoWidth  = options.outWidth;
            int photoHeight = options.outHeight;

            // The long side sets the scale: for a 4000×3000 photo the width stays at the maximum W
            // and the height becomes W*3000/4000, three quarters of W.
            if (photoWidth > photoHeight)
                height = width * photoHeight / photoWidth;
            else
                width = height * photoWidth / photoHeight;

            options.inJustDecodeBounds = false;

            // A coarse subsample by photo width comes first, so the full image is never held in
            // memory: 6000 pixels wide decodes at a quarter, 3000 at half.
            if (photoWidth >= 5120)
                options.inSampleSize = 4;
            else if (photoWidth >= 2560)
                options.inSampleSize = 2;
            else
                options.inSampleSize = 1;

            Bitmap bitmapSrc = null;

            // On OutOfMemoryError the sample size doubles and decoding is retried. Once it reaches
            // 16, or when the decoder can't read the bytes, the photo is left undecoded, and the
            // camera's original JPEG bytes are sent unchanged.
            while (bitmapSrc == null) {
                try {
                    bitmapSrc = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (bitmapSrc == null)
                        break;
                } catch (OutOfMemoryError e) {
                    Log.e("OutOfMemory while decoding bitmap with sample size " + options.inSampleSize);
                    options.inSampleSize *= 2;
                    if (options.inSampleSize >= 16) {
                        Log.e("Abort image decoding...");
                        bitmapSrc = null;
                        break;
                    }
                }
            }

            Bitmap bitmapDst = null;

            if (bitmapSrc != null) {
                Log.d("Photo in " + photoWidth + "x" + photoHeight + " will be resized to " + width + "x" + height);

                // Scales only when the decoded photo exceeds the target. createScaledBitmap may
                // return the source itself, so the source is recycled only when a different bitmap
                // comes back.
                if ((photoWidth > width) || (photoHeight > height)) {
                    try {
                        bitmapDst = Bitmap.createScaledBitmap(bitmapSrc, width, height, true);
                        if (bitmapDst == null)
                            Log.e("Bitmap.createScaledBitmap returned null");
                        else if (bitmapSrc != bitmapDst)
                            bitmapSrc.recycle();
                    } catch (OutOfMemoryError e) {
                        Log.e("OutOfMemory while creating a scaled version of bitmap, using non scaled version");
                    }
                }

                // When scaling was skipped or failed, the decoded bitmap is compressed as it is.
                if (bitmapDst == null)
                    bitmapDst = bitmapSrc;

                ByteArrayOutputStream os = new ByteArrayOutputStream();

                // If compression fails, data keeps the camera's JPEG; the bitmap is recycled in
                // either case.
                if (bitmapDst.compress(Bitmap.CompressFormat.JPEG, 90, os))
                    data = os.toByteArray();

                bitmapDst.recycle();
            }
        }

        // The activity is told the picture was taken before any send, even when data is null.
        pictureTaken(true);

        if (data != null) {
            int n = VisioClientNative.sInstance.getSessionJoinedUsersCount();
            Log.d("getSessionJoinedUsersCount() returned " + n);

            // The whiteboard path needs a call and at least one joined user. Otherwise progress is
            // reset to 0/0 and the image goes to the activity.
            if (((mIsCalled == false) && (mIsCalling == false)) || (n <= 0)) {
                sendProgress(0, 0);
                sendImageByBatch(data);
            }
            else
                sendImageByWhiteboard(data, mLastWhiteBoardId);
        }
    }

    /**
     * Hands the JPEG to the activity as VISIO_SEND_IMAGE. Returns false when no activity handler is set.
     */
    public boolean sendImageByBatch(byte[] data)
    {
        // The image goes in the message bundle together with the last whiteboard id.
        Handler handler = mActivityHandler.get();

        boolean result;

        if (handler == null)
            result = false;
        else {
            Message msg = handler.obtainMessage(Messages.VISIO_SEND_IMAGE);

            Bundle bundle = new Bundle();
            bundle.putInt("action", Messages.VISIO_SEND_IMAGE);
            bundle.putByteArray("data", data);
            bundle.putInt("wbId", mLastWhiteBoardId);

            msg.setData(bundle);

            handler.sendMessage(msg);

            result = true;
        }

        return result;
    }

    public void sendImageByWhiteboard(byte[] data, int wbId)
    {
        // wbId -1 reuses the last id, or 0 if there is none; any other id becomes the new last id.
        // The send runs on the actions thread as VISIO_SEND_IMAGE, which falls back to batch on
        // failure.
        if (wbId == -1) {
            if (mLastWhiteBoardId > -1)
                wbId = mLastWhiteBoardId;
            else
                wbId = 0;
        } else
            mLastWhiteBoardId = wbId;

        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_SEND_IMAGE);
        bundle.putByteArray("data", data);
        bundle.putInt("wbId", wbId);
        addAction(bundle);
    }

    /**
     * The sign of zoom gives the direction and its size the repeat rate. Each call moves one
     * level, clamped to mMinZoom..mMaxZoom, and reposts VISIO_ZOOM to the activity after
     * 1000/|zoom| ms. For example, 4 repeats every 250 ms, until a zoom of 0 removes the pending
     * message. Needs an activity handler.
     */
    public void zoom(int zoom)
    {
        // Does nothing unless setupCamera found zoom support.
        if (mZoom) {
            if (zoom == 0)
                mActivityHandler.get().removeMessages(Messages.VISIO_ZOOM);
            else {
                if (mCamera.isOk()) {
                    mCamera.loadParameters();

                    int currentZoom = mCamera.getZoom();
                    // Each call moves one level whatever the size of zoom; with current 5, maximum
                    // 5 and zoom 3, the level stays 5 but the step is still reposted after 333 ms.
                    int newZoom     = currentZoom + (zoom > 0 ? 1 : -1);

                    if (newZoom > mMaxZoom)
                        newZoom = mMaxZoom;
                    else if (newZoom < mMinZoom)
                        newZoom = mMinZoom;

                    mCamera.setZoom(newZoom);

                    boolean success = mCamera.saveParameters();

                    if (success == false)
                        Log.e("Unable to set zoom " + String.valueOf(newZoom));

                    // Repeat the zoom step until a zoom of 0 cancels it
                    Message msg = mActivityHandler.get().obtainMessage(Messages.VISIO_ZOOM);
                    Bundle bundle = new Bundle();
                    bundle.putInt("zoom", zoom);
                    msg.setData(bundle);
                    mActivityHandler.get().sendMessageDelayed(msg, 1000 / Math.abs(zoom));
                }
            }
        }
    }

    public void cameraReset()
    {
        // Cancels any repeating zoom and returns the camera to mMinZoom; does nothing when zoom
        // isn't supported.
        if (mZoom) {
            mActivityHandler.get().removeMessages(Messages.VISIO_ZOOM);

            if (mCamera.isOk()) {
                mCamera.loadParameters();
                mCamera.setZoom(mMinZoom);
                boolean success = mCamera.saveParameters();

                if (success == false)
                    Log.e("Unable to set zoom " + String.valueOf(mMinZoom));
            }
        }
    }

    private void addCallbackBuffer()
    {
        // Gives mBuffer back to the camera for its next preview frame, but only when connected.
        // Without a camera, a runnable on the activity handler calls sendVideoBuffer with mBuffer
        // after mFrameDuration ms, so frames keep flowing from the buffer alone.
        if (mStatus == STATUS_CONNECTED) {
            if (mCamera.isOk() == false) {
                mActivityHandler.get().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendVideoBuffer(mBuffer);
                    }
                }, mFrameDuration);
            } else
                mCamera.addCallbackBuffer(mBuffer);
        }
    }

    public static String getErrorMessage(int value)
    {
        // Names an ERROR_ code; any other value returns null.
        String msg = null;

        switch (value) {
            case ERROR_NONE:                        msg = "ERROR_NONE"; break;
            case ERROR_NO_CONNECTION:               msg = "ERROR_NO_CONNECTION"; break;
            case ERROR_BAD_VERSION:                 msg = "ERROR_BAD_VERSION"; break;
            case ERROR_BAD_LOGIN_OR_PASSWORD:       msg = "ERROR_BAD_LOGIN_OR_PASSWORD"; break;
            case ERROR_SERVER_BUSY:                 msg = "ERROR_SERVER_BUSY"; break;
            case ERROR_SET_NUM_VIDEO:               msg = "ERROR_SET_NUM_VIDEO"; break;
            case ERROR_WAIT_CONNECTION:             msg = "ERROR_WAIT_CONNECTION"; break;
            case ERROR_CONNECT:                     msg = "ERROR_CONNECT"; break;
            case ERROR_MEDIA_TYPE_UNDEFINED:        msg = "ERROR_MEDIA_TYPE_UNDEFINED"; break;
            case ERROR_SESSION_PROPERTIES_UNDEFINED:msg = "ERROR_SESSION_PROPERTIES_UNDEFINED"; break;
            case ERROR_FILTER_NOT_CONNECTED:        msg = "ERROR_FILTER_NOT_CONNECTED"; break;
            case ERROR_COMPRESS_BEGIN:              msg = "ERROR_COMPRESS_BEGIN"; break;
            case ERROR_COMPRESS:                    msg = "ERROR_COMPRESS"; break;
            case ERROR_COMPRESS_END:                msg = "ERROR_COMPRESS_END"; break;
            case ERROR_NOT_IMPLEMENTED:             msg = "ERROR_NOT_IMPLEMENTED"; break;
            case ERROR_SESSION_UNDEFINED:           msg = "ERROR_SESSION_UNDEFINED"; break;
            case ERROR_SESSION_JOIN:                msg = "ERROR_SESSION_JOIN"; break;
            case ERROR_SESSION_CREATE:              msg = "ERROR_SESSION_CREATE"; break;
            case ERROR_CANT_CALL:                   msg = "ERROR_CANT_CALL"; break;
            case ERROR_ALREADY_IN_SESSION:          msg = "ERROR_ALREADY_IN_SESSION"; break;
            case ERROR_CANT_SELECT_CONTACT:         msg = "ERROR_CANT_SELECT_CONTACT"; break;
            case ERROR_THREAD_NOT_STARTED:          msg = "ERROR_THREAD_NOT_STARTED"; break;
            case ERROR_THREAD_STARTED:              msg = "ERROR_THREAD_STARTED"; break;
            case ERROR_THREAD_START:                msg = "ERROR_THREAD_START"; break;
            case ERROR_IMAGE_FORMAT_UNDEFINED:      msg = "ERROR_IMAGE_FORMAT_UNDEFINED"; break;
            case ERROR_CANT_INITIALIZE_GCSYSTEM:    msg = "ERROR_CANT_INITIALIZE_GCSYSTEM"; break;
            case ERROR_CANT_LOAD_PROFILE:           msg = "ERROR_CANT_LOAD_PROFILE"; break;
            case ERROR_CANT_SET_NETWORK_TYPE:       msg = "ERROR_CANT_SET_NETWORK_TYPE"; break;
            case ERROR_CANT_SET_PORT:               msg = "ERROR_CANT_SET_PORT"; break;
            case ERROR_DECOMPRESS_BEGIN:            msg = "ERROR_DECOMPRESS_BEGIN"; break;
            case ERROR_DECOMPRESS:                  msg = "ERROR_DECOMPRESS"; break;
            case ERROR_DECOMPRESS_END:              msg = "ERROR_DECOMPRESS_END"; break;
        }

        return msg;
    }

    public Contacts getContacts()
    {
        return mContacts;
    }

    public void allocatesBuffer(int bufferSize)
    {
        Log.d("Allocate buffer with " + bufferSize);

        // Reallocates only when the size changes, so calls with the same size keep the buffer the
        // camera already holds.
        if (bufferSize != mBufferSize) {
            mBufferSize = bufferSize;
            mBuffer     = new byte[mBufferSize];
        }
    }

    public synchronized void addAction(Bundle data)
    {
        // The method lock keeps two callers from both finding no thread and starting two. The
        // queue lock pairs the add with notifyAll, so a waiting actions thread wakes.
        synchronized (mActions) {
            mActions.add(data);
            mActions.notifyAll();
        }

        if (mActionsThread == null) {
            // Starting the actions thread also sets the messages poll interval to 100 ms.
            setHighPriority(true);

            // The actions thread starts with the first queued action and calls processActions
            // repeatedly until its interrupt flag is set.
            mActionsThread = new Thread("VisioClient actions thread") {
                @Override
                public void run() {
                    while (isInterrupted() == false)
                        processActions();
                }
            };
            mActionsThread.start();
        }
    }

    private void processActions()
    {
        Bundle data = null;

        // Handles at most one bundle per call. An empty queue means waiting and returning with
        // nothing done, so the run loop calls again and polls after a wakeup. An interrupt during
        // the wait leaves data null.
        try {
            synchronized (mActions) {
                if (mActions.size() == 0)
                    mActions.wait();
                else
                    data = mActions.poll();
            }
        } catch (InterruptedException e) {
            // Ignore
        }

        if (data != null) {
            int action = data.getInt("action");

            switch (action) {
                case Messages.VISIO_INIT: {
                    // Native init runs once; a repeated VISIO_INIT only reloads contacts and keeps
                    // the existing messages thread.
                    if (VisioClientNative.sInstance.isInitialized() == false) {
                        boolean result = VisioClientNative.sInstance.init(Log.packageName, Log.logsDirectory);
                        data.putBoolean("result", result);
                        Log.logVersions();
                    }

                    try {
                        // Contacts saved by the last successful connect are loaded here; if the
                        // file can't be read, the current list stays.
                        mContacts = (Contacts) Utils.deserializeObject(Log.dataDirectory + "/contacts.bin");
                    } catch (ClassNotFoundException | IOException e) {
                        Log.w("File contacts.bin doesn't exist");
                    }

                    // The messages thread starts once, at minimum priority, and sleeps mSleep ms
                    // between drains; an interrupt during its sleep ends it.
                    if (mMessagesThread == null) {
                        mMessagesThread = new Thread("VisioClient messages thread") {
                            @Override
                            public void run() {
                                while (isInterrupted() == false) {
                                    processMessages();

                                    try {
                                        sleep(mSleep);
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                            }
                        };

                        mMessagesThread.setPriority(Thread.MIN_PRIORITY);
                        mMessagesThread.start();
                    }

                    break;
                }

                case Messages.VISIO_DESTROY:
                    // Threads are interrupted and their fields cleared before the native instance
                    // is released, so a later VISIO_INIT or addAction starts new ones.
                    if (mMessagesThread != null) {
                        mMessagesThread.interrupt();
                        mMessagesThread = null;
                    }

                    if (mActionsThread != null) {
                        // VISIO_DESTROY runs on this thread, so the interrupt sets the flag the run
                        // loop checks next, and the thread ends after this action.
                        mActionsThread.interrupt();
                        mActionsThread = null;
                    }

                    VisioClientNative.releaseInstance();

                    // Destroy always reports success, whether or not any thread was running.
                    data.putBoolean("result", true);
                    break;

                case Messages.VISIO_SET_SERVER: {
                    String address = data.getString("address");
                    int port = data.getInt("port");
                    VisioClientNative.sInstance.setCertificatePath(Log.dataDirectory);
                    VisioClientNative.sInstance.setServer(address, port);
                    data.putBoolean("result", true);
                    break;
                }
                case Messages.VISIO_START: {
                    // Starting is skipped when the native layer already runs, and no "result" is
                    // added.
                    if (VisioClientNative.sInstance.isStarted()) {
                        Log.w("Already started");
                        break;
                    }

                    boolean result = VisioClientNative.sInstance.start();
                    data.putBoolean("result", result);
                    if (result == false)
                        Log.e("Error in VISIO_START");
                    break;
                }

                case Messages.VISIO_CONNECT: {
                    // An existing connection counts as success and isn't redone.
                    if (isConnected()) {
                        Log.w("Already connected");
                        data.putBoolean("result", true);
                        break;
                    }

                    if (VisioClientNative.sInstance.isStarted()) {
                        String  login    = data.getString("login");
                        String  password = data.getString("password");
                        boolean result   = VisioClientNative.sInstance.connect(login, password);

                        data.putBoolean("result", result);
                        if (result == false)
                            Log.e("Error in VISIO_CONNECT");

                        if (result) {
                            // After a successful connect: camera capabilities are reported, call
                            // rights read, contacts replaced from the native list and saved for
                            // the next init, and the codec sized to the native maximum of videos.
                            sendCameraInformation();

                            mCanCall     = VisioClientNative.sInstance.canCall();
                            mContacts    = Contacts.fromArray(VisioClientNative.sInstance.listContacts());

                            try {
                                Utils.serializeObject(mContacts, Log.dataDirectory + "/contacts.bin");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            mVideoCodec.setMaxVideos(VisioClientNative.sInstance.getMaxVideos());
                        }

                        // Status changes only when the native layer was started; otherwise it
                        // stays as it was.
                        setStatus(result ? STATUS_CONNECTED : STATUS_ERROR);
                    }
                    else
                        Log.w("Trying to connect while GCLib thread not started");
                    break;
                }

                case Messages.VISIO_DISCONNECT: {
                    boolean force = data.getBoolean("force");

                    if (VisioClientNative.sInstance.isStarted()) {
                        boolean result = VisioClientNative.sInstance.disconnect(force);

                        data.putBoolean("result", result);

                        // Disconnecting also closes any session state and tells the activity
                        // through onSessionClosed.
                        setStatus(STATUS_DISCONNECTED);

                        onSessionClosed();
                    }
                    else
                        data.putBoolean("result", true);

                    // A forced disconnect stops the native layer even when it wasn't started.
                    if (force)
                        VisioClientNative.sInstance.stop();
                    break;
                }

                case Messages.VISIO_CALL: {
                    String login = data.getString("login");
                    boolean result = VisioClientNative.sInstance.call(login);
                    data.putBoolean("result", result);
                    // mIsCalling follows the result, so a failed call clears any earlier calling
                    // state.
                    mIsCalling = result;
                    break;
                }

                case Messages.VISIO_CALL_MULTI: {
                    String[] logins = data.getStringArray("logins");
                    boolean result = VisioClientNative.sInstance.callMulti(logins);
                    data.putBoolean("result", result);
                    mIsCalling = result;
                    break;
                }

                case Messages.VISIO_UNCALL: {
                    boolean sessionClosed = data.getBoolean("sessionClosed");
                    boolean result = true;

                    // Session state is cleared before the native uncall, so sendVideoBuffer stops
                    // queuing frames at once.
                    mInSession = false;
                    mSessionId = 0;

                    // The native uncall runs only during a call; without one, result stays true.
                    if (mIsCalled || mIsCalling) {
                        Log.i("Before calling native uncall");
                        result = VisioClientNative.sInstance.uncall();
                        Log.i("After calling native uncall");
                    }

                    data.putBoolean("result", result);

                    if (sessionClosed)
                        mIsCalled = false;

                    onSessionClosed();
                    break;
                }

                case Messages.VISIO_JOIN: {
                    // On success the session is entered, photo and video flags reset, and
                    // mLastFrame set to 1, so the next frame passes at once; addCallbackBuffer
                    // restarts the frames. On failure an open session is closed and an uncall
                    // queued.
                    boolean result = VisioClientNative.sInstance.join();

                    data.putBoolean("result", result);

                    if (result) {
                        mInSession = true;
                        mSessionId = VisioClientNative.sInstance.getSessionId();
                        Log.i("Session ID: " + mSessionId);

                        mConnectionLost = false;
                        mLastFrame      = 1;
                        mSendingVideo   = false;
                        mTakingPhoto    = false;
                        mSendingPhotos  = false;
                        mAutoFocusTakingPhoto = false;

                        addCallbackBuffer();
                    }
                    else {
                        Log.e("Error in VISIO_JOIN");

                        if (mInSession)
                            onSessionClosed();
                        uncall(false);
                    }
                    break;
                }

                case Messages.VISIO_GET_CAMERA_PARAMETERS: {
                    // Outside a call local defaults are used; in a call the native layer supplies
                    // the parameters, which setupCamera later needs.
                    if ((mIsCalled == false) && (mIsCalling == false))
                        mCameraParameters = new CameraParameters();
                    else
                        mCameraParameters = VisioClientNative.sInstance.getCameraParameters();

                    data.putSerializable("parameters", mCameraParameters);
                    data.putBoolean("result", true);
                    break;
                }

                case Messages.VISIO_SET_CAMERA_PARAMETERS: {
                    boolean result = true;

                    // Outside a call frames start locally. In a call, parameters go to native
                    // first; on success a connected client not yet in session queues a join, and
                    // otherwise frames restart. On failure an open session is left through uncall.
                    if ((mIsCalled == false) && (mIsCalling == false)) {
                        mLastFrame = 1;

                        addCallbackBuffer();
                    }
                    else {
                        result = VisioClientNative.sInstance.setCameraParameters(mCameraParameters);

                        if (result) {
                            if ((mInSession == false) && (mStatus == STATUS_CONNECTED))
                                join();
                            else {
                                mLastFrame = 1;

                                addCallbackBuffer();
                            }
                        } else if (mInSession){
                            mInSession = false;
                            uncall(false);
                        }
                    }

                    if (result == false)
                        Log.e("Error in VISIO_SET_CAMERA_PARAMETERS");
                    data.putBoolean("result", result);
                    break;
                }

                case Messages.VISIO_SEND_VIDEO_BUFFER: {
                    // Encodes mBuffer only when connected, in a call and in session. A null
                    // encoder output skips the send but still reports true.
                    if ( (mStatus == STATUS_CONNECTED) && (mIsCalled || mIsCalling) && (mInSession)) {
                        byte[] encoderBuffer = mVideoCodec.encodeFrame(mBuffer);

                        boolean result = true;

                        if (encoderBuffer != null)
                            result = VisioClientNative.sInstance.sendVideoBuffer(encoderBuffer);

                        data.putBoolean("result", result);
                    }

                    // Always cleared, even when nothing was encoded, so sendVideoBuffer can queue
                    // the next frame.
                    synchronized (mBufferMutex) {
                        mSendingVideo = false;
                    }
                    break;
                }

                case Messages.VISIO_SEND_IMAGE: {
                    byte[]  imageBuffer = data.getByteArray("data");
                    int     wbId        = data.getInt("wbId");
                    boolean result      = false;

                    if (imageBuffer != null) {
                        // A whiteboard send needs a call with joined users. Any failure, including
                        // no joined users, falls back to sendImageByBatch, which hands the image
                        // to the activity.
                        if (((mIsCalled == false) && (mIsCalling == false)) || (VisioClientNative.sInstance.getSessionJoinedUsersCount() <= 0))
                            result = false;
                        else
                            result = VisioClientNative.sInstance.sendImage(imageBuffer, wbId);

                        if (result == false) {
                            Log.w("Unable to send image using whiteboard, sending it by email");

                            result = sendImageByBatch(imageBuffer);
                        }
                    }

                    data.putBoolean("result", result);
                    break;
                }

                case Messages.VISIO_USE_WHITEBOARD: {
                    boolean use = data.getBoolean("useWhiteboard");
                    Log.i("Using whiteboard java ? " + String.valueOf(use));
                    VisioClientNative.sInstance.useWhiteboard(use);
                    break;
                }

                case Messages.VISIO_SET_VIDEO: {
                    String login = data.getString("login");
                    int    pos   = data.getInt("pos");

                    // VISIO_SET_VIDEO serves both setVideo and unsetVideo; a bundle without "login"
                    // unsets the position.
                    if (login != null)
                        VisioClientNative.sInstance.setVideo(pos, login);
                    else
                        VisioClientNative.sInstance.unsetVideo(pos);

                    // Either way the activity is asked to refresh its video previews.
                    updateVideoPreviews();
                    break;
                }

                default: {
                    // Unknown actions are only logged, but the bundle still comes back to the
                    // activity below.
                    Log.w("Action " + String.valueOf(action) + " not processed");
                }
            }

            // Every processed bundle goes back to the activity as VISIO_RESPONSE, with "result" added
            // where set. The activity tells actions apart by "action".
            if (mActivityHandler.get() != null)    {
                Message msg = mActivityHandler.get().obtainMessage(Messages.VISIO_RESPONSE);
                msg.setData(data);
                mActivityHandler.get().sendMessage(msg);
            }
        }
    }

    private void processMessages()
    {
        // Drains every pending native message in one pass; processMessage therefore runs only on
        // the messages thread.
        VisioMessage message;

        while(true) {
            message = VisioClientNative.sInstance.processMessage();

            if (message != null)
                processMessage(message);
            else
                break;
        }
    }

    private void sendProgress(int progressValue, int progressTotal)
    {
        // Sends progress and total to the activity as VISIO_PROGRESS; 0/0 clears its display.
        if (mActivityHandler.get() != null)    {
            Message msg = mActivityHandler.get().obtainMessage(Messages.VISIO_PROGRESS);
            Bundle data = new Bundle();
            data.putInt("progress", progressValue);
            data.putInt("total",    progressTotal);
            msg.setData(data);
            mActivityHandler.get().sendMessage(msg);
        }
    }

    private void processMessage(VisioMessage message)
    {
        Contact  contact;
        Bundle   data;
        Message  msg;
        int      progress;

        // paramInt and paramObj mean something different for each type: an error code, a contact,
        // a video position or a login.
        switch (message.type) {
            case MESSAGE_NONE:
                break;

            case MESSAGE_ERROR:
                if (mActivityHandler.get() != null)    {
                    // The native error code goes to the activity under "error"; getErrorMessage
                    // gives its name.
                    msg = mActivityHandler.get().obtainMessage(Messages.VISIO_ERROR);
                    data = new Bundle();
                    data.putInt("error", message.paramInt);
                    msg.setData(data);
                    mActivityHandler.get().sendMessage(msg);
                }
                break;

            case MESSAGE_CONTACT_UPDATED:
                // The local contact list is updated before the activity is told, so both see the
                // same contact.
                contact = (Contact) message.paramObj;

                if ((mContacts != null) && (contact != null))
                    mContacts.updateContact(contact);

                if (mActivityHandler.get() != null)    {
                    msg = mActivityHandler.get().obtainMessage(Messages.VISIO_UPDATE_CONTACT);
                    data = new Bundle();
                    data.putParcelable("contact", contact);
                    msg.setData(data);
                    mActivityHandler.get().sendMessage(msg);
                }
                break;

            case MESSAGE_SESSION_CREATED:
                // mIsCalled is set even during a session, but the activity hears VISIO_CALLED only
                // when no session is active.
                mIsCalled = true;

                if ((mInSession == false) && (mActivityHandler.get() != null)) {
                    msg = mActivityHandler.get().obtainMessage(Messages.VISIO_CALLED);
                    data = new Bundle();
                    contact = (Contact) message.paramObj;
                    if ((mContacts != null) && (contact != null))
                        mContacts.updateContact(contact);
                    data.putParcelable("contact", contact);
                    msg.setData(data);
                    mActivityHandler.get().sendMessage(msg);
                }
                break;

            case MESSAGE_SESSION_SHOULD_JOIN:
                onSessionShouldJoin();
                break;

            case MESSAGE_SESSION_SHOULD_CLOSE:
                // A remote close is not a lost connection; uncall(true) also clears mIsCalled.
                mConnectionLost = false;

                uncall(true);
                break;

            case MESSAGE_DISCONNECTED:
            case MESSAGE_SERVER_LOST:
                // Call flags drop at once, and mConnectionLost records whether a session was
                // active. The activity is told, then a forced disconnect is queued, which also
                // stops the native layer.
                mIsCalled = false;
                mIsCalling = false;

                if (mInSession)
                    mConnectionLost = true;

                setStatus(STATUS_DISCONNECTED);

                if (mActivityHandler.get() != null)
                    mActivityHandler.get().sendEmptyMessage(Messages.VISIO_DISCONNECTED);

                disconnect(true);

                if (mInSession)
                    onSessionClosed();
                break;

            case MESSAGE_UPLOAD_PROGRESS:
                progress = message.paramInt;

                // The first non-zero value sets the total, later ones the value, and 0 marks the
                // end. For 100, 40, 0 the activity gets 0/100, 40/100, then 100/100, after which
                // progress resets and mSendingPhotos clears.
                if (progress == 0) {
                    mCurrentProgressValue = mCurrentProgressTotal;
                } else {
                    if (mCurrentProgressTotal == 0) {
                        mCurrentProgressTotal = progress;
                        mCurrentProgressValue = 0;
                    }
                    else
                        mCurrentProgressValue = progress;
                }

                sendProgress(mCurrentProgressValue, mCurrentProgressTotal);

                if (progress == 0) {
                    mCurrentProgressTotal = 0;
                    mCurrentProgressValue = 0;

                    stopSendingPhotos();
                }
                break;

            case MESSAGE_DOWNLOAD_PROGRESS:
                progress = message.paramInt;

                Log.d("Receive progress " + progress);
                break;

            case MESSAGE_ZOOM: // Camera zoom
                // Remote zoom, reset, photo and flash requests reach the activity only during a
                // session; reset, photo and flash are also dropped during a capture or upload.
                if ((mActivityHandler.get() != null) && (mInSession)) {
                    msg = mActivityHandler.get().obtainMessage(Messages.VISIO_ZOOM);
                    data = new Bundle();
                    data.putInt("zoom", message.paramInt);
                    msg.setData(data);
                    mActivityHandler.get().sendMessage(msg);
                }
                break;

            case MESSAGE_RESET: // Camera reset
                if ((mActivityHandler.get() != null) && (mInSession) && (isTakingOrSendingPhotos() == false))
                    mActivityHandler.get().sendEmptyMessage(Messages.VISIO_RESET);
                break;

            case MESSAGE_ROTATE:
                Log.d("Received a rotation request");
                break;

            case MESSAGE_PHOTO:
                if ((mActivityHandler.get() != null) && (mInSession) && (isTakingOrSendingPhotos() == false)) {
                    Log.d("MESSAGE_PHOTO");

                    msg = mActivityHandler.get().obtainMessage(Messages.VISIO_PHOTO);
                    data = new Bundle();
                    // The remote photo request's paramInt is the whiteboard id the activity should
                    // use.
                    data.putInt("wbId", message.paramInt);
                    msg.setData(data);
                    mActivityHandler.get().sendMessage(msg);
                }
                break;

            case MESSAGE_FLASH: // Camera flash on/off
                if ((mActivityHandler.get() != null) && (mInSession) && (isTakingOrSendingPhotos() == false))
                    mActivityHandler.get().sendEmptyMessage(Messages.VISIO_FLASH);
                break;

            case MESSAGE_RECEIVE_IMAGE:
                Log.d("Received an image");

                // A received image is saved under the photos directory, named by its md5 and the
                // extension found from its content. Content of no known type isn't saved, but the
                // activity is told either way.
                if (message.paramObj != null) { // Else just an event
                    ByteBuffer imageBuffer = (ByteBuffer) message.paramObj;

                    try {
                        byte[] buffer = new byte[imageBuffer.capacity()];
                        imageBuffer.get(buffer);

                        String contentType = Utils.getExtensionFromContent(buffer);
                        if (contentType != null) {
                            String filename  = Utils.md5(buffer) + "." + contentType;

                            Log.i("Received " + filename + " of " + buffer.length + " bytes");

                            try (FileOutputStream fos = new FileOutputStream(Log.photosDirectory + "/" + filename)) {
                                fos.write(buffer);
                            }
                        }
                        else
                            Log.w("Unable to save file because empty");
                    } catch (IOException e) {
                        Log.e("Unable to save received image: " + e);
                    }

                    if (mActivityHandler.get() != null)
                        mActivityHandler.get().sendEmptyMessage(Messages.MESSAGE_SHOW_PHOTOS);
                }
                break;

            case MESSAGE_RECEIVE_VIDEO:
                // For video, paramInt is the video position, not a progress value.
                progress = message.paramInt;

                if (message.paramObj != null) {
                    ByteBuffer buffer = (ByteBuffer) message.paramObj;

                    // A frame is decoded only during a session and for a used position. A hardware
                    // decoder is created on its first frame, and previews are then refreshed. The
                    // native buffer is freed whether or not it was decoded.
                    if (mInSession && mVideoCodec.isUsed(progress)) {
                        if (mVideoCodec.isUsingHardwareDecoder() && (mVideoCodec.isDecoderCreated(progress) == false)) {
                            mVideoCodec.createDecoder(progress);

                            updateVideoPreviews();
                        }

                        mVideoCodec.decodeFrame(progress, buffer);
                    }

                    VisioClientNative.deleteBuffer(buffer);
                } else {
                    // A null buffer asks the native layer again for the video of the login already
                    // set at that position.
                    String login = mVideoCodec.getLoginForPos(progress);
                    if (login != null) {
                        VisioClientNative.sInstance.setVideo(progress, login);
                        updateVideoPreviews();
                    }
                }
                break;

            case MESSAGE_RECEIVE_AUDIO:
                Log.d("Received an audio message");
                break;

            case MESSAGE_USER_STATUS:
                if (message.paramObj != null) {
                    // paramInt 1 means connected. A connecting user keeps its position or takes
                    // the first unused one; during a session the native layer is told to set or
                    // unset video at that position. Users with no position are ignored.
                    String login      = (String) message.paramObj;
                    boolean  connected = (message.paramInt == 1);

                    int pos = mVideoCodec.getPosForLogin(login);

                    if (connected) {
                        if (pos == -1)
                            pos = mVideoCodec.getFirstUnusedPos();
                        if (pos > -1) {
                            mVideoCodec.setLogin(pos, login);

                            if (mInSession)
                                VisioClientNative.sInstance.setVideo(pos, login);
                        }
                    } else if ((pos > -1) && (mInSession))
                        VisioClientNative.sInstance.unsetVideo(pos);

                    if (pos > -1) {
                        mVideoCodec.setUsed(pos, connected);
                        updateVideoPreviews();
                     }
                }
                break;

            default:
                Log.w("Message " + String.valueOf(message.type) + " unknown");
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Runs on mHandler's thread. Only the auto-focus timeout is handled, by reporting a failed
        // picture; any other message returns false.
        boolean result = false;

        switch (msg.what) {
            case VisioClient.MESSAGE_AUTOFOCUS:
                Log.w("Auto-focus timeout");

                pictureTaken(false);

                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        // A picture is taken whether or not focus succeeded. mAutoFocusTakingPhoto stops a repeat
        // callback from taking a second one until restartPreview clears it. The preview callback
        // is removed first, so no frames are queued during the capture.
        Log.i("onAutoFocus " + (success ? "succeeded" : "failed") + " taking photo " + (mAutoFocusTakingPhoto ? "yes" : "no"));

        if (mAutoFocusTakingPhoto == false) {
            mAutoFocusTakingPhoto = true;

            mCamera.setPreviewCallback(null);

            mCamera.takePicture();

            Log.d("takePicture");
        }
    }

    @Override
    public void onShutter()
    {
        // The shutter means the capture has begun, so the auto-focus timeout must not report a
        // failure.
        mHandler.removeMessages(MESSAGE_AUTOFOCUS);
    }

    public void updateVideoPreviews()
    {
        // Skipped when no activity handler is set.
        if (mActivityHandler.get() != null)
            mActivityHandler.get().sendEmptyMessage(Messages.VISIO_UPDATE_VIDEO_PREVIEWS);
    }

    public float getCameraAspectRatio()
    {
        // Returns the inverse of the camera's video aspect ratio, so 4/3 gives 0.75; a ratio of 0
        // stays 0 rather than being divided.
        float value = mCamera.getVideoAspectRatio();

        if (value != 0)
            value = 1 / value;

        return value;
    }
}
