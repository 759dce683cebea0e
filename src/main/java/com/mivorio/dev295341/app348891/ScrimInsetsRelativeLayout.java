/*
 * Relative layout that paints a drawable over the system-window insets it receives, making strips
 * along its four edges on top of its children. The drawable is read from the same styleable as
 * ScrimInsetsFrameLayout. fitSystemWindows saves the insets, enables drawing when a drawable
 * exists and schedules a redraw, then draw paints the strips. Attaching and detaching sets and
 * clears the drawable's callback.
 */
package com.mivorio.dev295341.app348891;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Read from index 0 of the styleable; it is null when the attribute is not given, and then
     * draw paints nothing.
     */
    private Drawable scrimDrawable;

    /**
     * Null until fitSystemWindows supplies insets; no strips are painted before then.
     */
    private Rect insets;
    /**
     * Shared by all four strip calls so each frame creates no new Rect.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback callback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (null == a) { return; }

        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Drawing is disabled until fitSystemWindows finds both insets and a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing the children first leaves the strips above them.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (null != insets && null != scrimDrawable) {
            final int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the view's edges instead of
            // moving with the content.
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
        // Stored as a copy so the passed Rect can change later without moving the strips.
        insets = new Rect(systemInsets);
        setWillNotDraw(null == scrimDrawable);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true; // consume the insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (null != scrimDrawable) {
            // The callback is set on attach so the drawable can invalidate this view, and it is
            // removed on detach.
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
