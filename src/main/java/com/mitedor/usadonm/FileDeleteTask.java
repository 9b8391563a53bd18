package com.mitedor.usadonm;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
   public interface DeleteCallback {
      void onDeleted(boolean deleted);
   }

   private final DeleteCallback callback;

   public FileDeleteTask(final DeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(final String... paths) {
      boolean all = true;
      for (String path : paths) {
         // & rather than &&, so a failure does not skip the remaining paths
         all &= new File(path).delete();
      }
      return all;
   }

   @Override
   protected void onPostExecute(final Boolean deleted) {
      callback.onDeleted(deleted);
   }
}
