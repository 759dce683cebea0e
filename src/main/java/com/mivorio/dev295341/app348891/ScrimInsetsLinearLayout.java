/*
 * Linear layout that paints a drawable over the system-window insets it receives, forming strips
 * along the top, bottom, left and right edges above its children. It reads the same styleable as
 * ScrimInsetsFrameLayout, so one attribute sets the drawable for both. fitSystemWindows stores the
 * insets and enables drawing, and draw paints the strips after the children. The drawable's
 * callback is set only while the view is attached.
 */
package com.mivorio.dev295341.app348891;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Null when the attribute is unset, in which case draw paints nothing and drawing stays
     * disabled.
     */
    private Drawable scrimDrawable;

    /**
     * Stays null until fitSystemWindows runs; draw checks it before painting.
     */
    private Rect insets;
    /**
     * A single Rect reused for every strip, so drawing allocates nothing.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback callback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (null == a) { return; }

        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Starts with drawing disabled; fitSystemWindows enables it once insets exist and a
        // drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are painted first and the strips go on top.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (null != insets && null != scrimDrawable) {
            final int sc = canvas.save();
            // Shifting by the scroll position pins the strips to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top,
                    width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect systemInsets) {
        // A copy is stored so changes the caller makes to its Rect later do not affect drawing.
        insets = new Rect(systemInsets);
        setWillNotDraw(null == scrimDrawable);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true; // consume the insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != scrimDrawable) {
            // Attach sets the drawable's callback so it can invalidate this view; detach clears it
            // again.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != scrimDrawable) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.callback = callback;
    }

    public interface InsetsCallback {
    }
}
