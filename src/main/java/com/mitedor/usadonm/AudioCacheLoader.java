package com.mitedor.usadonm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files folder into a new map, registers it with
 * AudioCacheService.putCacheMap and answers with LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each
 * carrying FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
   private volatile boolean cancelled;

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   public void onDestroy() {
      cancelled = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      final String fileName = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
      String result = "ERROR";
      final AudioCacheMap map = new AudioCacheMap(null);
      try {
         map.read(this, fileName);
         // A map read while the service was being destroyed is dropped.
         if (cancelled) {
            result = "CANCELLED";
         } else {
            AudioCacheService.putCacheMap(fileName, map);
            result = "LOADED";
         }
      } catch (FileNotFoundException e) {
         result = "FILE_NOT_FOUND";
      } catch (IOException e) {
         e.printStackTrace();
      }
      final Intent i = new Intent("com.mitedor.usadonm.AudioCacheLoader.broadcast." + result);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mitedor.usadonm.extra.FILENAME", fileName);
      i.putExtra("com.mitedor.usadonm.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.mitedor.usadonm.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(i);
   }
}
