package com.mitedor.usadonm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class FileFetcher
{
   public interface DownloadCallback {
      void setTotalBytes(long totalBytes);

      int getBufferSize();

      /**
       * Called after each piece with the bytes read so far; true stops the download.
       */
      boolean onProgress(long progressBytes);
   }

   private FileFetcher() {
   }

   /**
    * Fetches url into file. Returns normally when done or when the callback stopped it; a stopped
    * or failed transfer deletes the partial file, so it is never taken for a cached one.
    */
   public static void fetch(final String url, final File file, final String acceptHeader,
         final Collection<String> unacceptableMimeTypes, final DownloadCallback cb) throws IOException {
      final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      if (null != acceptHeader)
         conn.setRequestProperty("Accept", acceptHeader);
      final int status = conn.getResponseCode();
      try {
         if ((status < 200) || (status > 299))
            throw new IOException("HTTP " + status + ": " + url);
         String type = conn.getContentType();
         if ((null != type) && (null != unacceptableMimeTypes)) {
            final int i = type.indexOf(';');
            type = ((i >= 0) ? type.substring(0, i) : type).trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes.contains(type))
               throw new IOException("Unacceptable content type: " + type);
         }
         cb.setTotalBytes(conn.getContentLength());
         final File parent = file.getParentFile();
         if (null != parent)
            parent.mkdirs();
         final InputStream in = conn.getInputStream();
         final OutputStream out = new FileOutputStream(file);
         boolean complete = false;
         try {
            final byte[] buffer = new byte[cb.getBufferSize()];
            long total = 0;
            boolean stopped = false;
            int filled;
            do {
               // A piece is a full buffer, or what is left at the end of the stream.
               filled = 0;
               int n;
               while ((filled < buffer.length) && ((n = in.read(buffer, filled, buffer.length - filled)) > 0))
                  filled += n;
               if (filled == 0)
                  break;
               out.write(buffer, 0, filled);
               total += filled;
               stopped = cb.onProgress(total);
            } while (!stopped && (filled == buffer.length));
            complete = !stopped;
         } finally {
            out.close();
            in.close();
            if (!complete)
               file.delete();
         }
      } finally {
         conn.disconnect();
      }
   }
}
