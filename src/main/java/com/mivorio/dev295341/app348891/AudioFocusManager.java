package com.mivorio.dev295341.app348891;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Turns system audio focus changes into FocusListener calls. Each request style must be paired
 * with its own abandon method.
 */
public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener
{
   // System service
   AudioManager audioManager;

   // Our implementation of the listener
   FocusListener listener;

   public AudioFocusManager(Context context, FocusListener listener)
   {
      this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      this.listener = listener;
   }

   /**
    * Requests the audio focus for the music stream from audio manager.
    *
    * @return true if the focus was granted.
    */
   @SuppressWarnings("deprecation")
   public final boolean requestFocus(int duration)
   {
      // duration is one of the AudioManager AUDIOFOCUS_GAIN constants; only an immediate grant
      // counts as success.
      return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, duration);
   }

   /**
    * Requests the audio focus from audio manager.
    *
    * @return true if the focus was granted or delayed.
    */
   @TargetApi(Build.VERSION_CODES.O)
   public final boolean requestFocus(AudioFocusRequest audioFocusRequest)
   {
      if( audioFocusRequest == null ) return false;

      // Call the API
      int result = audioManager.requestAudioFocus(audioFocusRequest);

      // Translate result to boolean
      return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ||
              result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) ;
   }

   /**
    * Abandons the audio focus from audio manager.
    */
   @SuppressWarnings("deprecation")
   public final boolean abandonFocus()
   {
      // This instance was the listener in requestFocus(int), so it must be passed here to release
      // that request.
      return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
   }

   /**
    * Abandons the audio focus request from audio manager.
    */
   @TargetApi(Build.VERSION_CODES.O)
   public final boolean abandonFocusRequest(AudioFocusRequest audioFocusRequest)
   {
      if( audioFocusRequest == null ) return false;

      // It must be the same request object that was passed to requestFocus.
      return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(audioFocusRequest);
   }

   /**
    * Handles the change of audio focus. This method is part of OnAudioFocusChangeListener interface.
    *
    * @param focusChange Type of focus change from AudioManager that we must handle.
    */
   @Override
   public final void onAudioFocusChange(int focusChange)
   {
      // Without a listener, focus changes are ignored.
      if(listener == null) return;

      switch (focusChange)
      {
         case AudioManager.AUDIOFOCUS_GAIN:
            listener.onFocusGained();
            break;

         // Permanent and transient loss both report ducking as false, so the listener cannot tell
         // them apart.
         case AudioManager.AUDIOFOCUS_LOSS:
            listener.onFocusLost(false);
            break;

         case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            listener.onFocusLost(false);
            break;

         // Only this case lets the player lower its volume instead of stopping.
         case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            listener.onFocusLost(true);
            break;

         // Any other value is ignored.
         default:
            break;
      }
   }
}
