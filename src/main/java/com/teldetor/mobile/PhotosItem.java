/*
 * Represents one photo file as a list entry and produces both a thumbnail and a bounded full
 * bitmap from it. updateBuffer reads the whole file into mBuffer, which updateSrcSize and
 * decodeBitmap then read, so it must succeed first. updateSrcSize records the pixel size once into
 * bitmapSize and thumbnailSize. The two ...DstSize methods choose a target size and a power-of-two
 * sample scale, and updateBitmap/updateThumbnail decode at that scale and then rescale exactly.
 * loadBitmap chains these through createThumbnail, and reset releases the bitmaps and clears every
 * cached size.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotosItem extends ThumbnailItem {
    
    public Bitmap thumbnail;
    public Size bitmapSize;
    public Size cachedBitmapSize;
	public Size thumbnailSize;

	private final String mFilename;
	private byte[] mBuffer;
	private Bitmap mBitmap;

	/**
	 * Holds a source pixel size plus a computed target. dstWidth/dstHeight of -1 and dstScale of 0
	 * mean no target has been computed, which is the state resetSize restores.
	 */
	public class Size {
		int srcWidth;
		int srcHeight;

		int dstWidth = -1;
		int dstHeight = -1;
		int dstScale = 0;
		boolean fitToScreen = false;
	}

	static final int THUMBNAIL_WIDTH = 128;
	/**
	 * Static and shared by all items; each constructor overwrites it with 128 times the display
	 * density, e.g. density 2.0 gives 256.
	 */
	static int sThumbnailRescaledWidth = THUMBNAIL_WIDTH;
	
	/**
	 * The sample-scale searches never halve a dimension below this, nor below the requested
	 * target.
	 */
	static final int MIN_SCALED_SIZE = 256;
	
	public PhotosItem(Context context, int index, String filename) {
		float density = context.getResources().getDisplayMetrics().density;
		sThumbnailRescaledWidth = (int)(THUMBNAIL_WIDTH * density);
		this.index = index;
		mFilename = filename;
	}
	
	@Override
	protected boolean loadBitmap() {
		// mThumb and index belong to the base class; success means a thumbnail was built.
		mThumb = createThumbnail();
		return mThumb != null;
	}

	@Override
	protected BitmapDrawable getDefaultDrawable() {
		return null;
	}
	
	 static boolean loadFileToBuffer(File file, byte[] buffer) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// Any open or read exception is printed and turns into false; close failures are
			// ignored.
			fis.read(buffer);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}
	
	protected boolean updateBuffer() {
		File file = new File(mFilename);
		if (file.exists()) {
			byte[] buffer = new byte[(int)file.length()];
        	if (!loadFileToBuffer(file, buffer))
        		buffer = null;
			if (buffer != null) {
				mBuffer = buffer;
				Log.d("Loaded buffer for " + mFilename);
				return true;
			}
		}
		return false;
	}

	/**
	 * A source already at the rescaled width is returned as a mutable copy, defaulting to RGB_565
	 * when the config is unknown, and stays usable. Otherwise it is scaled to that width with the
	 * aspect kept (128x96 becomes 256x192 at width 256) and the source is recycled, so the caller
	 * must not use it afterwards.
	 */
	static Bitmap resizeThumbnail(Bitmap src) {
		if (src != null && src.getWidth() != 0 && src.getHeight() != 0) {
			Bitmap.Config config = src.getConfig();
			if (src.getWidth() == sThumbnailRescaledWidth) {
				if (config == null)
					config = Bitmap.Config.RGB_565;
				return src.copy(config, true);
			} else {
				Bitmap newBitmap = Bitmap.createScaledBitmap(src, sThumbnailRescaledWidth, sThumbnailRescaledWidth * src.getHeight() / src.getWidth(), true);
				if (src != newBitmap)
					src.recycle();
				return newBitmap;
			}
		}
		return null;
	}

	public Bitmap createThumbnail() {
		// The file is re-read first, then the thumbnail is decoded only if none is cached; a
		// recycled cached thumbnail yields null.
		if (updateBuffer() && updateThumbnail() && thumbnail != null && !thumbnail.isRecycled())
			return resizeThumbnail(thumbnail);
		else
			return null;
	}

	/**
	 * Only mFilename survives, so the next update re-reads sizes from a freshly loaded buffer.
	 */
	public void reset() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (thumbnail != null) {
			thumbnail.recycle();
			thumbnail = null;
		}
		mBuffer = null;
		bitmapSize = null;
		cachedBitmapSize = null;
		thumbnailSize = null;
	}
	
    /**
     * scale is BitmapFactory's inSampleSize, so 4 gives about a quarter of each dimension. Returns
     * null with no buffer, on undecodable data, or after logging an OutOfMemoryError.
     */
    public Bitmap decodeBitmap(int scale)
    {
    	Bitmap bitmap = null;
    	if (mBuffer != null) {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inSampleSize = scale;
	        options.inScaled = false;
	        options.inDither = false;
	        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try
			{
				bitmap = BitmapFactory.decodeByteArray(mBuffer, 0, mBuffer.length, options);
			}
			catch (OutOfMemoryError e)
			{
				Log.e("OutOfMemory while decoding bitmap " + mFilename + ": " + e.toString());
			}
    	}
        return bitmap;
    }        

    /**
     * Doubles the scale while halving width stays at or above max(dstWidth, 256). Width 3000 with
     * target 128 halves to 1500, 750 and 375, and stops there since 187 is below 256, so it
     * returns 8.
     */
    public static int findNearestPowerOfTwoScale(int width, int dstWidth) {
    	int scale = 1;
    	while (width / 2 >= Math.max(dstWidth, MIN_SCALED_SIZE))
    	{
    		scale *= 2;
    		width /= 2;
    	}
    	return scale;
    }
    
    /**
     * A negative bound -n leaves that axis unbounded and divides the source dimension by n first,
     * e.g. a width bound of -2 halves srcWidth. With both axes unbounded the target is the divided
     * source size and dstScale stays 0.
     */
    public void updateBitmapDstSize(int boundWidth, int boundHeight) {
		if (bitmapSize != null) {
	    	int dx = 1, dy = 1;
	    	if (boundWidth < 1) {
		    	dx = -boundWidth;
	    		boundWidth = -1;
	    	}
	    	if (boundHeight < 1) {
		    	dy = -boundHeight;
	    		boundHeight = -1;
	    	}

	    	int srcWidth = bitmapSize.srcWidth / dx;
	    	int srcHeight = bitmapSize.srcHeight / dy;

			int dstWidth = boundWidth;
			int dstHeight = boundHeight;
	    	int dstScale = 0;
			boolean fitToScreen = true;
			
			if (boundWidth == -1 && boundHeight == -1) {
				dstWidth = srcWidth;
				dstHeight = srcHeight;
			}
			else if (boundWidth == -1)
			{
				// fit height
				if (dstScale < 1)
					dstScale = findNearestPowerOfTwoScale(srcHeight, boundHeight);
				if (!fitToScreen && srcHeight < boundHeight) {
					dstWidth = srcWidth;
					dstHeight = srcHeight;
				} else {
					// Fit height: 4000x3000 with height bound 600 gives width 600*4000/3000 = 800
					// and, from the search above, scale 4.
					dstWidth = dstHeight * srcWidth / srcHeight;
				}
			}
			else if (boundHeight == -1)
			{
				// fit width
				if (dstScale < 1)
					dstScale = findNearestPowerOfTwoScale(srcWidth, boundWidth);
				if (!fitToScreen && srcWidth < boundWidth) {
					dstWidth = srcWidth;
					dstHeight = srcHeight;
				} else {
					dstHeight = dstWidth * srcHeight / srcWidth;
				}
			}
			else
			{
				// fit screen
		    	if (dstScale < 1)
		    	{
		    		dstScale = 1;
		        	int w = srcWidth;
		        	int h = srcHeight;
		        	// Halving stops as soon as either side would drop below its bound or 256. For
		        	// 4000x3000 in 1080x1920 the height test fails at once, so the scale is 1.
		        	while (w / 2 >= Math.max(boundWidth, MIN_SCALED_SIZE) && h / 2 >= Math.max(boundHeight, MIN_SCALED_SIZE))
		        	{
		        		dstScale *= 2;
		        		w /= 2;
		        		h /= 2;
		        	}
		    	}
		    	// Continuing that example: 1080*3000/4000 = 810 fits under 1920, so the target is
		    	// 1080x810. A taller result would instead be fixed to the height bound.
		    	int height = boundWidth * srcHeight / srcWidth;
		    	if (height > boundHeight) {
					dstHeight = boundHeight;
		    		dstWidth = dstHeight * srcWidth / srcHeight;
		    	}
		    	else
		    	{
		    		dstWidth = boundWidth;
		    		dstHeight = height;
		    	}
			}

			// Results are written into the shared bitmapSize; updateBitmap holds its lock around
			// this call.
			bitmapSize.dstWidth = dstWidth;
			bitmapSize.dstHeight = dstHeight;
			bitmapSize.dstScale = dstScale;
			bitmapSize.fitToScreen = fitToScreen;
		}
	}

    /**
     * Computes only when no target exists yet, using the fixed 128-pixel width, not the
     * density-scaled one. 4000x3000 gets scale 8 and height 96, so it decodes to 500x375 and is
     * scaled to 128x96.
     */
    public void updateThumbnailDstSize() {
    	if (thumbnailSize.dstHeight <= 0)
    	{
    		thumbnailSize.dstWidth = THUMBNAIL_WIDTH;
    		thumbnailSize.dstScale = findNearestPowerOfTwoScale(thumbnailSize.srcWidth, thumbnailSize.dstWidth);
    		thumbnailSize.dstHeight = thumbnailSize.dstWidth * thumbnailSize.srcHeight / thumbnailSize.srcWidth;
    	}
    }
	
	public boolean updateBitmap(int boundWidth, int boundHeight) {
		if (!updateSrcSize())
			return false;

		// Locking bitmapSize keeps resetSize from changing the target between computing it and
		// decoding.
		synchronized (bitmapSize)
		{
			updateBitmapDstSize(boundWidth, boundHeight);
			
			Bitmap bitmap = decodeBitmap(bitmapSize.dstScale);
			if (bitmap == null)
				return false;

			// When the sampled decode already has the exact target size it is kept as is, with no
			// second scaling pass.
			if (bitmapSize.srcWidth == bitmapSize.dstWidth * bitmapSize.dstScale && bitmapSize.srcHeight == bitmapSize.dstHeight * bitmapSize.dstScale) {
				mBitmap = bitmap;
				// cachedBitmapSize is the same object as bitmapSize, so a later resetSize also
				// changes it.
				cachedBitmapSize = bitmapSize;
				return true;
			}
			boolean result = false;
			try {
				mBitmap = Bitmap.createScaledBitmap(bitmap, bitmapSize.dstWidth, bitmapSize.dstHeight, true);
				cachedBitmapSize = bitmapSize;
				result = true;
			} catch (OutOfMemoryError e) {
				Log.e("Out of memory while creating scaled bitmap");
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Exception: " + e);
				e.printStackTrace();
			}
			// The decoded bitmap is recycled unless it became mBitmap; if scaling threw, mBitmap
			// keeps its previous value.
			if (mBitmap != bitmap)
				bitmap.recycle();
			return result;
		}
	}

	/**
	 * The thumbnail is built once and reused until reset clears it.
	 */
	public boolean updateThumbnail() {
		if (thumbnail == null) {
	    	if (!updateSrcSize())
	    		return false;

    		updateThumbnailDstSize();
    		
    		Bitmap bitmap = decodeBitmap(thumbnailSize.dstScale);
    		if (bitmap == null)
    			return false;

			if (thumbnailSize.srcWidth == thumbnailSize.dstWidth * thumbnailSize.dstScale && thumbnailSize.srcHeight == thumbnailSize.dstHeight * thumbnailSize.dstScale) {
				thumbnail = bitmap;
	    		return true;
			}
			boolean result = false;
			try {
				thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailSize.dstWidth, thumbnailSize.dstHeight, true);
	    		result = true;
			} catch (OutOfMemoryError e) {
				Log.e("Out of memory while creating scaled bitmap");
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Exception: " + e);
				e.printStackTrace();
			}
			if (bitmap != thumbnail)
				bitmap.recycle();
			return result;
		}
		return true;
	}
	
	public boolean updateSrcSize() {
		if (bitmapSize == null) {
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	// Decoding bounds only reads the dimensions without allocating pixels. With no buffer
	    	// loaded, the null access is caught and false is returned.
	    	options.inJustDecodeBounds = true;
	    	options.inScaled = false;
	    	try
	    	{
	    		BitmapFactory.decodeByteArray(mBuffer, 0, mBuffer.length, options);
	    	}
	    	catch (Exception e)
	    	{
				Log.e("Exception while reading size of " + mFilename + ": " + e.toString());
				return false;
	    	}

	    	bitmapSize = new Size();
			bitmapSize.srcWidth = options.outWidth;
			bitmapSize.srcHeight = options.outHeight;

	    	// Both Size objects start from the same source dimensions but keep separate targets.
	    	thumbnailSize = new Size();
			thumbnailSize.srcWidth = options.outWidth;
			thumbnailSize.srcHeight = options.outHeight;
		}
		return true;
	}
	
	/**
	 * Only the full-bitmap target is cleared, so the next updateBitmap recomputes it while the
	 * thumbnail target stays.
	 */
	public void resetSize() {
		if (bitmapSize != null) {
			synchronized (bitmapSize)
			{
				bitmapSize.dstWidth = -1;
				bitmapSize.dstHeight = -1;
				bitmapSize.dstScale = 0;
				bitmapSize.fitToScreen = false;
			}
		}
	}
}
