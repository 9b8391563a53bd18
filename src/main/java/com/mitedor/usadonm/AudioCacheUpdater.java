package com.mitedor.usadonm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one, and writes that file. The map registered for the file is
 * updated, otherwise the file is read (a missing file starts a new map). Answers with SAVED,
 * CANCELLED or ERROR carrying every extra of the request. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
   private volatile boolean cancelled;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      startForeground(0x5a7e0002, AudioCacheSaver.makeForegroundNotification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      cancelled = true;
      stopForeground(true);
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      final String fileName = intent.getStringExtra("com.mitedor.usadonm.extra.AUDIO_CACHE_FILENAME");
      final String key = intent.getStringExtra("com.mitedor.usadonm.extra.KEY");
      final String path = intent.getStringExtra("com.mitedor.usadonm.extra.PATH");
      String result = "ERROR";
      if (cancelled) {
         result = "CANCELLED";
      } else if ("com.mitedor.usadonm.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
         try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (null == map) {
               map = new AudioCacheMap(null);
               try {
                  map.read(this, fileName);
               } catch (FileNotFoundException e) {
                  // no file yet: the new map starts empty
               }
            }
            // The entry is changed directly rather than through setStatus, so the status
            // listener of a map that is not the service's current one is not called from here.
            map.put(key, new File(path).getName());
            final CacheItem item = map.get(key);
            item.state = CacheItem.CacheState.DOWNLOADED;
            item.fileAvailable = true;
            map.write(this, fileName);
            result = "SAVED";
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      final Intent i = new Intent("com.mitedor.usadonm.AudioCacheUpdater.broadcast." + result);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(i);
   }
}
