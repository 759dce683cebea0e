package com.mivorio.dev295341.app348891;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Animation runnable helper.
 * Holds the view through a WeakReference to avoid a strong reference to it,
 * and skips views that are gone.
 */
final class AnimationRunnable implements Runnable
{
   private final WeakReference<View> viewRef;
   private final Animation animation;

   /**
    * Creates runnable with weak reference to view
    *
    * @param view Associated view, can be null
    * @param anim Associated animation, can be null
    */
   public AnimationRunnable(View view, Animation anim)
   {
      // The weak reference lets the view be garbage collected while this runnable waits in a
      // queue.
      viewRef = new WeakReference<View>(view);
      animation = anim;
   }

   @Override
   public final void run()
   {
      final View view = viewRef.get();
      final Animation anim = animation;
      // Either value may be null: the view may have been collected, or no animation was given.
      if (view == null || anim == null) return;
      // Only GONE views are skipped; INVISIBLE views are still animated.
      if (view.getVisibility() == View.GONE) return;
      view.startAnimation(anim);
   }
}
