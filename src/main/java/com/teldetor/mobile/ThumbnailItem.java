package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * One row of a ThumbnailAdapter. loadBitmap runs off the UI thread and fills mThumb; updateView
 * shows it, or the default drawable until it is loaded.
 */
public abstract class ThumbnailItem {
    /**
     * Position of the item in its adapter, sent back to the handler once the thumbnail is loaded.
     */
    protected int index;
    protected Bitmap mThumb;

    protected abstract boolean loadBitmap();

    protected abstract BitmapDrawable getDefaultDrawable();

    public void updateView(ImageView view) {
        if (view == null)
            return;
        if (mThumb != null)
            view.setImageBitmap(mThumb);
        else
            view.setImageDrawable(getDefaultDrawable());
    }
}
