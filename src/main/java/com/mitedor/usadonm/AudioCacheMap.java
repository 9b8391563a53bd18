package com.mitedor.usadonm;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by the track URI. The map is read and changed from
 * the main thread and from the loader, saver and updater worker threads.
 */
public class AudioCacheMap
{
   public interface DeleteListener {
      void onFileDeleted(String fileName, String filePath, boolean deleted);
   }

   public static final AudioCacheMap defaultCacheMap = new AudioCacheMap(null);

   private static final int FILE_VERSION = 1;

   public ItemStatusListener statusListener;
   // Set by AudioCacheService for file deletions; this map itself deletes no files.
   public DeleteListener deleteListener;

   private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

   public AudioCacheMap(final DeleteListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   /**
    * True when the key has an entry whose file is marked available.
    */
   public boolean isCached(final String key) {
      final CacheItem item = (null != key) ? items.get(key) : null;
      return (null != item) && item.fileAvailable;
   }

   public boolean hasKey(final String key) {
      return (null != key) && items.containsKey(key);
   }

   /**
    * "" when the key has no entry or its entry has no file name yet.
    */
   public String getFilePath(final String key) {
      final CacheItem item = (null != key) ? items.get(key) : null;
      if ((null == item) || (item.filename.length() == 0))
         return "";
      return getCachePath() + "/" + item.filename;
   }

   public CacheItem get(final String key) {
      final CacheItem item = (null != key) ? items.get(key) : null;
      return (null != item) ? item : CacheItem.empty();
   }

   public void put(final String key, final String filename) {
      if (null != key)
         obtain(key).filename = filename;
   }

   public void setStatus(final String key, final CacheItem.CacheState state) {
      if (null == key)
         return;
      obtain(key).state = state;
      final ItemStatusListener listener = statusListener;
      if (null != listener)
         listener.onStatusChanged(key, state);
   }

   public void setFlag(final String key, final boolean fileAvailable) {
      if (null != key)
         obtain(key).fileAvailable = fileAvailable;
   }

   public void setProgress(final String key, final int percentComplete) {
      if (null != key)
         obtain(key).progress = percentComplete;
   }

   public CacheItem.CacheState getState(final String key) {
      return get(key).state;
   }

   public String getCachePath() {
      return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.mitedor.usadonm/files/audio_cache").getPath();
   }

   /**
    * The same key always gives the same name: the MD5 of the key in hex, followed by the
    * extension of the key's last path segment when it has a plain one (".mp3").
    */
   public String makeCacheFileName(final String key) {
      String name = key;
      int i = name.indexOf('#');
      if (i >= 0)
         name = name.substring(0, i);
      i = name.indexOf('?');
      if (i >= 0)
         name = name.substring(0, i);
      name = name.substring(name.lastIndexOf('/') + 1);
      i = name.lastIndexOf('.');
      final String extension = ((i >= 0) && name.substring(i).matches("\\.[A-Za-z0-9]{1,10}")) ? name.substring(i) : "";
      final StringBuilder sb = new StringBuilder();
      try {
         for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")))
            sb.append(String.format("%02x", b & 0xff));
      } catch (NoSuchAlgorithmException | IOException e) {
         // Every Java platform provides MD5 and UTF-8.
         throw new IllegalStateException(e);
      }
      return sb.append(extension).toString();
   }

   /**
    * Copies the other map's entries into this one, replacing entries of the same key. Copies,
    * not shared entries, so later changes to either map do not show in the other.
    */
   public void mergeWith(final AudioCacheMap other) {
      for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
         final CacheItem from = e.getValue();
         final CacheItem to = new CacheItem();
         to.filename = from.filename;
         to.state = from.state;
         to.fileAvailable = from.fileAvailable;
         to.progress = from.progress;
         to.resumePosition = from.resumePosition;
         items.put(e.getKey(), to);
      }
   }

   /**
    * Adds the entries of the map file fileName in the app's files folder; throws
    * FileNotFoundException when there is none. The listeners are not told.
    */
   void read(final Context context, final String fileName) throws IOException {
      final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
      try {
         final int version = in.readInt();
         if (FILE_VERSION != version)
            throw new IOException("Unsupported cache map version " + version);
         for (int count = in.readInt(); count > 0; count--) {
            final String key = in.readUTF();
            final CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            try {
               item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
               throw new IOException("Unknown cache state", e);
            }
            item.fileAvailable = in.readBoolean();
            item.progress = in.readInt();
            item.resumePosition = in.readLong();
            items.put(key, item);
         }
      } finally {
         in.close();
      }
   }

   /**
    * Writes the map file fileName in the app's files folder: version, entry count, then per
    * entry key, file name, state name, file available, progress and resume position. The entries
    * are taken as one snapshot first, so the count matches them while other threads change the
    * map.
    */
   void write(final Context context, final String fileName) throws IOException {
      final List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
      final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(fileName, Context.MODE_PRIVATE)));
      try {
         out.writeInt(FILE_VERSION);
         out.writeInt(entries.size());
         for (Map.Entry<String, CacheItem> e : entries) {
            final CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filename);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.fileAvailable);
            out.writeInt(item.progress);
            out.writeLong(item.resumePosition);
         }
      } finally {
         out.close();
      }
   }

   private CacheItem obtain(final String key) {
      CacheItem item = items.get(key);
      if (null == item) {
         final CacheItem created = new CacheItem();
         item = items.putIfAbsent(key, created);
         if (null == item)
            item = created;
      }
      return item;
   }
}
