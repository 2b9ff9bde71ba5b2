package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns one encoder and four decoder slots. Only slots below mMaxVideos take part in the loops and
 * in the used or login lookups.
 */
public class VideoCodec {
    // maximum decoders
    private int mMaxVideos = 0;
    // true if the Android H264 encoder is used
    public static boolean sUseAndroidH264Encoder = false;
	// encoder info
	private String mEncoderMimeType; // mime type (see MediaFormat for available values)
	private int mEncoderFormat = 0; // encoder color format (different than camera color format)
	private MediaFormatWrapper mEncoderInputFormat = new MediaFormatWrapper();
    private MediaCodecWrapper mEncoder = new MediaCodecWrapper();
	// encoder buffers
    private ByteBuffer[] mEncoderInputBuffers;
    private ByteBuffer[] mEncoderOutputBuffers;
	// decoder info
	private String mDecoderMimeType;
	// decoder input format
    private MediaFormatWrapper mDecoderInputFormat = new MediaFormatWrapper();
    // output decoders
    private VideoDecoder[] mDecoders = new VideoDecoder[4];
    // camera parameters
    private CameraParameters mParams; // camera parameters
    // requested codec
    private static class RequestedCodecInfo{
    	String name;
    	int color;
    }
    private RequestedCodecInfo mCodecInfo;
    // timeout for encoder and decoder (in microseconds)
    public final static long TIMEOUT_USEC = 100000;
    // supported color formats
    static final int FormatRawBayer10bit = 31;
    static final int FormatRawBayer8bit = 30;
    static final int FormatRawBayer8bitcompressed = 32;
    static final int FormatYUV411Planar = 17;
    static final int FormatYUV411PackedPlanar = 18;
    static final int FormatYUV420Planar = 19;
    static final int FormatYUV420PackedPlanar = 20;
    static final int FormatYUV420SemiPlanar = 21;
    static final int FormatYUV422Planar = 22;
    static final int FormatYUV422PackedPlanar = 23;
    static final int FormatYUV422SemiPlanar = 24;
    static final int FormatYCbYCr = 25;
    static final int FormatYCrYCb = 26;
    static final int FormatCbYCrY = 27;
    static final int FormatCrYCbY = 28;
    static final int FormatYUV444Interleaved = 29;
    static final int Format16bitRGB565 = 6;
    static final int Format16bitBGR565 = 7;
    static final int Format24bitRGB888 = 11;
    static final int Format24bitBGR888 = 12;
    static final int Format32bitARGB8888 = 16;
    static final int Format32bitBGRA8888 = 15;
    static final int FORMATYUV420PackedSemiPlanar32m = 2141391878;
    static final int FormatNV12Tiled = 2143289346;
    static final int FormatNV12LPhysicalAddress = 2130706434;
    static final int FormatNV12LVirtualAddress = 2130706435;
    static final int FormatNV12TPhysicalAddress = 2130706433;
    static final int FormatYUV420PackedSemiPlanar = 39;
    static final int FormatYUV422PackedSemiPlanar = 40;
    /**
     * Convert a format to a bitmap config
	 * @param format output format
	 * @return bitmap config, ALPHA_8 if the format is not supported
	 */
	private Bitmap.Config convertFormatToBitmapConfig(int format) {
    	Bitmap.Config config;
		switch(format) {
			case CameraParameters.FORMAT_RGB565:
				config = Bitmap.Config.RGB_565;
				break;
			case CameraParameters.FORMAT_ARGB:
				config = Bitmap.Config.ARGB_8888;
				break;
			default:
				config = Bitmap.Config.ALPHA_8;
				break;
		}
		return config;
	}
    /**
     * Constructor
	 */
	public VideoCodec() {
    	// Every one of the four slots is filled here, whatever mMaxVideos is, so calls by index 0
    	// to 3 never find a null slot.
    	for(int i = 0; i < 4; i++) {
    		mDecoders[i] = new VideoDecoder();
    	}
    }
    /**
     * Set the maximum number of videos
	 * @param maxVideos maximum number of videos
	 */
	public void setMaxVideos(int maxVideos) {
    	// Must stay within 0..4. The loops over mMaxVideos index mDecoders directly, so any larger
    	// value throws ArrayIndexOutOfBoundsException.
    	mMaxVideos = maxVideos;
    }
    /**
     * Set the output surface holder for a decoder
	 * @param pos decoder
	 * @param surfaceHolder surface holder
	 */
	public void setOutputSurfaceHolder(int pos, SurfaceHolder surfaceHolder) {
    	// pos is not checked; it must be 0..3.
    	mDecoders[pos].setOutputSurfaceHolder(surfaceHolder);
    }
    /**
     * Set the parameters
	 * @param parms camera parameters
	 * @return true if successful, false otherwise
	 */
	public boolean setParameters(CameraParameters parms) {
		boolean result = true;
    	if (parms == null) {
    		result = false;
			Log.e("CameraParameters null while calling VideoCodec::setParameters");
		} else {
			mParams = parms;
		}
		return result;
    }
    /**
     * Get the parameters
	 * @return parameters
	 */
	public CameraParameters getParameters() {
    	return mParams;
    }
    /**
     * Check the encoder parameters
	 * @return true if successful, false otherwise
	 */
	public boolean checkEncoderParameters() {
    	boolean result = false;
    	if (mParams == null) {
    		Log.e("You should call setParameters before calling checkEncoderParameters");
    	} else {
    		mEncoderMimeType = null;
    		// The encoder is chosen only when the static flag is set and the input format is
    		// FORMAT_AVC1.
    		// Otherwise mEncoderMimeType stays null and setupEncoder finds no codec.
    		if (sUseAndroidH264Encoder && mParams.getInputFormat() == CameraParameters.FORMAT_AVC1) {
    			mEncoderMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    			// Both sides must divide by 16. For example, 640x480 passes, but 1920x1080 fails
    			// because 1080 % 16 is 8.
    			if (mParams.getWidth()%16 != 0 || mParams.getHeight()%16 != 0) {
    				Log.e("WARNING: width or height not multiple of 16");
    			} else {
    		    	result = true;
    			}
    		}
    	}
    	return result;
    }
    /**
     * Set the encoder format
	 * @param format encoder color format
	 */
	public void setEncoderFormat(int format) {
    	mEncoderFormat = format;
    }
    /**
     * Prepare the video encoder
	 * @return true if successful, false otherwise
	 */
	public boolean setupEncoder() {
    	boolean result = false;
    	// 0 means the color format was never set.
    	if (mEncoderFormat == 0) {
    		Log.e("Encoderformat should set before calling setupEncoder");
    	} else {
    		// Depends on checkEncoderParameters having set mEncoderMimeType and on setParameters
    		// having been called, because mParams is used below without a check.
    		mCodecInfo = selectCodec(mEncoderMimeType, mEncoderFormat);
    		if (mCodecInfo == null) {
    			Log.e("Unable to find an appropriate codec for mime type " + mEncoderMimeType + " and color format " + mEncoderFormat);
    		} else {
    			Log.d("Found codec: " + mCodecInfo.name + " with color " + mCodecInfo.color);
        		// encoding
    			if (mEncoderInputFormat.createVideoFormat(mEncoderMimeType, mParams.getWidth(), mParams.getHeight()) == false) {
                	Log.e("Unable to create encoder video format from mime type " + mEncoderMimeType + " and size " + mParams.getWidth() + "x" + mParams.getHeight());
                } else {
                	mEncoderInputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mCodecInfo.color);
                    // KEY_BIT_RATE is in bits per second, so getBitRate is in thousands. For
                    // example, 512 becomes 512000.
                    mEncoderInputFormat.setInteger(MediaFormat.KEY_BIT_RATE, mParams.getBitRate() * 1000);
                    mEncoderInputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mParams.getFps());
                    // Integer division, in seconds. For example, 30 at 15 fps gives 30/15+1 = 3,
                    // and 0 gives 1. An fps of 0 throws ArithmeticException.
                    mEncoderInputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mParams.getIFrameInterval() / mParams.getFps() + 1);
        	    	Log.d("Encoder format: " + mEncoderInputFormat);
        	    	result = true;
                }
    		}
    	}
    	return result;
    }
    /**
     * Create output surface's bitmaps
	 * @return true if successful, false otherwise
	 */
	public boolean createOutputSurfaceBitmaps() {
		boolean result = false;
		// FORMAT_RGB565 maps to RGB_565. Since only FORMAT_AVC1 selects a hardware decoder, a later
		// setupDecoders call leaves the decoders on the bitmap path.
		final int format = CameraParameters.FORMAT_RGB565;
		mParams.setOutputFormat(format);
		Bitmap.Config config = convertFormatToBitmapConfig(format);
		// ALPHA_8 is the "unsupported" result of convertFormatToBitmapConfig.
		if (config != Bitmap.Config.ALPHA_8) {
			result = true;
			// Stops at the first failure. Slots before it keep the bitmaps they just created.
			for(int i = 0; i < 4; i++) {
				if (mDecoders[i].createBitmap(mParams, config) == false) {
					result = false;
					break;
				}
			}
		}
		return result;
    }
    /**
     * Prepare the video decoders
	 * @return true if successful, false otherwise
	 */
	public boolean setupDecoders() {
    	boolean result = false;
    	if (mParams == null) {
    		Log.e("You should call setParameters before calling setupDecoders");
    	} else {
    		// Only FORMAT_AVC1 gets the AVC hardware decoder. Any other value leaves
    		// mDecoderMimeType null, returns false, and makes isUsingHardwareDecoder false.
    		switch(mParams.getOutputFormat()) {
		    	case CameraParameters.FORMAT_AVC1:
		    		mDecoderMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
	        		break;
	        	default:
	        		mDecoderMimeType = null;
	        }
    		if (mDecoderMimeType != null) {
	    		if (mDecoderInputFormat.createVideoFormat(mDecoderMimeType, mParams.getWidth(), mParams.getHeight()) == false) {
	            	Log.e("Unable to create decoder video format from mime type " + mDecoderMimeType + " and size " + mParams.getWidth() + "x" + mParams.getHeight());
	            } else {
	            	Log.d("Decoder format: " + mDecoderInputFormat);
	            	result = true;
	            }
    		}
    	}
    	return result;
    }
    /**
     * Apply newly prepared video encoder parameters and create the encoder
	 * @return true if successful, false otherwise
	 */
	public boolean createEncoder() {
    	boolean result = false;
    	// Both values are set only by a successful setupEncoder.
    	if (mEncoderInputFormat.isCreated() && mCodecInfo != null) {
	    	// create an encodec with given name
	    	if (mEncoder.createByCodecName(mCodecInfo.name) == false) {
	    		destroyEncoder();
	    	} else {
		    	// choose the right vendor and apply the MediaFormat parameters
	    		if (mEncoder.configureEncoder(mEncoderInputFormat) == false) {
	    			destroyEncoder();
	    		} else {
			    	// start the encoder
	    			mEncoder.start();
                    // remember encoder buffers
                    mEncoderInputBuffers = mEncoder.getInputBuffers();
                    mEncoderOutputBuffers = mEncoder.getOutputBuffers();
	                result = true;
	    		}
	    	}
    	}
    	return result;
    }
    /**
     * Destroy encoder
	 */
	public void destroyEncoder() {
    	if (mEncoder.isCreated()) {
            mEncoder.stop();
            mEncoder.release();
    	}
    }
    /**
     * Create one decoder
	 * @param pos decoder
	 * @return true if successful, false otherwise
	 */
	public boolean createDecoder(int pos) {
		// pos is not range-checked. Returns false without touching the slot when setupDecoders
		// chose no mime type.
		return (mDecoderMimeType != null && mDecoderInputFormat.isCreated() && mDecoders[pos].createDecoder(mDecoderMimeType, mDecoderInputFormat));
    }
    /**
     * Is it using the hardware decoder ?
	 * @return true if using hardware decoder, false otherwise
	 */
	public boolean isUsingHardwareDecoder() {
    	// Reflects only the mime type chosen in setupDecoders, not whether any decoder was
    	// actually created.
    	return (mDecoderMimeType != null);
    }
    /**
     * Is the decoder at given position created ?
	 * @param pos decoder
	 * @return true if decoder was created, false otherwise
	 */
	public boolean isDecoderCreated(int pos) {
		return mDecoders[pos].isCreated();
	}
    /**
     * Destroy all decoders
	 */
	public void destroyDecoders() {
    	// Slots at or above mMaxVideos keep their codec, bitmap and holder.
    	for(int i = 0; i < mMaxVideos; ++i) {
	    	mDecoders[i].destroyDecoder();
    	}
    }
    /**
     * Reset all decoders
	 */
	public void resetDecoders() {
    	for(int i = 0; i < mMaxVideos; ++i) {
	    	mDecoders[i].resetDecoder();
    	}
    }
    /**
     * Encodes a frame from data in the camera format
	 * @param data frame
	 * @return encoded frame
	 */
	public byte[] encodeFrame(byte[] data) {
    	// When no encoder exists or data is null, the input is returned as is.
    	byte[] res = data;
    	if (mEncoder.isCreated() && data != null) {
    		// give data available for encoder
            int inputBufIndex = mEncoder.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuf = mEncoderInputBuffers[inputBufIndex];
                inputBuf.clear();
                // data.length must fit in the input buffer; a longer array throws
                // BufferOverflowException.
                inputBuf.put(data);
                // swap U and V according to the camera format
                switch(mParams.getCameraFormat()) {
                	case CameraParameters.FORMAT_YV12:
                		if (VisioClientNative.sInstance.swapUV(CameraParameters.FORMAT_YV12, inputBuf) == false) {
                    		Log.e("Unable to fix YV12");
                    		return null;
                    	}
                		break;
                	case CameraParameters.FORMAT_NV21:
                		if (VisioClientNative.sInstance.swapUV(CameraParameters.FORMAT_NV21, inputBuf) == false) {
                    		Log.e("Unable to fix NV21");
                    		return null;
                    	}
                		break;
                	default:
                		Log.e("Unable to fix unknown camera format "+mParams.getCameraFormat());
                		return null;
                }
                // The presentation time is in microseconds, taken from the wall clock in
                // milliseconds times 1000.
                mEncoder.queueInputBuffer(inputBufIndex, 0, data.length, System.currentTimeMillis() * 1000, 0);
            } else {
                Log.d("Input buffer not available");
            }
            // From here the result is null unless an output buffer is ready. The bytes returned
            // are the codec's next ready output, not necessarily this call's input.
            res = null;
            // encode data
            int encoderStatus = mEncoder.dequeueOutputBuffer(TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d("No output from encoder available");
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The old array no longer matches the indices the codec returns, so it must be
                // fetched again.
                mEncoderOutputBuffers = mEncoder.getOutputBuffers();
                Log.d("Encoder output buffers changed");
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            	Log.d("Encoder output format changed");
            } else if (encoderStatus < 0) {
                Log.e("Unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
            	// retrieve buffer
                ByteBuffer encodedData = mEncoderOutputBuffers[encoderStatus];
                // copy encoded buffer
                if (encodedData == null) {
                    Log.e("EncoderOutputBuffer " + encoderStatus + " was null");
                } else {
                	encodedData.position(mEncoder.offset);
                	encodedData.limit(mEncoder.offset + mEncoder.size);
                	// The result array is exactly mEncoder.size bytes, copied from
                	// mEncoder.offset.
                	res = new byte[mEncoder.size];
                	encodedData.get(res);
                }
                // The buffer is handed back without rendering. The codec stalls if output buffers
                // are never released.
                mEncoder.releaseOutputBuffer(encoderStatus, false);
            }
    	}
    	return res;
    }
    /**
     * Decode a frame from data in the decoder format
     * @param pos decoder position
	 * @param in frame
	 * @return true if everything went well, false otherwise
	 */
	public boolean decodeFrame(int pos, ByteBuffer in) {
		return mDecoders[pos].decodeFrame(in);
	}
	/**
	 * Select a codec
	 * @param mimeType media type
	 * @param requiredColor requested color
	 * @return the selected codec or null if there is no appropriate codec
	 */
	private RequestedCodecInfo selectCodec(String mimeType, int requiredColor) {
		// The first encoder in codec-list order that supports both the mime type and the color
		// wins.
		int numCodecs = mEncoder.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfoWrapper codecInfo = mEncoder.getCodecInfoAt(i);
			if (codecInfo != null) {
		    	// skip decoders
		        if (!codecInfo.isEncoder()) {
		            continue;
		        }
		        // get codec types
                String[] types = codecInfo.getSupportedTypes();
                if (types != null) {
                	// check that codec support the given mime type
			        for (String currentType : types) {
			            // The mime type comparison ignores case.
			            if (currentType.equalsIgnoreCase(mimeType)) {
		                    MediaCodecInfoWrapper.Capabilities caps = codecInfo.getCapabilitiesForType(mimeType);
		                    if (caps != null) {
		                        for (int color : caps.colorFormats) {
					            	if (color == requiredColor) {
					            		RequestedCodecInfo requestedCodecInfo = new RequestedCodecInfo();
					            		requestedCodecInfo.name = codecInfo.getName();
					            		requestedCodecInfo.color = color;
						                return requestedCodecInfo;
					            	}
					            }
	                        }
	                    }
		            }
		        }
	    	}
	    }
	    return null;
	}
	/**
	 * Get the list of supported color for a given media type
	 * @param mimeType media type
	 * @return the list of supported colors (can be empty)
	 */
	public List<Integer> getSupportedColorFormats(String mimeType) {
		int numCodecs = mEncoder.getCodecCount();
		// method values
		List<Integer> res = new ArrayList<Integer>();
		// examine each codec
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfoWrapper codecInfo = mEncoder.getCodecInfoAt(i);
			if (codecInfo != null) {
		    	// skip decoders
		        if (!codecInfo.isEncoder()) {
		            continue;
		        }
		        // get codec types
                String[] types = codecInfo.getSupportedTypes();
                if (types != null) {
                	// check that codec support the given mime type
			        for (String currentType : types) {
			            if (currentType.equalsIgnoreCase(mimeType)) {
		                    MediaCodecInfoWrapper.Capabilities caps = codecInfo.getCapabilitiesForType(mimeType);
		            		if (caps != null) {
		                        for (int color : caps.colorFormats) {
	                        		Log.i("Supported color format for codec " + codecInfo.getName() + ": " + color);
	                        		// Colors are deduplicated across all encoders and kept in
	                        		// first-seen order.
	                        		if (res.contains(color) == false) {
	                        			res.add(color);
	                        		}
	                        	}
		            		}
	                    }
	                }
		        }
	    	}
	    }
	    return res;
	}
	/**
	 * Get the position for a login
	 * @param login login
	 * @return position or -1 if not found
	 */
	public int getPosForLogin(String login) {
		// A null login, or a login on no slot below mMaxVideos, gives -1. The first match wins.
		int res = -1;
		if (login != null) {
			for(int i = 0; i < mMaxVideos; ++i) {
				if (login.equals(mDecoders[i].getLogin())) {
					res = i;
					break;
				}
			}
		}
		return res;
	}
	/**
	 * Get the first unused position
	 * @return first unused position or -1 if not found
	 */
	public int getFirstUnusedPos() {
		int res = -1;
		// Get the first unused user
		for(int i = 0; i < mMaxVideos; ++i) {
			if (mDecoders[i].isUsed() == false) {
				res = i;
				break;
			}
		}
		return res;
	}
	/**
	 * Get the first used position
	 * @return first used position or -1 if not found
	 */
	public int getFirstUsedPos() {
		int res = -1;
		// Get the first used user
		for(int i = 0; i < mMaxVideos; ++i) {
			if (mDecoders[i].isUsed()) {
				res = i;
				break;
			}
		}
		return res;
	}
	/**
	 * Set a login for a position
	 * @param pos position
	 * @param login login
	 * @return true if position is valid, false otherwise
	 */
	public boolean setLogin(int pos, String login) {
		boolean result = true;
		// Writes to any of the four slots, though getLoginForPos reads only slots below
		// mMaxVideos.
		if (pos < 0 || pos >= 4) {
			result = false;
		} else {
			mDecoders[pos].setLogin(login);
		}
		return result;
	}
	/**
	 * Set a position as used or unused
	 * @param pos position
	 * @param used true if position is assigned to a user, false otherwise
	 * @return true if position is valid, false otherwise
	 */
	public boolean setUsed(int pos, boolean used) {
		boolean result = true;
		if (pos < 0 || pos >= 4) {
			result = false;
		} else {
			// A slot at or above mMaxVideos is always stored as unused.
			mDecoders[pos].setUsed(used && pos < mMaxVideos);
		}
		return result;
	}
	/**
	 * Is a position used ?
	 * @param pos position
	 * @return true if position is used, false otherwise
	 */
	public boolean isUsed(int pos) {
		// An out-of-range pos gives false instead of throwing.
		return pos >= 0 && pos < mMaxVideos && mDecoders[pos].isUsed();
	}
	/**
	 * Get the number of used position
	 * @return the number of used position
	 */
	public int getUsedVideoCount() {
		int res = 0;
		for(int i = 0; i < mMaxVideos; ++i) {
			if (mDecoders[i].isUsed()) {
                ++res;
            }
		}
        return res;
	}
	/**
	 * Get the login for a position
	 * @param pos position
	 * @return login for a position or null if none is assigned
	 */
	public String getLoginForPos(int pos) {
		return (pos >= 0 && pos < mMaxVideos) ? mDecoders[pos].getLogin() : null;
	}
    /**
	 * Find the common camera formats (that can be convert to common format)
	 * @return the common format (can be null)
	 */
	public List<Integer> findCommonEncoderCameraFormats() {
    	List<Integer> res = null;
   		if (mParams != null && mEncoderMimeType != null) {
   			res = new ArrayList<Integer>();
   			List<Integer> encoderFormats = getSupportedColorFormats(mEncoderMimeType);
   			List<Integer> cameraFormats = mParams.getSupportedVideoFormats();
        	for(Integer cameraFormat: cameraFormats) {
        		int format = CameraParameters.convertCameraToEncoderFormat(cameraFormat);
        		// 0 means the camera format has no encoder equivalent.
        		if (format != 0) {
        			// encoderFormats is deduplicated, so each camera format is added at most once
        			// per appearance in cameraFormats.
        			for(Integer encoderFormat: encoderFormats) {
        				if (format == encoderFormat) {
    						res.add(cameraFormat);
    					}
        			}
        		}
        	}
        	// An empty match returns null, the same result as missing parameters or mime type.
        	if (res.size() < 1) {
        		res = null;
        	}
        }
    	return res;
    }
}
