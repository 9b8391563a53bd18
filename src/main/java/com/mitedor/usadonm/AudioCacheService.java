/*
 * Keeps a map from audio source URIs to downloaded local files for one named cache file at a time.
 * It drives downloads, saves and loads of those maps by starting FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and reacts to their local broadcasts in four inner
 * receivers. Requests arrive as start intents through onStartCommand or as AudioCacheApi calls on
 * the bound instance, and outcomes go out again as AudioCache local broadcasts. cacheMap is the
 * active map and currentFile its name, while the static mediaCaches registry lets maps be looked
 * up by file name. savingFile and loadingFile hold the save and load in flight, activeDownloads
 * and pendingDownloads keep the service in the foreground while downloads run, and
 * lastChangeMillis compared with lastSaveMillis decides whether a save is due.
 */
package com.mitedor.usadonm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers to registered receivers on the main thread, so the receivers and
 * the service callbacks share the fields below without locking.
 */
public class AudioCacheService extends Service
						   implements AudioCacheApi
{
   /**
    * Set in onCreate; every status, result and error of this service is sent through it, so only
    * receivers in the same process see them.
    */
   android.support.v4.content.LocalBroadcastManager localBroadcastManager;
   /**
    * Static registry from cache file name to map, shared by all instances and kept after
    * onDestroy; it stays null until the first putCacheMap with a non-empty name.
    */
   private static Map<String, AudioCacheMap> mediaCaches = null;

   /**
    * Name of the file that cacheMap belongs to, or "" when none; it is the default target for save
    * and load commands and is stamped onto download intents so results can be matched to it.
    */
   String currentFile = "";
   /**
    * Name of the save in flight, or "" when none; startSaving refuses a second save of the same
    * name and the saver receiver ignores results for other names.
    */
   private String savingFile;
   /**
    * Name of the load in flight, or "" when none; startLoading refuses a second load of the same
    * name and the loader receiver matches cancel and error results against it.
    */
   private String loadingFile;
   /**
    * When non-empty, a file whose load starts as soon as the running save ends, whether it
    * succeeded, was cancelled or failed.
    */
   private String queuedFile = "";

   /**
    * Changes exist when lastChangeMillis is later than lastSaveMillis: a change at 1000 followed
    * by a completed save at 1200 counts as saved, and a further change at 1300 makes a save due
    * again.
    */
   private long lastChangeMillis, lastSaveMillis;

   /**
    * Active map; replaced by switchCache and by the merge-and-delete load path, and set to null in
    * onDestroy, which is why the public accessors check it for null.
    */
   AudioCacheMap cacheMap;
   /**
    * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
    */
   private ItemStatusListener externalListener;
   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;
   /**
    * Number of downloads started by download() that have not yet reported a final result; it is
    * clamped at zero when decremented.
    */
   private int activeDownloads;

   /**
    * Keys with a download in progress; receivers set it back to null once it empties, so null and
    * empty both mean nothing is pending.
    */
   private Set<String> pendingDownloads;

   private AudioCacheSaverReceiver saverReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /**
    * Turns deletions done by the map into a DELETED broadcast, or into an ERROR broadcast carrying
    * the path when the file could not be removed.
    */
   private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
      public final void onFileDeleted(final String fileName, final String filePath, final boolean deleted) {
         if (deleted) {
            broadcastDeleted(fileName, filePath);
         } else {
            broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, filePath));
         }
      }
   };

   {
      // Gives the service a usable map from construction on, before onCreate attaches the status
      // listener to it.
      cacheMap = new AudioCacheMap(mapDeleteListener);
   }

   /**
    * Every item status change stamps lastChangeMillis, so status changes alone make the map count
    * as unsaved, and is relayed as a STATUS_CHANGE broadcast carrying the state name and the item
    * key.
    */
   private ItemStatusListener itemListener = new ItemStatusListener() {
      public final void onStatusChanged(final String fileName, final CacheItem.CacheState state) {
         lastChangeMillis = System.currentTimeMillis();
         Intent i = new Intent();
         i.setAction("com.mitedor.usadonm.AudioCache.broadcast.STATUS_CHANGE");
         i.addCategory(Intent.CATEGORY_DEFAULT);
         i.putExtra("com.mitedor.usadonm.extra.STATUS", state.name());
         i.putExtra("com.mitedor.usadonm.extra.FILE", fileName);
         localBroadcastManager.sendBroadcast(i);
         if (externalListener != null)
            externalListener.onStatusChanged(fileName, state);
      }
   };

   /**
    * A null or empty name is ignored; a null map removes the entry for that name, so
    * putCacheMap("a", null) forgets "a". The registry is created lazily on the first call with a
    * usable name.
    */
   public static void putCacheMap(final String fileName, final AudioCacheMap cacheMap) {
      if ((null != fileName) && (fileName.length() > 0)) {
         if (null == mediaCaches)
            mediaCaches = new ConcurrentHashMap<String, AudioCacheMap>();
         if (null != mediaCaches) {
            if (null != cacheMap)
               mediaCaches.put(fileName, cacheMap);
            else
               mediaCaches.remove(fileName);
         }
      }
   }

   /**
    * Returns null for a null or empty name, before any map was registered, or when the name is
    * unknown.
    */
   public static AudioCacheMap getCacheMap(final String fileName) {
      if ((null != fileName) && (fileName.length() > 0) && (null != mediaCaches)) {
         return mediaCaches.get(fileName);
      }
      else {
         return null;
      }
   }

   /**
    * Reads the "notfound_" flag for the key from the private "AudioCacheService" preferences; it
    * is false when the key is empty or was never marked. The key must be non-null, since its
    * length is read first.
    */
   static boolean isNotFound(final Context context, final String key) {
      boolean result = false;
      if (key.length() > 0) {
         final SharedPreferences p;
         if (null != (p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE))) {
            result = p.getBoolean("notfound_" + key, false);
         }
      }
      return result;
   }

   /**
    * Sets the "notfound_" flag for the key in the same preferences that isNotFound reads; apply()
    * commits the edit in memory at once and writes it to disk in the background.
    */
   private static void markNotFound(final Context context, final String key) {
      if ((null != key) && (key.length() > 0)) {
         SharedPreferences p;
         if (null != (p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE))) {
            SharedPreferences.Editor e;
            if (null != (e = p.edit())) {
               e.putBoolean("notfound_" + key, true);
               e.apply();
            }
         }
      }
   }

   /**
    * Strict comparison: a change stamped in the same millisecond as the last completed save does
    * not count as unsaved.
    */
   private boolean hasUnsavedChanges() {
      return lastChangeMillis > lastSaveMillis;
   }

   /**
    * Saves the active map under currentFile; startSaving skips the request when currentFile is
    * empty or a save of that name is already running.
    */
   private void saveIfChanged() {
      if (hasUnsavedChanges()) {
         startSaving(currentFile, cacheMap);
      }
   }

   /**
    * Built once and reused, so progress updates change the same notification that startForeground
    * showed; the "audio_cache" channel it posts to is created in onCreate on Android O and later.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if (null == notificationBuilder) {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
         .setContentTitle(getString(R.string.status_downloading))
         .setCategory(Notification.CATEGORY_SERVICE)
         .setSmallIcon(android.R.drawable.stat_sys_download)
         .setTicker("")
         .setOnlyAlertOnce(true)
         .setOngoing(true)
         .setShowWhen(false)
         ;
      }
      return notificationBuilder;
   }

   /**
    * The set holds a key once even if it is added twice, while activeDownloads counts each started
    * download separately.
    */
   private void addPendingDownload(final String key) {
      if (null == pendingDownloads) {
         pendingDownloads = new android.support.v4.util.ArraySet<String>();
      }
      pendingDownloads.add(key);
   }

   public AudioCacheService() {
      super();
   }

   /**
    * Creates the notification channel, makes sure the map reports status changes, and registers
    * each receiver once, guarded by its null check so a second registration cannot happen.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // On Android O and later a notification needs an existing channel; this one is low
      // importance, without lights, vibration or badge, and hidden on the lock screen.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel chan = new NotificationChannel("audio_cache",
                           getString(R.string.audio_manager_notification_channel),
                           NotificationManager.IMPORTANCE_LOW);
         chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         chan.setShowBadge(false);
         chan.enableLights(false);
         chan.enableVibration(false);
         notificationManager.createNotificationChannel(chan);
      }
      // The initializer normally supplies a fresh map, so a new one is made here only when
      // cacheMap is missing or is the shared default map.
      if ((null == cacheMap) || (cacheMap == AudioCacheMap.defaultCacheMap))
         cacheMap = new AudioCacheMap(mapDeleteListener);
      // Attaching itemListener is what makes item status changes produce broadcasts and mark the
      // map as unsaved.
      cacheMap.statusListener = itemListener;
      if (null == downloaderReceiver) {
         // Listens for the five FileDownloader results: downloading, downloaded, progress,
         // cancelled and error.
         IntentFilter filter = new IntentFilter("com.mitedor.usadonm.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mitedor.usadonm.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.mitedor.usadonm.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.mitedor.usadonm.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mitedor.usadonm.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
      if (null == saverReceiver) {
         IntentFilter filter = new IntentFilter("com.mitedor.usadonm.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.mitedor.usadonm.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.mitedor.usadonm.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null) {
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save in flight, so the first startSaving for any name goes through.
            savingFile = "";
         }
      }
      if (null == loaderReceiver) {
         IntentFilter filter = new IntentFilter("com.mitedor.usadonm.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.mitedor.usadonm.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.mitedor.usadonm.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.mitedor.usadonm.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null) {
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Starts with no load in flight, so the first startLoading for any name goes through.
            loadingFile = "";
         }
      }
      if (null == updaterReceiver) {
         // AudioCacheUpdater reports whether a download could be recorded in a cache file other
         // than the current one.
         IntentFilter filter = new IntentFilter("com.mitedor.usadonm.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.mitedor.usadonm.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.mitedor.usadonm.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null) {
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
         }
      }
   }

   /**
    * Receivers are removed before the final saveIfChanged, so that save still starts but its SAVED
    * result no longer reaches this instance. The save must run before cacheMap is cleared, because
    * startSaving does nothing with a null map.
    */
   @Override
   public void onDestroy() {
      if (downloaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (saverReceiver != null) {
         localBroadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFile = "";
      }
      if (loaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFile = "";
      }
      if (updaterReceiver != null) {
         localBroadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }
      saveIfChanged();
      // The map may still be held in mediaCaches, so its listeners are detached to stop it calling
      // back into this destroyed instance.
      if (cacheMap != null) {
         cacheMap.statusListener = null;
         cacheMap.deleteListener = null;
      }
      cacheMap = null;
      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * Dispatches on the intent action; START and SET_ITEM do nothing here beyond keeping the
    * service started. START_NOT_STICKY means the system does not recreate the service with a null
    * intent after killing it.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      String key;
      final String action = intent.getAction();
      if (action.equals("com.mitedor.usadonm.AudioCache.action.START")) {
      } else if (action.equals("com.mitedor.usadonm.AudioCache.action.SAVE_CACHE")) {
         key = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
         // An empty or missing FILENAME falls back to currentFile; with currentFile "music" and no
         // extra, the save targets "music".
         if (((null == key) || (key.length() == 0))
               && ((null != currentFile) && (currentFile.length() > 0)))
            key = currentFile;
         // With ONLY_IF_CHANGED set and no change since the last completed save, nothing is saved;
         // otherwise the active map is saved under the key, even when the key differs from
         // currentFile.
         if (!intent.getBooleanExtra("com.mitedor.usadonm.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            saveCache(key);
      } else if (action.equals("com.mitedor.usadonm.AudioCache.action.LOAD_CACHE")) {
         key = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
         if (((null == key) || (key.length() == 0))
            && ((null != currentFile) && (currentFile.length() > 0)))
            key = currentFile;
         // The same fallback to currentFile applies to loads, and startLoading ignores an empty
         // name or one already loading.
         startLoading(key);
      } else if (action.equals("com.mitedor.usadonm.AudioCache.action.SET_ITEM")) {
      } else if (action.equals("com.mitedor.usadonm.AudioCache.action.DOWNLOAD")) {
         // For downloads and deletes the key is the source URI, which is also the key of the item
         // in the map.
         key = intent.getStringExtra("com.mitedor.usadonm.extra.FROM_URI");
         final boolean overwrite = intent.getBooleanExtra("com.mitedor.usadonm.extra.OVERWRITE", false);
         final boolean autoplay = intent.getBooleanExtra("com.mitedor.usadonm.extra.AUTOPLAY", false);
         final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mitedor.usadonm.extra.AUTOPLAY_INTENT");
         download(key, overwrite, autoplay, autoplayIntent);
      } else if (action.equals("com.mitedor.usadonm.AudioCache.action.DELETE")) {
         key = intent.getStringExtra("com.mitedor.usadonm.extra.FROM_URI");
         deleteItem(key);
      }

      return Service.START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(final Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
   }

   @Override
   public IBinder onBind(final Intent intent)
   {
      // Binding clients get a ServiceBinder built with this instance, through which they call the
      // AudioCacheApi methods directly.
      return new ServiceBinder<AudioCacheService>(this);
   }

   @Override
   public boolean onUnbind(final Intent intent)
   {
      // Returning true asks the system to call onRebind when clients bind again later.
      return true;
   }

   /**
    * These lookups delegate to the active map and return false or "" while no map is set, for
    * example after onDestroy.
    */
   @Override
   public final boolean isItemInCache(final String key) {
      if (null != cacheMap)
         return cacheMap.isCached(key);
      else
         return false;
   }

   @Override
   public final boolean hasEntry(final String key) {
      if (null != cacheMap)
         return cacheMap.hasKey(key);
      else
         return false;
   }

   @Override
   public final String getFilePath(final String key) {
      if (null != cacheMap)
         return cacheMap.getFilePath(key);
      else
         return "";
   }

   /**
    * Returns true when the key is already downloading, when its cached file already exists and
    * overwrite is false, or when a new download was started; it returns false for a null map, an
    * empty key, or a disabled cache.
    */
   @Override
   public final boolean download(final String key, final boolean overwrite, final boolean autoplay,
               final PendingIntent autoplayIntent) {
      boolean result = false;
      String dest;

      // The pending check keeps a second FileDownloader from starting for the same key, and the
      // caller is told it succeeded because the earlier download is still running.
      if (isPending(key))
         return true;   //download has already been started

      // The notification is built first with empty text, before progress updates add a file name
      // and bar to it.
      final Notification notification = getNotificationBuilder()
                                        .setContentText("")
                                        .build();

      // The single-pass loop lets each exit case leave through break with result as set so far.
      do {
         if ((null == cacheMap) || (null == key) || (key.length() <= 0))
            break;

         // an existing file is reused unless overwriting was requested
         if (!overwrite && cacheMap.hasKey(key)) {
            // A known key whose file has vanished from disk falls through and is downloaded again
            // into a newly named file.
            dest = cacheMap.getFilePath(key);
            if ((new File(dest)).exists()) {
               cacheMap.setStatus(key, CacheItem.CacheState.READY);
               Intent i = new Intent();
               i.setAction("com.mitedor.usadonm.AudioCache.broadcast.ALREADY_IN_CACHE");
               i.addCategory(Intent.CATEGORY_DEFAULT);
               i.putExtra("com.mitedor.usadonm.extra.FROM_URI", key);
               i.putExtra("com.mitedor.usadonm.extra.TO_PATH", dest);
               localBroadcastManager.sendBroadcast(i);
               result = true;
               break;
            }
         }
         // With the cache disabled nothing is recorded or started and the method returns false.
         if (CacheSettings.isCacheEnabled()) {
            cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
            File f = new File(cacheMap.getCachePath());
            // The cache folder may not exist yet, so it is created before the downloader writes
            // into it.
            f.mkdirs();
            dest = cacheMap.makeCacheFileName(key);
            // The destination is recorded in the map before the download starts, so TO_PATH below
            // is read back from the map.
            cacheMap.put(key, dest);
            Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
            i.putExtra("com.mitedor.usadonm.extra.FROM_URI", key);
            i.putExtra("com.mitedor.usadonm.extra.TO_PATH", cacheMap.getFilePath(key));
            i.putExtra("com.mitedor.usadonm.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.mitedor.usadonm.extra.AUTOPLAY", autoplay);
            // The active file name travels with the download, so the result receiver can tell
            // whether it belongs to the current map or must be written into another saved cache
            // file through AudioCacheUpdater.
            i.putExtra("com.mitedor.usadonm.extra.AUDIO_CACHE_FILENAME", currentFile);
            i.putExtra("com.mitedor.usadonm.extra.TIMESTAMP", System.currentTimeMillis());
            if (null != autoplayIntent)
               i.putExtra("com.mitedor.usadonm.extra.AUTOPLAY_INTENT", autoplayIntent);
            i.putExtra("com.mitedor.usadonm.extra.OVERWRITE", false);
            final ArrayList<String> list = new ArrayList<String>();
            list.add("text/html");
            i.putStringArrayListExtra("com.mitedor.usadonm.extra.UNACCEPTABLE_MIME_TYPES", list);
            // The counter and the foreground state are taken for each started download. Each
            // finished, cancelled or failed download decrements the counter, and the service
            // leaves the foreground, after a save if needed, once it reaches zero.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(i);
            // Marking the key pending makes repeat calls return early at the isPending check until
            // a result removes it.
            addPendingDownload(key);
            result = true;
         }
      } while (false);
      return result;
   }

   /**
    * Shorthand for a download that reuses an existing file and does not autoplay.
    */
   @Override
   public final boolean downloadSimple(final String key) {
      return download(key, false, false, null);
   }

   /**
    * Returns false when there is no map, the key is empty or unknown, or the cache is disabled. A
    * true result only means the request was accepted; the actual deletion runs later and reports
    * through a DELETED or ERROR broadcast.
    */
   @Override
   public final boolean deleteItem(final String key) {
      String path;

      if ((null == cacheMap) || (null == key) || (key.length() <= 0)
            || !CacheSettings.isCacheEnabled() || !cacheMap.hasKey(key))
         return false;

      path = cacheMap.getFilePath(key);
      if (null != path && path.length() > 0) {
         final File f = new File(path);
         // A missing file is treated as already deleted: the downloaded flag is cleared and the
         // item set to READY at once, without a DELETED broadcast.
         if (!f.exists()) {
            cacheMap.setFlag(key, false);
            cacheMap.setStatus(key, CacheItem.CacheState.READY);
            return true;   // nothing to delete
         } else {
            // The map is held here, since onDestroy clears cacheMap before a late result.
            final AudioCacheMap map = cacheMap;
            // On success the callback clears the flag, sets READY and broadcasts DELETED with the
            // key and path; on failure only an ERROR broadcast is sent and the item keeps its
            // state.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  public final void onDeleted(final boolean deleted) {
                     if (deleted) {
                        map.setFlag(key, false);
                        map.setStatus(key, CacheItem.CacheState.READY);
                        broadcastDeleted(key, path);
                     } else {
                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                     }
                  }
               }
            ).execute(path);
            return true;
         }
      } else {
         return true;   // nothing to delete
      }
   }

   @Override
   public final void setItemFlag(final String key, final boolean flag) {
      if (null != cacheMap)
        cacheMap.setFlag(key, flag);
   }

   @Override
   public final void setItemStatus(final String key, final CacheItem.CacheState state) {
      if (null != cacheMap)
         cacheMap.setStatus(key, state);
   }

   @Override
   public final void setItemProgress(final String key, final int percentComplete) {
      if (null != cacheMap) {
         cacheMap.setProgress(key, percentComplete);
      }
   }

   @Override
   public final CacheItem getItem(final String key) {
      // Without an active map an empty item is returned rather than null.
      if (null != cacheMap)
         return cacheMap.get(key);
      else
         return CacheItem.empty();
   }

   /**
    * The path of a cache file name inside the cache folder.
    */
   final String getCacheFilePath(final String fileName) {
      // Without an active map, for example after onDestroy, the path is built from the default
      // map's cache folder.
      return new File(((null != cacheMap) ? cacheMap : AudioCacheMap.defaultCacheMap).getCachePath(), fileName).getPath();
   }

   /**
    * Stores where playback of a cached item resumes; unknown keys are ignored.
    */
   final void setResumePosition(final String key, final long positionMillis) {
      if ((null != cacheMap) && cacheMap.hasKey(key)) {
         cacheMap.get(key).resumePosition = positionMillis;
         // Bumping lastChangeMillis here makes the next saveIfChanged include the new position.
         lastChangeMillis = System.currentTimeMillis();
      }
   }

   /**
    * Saves the active map under the given name, which need not be currentFile.
    */
   final void saveCache(final String fileName) {
      startSaving(fileName, cacheMap);
   }

   /**
    * Refuses a null or empty name, a null map, or a name already being saved. The intent carries
    * only the file name, so the map is first put into the registry under that name. ContextCompat
    * uses startForegroundService on Android O and later and startService before that.
    */
   private void startSaving(String fileName, final AudioCacheMap cacheMap) {
      if ((null != fileName) && (fileName.length() > 0) && (null != cacheMap)
        && !fileName.equals(savingFile)) {
         Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
         putCacheMap(fileName, cacheMap);
         i.putExtra("com.mitedor.usadonm.extra.FILENAME", fileName);
         savingFile = fileName;
         android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
      }
   }

   /**
    * An unknown file gets an empty map that is made active and registered at once while its
    * contents load in the background. A known map is adopted; it takes the current entries first
    * only when mergeCurrent is set and it is a different map.
    */
   final void switchCache(final String fileName, final boolean mergeCurrent) {
      final AudioCacheMap newCache = getCacheMap(fileName);
      if (null == newCache) {
         cacheMap = new AudioCacheMap(mapDeleteListener);
         cacheMap.statusListener = itemListener;
         putCacheMap(fileName, cacheMap);
         startLoading(fileName);
      } else {
         // onDestroy clears both listeners on the map it held, so they are set again whenever a
         // registered map is adopted.
         newCache.deleteListener = mapDeleteListener;
         newCache.statusListener = itemListener;
         if ((mergeCurrent) && (null != cacheMap) && (newCache != cacheMap)) { //preserve current cache contents
            newCache.mergeWith(cacheMap);
         }
         cacheMap = newCache;
      }
      // In the unknown-file branch, currentFile now matches the pending load, so its LOADED result
      // passes through switchCache again and adopts whatever map is then registered under the
      // name, merging current entries into it if it is a different map.
      currentFile = fileName;
   }

   /**
    * Refuses a null or empty name or the name already loading; otherwise it records the name in
    * loadingFile and starts AudioCacheLoader, clearing queuedFile when it names the same file.
    */
   final void startLoading(final String fileName) {
      if ((null != fileName) && (fileName.length() > 0)
         && !fileName.equals(loadingFile)) {
         Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
         i.putExtra("com.mitedor.usadonm.extra.FILENAME", fileName);
         loadingFile = fileName;
         startService(i);
         if (fileName.equals(queuedFile))
            queuedFile = "";
      }
   }

   /**
    * The broadcast helpers below send AudioCache results to local listeners, with FROM_URI holding
    * the item key and TO_PATH the local file path.
    */
   final void broadcastDownloaded(final String src, final String dest) {
      Intent i = new Intent();
      i.setAction("com.mitedor.usadonm.AudioCache.broadcast.DOWNLOADED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mitedor.usadonm.extra.FROM_URI", src);
      i.putExtra("com.mitedor.usadonm.extra.TO_PATH", dest);
      localBroadcastManager.sendBroadcast(i);
   }

   final void broadcastLoaded(final String fileName) {
      Intent i = new Intent();
      i.setAction("com.mitedor.usadonm.AudioCache.broadcast.LOADED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mitedor.usadonm.extra.FILENAME", fileName);
      localBroadcastManager.sendBroadcast(i);
   }

   final void broadcastDeleted(final String src, final String dest) {
      Intent i = new Intent();
      i.setAction("com.mitedor.usadonm.AudioCache.broadcast.DELETED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mitedor.usadonm.extra.FROM_URI", src);
      i.putExtra("com.mitedor.usadonm.extra.TO_PATH", dest);
      localBroadcastManager.sendBroadcast(i);
   }

   /**
    * A generic error has an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell which
    * item or file failed.
    */
   final void broadcastError() {
      Intent i = new Intent();
      i.setAction("com.mitedor.usadonm.AudioCache.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mitedor.usadonm.extra.FILE", "");
      localBroadcastManager.sendBroadcast(i);
   }

   /**
    * Used when a message is available; FILE holds the item key or cache file name that the message
    * refers to.
    */
   final void broadcastErrorFor(final String file, final String error) {
      Intent i = new Intent();
      i.setAction("com.mitedor.usadonm.AudioCache.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mitedor.usadonm.extra.ERROR_MESSAGE", error);
      i.putExtra("com.mitedor.usadonm.extra.FILE", file);
      localBroadcastManager.sendBroadcast(i);
   }

   final void broadcastCancelled(final String fileName) {
      Intent i = new Intent();
      i.setAction("com.mitedor.usadonm.AudioCache.broadcast.CANCELLED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.mitedor.usadonm.extra.FILENAME", fileName);
      localBroadcastManager.sendBroadcast(i);
   }

   /**
    * True only while the key sits in the pending set; a null key or a null set gives false.
    */
   final boolean isPending(final String key) {
      return (null != pendingDownloads) && (null != key) && pendingDownloads.contains(key);
   }

   /**
    * Handles results of AudioCacheUpdater, which the download receiver starts when a finished
    * download belongs to a cache file other than the current one.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String key;
         String dest;
         final String action = intent.getAction();
         if ("com.mitedor.usadonm.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            key = intent.getStringExtra("com.mitedor.usadonm.extra.KEY");
            if ((null == key) || (key.length() <= 0))
               return;

            dest = intent.getStringExtra("com.mitedor.usadonm.extra.PATH");
            // Playback is requested through the caller's PendingIntent once the other file has
            // been updated.
            if (intent.getBooleanExtra("com.mitedor.usadonm.extra.AUTOPLAY", false)) {
               final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mitedor.usadonm.extra.AUTOPLAY_INTENT");
               if (null != autoplayIntent) {
                  try {
                    // A cancelled PendingIntent is ignored, so the download still counts as
                    // finished.
                    autoplayIntent.send();
                  } catch(PendingIntent.CanceledException ce) {}
               }
            }
            // Only a pending key changes the counters; in both branches listeners get a DOWNLOADED
            // broadcast with the key and path.
            if (isPending(key)) {
               if (null != pendingDownloads) {
                  pendingDownloads.remove(key);
                  if (pendingDownloads.isEmpty()) pendingDownloads = null;
               }
               broadcastDownloaded(key, dest);
               activeDownloads--;
               // Clamping at zero keeps a result without a matching start from driving the count
               // negative; at zero the map is saved if it changed and the foreground notification
               // is removed.
               if (activeDownloads <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            } else {
               broadcastDownloaded(key, dest);
            }
         } else if ("com.mitedor.usadonm.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            key = intent.getStringExtra("com.mitedor.usadonm.extra.KEY");
            if (((null == key) || (key.length() <= 0)) || !isPending(key))
               return;
            if (null != pendingDownloads) {
               pendingDownloads.remove(key);
               if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
               activeDownloads = 0;
               saveIfChanged();
               stopForeground(true);
            }
        } else if ("com.mitedor.usadonm.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            key = intent.getStringExtra("com.mitedor.usadonm.extra.KEY");
            if (((null == key) || (key.length() <= 0)) || !isPending(key))
               return;
            if (null != pendingDownloads) {
               pendingDownloads.remove(key);
               if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
               activeDownloads = 0;
               saveIfChanged();
               stopForeground(true);
            }
         }
      }
   }

   /**
    * Handles FileDownloader results. A result is accepted when it was started for the current
    * file, or when its key is already cached in the active map. cacheMap is used without a null
    * check because onDestroy unregisters this receiver before clearing the map.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String key;
         String dest;
         final String action = intent.getAction();
         final String fileName = intent.getStringExtra("com.mitedor.usadonm.extra.AUDIO_CACHE_FILENAME");
         // Results carry the cache file name that was active when the download started; if
         // currentFile changed since then, this becomes false and the result is handled as
         // belonging to another file.
         final boolean isCurrentFile = (null != fileName) && fileName.equals(currentFile);
         if ("com.mitedor.usadonm.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            key = intent.getStringExtra("com.mitedor.usadonm.extra.FROM_URI");
            if ((null == key) || (key.length() <= 0)
                  || !(isCurrentFile || cacheMap.isCached(key)))
               return;
            dest = intent.getStringExtra("com.mitedor.usadonm.extra.TO_PATH");
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
            // Marks the key pending so download() calls for it return early while the file is
            // being fetched.
            addPendingDownload(key);
            Intent i = new Intent();
            i.setAction("com.mitedor.usadonm.AudioCache.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mitedor.usadonm.extra.FROM_URI", key);
            i.putExtra("com.mitedor.usadonm.extra.TO_PATH", dest);
            localBroadcastManager.sendBroadcast(i);
         }
         // Plain if, not else-if: the DOWNLOADING branch above and this chain test different
         // actions, so at most one of them runs.
         if ("com.mitedor.usadonm.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            key = intent.getStringExtra("com.mitedor.usadonm.extra.FROM_URI");
            if ((null == key) || (key.length() <= 0))
               return;
            if (isCurrentFile || cacheMap.isCached(key)) {
               dest = intent.getStringExtra("com.mitedor.usadonm.extra.TO_PATH");
               // The flag marks the item as having a file on disk, which deleteItem later clears.
               cacheMap.setFlag(key, true);
               cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
               if (intent.getBooleanExtra("com.mitedor.usadonm.extra.AUTOPLAY", false)) {
                  final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mitedor.usadonm.extra.AUTOPLAY_INTENT");
                  if (null != autoplayIntent) {
                     try {
                        autoplayIntent.send();
                     } catch(PendingIntent.CanceledException ce) {}
                  }
               }
               // Captured before the key is removed, since removal would make isPending false; a
               // current-file result counts as pending even if the key was never added.
               final boolean wasPending = isCurrentFile || isPending(key);
               if (null != pendingDownloads) {
                  pendingDownloads.remove(key);
                  if (pendingDownloads.isEmpty()) pendingDownloads = null;
               }
               broadcastDownloaded(key, dest);
               if (wasPending) {
                  activeDownloads--;
                  if (activeDownloads <= 0) {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
            // A download made for another cache file is also written into that file by
            // AudioCacheUpdater, with the original extras copied and the target file, key and path
            // set on top. This runs even when the key was also updated in the active map above.
            if (!isCurrentFile) {
               dest = intent.getStringExtra("com.mitedor.usadonm.extra.TO_PATH");
               if ((null != fileName) && !fileName.isEmpty()
                  && (null != key) && !key.isEmpty()
                  && (null != dest) && !dest.isEmpty()) {
                  final Intent i = new Intent("com.mitedor.usadonm.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                  if (null != intent)
                     i.putExtras(intent.getExtras());
                  i.putExtra("com.mitedor.usadonm.extra.AUDIO_CACHE_FILENAME", fileName);  //file to update
                  i.putExtra("com.mitedor.usadonm.extra.KEY", key);
                  i.putExtra("com.mitedor.usadonm.extra.PATH", dest);
                  android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
               }
            }
         } else if ("com.mitedor.usadonm.FileDownloader.broadcast.PROGRESS".equals(action)) {
            key = intent.getStringExtra("com.mitedor.usadonm.extra.FROM_URI");
            if ((null == key) || (key.length() <= 0)
                  || !(isCurrentFile || cacheMap.isCached(key))) {
               return;
            }
            long progressBytes = intent.getLongExtra("com.mitedor.usadonm.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.mitedor.usadonm.extra.TOTAL_BYTES", 0);
            dest = intent.getStringExtra("com.mitedor.usadonm.extra.TO_PATH");
            if (null == dest)
               dest = "";
            else {
               // Only the last path segment is shown, split on either separator:
               // "/data/cache/abc.mp3" is shown as "abc.mp3", and a dest without any separator is
               // shown unchanged.
               int i = dest.lastIndexOf('/');
               if (i < 0)
                  i = dest.lastIndexOf('\\');
               if (i >= 0)
                  dest = dest.substring(i + 1);
            }
            // The byte counts become the bar's maximum and position, and notifying with the
            // foreground id replaces the notification shown by startForeground.
            final Notification notification = getNotificationBuilder()
                                              .setContentText(dest)
                                              .setProgress((int) totalBytes, (int) progressBytes, false)
                                              .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
         } else if ("com.mitedor.usadonm.FileDownloader.broadcast.CANCELLED".equals(action)) {
            key = intent.getStringExtra("com.mitedor.usadonm.extra.FROM_URI");
            if ((null == key) || (key.length() <= 0)
                  || !(isCurrentFile || cacheMap.isCached(key)))
               return;
            // The item is marked CANCELLED, and pending bookkeeping is released only for
            // current-file or pending downloads.
            cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
            if (isCurrentFile || isPending(key)) {
               if (null != pendingDownloads) {
                  pendingDownloads.remove(key);
                  if (pendingDownloads.isEmpty()) pendingDownloads = null;
               }
               activeDownloads--;
               if (activeDownloads <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }
         } else if ("com.mitedor.usadonm.FileDownloader.broadcast.ERROR".equals(action)) {
            key = intent.getStringExtra("com.mitedor.usadonm.extra.FROM_URI");
            if ((null == key) || (key.length() <= 0)
                  || !(isCurrentFile || cacheMap.isCached(key)))
               return;
            // The item is marked ERROR and the downloader's message is forwarded when present,
            // otherwise a generic error is sent.
            cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
            dest = intent.getStringExtra("com.mitedor.usadonm.extra.ERROR_MESSAGE");
            if ((null != dest) && (dest.length() > 0)) {
               broadcastErrorFor(key, dest);
            } else {
               broadcastError();
            }
            if (isCurrentFile || isPending(key)) {
               if (null != pendingDownloads) {
                  pendingDownloads.remove(key);
                  if (pendingDownloads.isEmpty()) pendingDownloads = null;
               }
               activeDownloads--;
               if (activeDownloads <= 0) {
                  activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }
         }
      }
   }

   /**
    * Handles AudioCacheSaver results; a result for any name other than savingFile is ignored, so
    * stale results from earlier saves change nothing.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String fileName;
         final String action = intent.getAction();
         if ("com.mitedor.usadonm.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
            if ((null != fileName) && fileName.equals(savingFile)) {
               // Only a successful save moves lastSaveMillis, so after a cancel or error the
               // changes still count as unsaved and the next saveIfChanged starts a new save.
               lastSaveMillis = System.currentTimeMillis();
               Intent i = new Intent();
               i.setAction("com.mitedor.usadonm.AudioCache.broadcast.SAVED");
               i.addCategory(Intent.CATEGORY_DEFAULT);
               i.putExtra("com.mitedor.usadonm.extra.FILENAME", fileName);
               localBroadcastManager.sendBroadcast(i);
               // Clearing savingFile lets the next save of the same name through, and a queued
               // load starts once the save has ended.
               savingFile = "";
               if ((null != queuedFile) && (queuedFile.length() > 0)) {
                  startLoading(queuedFile);
                  queuedFile = "";
               }
            }
         } else if ("com.mitedor.usadonm.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
            if ((null != fileName) && fileName.equals(savingFile)) {
               broadcastCancelled(fileName);
               savingFile = "";
               if ((null != queuedFile) && (queuedFile.length() > 0)) {
                  startLoading(queuedFile);
                  queuedFile = "";
               }
            }
         } else if ("com.mitedor.usadonm.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
            if ((null != fileName) && fileName.equals(savingFile)) {
               broadcastError();
               savingFile = "";
               if ((null != queuedFile) && (queuedFile.length() > 0)) {
                  startLoading(queuedFile);
                  queuedFile = "";
               }
            }
         }
      }
   }

   /**
    * Handles AudioCacheLoader results. A normal load makes the loaded map active when it is for
    * the current file; a merge-and-delete load folds another file's map into the active one and
    * removes that file.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent) {
         String fileName;
         final String action = intent.getAction();
         if ("com.mitedor.usadonm.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
            if ((null != fileName) && (fileName.length() > 0)) {
               // Merge path: it runs only when the loaded file differs from currentFile and its
               // map is registered. The current entries are merged into the loaded map, which
               // becomes active and is registered under currentFile. The source file is then
               // deleted, marked not found and dropped from the registry, so its contents live on
               // only in the current file.
               if (intent.getBooleanExtra("com.mitedor.usadonm.extra.MERGE_AND_DELETE", false)) {
                  boolean erase = false;
                  if ((null != fileName) && (fileName.length() > 0)
                     && !fileName.equals(currentFile)) {
                     AudioCacheMap map = getCacheMap(fileName);
                     if (null != map) {
                        map.deleteListener = mapDeleteListener;
                        map.statusListener = itemListener;
                        if ((null != cacheMap) && (map != cacheMap)) { //preserve current cache contents
                           map.mergeWith(cacheMap);
                        }
                        cacheMap = map;
                        putCacheMap(currentFile, cacheMap);
                        // getFileStreamPath resolves the name inside the app's private files
                        // folder; the deletion result is not acted on.
                        File f = getFileStreamPath(fileName);
                        String filePath = f.getAbsolutePath();
                        if (f.exists()) {
                           new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                 public final void onDeleted(final boolean deleted) {
                                 }
                              }
                           ).execute(filePath);
                        }
                        markNotFound(AudioCacheService.this, fileName);
                        if ((null != fileName) && (fileName.length() > 0)) {
                           if (null != mediaCaches)
                              mediaCaches.remove(fileName);
                        }
                        erase = true;
                     }
                  }
                  if (erase) {
                     // The merged map differs from what was saved under currentFile, so it is
                     // marked as changed for the next save.
                     lastChangeMillis = System.currentTimeMillis();
                     broadcastLoaded(fileName);
                  }
               } else {
                  // A load that finishes after currentFile has moved to another file stays in the
                  // registry only; with no current file, the loaded one becomes current.
                  if (fileName.equals(currentFile) || (null == currentFile) || (currentFile.length() == 0)) {
                     // Merging keeps entries already in the active map, such as downloads recorded
                     // while the load was running.
                     switchCache(fileName, true);
                     if (fileName.equals(queuedFile)) {
                        queuedFile = "";
                     }
                     // Marked as changed because the adopted map may now hold merged entries that
                     // the saved file lacks.
                     lastChangeMillis = System.currentTimeMillis();
                     broadcastLoaded(fileName);
                     loadingFile = "";
                  } else if (fileName.equals(loadingFile)) {
                     loadingFile = "";
                  }
               }
            }
         } else if ("com.mitedor.usadonm.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
            // A cancel is reported only for the load still in flight.
            if ((null != fileName) && fileName.equals(loadingFile)) {
               broadcastCancelled(fileName);
               loadingFile = "";
            }
         } else if ("com.mitedor.usadonm.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            fileName = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
            // For a merge-and-delete load the missing file is just recorded as not found; a plain
            // load reports an error only when it is still the load in flight.
            if (intent.getBooleanExtra("com.mitedor.usadonm.extra.MERGE_AND_DELETE", false)) {
               markNotFound(AudioCacheService.this, fileName);
            } else {
               if ((null != fileName) && fileName.equals(loadingFile)) {
                  broadcastError();
                  loadingFile = "";
               }
            }
         } else if ("com.mitedor.usadonm.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.mitedor.usadonm.extra.FILENAME");
            // Errors of merge-and-delete loads are dropped without a broadcast; for plain loads
            // the error is reported and the in-flight name cleared only when it matches.
            if (!intent.getBooleanExtra("com.mitedor.usadonm.extra.MERGE_AND_DELETE", false)) {
               if ((null != fileName) && fileName.equals(loadingFile)) {
                  broadcastError();
                  loadingFile = "";
               }
            }
         }
      }
   }
}
