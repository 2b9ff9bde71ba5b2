/*
 * A ViewGroup that lays out its single child at a set width-to-height ratio, centred within its
 * own bounds. With fit-to-width, the child spans the full width, gets a height of width / ratio,
 * and has equal top and bottom margins. Otherwise it spans the full height, gets a width of height
 * * ratio, and has equal left and right margins. The remaining fields only hold flags and a
 * rectangle for callers, and onLayout does not read them.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CroppedView extends ViewGroup {
    /**
     * Width divided by height of the content, for example 16/9.
     */
    private float mVideoRatio = 1.0f;
    private boolean mFitToWidth = true;
    private Rect mOriginalRect;
    private boolean mVisible = true;
    private boolean mFullscreen = false;
    private boolean mManually = false;

    public CroppedView(Context context) {
        super(context);
    }

    public CroppedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CroppedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideoRatio(float ratio) {
        mVideoRatio = ratio;
    }

    public void setFitToWidth(boolean on) {
        mFitToWidth = on;
    }

    public void setOriginalRect(Rect rect) {
        mOriginalRect = rect;
    }

    public void setOriginalRect(int x, int y, int width, int height) {
        // The rectangle's right and bottom are the last covered pixel. For example, (10, 20, 100,
        // 50) gives Rect(10, 20, 109, 69).
        mOriginalRect = new Rect(x, y, x + width - 1, y +height - 1);
    }

    public Rect getOriginalRect() {
        return mOriginalRect;
    }

    public boolean isInside(int x, int y) {
        // A rectangle with both width and height negative counts as covering every point.
        // mOriginalRect must have been set, or this throws.
        return (mOriginalRect.width() < 0 && mOriginalRect.height() < 0) || mOriginalRect.contains(x, y);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public void setManually(boolean manually) {
        mManually = manually;
    }

    public boolean isManually() {
        return mManually;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With any other number of children, nothing is laid out.
        if (getChildCount() == 1) {
            int screenWidth = r - l;
            int screenHeight = b - t;
            int xMarginLeft = 0;
            int xMarginRight = 0;
            int yMargin = 0;
            int videoWidth = screenWidth;
            int videoHeight = screenHeight;
            if (mFitToWidth) {
                // Example: a 1000x600 area at ratio 16/9 gives a height of 562 and yMargin = (600
                // - 562) / 2 = 19, so the child spans 0,19 to 1000,581. Content taller than the
                // area gives a negative margin, and the child then extends past the top and
                // bottom.
                videoHeight = (int) (videoWidth * (1.0f / mVideoRatio));
                yMargin = (screenHeight - videoHeight) / 2;
            } else {
                // Example: a height of 600 at ratio 4/3 gives a width of 800. In a 1000-wide area,
                // that leaves 100 pixels on each side.
                int videoWidth1 = (int) (videoHeight * mVideoRatio);
                xMarginLeft = (screenWidth - videoWidth1) / 2;
                xMarginRight = xMarginLeft;
            }

            // Child coordinates are relative to this view, which is why the screen offsets l and t
            // are not added.
            getChildAt(0).layout(xMarginLeft, yMargin, screenWidth - xMarginRight, screenHeight - yMargin);
        }
    }
}
