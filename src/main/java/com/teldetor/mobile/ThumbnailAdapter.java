/*
 * Binds a list of thumbnail items to image rows and loads missing bitmaps in the background.
 * getView reuses or inflates a row, tags it with its item, and shows either the loaded bitmap or
 * the default drawable. An item without a bitmap is handed once to a single background thread that
 * every adapter shares. When loadBitmap reports success, that thread posts
 * PhotosDialog.ACTION_UPDATE_ITEM with the item's index to the handler, which runs on its own
 * looper; redrawing the row is left to whoever handles that message.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows inflated from a layout whose root is an ImageView, each tagged with its item. Thumbnails
 * load one at a time off the UI thread; each loaded one is announced to the handler with
 * PhotosDialog.ACTION_UPDATE_ITEM and the item's "index".
 */
public class ThumbnailAdapter extends BaseAdapter {
    /**
     * Static and single-threaded, so bitmaps from all adapters load one after another, in the
     * order getView queued them.
     */
    private static final ExecutorService sLoader = Executors.newSingleThreadExecutor();

    private final LayoutInflater mInflater;
    private final Handler mHandler;
    private final ArrayList<? extends ThumbnailItem> mItems;
    private final int mLayout;
    /**
     * Items already queued for loading, touched only from getView on the UI thread. Nothing here
     * removes an entry, so this adapter queues each item at most once.
     */
    private final Set<ThumbnailItem> mLoading = new HashSet<ThumbnailItem>();

    public ThumbnailAdapter(Context context, Handler handler, ArrayList<? extends ThumbnailItem> items, int layout) {
        mInflater = LayoutInflater.from(context);
        mHandler = handler;
        // The list is held by reference, so changes the caller makes show up in getCount and
        // getItem.
        mItems = items;
        mLayout = layout;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids follow positions rather than items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout's root must be an ImageView or the cast throws. A recycled row is reused as
        // it is and is only re-tagged and redrawn below.
        ImageView view = (ImageView) (convertView != null ? convertView : mInflater.inflate(mLayout, parent, false));
        final ThumbnailItem item = mItems.get(position);
        view.setTag(item);
        item.updateView(view);
        // Because of the short-circuit, an item that already has a bitmap never enters mLoading.
        // add returns false for an item already queued, so scrolling it back into view does not
        // queue it again.
        if (item.mThumb == null && mLoading.add(item)) {
            sLoader.execute(new Runnable() {
                @Override
                public void run() {
                    // This runs on the loader thread, and nothing is posted when loadBitmap
                    // returns false. The bundle carries item.index, not the position this row was
                    // bound at.
                    if (item.loadBitmap()) {
                        Message msg = mHandler.obtainMessage(PhotosDialog.ACTION_UPDATE_ITEM);
                        Bundle data = new Bundle();
                        data.putInt("index", item.index);
                        msg.setData(data);
                        mHandler.sendMessage(msg);
                    }
                }
            });
        }
        return view;
    }
}
