package com.mivorio.dev295341.app348891;

/**
 * Singleton that is initialized on demand
 */
public final class Singleton
{
   static final class SingletonHolder
   {
      /**
       * Built on first access to SingletonHolder, which the JVM initializes once and lazily.
       */
      public static final Singleton INSTANCE = new Singleton();
   }

   /**
    * Private default Constructor - Ensures Singleton.
    */
   private Singleton()
   {
   }

}
