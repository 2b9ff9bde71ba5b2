/*
 * Wraps one android.hardware.Camera behind synchronized methods, so that callers on different
 * threads take turns on the same device. The expected order is open(), then loadParameters() to
 * take a local copy of the camera settings, then the getters and setters, which read and edit only
 * that copy, then saveParameters() to push the copy back to the device. Supported sizes, formats,
 * frame-rate ranges and modes are read from the copy once and cached until release(), which frees
 * the device and drops the copy and every cache. Preview frames, pictures and autofocus results
 * reach the caller through the Camera callbacks it registers here.
 */
package com.teldetor.mobile;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraWrapper implements Camera.ErrorCallback
{       
    /**
     * The shutter and picture callbacks are stored only while a camera is open and are handed to
     * takePicture(); release() leaves them in place, so they are still used after a later open().
     */
    private Camera.ShutterCallback             mShutterCallback;
    private Camera.PictureCallback             mPictureCallback;
    /**
     * Last non-null callback given to autoFocus(), reused when autoFocus() is called with null.
     */
    private Camera.AutoFocusCallback           mAutoFocusCallback;
    private Camera                             mCamera;
    /**
     * Local copy of the camera settings: null until loadParameters(), and null again after
     * clearParameters() or release(). Setters change only this copy, so nothing reaches the device
     * until saveParameters().
     */
    private Camera.Parameters                  mParameters;        
    /**
     * These caches are filled lazily by the getSupported methods from mParameters; each stays set
     * until release(), even if the parameters are cleared and loaded again.
     */
    private List<String>                       mSupportedFocusModes;
    private List<String>                       mSupportedFlashModes;
    private List<Camera.Size>                  mSupportedPictureSizes;
    private List<CameraParameters.FpsRange>    mSupportedFpsRanges;
    private List<Camera.Size>                  mSupportedPreviewSizes;
    private List<Integer>                      mSupportedPreviewFormats;
    private Camera.PreviewCallback             mPreviewCallback;
    /**
     * Height divided by width of the preview; stays 0 until getSupportedPreviewSizes() first
     * builds its cache, which sets it to 0.75 or 1.0.
     */
    private float                              mVideoAspectRatio = 0.0f;
    
    /**
     * Shared by all instances, so only the first init() in the process sets it and later calls
     * return at once.
     */
    private static boolean sInitialized = false;    
    
    /**
     * Preview format codes compared against the values from getSupportedPreviewFormats(); only
     * NV21 is used within this class.
     */
    static final int YV12       = 0x32315659;
    static final int RGB_565    = 0x00000004;
    static final int NV16       = 0x00000010;
    static final int NV21       = 0x00000011;
    static final int YUY2       = 0x00000014;
    static final int YUV_420_888 = 0x00000023;     // android.graphics.ImageFormat.YUV_420_888
    
    public CameraWrapper() {
        this.init();
    }
    
    synchronized public boolean isOk() {       
        return mCamera != null;
    }
    
    @Override
    public void onError(int error, Camera camera) {
        // Only logs the error code; the camera is left open, so isOk() still returns true
        // afterwards.
        Log.e("Camera error: "+error);
    }
    
    /**
     * Does nothing when no camera is open; otherwise it frees the device and nulls the parameter
     * copy and all six caches, so the next open() starts from fresh values.
     */
    synchronized public void release() {
        if (mCamera != null) {
            mCamera.release();
            mParameters           = null;
            mCamera               = null;
            mSupportedFocusModes  = null;
            mSupportedFlashModes  = null;
            mSupportedPictureSizes= null;
            mSupportedFpsRanges   = null;
            mSupportedPreviewFormats = null;
            mSupportedPreviewSizes= null;
        }
    }
    
    /**
     * Fetches the settings only when no copy is held, so calling it again keeps unsaved edits;
     * call clearParameters() first to read the device again.
     */
    synchronized public void loadParameters() {
        if (mCamera != null && mParameters == null) {
            mParameters = mCamera.getParameters();
        }
    }
    
    /**
     * Returns false when no camera or no copy is held, or when the device rejects the settings
     * with a RuntimeException; the copy is kept either way, so a rejected value stays in it until
     * changed or cleared.
     */
    synchronized public boolean saveParameters() {
        boolean result = false;
        if (mCamera != null && mParameters != null) {
            try {
                mCamera.setParameters(mParameters);
                result = true;
            }
            catch (RuntimeException e) {
                Log.e(e);
            }
        }
        return result;
    }
    
    synchronized public void clearParameters() {
        mParameters = null;
    }
    
    /**
     * Uses the stored shutter and picture callbacks and passes null for the raw and postview ones;
     * a RuntimeException is logged and swallowed, so in that case the caller gets no picture
     * callback.
     */
    synchronized public void takePicture() {
        if (mCamera != null) {
            try {
                mCamera.takePicture(mShutterCallback, null, null, mPictureCallback);
            }
            catch (RuntimeException e) {
                Log.c(e);
            }
        }                
    }
    
    /**
     * Failures are logged and swallowed, so the caller cannot tell from this method whether the
     * preview started.
     */
    synchronized public void startPreview() {
        if (mCamera != null) {
            try {
                mCamera.startPreview();
            }
            catch (RuntimeException e) {
                Log.c(e);
            }        
        }                
    }
    
    /**
     * Unlike startPreview(), any RuntimeException from the device reaches the caller.
     */
    synchronized public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
    
    /**
     * On IOException the camera is released with its cached parameters and mCamera becomes null,
     * so isOk() is false until open() succeeds again.
     */
    synchronized public void setPreviewDisplay(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            }
            catch (IOException e) {
                Log.c(e);
                release();
            }
        }
    }
    
    synchronized public float getVideoAspectRatio() {
        return mVideoAspectRatio;
    }
    
    synchronized public void init() {
        if (sInitialized) return;
        sInitialized = true;
    }
    
    /**
     * The buffer is queued only while a camera is open; with the callback set by
     * setPreviewCallback(), each preview frame is written into one queued buffer, and frames are
     * dropped when no buffer is left.
     */
    synchronized public void addCallbackBuffer(byte[] cbBuffer) {
        if (mCamera != null) {
            mCamera.addCallbackBuffer(cbBuffer);
        }
    }
    
    /**
     * A null callback is ignored rather than clearing the current one, and nothing is stored when
     * no camera is open.
     */
    synchronized public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        if (mCamera != null && previewCallback != null) {
            mPreviewCallback =  previewCallback;
            mCamera.setPreviewCallbackWithBuffer(previewCallback);
        }
    }
    
    /**
     * Stored only while a camera is open; a null value leaves the previous callback in place.
     */
    synchronized public void setShutterCallback(Camera.ShutterCallback shutterCallback) {
        if (mCamera != null && shutterCallback != null) {
            mShutterCallback = shutterCallback;
        }
    }
    
    /**
     * Same rule as setShutterCallback(): no open camera or a null argument leaves the stored
     * callback unchanged.
     */
    synchronized public void setPictureCallback(Camera.PictureCallback pictureCallback) {
        if (mCamera != null && pictureCallback != null) {
            mPictureCallback = pictureCallback;
        }
    }    
        
    /**
     * Static methods lock on the class rather than on an instance, so they do not wait for camera
     * calls in progress.
     */
    synchronized static public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Returns the facing field of Camera.CameraInfo, one of its CAMERA_FACING constants, for
     * camera index i from 0 to getNumberOfCameras() - 1.
     */
    synchronized static public int getCameraInfo(int i) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(i, info);
        return info.facing;
    }
        
    /**
     * Returns false and logs when Camera.open throws, for instance when another process holds the
     * camera; mCamera then keeps its previous value. On success this object is registered as error
     * callback, so device errors reach onError().
     */
    synchronized public boolean open(int i) {
        boolean result = true;
        try {
            mCamera = Camera.open(i);
            mCamera.setErrorCallback(this);
        }
        catch (RuntimeException e) {
            Log.e("Unable to open camera " + i);
            Log.e(e);
            result = false;
        }
        return result;
    }
    
    /**
     * value is the target zoom level between 0 and getMaxZoom(); the device moves to it
     * asynchronously.
     */
    synchronized public void startSmoothZoom(int value) {
        if (mCamera != null) {
            mCamera.startSmoothZoom(value);
        }
    }
    
    synchronized public void stopSmoothZoom() {
        if (mCamera != null) {
            mCamera.stopSmoothZoom();
        }
    }    
    
    /**
     * Returns null while no parameter copy is loaded and caches nothing in that case, so the call
     * can be retried after loadParameters().
     */
    synchronized public List<Camera.Size> getSupportedPreviewSizes() {
        if (mSupportedPreviewSizes == null) {
            if (mParameters == null) return null;
            mSupportedPreviewSizes = mParameters.getSupportedPreviewSizes();
            if (mSupportedPreviewSizes == null) { 
                // If supported preview sizes are not provided, we use the current one as the only supported one
                mSupportedPreviewSizes = new ArrayList<Camera.Size>();
                mSupportedPreviewSizes.add(mParameters.getPreviewSize());
            }
            // We use the default aspect ratio as default...
            mVideoAspectRatio = 0.75f;
            ArrayList<Float> aspectRatios = new ArrayList<Float>();
            for(Camera.Size size : mSupportedPreviewSizes) {
                // The ratio is height over width: 640x480 gives 0.75, the default set above.
                float aspectRatio = (float) size.height/size.width;
                if (!aspectRatios.contains(aspectRatio)){
                    aspectRatios.add(aspectRatio);
                }
                Log.i("SupportedPreviewSize: "+size.width+"x"+size.height+" ratio: "+aspectRatio);
                // ... except if a 1:1 ratio is supported
                if (size.width == 1392 && size.width == size.height) {
                    mVideoAspectRatio = 1.0f;
                    Log.w("This camera is using an 1:1 aspect ratio");                            
                }
                
            }
        }
        return mSupportedPreviewSizes;
    }
    
    /**
     * Returns null, uncached, while no copy is loaded. The cached list is the list object returned
     * by the parameters, so the NV21 entry is appended to that same object.
     */
    synchronized public List<Integer> getSupportedPreviewFormats() {
        if (mSupportedPreviewFormats == null) {
            if (mParameters == null) return null;
            boolean isInstalledNV21 = false;            
            mSupportedPreviewFormats = mParameters.getSupportedPreviewFormats();
            for (Integer format : mSupportedPreviewFormats) {                                     
                Log.i("SupportedPreviewFormats: " + format);
                // format is an Integer, so == unboxes it against the int constant and compares
                // values.
                if (format == NV21) {
                    isInstalledNV21 = true;
                }
            }
            if (!isInstalledNV21) {
                // Make sure NV21 is always listed
                mSupportedPreviewFormats.add(NV21);
            }
        }
        return mSupportedPreviewFormats;
    }
    
    /**
     * Adds range unless an equal one is already present, which keeps the list free of duplicates;
     * it takes no lock of its own and relies on its synchronized caller having created
     * mSupportedFpsRanges.
     */
    private void appendFpsRange(CameraParameters.FpsRange range) {
        if (!mSupportedFpsRanges.contains(range)) {
            mSupportedFpsRanges.add(range);
            Log.i("SupportedPreviewFrameRates: "+range);
        }
    }
    
    /**
     * Collects every supported range and then the current one, so once parameters are loaded the
     * list is never empty and holds the current range even when the device leaves it out of its
     * supported list.
     */
    synchronized public List<CameraParameters.FpsRange> getSupportedPreviewFpsRanges() {
        if (mSupportedFpsRanges == null) {
            if (mParameters == null) return null;
            mSupportedFpsRanges = new ArrayList<CameraParameters.FpsRange>();
            List<int[]> fpsRanges = mParameters.getSupportedPreviewFpsRange();
            if (fpsRanges != null) {
                for(int[] fpsRange: fpsRanges) {
                    appendFpsRange(new CameraParameters.FpsRange(fpsRange));
                }
            }
            // getPreviewFpsRange fills a two-element array with the minimum and then the maximum,
            // in frames per second times 1000.
            int[] fpsRange = new int[2];
            mParameters.getPreviewFpsRange(fpsRange);
            appendFpsRange(new CameraParameters.FpsRange(fpsRange));
        }
        return mSupportedFpsRanges;
    }
    
    /**
     * Copies the device list into a new ArrayList and falls back to the current picture size when
     * the device gives none, so the result is never empty once parameters are loaded.
     */
    synchronized public List<Camera.Size> getSupportedPictureSizes() {
        if (mSupportedPictureSizes == null) {
            if (mParameters == null) return null;
            mSupportedPictureSizes = new ArrayList<Camera.Size>();
            List<Camera.Size> sizes = mParameters.getSupportedPictureSizes();
            if (sizes!=null) {
                for(Camera.Size size: sizes) {
                    mSupportedPictureSizes.add(size);
                }
            }
            if (mSupportedPictureSizes.size() < 1) {
                mSupportedPictureSizes.add(mParameters.getPictureSize());
            }
            for(Camera.Size size: mSupportedPictureSizes) {
                Log.i("SupportedPictureSize: " + String.valueOf(size.width) + "x" + String.valueOf(size.height));
            }
        }
        return mSupportedPictureSizes;
    }
    
    /**
     * Unlike the other setters, this one also needs an open camera; the quality, from 1 to 100,
     * goes into the copy and takes effect on saveParameters().
     */
    synchronized public void setJpegQuality(int quality) {
        if (mParameters != null && mCamera != null) {
            mParameters.setJpegQuality(quality);
            Log.i("JPEGQuality: " + quality);
        }
    }
    
    synchronized public void setWhiteBalance(String whiteBalance) {
        if (mParameters != null) {
            mParameters.setWhiteBalance(whiteBalance);
            Log.i("WhiteBalance: "+whiteBalance);
        }
    }
    
    /**
     * This and the next two zoom queries answer false or 0 when no copy is loaded, which cannot be
     * told apart from a device without zoom.
     */
    synchronized public boolean isZoomSupported() {
        boolean isZoomSupported = false;
        if (mParameters != null) {
            isZoomSupported = mParameters.isZoomSupported();            
        }
        Log.i("ZoomSupported: " + ((isZoomSupported) ? "yes" : "no"));
        return isZoomSupported;
    }
    
    synchronized public boolean isSmoothZoomSupported() {
        boolean isSmoothZoomSupported = false;
        if (mParameters != null) {
            isSmoothZoomSupported = mParameters.isSmoothZoomSupported();            
        }
        Log.i("SmoothZoomSupported: " + ((isSmoothZoomSupported) ? "yes" : "no"));
        return isSmoothZoomSupported;
    }
    
    synchronized public int getMaxZoom() {
        int maxZoom = 0;
        if (mParameters != null) {
            maxZoom = mParameters.getMaxZoom();            
        }
        Log.i("MaxZoom: " + maxZoom);
        return maxZoom;
    }
    
    /**
     * zoom is an index from 0 to getMaxZoom(); it is written to the copy only and applied by
     * saveParameters().
     */
    synchronized public void setZoom(int zoom) {
        if (mParameters != null) {
            mParameters.setZoom(zoom);
            Log.i("Zoom: " + String.valueOf(zoom));
        }
    }
    
    synchronized public int getZoom() {
        return (mParameters == null)? 0 : mParameters.getZoom();        
    }
    
    /**
     * Returns null both when no copy is loaded and when the device reports no flash modes; in
     * either case nothing is cached, so the next call asks again.
     */
    synchronized public List<String> getSupportedFlashModes() {
        if (mSupportedFlashModes == null) {
            if (mParameters == null) return null;
            mSupportedFlashModes = mParameters.getSupportedFlashModes();
            if (mSupportedFlashModes!=null) {
                for (String flashMode : mSupportedFlashModes) {                                     
                    Log.i("SupportedFlashModes: " + flashMode);
                }
            }
        }
        return mSupportedFlashModes;
    }
    
    /**
     * Needs both an open camera and a loaded copy, while setFlashMode() needs only the copy; the
     * value returned is the one in the copy, which may differ from the device until
     * saveParameters().
     */
    synchronized public String getFlashMode() {
        return (mParameters == null || mCamera == null)?null : mParameters.getFlashMode();
    }
    
    synchronized public void setFlashMode(String flashMode) {
        if (mParameters != null) {
            mParameters.setFlashMode(flashMode);
            Log.i("FlashMode: " + flashMode);
        }
    }
    
    /**
     * Same caching rule as getSupportedFlashModes(): a null result is not cached and is fetched
     * again on the next call.
     */
    synchronized public List<String> getSupportedFocusModes() {
        if (mSupportedFocusModes == null) {
            if (mParameters != null) {
                mSupportedFocusModes = mParameters.getSupportedFocusModes();
                if (mSupportedFocusModes!=null) {
                    for (String focusMode : mSupportedFocusModes) {                                     
                        Log.i("SupportedFocusModes: " + focusMode);
                    }
                }
            }
        }
        return mSupportedFocusModes;
    }
    
    synchronized public String getFocusMode() {
        return (mParameters == null || mCamera == null)? null : mParameters.getFocusMode();
    }
    
    synchronized public void setFocusMode(String focusMode) {
        if (mParameters != null) {
            mParameters.setFocusMode(focusMode);
            Log.i("FocusMode: " + focusMode);
        }
    }
    
    synchronized public void setPictureSize(int width, int height) {
        if (mParameters != null) {
            Log.i("PictureSize: " + String.valueOf(width) + "x" + String.valueOf(height));
            mParameters.setPictureSize(width, height);
        }
    }
    
    synchronized public void setPreviewSize(int width, int height) {
        if (mParameters != null) {
            Log.i("PreviewSize: " + String.valueOf(width) + "x" + String.valueOf(height));
            mParameters.setPreviewSize(width, height);
        }
    }
    
    /**
     * range must not be null; its min and max go into the copy in the same units that
     * getSupportedPreviewFpsRanges() read them.
     */
    synchronized public void setPreviewFpsRange(CameraParameters.FpsRange range) {
        if (mParameters != null) {
            mParameters.setPreviewFpsRange(range.min, range.max);
            Log.i("PreviewFpsRange: " + range);
        }
    }
    
    synchronized public void setPreviewFormat(int format) {
        if (mParameters != null) {
            mParameters.setPreviewFormat(format);
            Log.i("PreviewFormat: " + format);
        }
    }
    
    /**
     * distances must hold at least three floats, which Camera.Parameters fills with the near,
     * optimal and far focus distances in meters; the array is left unchanged when no camera or
     * copy is held.
     */
    synchronized public void getFocusDistances(float[] distances) {
        if (mParameters != null && mCamera != null) {
            mParameters.getFocusDistances(distances);
        }
    }
    
    /**
     * A null callback reuses the last one stored; if none was ever stored, null is passed to the
     * device.
     */
    synchronized public void autoFocus(Camera.AutoFocusCallback callback) {
        if (mCamera != null) {
            if (callback != null) {
                mAutoFocusCallback = callback;
            }
            else {
                callback = mAutoFocusCallback;
            }
            mCamera.autoFocus(callback);
        }
    }
    
    synchronized public void cancelAutoFocus() {
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
        }
    }    
    
}
