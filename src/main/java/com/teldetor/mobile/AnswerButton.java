/*
 * Image button that adds two custom drawable states, one for whether a call can be made and one
 * for whether it has been called. A state-based drawable can then change its look to match.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AnswerButton extends ImageButton {

	private static final int[] CANCALL_STATE_SET = { R.attr.state_online };
	private static final int[] CALLED_STATE_SET = { R.attr.state_called };
	
	private boolean mCanCall = false;
	private boolean mIsCalled = false;
			
    public AnswerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each setter calls refreshDrawableState so that onCreateDrawableState runs again and the
     * drawable picks up the new flag.
     */
    public void setCanCall(boolean call) {
    	mCanCall = call;
    	refreshDrawableState();
    }
    
    public boolean canCall() {
    	return mCanCall;
    }
    
    public void setCalled(boolean called) {
    	mIsCalled = called;
    	refreshDrawableState();
    }
    
    public boolean isCalled() { 
    	return mIsCalled;
    }
    
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves two extra slots, one for each custom state, because mergeDrawableStates writes
        // into the free space of this array and both states may be merged at once.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if(mCanCall) {
        	mergeDrawableStates(drawableState, CANCALL_STATE_SET);
        }
        if(mIsCalled) {
        	mergeDrawableStates(drawableState, CALLED_STATE_SET);
        }
        return drawableState;
    }
}
