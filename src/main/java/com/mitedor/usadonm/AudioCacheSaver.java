package com.mitedor.usadonm;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder and answers with SAVED, CANCELLED or ERROR carrying FILENAME. Started as a
 * foreground service, so each start goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
   private volatile boolean cancelled;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   /**
    * The foreground notification of the saver and the updater, on the channel AudioCacheService
    * creates.
    */
   static Notification makeForegroundNotification(final Context context) {
      return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .build();
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      // An id of its own: R.id.audio_download_notification belongs to AudioCacheService.
      startForeground(0x5a7e0001, makeForegroundNotification(this));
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
      final String fileName = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
      final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      String result = "ERROR";
      if (cancelled) {
         result = "CANCELLED";
      } else if (null != map) {
         try {
            map.write(this, fileName);
            result = "SAVED";
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      final Intent i = new Intent("com.mitedor.usadonm.AudioCacheSaver.broadcast." + result);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mitedor.usadonm.extra.FILENAME", fileName);
      LocalBroadcastManager.getInstance(this).sendBroadcast(i);
   }
}
