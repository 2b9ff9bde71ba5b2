package com.teldetor.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Camera photo button with a waiting state.
 * 
 */
public class CameraPhotoButton extends ImageButton {
	// Waiting state
	private static final int[] WAITING_STATE_SET = { R.attr.state_waiting };
	/**
	 * While true, onCreateDrawableState adds state_waiting into the one extra slot it reserves.
	 */
	private boolean mWaiting = false;

	public CameraPhotoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Set waiting or not.
	 * 
	 * @param waiting
	 *            true if waiting
	 */
	public void setWaiting(boolean waiting) {
		mWaiting = waiting;
		// Makes the view rebuild its drawable state so state-based drawables show the change.
		refreshDrawableState();
	}

	/**
	 * Waiting or not.
	 * 
	 * @return true if waiting
	 */
	public boolean hasWaiting() {
		return mWaiting;
	}

	/**
	 * @see android.view.View#onCreateDrawableState(int)
	 */
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Add custom state to possible existing states
		final int[] drawableState = super
				.onCreateDrawableState(extraSpace + 1);

		// Set waiting state
		if (mWaiting)
			mergeDrawableStates(drawableState, WAITING_STATE_SET);

		return drawableState;
	}
}
