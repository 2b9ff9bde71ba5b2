package com.teldetor.mobile;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	// Max photo size
	public static final int MAX_PHOTO_WIDTH = 1280;
	public static final int MAX_PHOTO_HEIGHT = 1280;

	// Video formats
	static final int FORMAT_NONE = 0;
	static final int FORMAT_I420 = 1;
	static final int FORMAT_YV12 = 2;
	static final int FORMAT_NV21 = 3;
	static final int FORMAT_NV12 = 4;
	static final int FORMAT_YUY2 = 5;
	static final int FORMAT_YVYU = 6;
	static final int FORMAT_YUYV = 7;
	static final int FORMAT_UYVY = 8;
	static final int FORMAT_NV16 = 9;
	static final int FORMAT_RGB555 = 10;
	static final int FORMAT_RGB565 = 11;
	static final int FORMAT_RGB = 12;
	static final int FORMAT_BGR = 13;
	static final int FORMAT_RGBA = 14;
	static final int FORMAT_BGRA = 15;
	static final int FORMAT_ABGR = 16;
	static final int FORMAT_ARGB = 17;
	static final int FORMAT_XVID = 18;
	static final int FORMAT_H264 = 19;
	static final int FORMAT_AVC1 = 20;

	private int mWidth;
	private int mHeight;
	private int mFps;
	private int mCameraFormat;
	private int mInputFormat;
	private int mOutputFormat;
	private int mBitRate;
	private int mIFrameInterval;

	private List<Integer> mCameraFormats;
	private List<Size> mVideoSizes;
	private List<Size> mPictureSizes;
	private List<FpsRange> mVideoFpsRanges;

	private static final String[] COLORSPACE_BUGGY_DEVICE_LIST = new String[] {
		"SAMSUNG-SGH-I747",
		"ODROID-U2",
		"GT-I9100",
		"GT-N7000"
	};
	
	// Default
	public CameraParameters() {
		// Defaults to 640x480 at 15 fps, with formats, bitrate and I-frame interval at 0.
		this(640, 480, 15, 0, 0, 0, 0);
	}

	public CameraParameters(int width, int height, int fps, int cameraFormat,
			int ouputFormat, int bitRate, int iFrameInterval) {
		mWidth = width;
		mHeight = height;
		mFps = fps;
		// The cameraFormat argument becomes the input format; mCameraFormat is only set through
		// setCameraFormat.
		mInputFormat = cameraFormat;
		mOutputFormat = ouputFormat;
		mBitRate = bitRate;
		mIFrameInterval = iFrameInterval;
	}

	/**
	 * Get width.
	 * 
	 * @return the width.
	 */
	public int getWidth() {
		return mWidth;
	}

	/**
	 * Set width.
	 * 
	 * @param width the width
	 */
	public void setWidth(int width) {
		this.mWidth = width;
	}

	/**
	 * Get height.
	 * 
	 * @return the height.
	 */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * Set height.
	 * 
	 * @param height the height
	 */
	public void setHeight(int height) {
		this.mHeight = height;
	}

	/**
	 * Get FPS.
	 * 
	 * @return the fps.
	 */
	public int getFps() {
		return mFps;
	}

	/**
	 * Set FPS.
	 * 
	 * @param fps the fps
	 */
	public void setFps(int fps) {
		this.mFps = fps;
	}

	/**
	 * Get camera format.
	 * 
	 * @return the camera format
	 */
	public int getCameraFormat() {
		return mCameraFormat;
	}

	/**
	 * Set camera format.
	 * 
	 * @param format the camera format
	 */
	public void setCameraFormat(int format) {
		this.mCameraFormat = format;
	}
	
	/**
	 * Get input format.
	 * 
	 * @return the input format
	 */
	public int getInputFormat() {
		return mInputFormat;
	}

	/**
	 * Set input format.
	 * 
	 * @param format the input format
	 */
	public void setInputFormat(int format) {
		this.mInputFormat = format;
	}

	/**
	 * Get output format.
	 * 
	 * @return the output format
	 */
	public int getOutputFormat() {
		return mOutputFormat;
	}

	/**
	 * Set output format.
	 * 
	 * @param format the output format
	 */
	public void setOutputFormat(int format) {
		this.mOutputFormat = format;
	}

	/**
	 * Get output bitrate.
	 * 
	 * @return the output bitrate
	 */
	public int getBitRate() {
		return mBitRate;
	}

	/**
	 * Set output bitrate.
	 * 
	 * @param bitRate the output bitrate
	 */
	public void setBitRate(int bitRate) {
		this.mBitRate = bitRate;
	}

	/**
	 * Get I frame interval.
	 * 
	 * @return the I frame interval
	 */
	public int getIFrameInterval() {
		return mIFrameInterval;
	}

	/**
	 * Set I frame interval.
	 * 
	 * @param iFrameInterval the I frame interval
	 */
	public void setIFrameInterval(int iFrameInterval) {
		this.mIFrameInterval = iFrameInterval;
	}

	/**
	 * Get bits number per pixel of the given Video format.
	 * 
	 * @param format the video format
	 * @return number of bits of the pixel format
	 */
	private static int getFormatBitsPerPixel(int format) {
		// Planar and semi-planar 4:2:0 formats average 12 bits, so a 640x480 NV21 frame takes
		// 640*480*12/8 = 460800 bytes. Compressed and unknown formats give 0.
		switch (format) {
			case FORMAT_NV21:
			case FORMAT_NV12:
			case FORMAT_YV12:
			case FORMAT_I420:
				return 12;
			case FORMAT_YVYU:
			case FORMAT_YUY2:
			case FORMAT_YUYV:
			case FORMAT_UYVY:
			case FORMAT_NV16:
			case FORMAT_RGB555:
			case FORMAT_RGB565:
				return 16;
			case FORMAT_BGR:
			case FORMAT_RGB:
				return 24;
			case FORMAT_RGBA:
			case FORMAT_BGRA:
			case FORMAT_ABGR:
			case FORMAT_ARGB:
				return 32;
			default:
				return 0;
		}
	}

	/**
	 * Get bits number per pixel of the current camera format.
	 * 
	 * @return the number of bits per pixel
	 */
	public int getCameraFormatBitsPerPixel() {
		return getFormatBitsPerPixel(mCameraFormat);
	}

	/**
	 * Convert an Android camera format to a Video format.
	 * 
	 * @param cameraFormat the Android camera format
	 * @return the Video format
	 */
	public static int convertCameraToVideoFormat(int cameraFormat) {
		// Android formats with no match here give FORMAT_NONE.
		int format = FORMAT_NONE;

		switch (cameraFormat) {
			case ImageFormat.NV16:
				format = FORMAT_NV16;
				break;
			case ImageFormat.NV21:
				format = FORMAT_NV21;
				break;
			case ImageFormat.RGB_565:
				format = FORMAT_RGB565;
				break;
			case ImageFormat.UNKNOWN:
				format = FORMAT_NONE;
				break;
			case ImageFormat.YUY2:
				format = FORMAT_YUY2;
				break;							
			case ImageFormat.YV12:
				format = FORMAT_YV12;
				break;
		}
		return format;
	}

	/**
	 * Convert an Android camera format to a Video encoder format.
	 * 
	 * @param cameraFormat the Android camera format
	 * @return the Video encoder format
	 */
	public static int convertCameraToEncoderFormat(int cameraFormat) {
		// Only YV12 and NV21 map; any other camera format gives 0.
		int encoderFormat = 0;

		switch (cameraFormat) {
			case ImageFormat.YV12:
				encoderFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
				break;
			case ImageFormat.NV21:
				encoderFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
				break;
		}
		return encoderFormat;
	}

	/**
	 * Convert Video format to Android camera format.
	 * 
	 * @param format the Video format
	 * @return the Android camera format
	 */
	public static int convertVideoToCameraFormat(int format) {
		int cameraFormat = 0;

		switch (format) {
			case FORMAT_NV16:
				cameraFormat = ImageFormat.NV16;
				break;
			case FORMAT_NV21:
				cameraFormat = ImageFormat.NV21;
				break;
			case FORMAT_RGB565:
				cameraFormat = ImageFormat.RGB_565;
				break;
			case FORMAT_YUY2:
				cameraFormat = ImageFormat.YUY2;
				break;							
			case FORMAT_YV12:
				cameraFormat = ImageFormat.YV12;
				break;
		}
		return cameraFormat;
	}	

	/**
	 * Convert a Video encoder format to Video format.
	 * 
	 * @param encoderFormat the Video encoder format
	 * @return the Video format
	 */
	public static int convertEncoderToVideoFormat(int encoderFormat) {
		int videoFormat = 0;

		switch (encoderFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				videoFormat = FORMAT_YV12;
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				videoFormat = FORMAT_NV21;
				break;
			// Vendor specific formats
			case 0x7F000001:
			case 0x7F000002:
			case 0x7F000003:
			case 0x7FC00002:
				videoFormat = FORMAT_NV12;
				break;						
		}

		return videoFormat;
	}

	/**
	 * Convert a Video encoder format to Android camera format.
	 * 
	 * @param encoderFormat the Video encoder format
	 * @return the Android camera format
	 */
	public static int convertEncoderToCameraFormat(int encoderFormat) {
		int cameraFormat = 0;

		// Only the two standard YUV 4:2:0 codes map back; vendor codes give 0.
		switch (encoderFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				cameraFormat = ImageFormat.YV12;
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				cameraFormat = ImageFormat.NV21;
				break;			
		}

		return cameraFormat;
	}

	/**
	 * Convert Video format to Video encoder format.
	 * 
	 * @param format the Video format
	 * @return the Video encoder format
	 */
	public static int convertVideoToEncoderFormat(int format) {
		int encoderFormat = 0;

		switch (format) {
			case FORMAT_YV12:
				encoderFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
				break;
			case FORMAT_NV21:
				encoderFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
				break;						
		}

		return encoderFormat;
	}

	/**
	 * Set the list of supported Video camera formats.
	 * 
	 * @param cameraFormats the list of Android camera formats
	 * @return true on success
	 */
	public boolean setSupportedVideoCameraFormats(List<Integer> cameraFormats) {
		if (cameraFormats != null) {
			mCameraFormats = new ArrayList<Integer>();
			boolean buggyDevice = false;
			
			// Model names must match Build.MODEL exactly, case included; on those models YV12 is
			// never offered.
			for (String buggyModel : COLORSPACE_BUGGY_DEVICE_LIST) {
				if (buggyModel.contentEquals(Build.MODEL))
					buggyDevice = true;
			}
			
			// The order of these loops sets preference: YV12, then YUY2, NV21 and NV16. Other
			// formats are dropped, duplicates in the input are kept, and false is returned when
			// nothing usable remains.
			if (!buggyDevice) {
				for (Integer format : cameraFormats) {
					if (format == ImageFormat.YV12)
						mCameraFormats.add(format);
				}
			}
			
			for (Integer format : cameraFormats) {
				if (format == ImageFormat.YUY2) {
					mCameraFormats.add(format);
				}
			}

			for (Integer format : cameraFormats) {
				if (format == ImageFormat.NV21) {
					mCameraFormats.add(format);
				}
			}				
			for (Integer format : cameraFormats) {
				if (format == ImageFormat.NV16) {
					mCameraFormats.add(format);
				}
			}	

			return mCameraFormats.size() > 0;
		}
		return false;
	}

	/**
	 * Set the list of supported camera video sizes.
	 * 
	 * @param sizes the list of supported camera video sizes
	 * @return true on success
	 */
	public boolean setSupportedVideoSizes(List<Camera.Size> sizes) {
		if (sizes != null) {
			// The list is ordered by preference and may hold duplicates. For 640x480 it checks the
			// camera for 640x480, 320x240 and 1280x960, then always adds 640x480, 1280x960 and
			// 320x240, which the camera may not support.
			mVideoSizes = new ArrayList<Size>();

			// Add exact preview resolution
			for (Camera.Size size : sizes) {
				if ((size.width == mWidth) && (size.height == mHeight)) {
					mVideoSizes.add(new Size(size));
					break;
				}
			}

			// Add half preview resolution
			for (Camera.Size size : sizes) {
				if (((size.width << 1) == mWidth)
						&& ((size.height << 1) == mHeight)) {
					mVideoSizes.add(new Size(size));
					break;
				}
			}

			// Add double preview resolution
			for (Camera.Size size : sizes) {
				// The shift rounds down, so a camera size 1281 wide also counts as double of 640.
				if (((size.width >> 1) == mWidth)
						&& ((size.height >> 1) == mHeight)) {
					mVideoSizes.add(new Size(size));
					break;
				}
			}

			// Add preview resolution
			mVideoSizes.add(new Size(mWidth, mHeight));

			// Add double preview resolution
			mVideoSizes.add(new Size(mWidth << 1, mHeight << 1));

			// Add half preview resolution
			mVideoSizes.add(new Size(mWidth >> 1, mHeight >> 1));

			// Add smallest size with same ratio
			Camera.Size smallerSize = null;
			// Ratios are compared as exact floats; 1280x720 and 640x360 give the same quotient.
			// Only width decides which size is smaller.
			float initialRatio = getRatio(mWidth, mHeight);
			
			for (Camera.Size size : sizes) {
				if (getRatio(size.width, size.height) == initialRatio) {
					if (smallerSize == null)
						smallerSize = size;
					else if (size.width < smallerSize.width)
						smallerSize = size;
				}						
			}
			
			if (smallerSize != null)
				mVideoSizes.add(new Size(smallerSize));

			// Add smallest possible size by default
			{
				// Starting from the same-ratio size, the result is never wider than it.
				Camera.Size smallestSize = smallerSize;
				for (Camera.Size size : sizes) {
					if (smallestSize == null)
						smallestSize = size;
					else if (size.width < smallestSize.width)
						smallestSize = size;
				}
				mVideoSizes.add(new Size(smallestSize));
			}

			return true;
		}
		return false;
	}

	/**
	 * Set the list of supported camera picture sizes.
	 * 
	 * @param sizes the list of supported camera picture sizes
	 * @return true on success
	 */
	public boolean setSupportedPictureSizes(List<Camera.Size> sizes) {
		if (sizes != null) {
			mPictureSizes = new ArrayList<Size>();	

			Size biggerSize = null;

			// Sizes of at least 1280 in both dimensions are kept. The fallback is replaced only
			// when both width and height are larger, so 1280x720 does not replace 1024x768.
			for (Camera.Size size : sizes) {
				// Keep sizes at least as big as the max photo size
				if ((size.width >= MAX_PHOTO_WIDTH)
						&& (size.height >= MAX_PHOTO_HEIGHT))
					mPictureSizes.add(new Size(size));
				else if ((biggerSize == null)
						|| ((size.width > biggerSize.width) 
								&& (size.height > biggerSize.height))) {
					biggerSize = new Size(size);
				}
			}

			// Use the biggest supported size if none match requirements
			if ((mPictureSizes.size() < 1) && (biggerSize != null)) {
				mPictureSizes.add(biggerSize);
			}
			// Otherwise, sort the sizes 
			else {
				// Ascending by width, then height, so the first entry is the smallest qualifying
				// size.
				Collections.sort(mPictureSizes);
			}

			return mPictureSizes.size() > 0;
		}
		return false;
	}

	/**
	 * @return the supported video sizes.
	 */
	public List<Size> getSupportedVideoSizes() {
		return mVideoSizes;
	}

	/**
	 * @return the supported picture sizes.
	 */
	public List<Size> getSupportedPictureSizes() {
		return mPictureSizes;
	}

	/**
	 * @return fps ranges supported by the camera
	 */
	public List<FpsRange> getSupportedVideoFpsRanges() {
		return mVideoFpsRanges;
	}

	/**
	 * @return camera formats supported by the camera.
	 */
	public List<Integer> getSupportedVideoFormats() {
		return mCameraFormats;
	}
	
	/**
	 * Set the list of supported camera video FPS ranges.
	 * 
	 * @param fpsRanges the list of supported camera video FPS ranges
	 * @return true on success
	 */
	public boolean setSupportedVideoFpsRanges(List<FpsRange> fpsRanges) {
		if (fpsRanges != null) {
			// Camera FPS ranges are in thousandths of a frame per second: 15 fps becomes 15000.
			int requestedFpsMin = 1000 * mFps;

			// Work on a copy so the caller's list is left intact.
			List<FpsRange> fpsRangesCopy = new ArrayList<FpsRange>();
			fpsRangesCopy.addAll(fpsRanges);

			mVideoFpsRanges = new ArrayList<FpsRange>();

			int setupFpsRangeList = 0;
			for (int i = 0, len = fpsRangesCopy.size(); i < len; ++i) {
				if (fpsRangesCopy.get(i).min >= requestedFpsMin)
					setupFpsRangeList++;
			}

			// First pass: ranges whose minimum reaches the requested rate, widest (max minus min)
			// first; on ties the earlier range wins.
			while (mVideoFpsRanges.size() < setupFpsRangeList) {
				FpsRange maxFpsRange = null;

				for (int i = 0, len = fpsRangesCopy.size(); i < len; ++i) {
					FpsRange fpsRange = fpsRangesCopy.get(i);

					if ((fpsRange.min >= requestedFpsMin)
							&& ((maxFpsRange == null) || (fpsRange.getDistance() > maxFpsRange.getDistance()))) {
						maxFpsRange = fpsRange;
					}
				}

				// remove uses equals, so the first range with the same min and max is taken out.
				fpsRangesCopy.remove(maxFpsRange);
				mVideoFpsRanges.add(maxFpsRange);
			}

			// The second pass appends the ranges that did not qualify, widest first, until all of
			// them are in the result.
			setupFpsRangeList += fpsRangesCopy.size();

			while (mVideoFpsRanges.size() < setupFpsRangeList) {
				FpsRange maxFpsRange = null;

				for (int i = 0, len = fpsRangesCopy.size(); i < len; ++i) {
					FpsRange fpsRange = fpsRangesCopy.get(i);

					if ((maxFpsRange == null) || (fpsRange.getDistance() > maxFpsRange.getDistance())) {
						maxFpsRange = fpsRange;
					}
				}

				fpsRangesCopy.remove(maxFpsRange);
				mVideoFpsRanges.add(maxFpsRange);
			}

			return mVideoFpsRanges.size() > 0;
		}
		return false;
	}

	/**
	 * Class that encapsulates Video/Picture size information.
	 * 
	 */
	static class Size implements Comparable<Size>, Serializable {
		final int width;
		final int height;

		public Size(int w, int h) {
			width = w;
			height = h;
		}

		public Size(Camera.Size s) {
			width = s.width;
			height = s.height;
		}

		@Override
		public String toString() {
			return String.valueOf(width) 
					+ "x" 
					+ String.valueOf(height);
		}

		@Override
		public int compareTo(Size another) {
			// Orders by width, then height; 0 only when both match.
			int result = -1;
			if (width == another.width) {
				if (height == another.height) {
					result = 0;
				} else if (height >= another.height) {
					result = 1;
				}
			} else if (width >= another.width) {
				result = 1;
			}
			return result;
		}

		@Override
		public boolean equals(Object another) {
			if ((another == null) || !(another instanceof Size))
				return false;

			Size size = (Size) another;
			return (width == size.width) && (height == size.height);
		}
	}

	// Helpers
	public static float getRatio(int width, int height) {
		// Float division: a zero height gives infinity or NaN instead of an exception.
		return (float)width / (float)height;
	}
	
	/**
	 * Class that encapsulates FPS range information of a Video stream.
	 * 
	 */
	static class FpsRange implements Comparable<FpsRange>, Serializable {
		final int min;
		final int max;

		/**
		 * Create a FPS range with a minimum and maximum of the same value.
		 *  
		 * @param fps a FPS value
		 */
		public FpsRange(int fps) {
			super();

			// Scaled like camera ranges: 15 becomes 15000 to 15000.
			min = fps * 1000;
			max = fps * 1000;
		}

		/**
		 * Create a FPS range with a minimum and maximum of a two values range.
		 *  
		 * @param range a FPS range
		 */
		public FpsRange(int range[]) {
			super();

			// Values are taken as already scaled by 1000; only the first two elements are read.
			min = range[0];
			max = range[1];
		}

		/**
		 * Get the distance between min and max values of the FPS range.
		 * 
		 * @return the distance between min and max values
		 */
		public int getDistance() {
			return max - min;
		}

		@Override
		public String toString() {
			// Integer division drops fractions: 7500 prints as 7.
			return String.valueOf(min / 1000) 
					+ "-" 
					+ String.valueOf(max / 1000);
		}

		@Override
		public int compareTo(FpsRange another) {
			// Orders by minimum, then maximum; 0 only when both match.
			int result = -1;
			if (min == another.min) {
				if (max == another.max) {
					result = 0;
				} else if (max >= another.max) {
					result = 1;
				}
			} else if (min >= another.min) {
				result = 1;
			}
			return result;
		}
		
		@Override
		public boolean equals(Object another) {
			if ((another == null) || !(another instanceof FpsRange))
				return false;

			FpsRange fpsRange = (FpsRange) another;
			return (min == fpsRange.min) && (max == fpsRange.max);
		}
	}
}
