/*
 * Declares the audio cache operations, each addressed by a track key: lookups, downloads, deletion
 * and setters for an entry's flag, state and progress.
 */
package com.mitedor.usadonm;

import android.app.PendingIntent;

public interface AudioCacheApi
{
   boolean isItemInCache(String key);

   boolean hasEntry(String key);

   String getFilePath(String key);

   boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

   boolean downloadSimple(String key);

   boolean deleteItem(String key);

   void setItemFlag(String key, boolean flag);

   void setItemStatus(String key, CacheItem.CacheState state);

   void setItemProgress(String key, int percentComplete);

   CacheItem getItem(String key);
}
