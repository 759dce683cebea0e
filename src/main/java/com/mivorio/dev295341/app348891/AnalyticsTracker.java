package com.mivorio.dev295341.app348891;

import android.content.Context;

/**
 * Class for tracking user actions in the application. Currently Google Analytics integration is implemented.
 * This class uses the Singleton pattern.
 */
public final class AnalyticsTracker
{
   /**
    * Analytics stays off unless this is true; sendScreen and sendEvent both check it after the
    * tracker null check.
    */
   private static boolean enabled = false;

   /**
    * While true, sendScreen returns before sending anything; sendEvent does not check this flag.
    */
   private static boolean debug = true;

   Context appContext;

   com.google.analytics.tracking.android.Tracker tracker;

   com.google.analytics.tracking.android.u defaultTracker;

   /**
    * Lazy-loaded singleton instance (initialized on demand)
    */
   private static final class AnalyticsInstanceHolder
   {
      /**
       * Holder idiom: the JVM initializes this class only on first use, in getInstance, so
       * creation is lazy and thread-safe without locking.
       */
      public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
   }

   /**
    * Retrieves the instance
    *
    * @return The single instance of the Singleton.
    */
   public static AnalyticsTracker getInstance()
   {
      return AnalyticsInstanceHolder.INSTANCE;
   }

   /**
    * Private constructor - ensures Singleton.
    */
   private AnalyticsTracker()
   {
   }

   /**
    * Gets whether the analytics is enabled (or disabled) in the app.
    * @return true if analytics enabled
    */
   public static boolean isEnabled()
   {
      return enabled;
   }

   /**
    * Gets whether the analytics is in debug mode.
    * @return true if in debug mode, when no screen views are sent.
    */
   public static boolean isDebug()
   {
      return debug;
   }

   /**
    * Send screen view tracking event.
    * @param name Screen unique ID to identify the screen in Analytics.
    */
   public final void sendScreen(String name)
   {
      // guard hits if there is no tracker
      if(tracker == null) return;
      // Screen views are dropped in debug mode, while events are still sent.
      if( !enabled || debug ) return;

      // send the event
      tracker.set("&cd", name);
      tracker.send(com.google.analytics.tracking.android.MapBuilder.createAppView().build());
   }

   /**
    * Send event to track.
    *
    * @param category Event group or category.
    * @param action Event action - e.g. "buy"
    * @param label Event label - e.g. name of item
    * @param value Event value for sum in analytics
    */
   public final void sendEvent(String category, String action, String label, Long value)
   {
      // guard hits if there is no tracker
      if(tracker == null) return;
      // Debug mode is not checked here, so events are sent whenever analytics is enabled.
      if( !enabled ) return;

      // Only a null label is replaced by the package name; an empty string is sent as is.
      String labelLocal = label;
      // ID of the application is used if label is not set
      if( label == null ) labelLocal = "com.mivorio.dev295341.app348891";

      // send the event
      tracker.send( com.google.analytics.tracking.android.MapBuilder.createEvent(category, action, labelLocal, value).build());
   }
}
