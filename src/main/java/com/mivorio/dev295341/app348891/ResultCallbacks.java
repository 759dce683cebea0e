package com.mivorio.dev295341.app348891;

/**
 * Callback interfaces for handling results.
 */
public interface ResultCallbacks
{
   /**
    * Callback receiving a key together with its item kind
    */
   public interface ResultListener
   {
      /**
       * Sets the result
       * @param key Key of the item
       * @param kind The item kind
       */
      void onResult(String key, CacheItem.ItemKind kind);
   }

}
