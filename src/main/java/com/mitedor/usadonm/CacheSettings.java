/*
 * Fixed switches for caching and automatic downloads; both always return true.
 */
package com.mitedor.usadonm;

/**
 * The app's build-time cache settings.
 */
public final class CacheSettings
{
   private CacheSettings() {
   }

   public static boolean isCacheEnabled() {
      return true;
   }

   public static boolean isAutoDownloadEnabled() {
      return true;
   }
}
