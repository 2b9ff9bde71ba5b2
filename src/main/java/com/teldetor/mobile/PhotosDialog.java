/*
 * Shows a full-screen dialog with a list of photo thumbnails and a large view of one selected
 * photo. updatePhotos turns each file from Log.listPhotos into a PhotosItem numbered by its
 * position and wraps them in a ThumbnailAdapter that shares this dialog's Handler.
 * ACTION_UPDATE_ITEM messages sent to that Handler carry an "index" and make handleMessage refresh
 * that row's image. Tapping a thumbnail reloads its file and decodes it at full resolution into
 * the main view. Back presses and outside touches are disabled, so the cross button is the way
 * out.
 */
package com.teldetor.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class PhotosDialog extends AlertDialog implements android.os.Handler.Callback, AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Built with this dialog as its Callback, so messages posted by the adapter end up in
	 * handleMessage on the constructing thread's looper.
	 */
	private Handler mHandler = new Handler(this);
    
    /**
     * Message code that handleMessage matches against msg.what.
     */
    public static int ACTION_UPDATE_ITEM = 1;

    private ImageView mImageView;
    private ListView mThumbnailsView;
    private ImageButton mCrossButton;
    
    private ThumbnailAdapter mAdapter;
    
    public PhotosDialog(Context context) {
		super(context);
		// Both settings together leave the cross button's cancel() as the way to close the dialog.
		this.setCanceledOnTouchOutside(false);
		setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_photos, null);
        setView(view);

		mImageView = (ImageView)view.findViewById(R.id.main_photo);
		mThumbnailsView = (ListView)view.findViewById(R.id.thumbnails);
		mThumbnailsView.setOnItemClickListener(this);
           
		mCrossButton = (ImageButton)view.findViewById(R.id.cross);
		// The cross button may be absent from the layout, in which case no click listener is set.
		if (mCrossButton != null)
			mCrossButton.setOnClickListener(this);
		
        updatePhotos();
    }
    
    @Override
    public void show() {
    	super.show();
    	Window window = getWindow();
    	// The window is stretched to fill the screen each time the dialog is shown.
    	window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
    
	// The user selected a photo from the thumbnail list
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		displayPhoto(index);
	}	
    
	private void scrollListViewToBottom() {
	    // Posting defers the scroll until the list has processed the adapter just set, then moves
	    // it to the last row, getCount()-1.
	    mThumbnailsView.post(new Runnable() {
	        @Override
	        public void run() {
	        	mThumbnailsView.smoothScrollToPosition(mAdapter.getCount()-1);
	        }
	    });
	}

	/**
	 * Returns false and leaves the current adapter untouched when no file list is available.
	 * Otherwise it builds a fresh adapter, so items from an earlier call are dropped.
	 */
	public boolean updatePhotos() {
		File[] files = Log.listPhotos();
		if (files == null)
			return false;
		ArrayList<PhotosItem> items = new ArrayList<PhotosItem>();
		int i=0;
		for (File file: files)
			items.add(new PhotosItem(getContext(), i++, file.getAbsolutePath()));
		mAdapter = new ThumbnailAdapter(getContext(), mHandler, items, R.layout.photos_item);
		mThumbnailsView.setAdapter(mAdapter);
		
		// With no photo saved yet, there is nothing to show.
		if (!items.isEmpty()) {
			// The first photo goes into the large view while the list is scrolled to its last row.
			displayPhoto(0);
			scrollListViewToBottom();
		}
		return true;
	}
	
	/**
	 * The file is re-read into the item's buffer on every call and decoded with sample size 1, so
	 * the image is full size. If the read fails, the large view keeps its previous image.
	 */
	public void displayPhoto(int index) {
		PhotosItem item = (PhotosItem)mAdapter.getItem(index);
		if (item.updateBuffer())
			mImageView.setImageBitmap(item.decodeBitmap(1));
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == ACTION_UPDATE_ITEM) {
			int index = msg.getData().getInt("index");
			PhotosItem item = (PhotosItem)mThumbnailsView.getItemAtPosition(index);
			// Rows are found by their tag being the item itself, so only a row currently in the
			// list's view tree is found.
			ImageView view = (ImageView)mThumbnailsView.findViewWithTag(item);
			if (item != null)
				item.updateView(view);
		}
		// Every message is reported as handled, including codes other than ACTION_UPDATE_ITEM.
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view == mCrossButton)
			cancel();
	}
}
