package com.mivorio.dev295341.app348891;

/**
 * Event notification when audio focus changes.
 */
public interface FocusListener
{
   /**
    * Notifies that focus has been gained.
    */
   void onFocusGained();

   /**
    * Notifies that focus has been lost.
    * @param ducking True if focus was lost but player can duck audio volume
    */
   void onFocusLost(boolean ducking);
}
