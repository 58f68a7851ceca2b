/*
 * A TextView that always reports itself focused and passes on only focus gains, so behavior
 * TextView ties to focus, such as marquee scrolling, keeps running.
 */
package com.mivorio.dev137436.app235593;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean isFocused() {
        // Returns true whatever the real focus state.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss of focus is never forwarded, so TextView keeps acting as focused.
        if (focused){
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are dropped for the same reason; only gains reach TextView.
        if(focused){
            super.onWindowFocusChanged(focused);
        }
    }
}
