package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

/**
 * One video slot. It draws raw frames into a bitmap when one exists; otherwise it feeds a
 * MediaCodec that renders to the holder's surface.
 */
public class VideoDecoder {
	private Bitmap mOutputBitmap; // output bitmap
    private ByteBuffer[] mDecoderInputBuffers; // decoder input buffers
	private SurfaceHolder mOutputSurfaceHolder; // associate holder
    private String mLogin; // current user
    private final Object mLock = new Object(); // decoding lock
    private boolean mUsed = false; // used
	private MediaCodecWrapper mDecoder = new MediaCodecWrapper(); // output decoder
	/**
	 * Create the bitmap object to draw on
	 * @param parms camera params
	 * @param config bitmap format
	 * @return true if successful, false otherwise
	 */
	public synchronized boolean createBitmap(CameraParameters parms, Bitmap.Config config) {
		// create the output bitmap
   		mOutputBitmap = Bitmap.createBitmap(parms.getWidth(), parms.getHeight(), config);
   		// Bitmap.createBitmap throws instead of returning null when width or height is 0 or less.
   		return (mOutputBitmap != null);
	}
	/**
	 * Create one decoder
	 * @param mimeType media type
	 * @param format the format
	 * @return true if successful, false otherwise
	 */
	public synchronized boolean createDecoder(String mimeType, MediaFormatWrapper format) {
		// create hardware decoder
    	boolean result = false;
    	// setOutputSurfaceHolder must come first. Without a holder this returns false and logs
    	// nothing.
    	if (mOutputSurfaceHolder != null) {
	    	// create a decodec from given media type
	    	if (mDecoder.createDecoderByType(mimeType) == false) {
	    		Log.c("Unable to create decoder with "+mimeType);
	    	} else {
	    		// setup it
	    		if (mDecoder.configureDecoder(format, mOutputSurfaceHolder.getSurface()) == false) {
	    			Log.c("Unable to configure decoder with "+format);
	    		} else {
	    	    	// start the decoder
	    			mDecoder.start();
	    			// remember decoder buffers
	                mDecoderInputBuffers = mDecoder.getInputBuffers();
	                result = true;
	            }
	    	}
    	}
        return result;
	}
	/**
	 * Is the decoder created ?
	 * @return true if created, false otherwise
	 */
	public synchronized boolean isCreated() {
		return mDecoder.isCreated();
	}
	/**
	 * Destroy one decoder
	 */
	public synchronized void destroyDecoder() {
		// destroy decoder
		if (mDecoder.isCreated()) {
            mDecoder.stop();
            mDecoder.release();
		}
		// destroy bitmap
		if (mOutputBitmap != null) {
			// Nulled after recycle so that decodeFrame stops taking the bitmap path.
			mOutputBitmap.recycle();
			mOutputBitmap = null;
		}
		// After a destroy, a holder must be set again before createDecoder or decodeFrame can
		// succeed.
		mOutputSurfaceHolder = null;
		mDecoderInputBuffers = null;
		Log.d("Destroy decoder");
	}
	/**
	 * Reset one decoder but do not destroy it
	 */
	public synchronized void resetDecoder() {
		// Frees the slot for another user but keeps the codec, bitmap and holder.
		mUsed = false;
		mLogin = null;
		Log.d("Reset decoder");
	}
	/**
	 * Decode a frame from data in the decoder format
	 * @param in data
	 * @return true if everything went well, false otherwise
	 */
	public synchronized boolean decodeFrame(ByteBuffer in) {
    	boolean result = true;
    	// try to decode
    	if (mOutputSurfaceHolder == null) {
			result = false;
		} else if (mOutputBitmap != null) {
			synchronized(mLock) {
				// lock the canvas
				Canvas canvas = mOutputSurfaceHolder.lockCanvas();
				// A null canvas drops the frame, yet the call still returns true.
				if (canvas != null) {
					// copy the video frame to the canvas bitmap
					mOutputBitmap.copyPixelsFromBuffer(in);
					// copy the canvas bitmap to the canvas
					canvas.drawBitmap(mOutputBitmap, null, canvas.getClipBounds(), null);
					// unlock the canvas
					mOutputSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		} else if (mDecoder.isCreated()) {
			// handle input buffer
	        int inputBufIndex;
	        try {
	        	// A codec in the wrong state throws IllegalStateException here; this is reported
	        	// as false.
	        	inputBufIndex = mDecoder.dequeueInputBuffer(VideoCodec.TIMEOUT_USEC);
	        } catch(IllegalStateException e) {
	        	Log.c("Unable to dequeue decoder input buffer");
	        	return false;
	        }
	        if (inputBufIndex >= 0) {
	        	ByteBuffer inputBuf = mDecoderInputBuffers[inputBufIndex];
	        	inputBuf.clear();
		        inputBuf.put(in);
		        // The queued length is what put copied: the bytes from in's position to its limit.
		        mDecoder.queueInputBuffer(inputBufIndex, 0, inputBuf.position(), System.currentTimeMillis() * 1000, 0);
	        } else {
	            Log.d("No input index buffer for decoder");
	        }
	        // handle output buffer
	        int decoderStatus;
        	try {
                decoderStatus = mDecoder.dequeueOutputBuffer(VideoCodec.TIMEOUT_USEC);
	        } catch(IllegalStateException e1) {
	        	Log.c("Unable to dequeue decoder output buffer");
	        	return false;
			}
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d("No output from decoder available");
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            	// Output buffers are never read by index here, only rendered, so nothing needs to
            	// be fetched again.
            	Log.d("Decoder output buffers changed");
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            	Log.d("Decoder output format changed");
            } else if (decoderStatus < 0) {
            	Log.e("Unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
            } else {
                // Rendering sends the frame to the surface given in configureDecoder.
                mDecoder.releaseOutputBuffer(decoderStatus, true /*render*/);
            }
	    } else {
	    	result = false;
	    }
		return result;
	}
	/**
	 * Is the position assigned to a user ?
	 * @return true if user assigned, false otherwise
	 */
	public synchronized boolean isUsed() {
		return mUsed;
	}
	/**
	 * Set the decoder as used or unused
	 * @param used true if decoder is assigned to a user, false otherwise
	 */
	public synchronized void setUsed(boolean used) {
		mUsed = used;
	}
	/**
	 * Get the decoder login
	 * @return decoder login
	 */
	public synchronized String getLogin() {
		return mLogin;
	}
	/**
	 * Set the decoder login
	 * @param login decoder login
	 */
	public synchronized void setLogin(String login) {
		mLogin = login;
	}
	/**
	 * Set the output surface holder
	 * @param surfaceHolder surface holder
	 */
	public synchronized void setOutputSurfaceHolder(SurfaceHolder surfaceHolder) {
		mOutputSurfaceHolder = surfaceHolder;
	}
}
