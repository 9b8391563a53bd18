package com.mitedor.usadonm;

/**
 * One cache map entry. filename is a plain file name inside the cache folder (see
 * AudioCacheMap.getFilePath).
 */
public class CacheItem
{
   public enum CacheState {
      NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
   }

   public String filename = "";
   public CacheState state = CacheState.NONE;
   public boolean fileAvailable;
   public int progress;
   public long resumePosition;

   /**
    * A fresh entry on each call, so a caller that changes it cannot alter what others get.
    */
   public static CacheItem empty() {
      return new CacheItem();
   }
}
