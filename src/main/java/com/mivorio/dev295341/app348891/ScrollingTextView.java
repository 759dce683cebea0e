/*
 * Text view that always reports itself focused, so text behaviour that needs focus, such as a
 * marquee, keeps running. Only focus gains are passed to TextView, so it never handles a loss.
 */
package com.mivorio.dev295341.app348891;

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
	public ScrollingTextView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}
	@Override
	public boolean isFocused() {
		return true;
	}
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus loss is dropped and only gains reach TextView.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is likewise not passed on.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
    
}
