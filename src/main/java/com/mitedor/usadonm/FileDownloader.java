/*
 * Downloads one URL per queued intent to a file on the IntentService worker thread and reports
 * each stage as a local broadcast carrying the request's own extras: DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the extras and calls downloadFile, which
 * holds a wifi lock while FileFetcher.fetch pulls the data and calls back into a ProgressListener.
 * Cancel intents are matched in onStartCommand on the main thread, which sets volatile cancelled
 * flags that the worker reads, so onProgress can ask the fetch to stop. onCreate must run first,
 * since every broadcast goes through the manager it creates.
 */
package com.mitedor.usadonm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Created in onCreate; reports sent through it stay within this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and read from the main thread, so a cancel that arrives during a
     * fetch can flag the listener that fetch is using.
     */
    ProgressListener progressListener;
    /**
     * Volatile because the worker writes the current request's URL and timestamp while
     * onStartCommand reads them on the main thread to match cancel requests.
     */
    private volatile String url;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the fetch to decide
     * whether DOWNLOADED is sent.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when url or pathname is null or when the fetch throws
     * IOException after ERROR is broadcast. An existing file with overwrite false is returned
     * without fetching, so the caller still reports it as DOWNLOADED. Throws
     * IllegalArgumentException when pathname is a directory and no file name can be guessed from
     * the URL.
     */
    private File downloadFile(String url, String pathname, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        if (url == null || pathname == null) {
            return null;
        }

        File file = new File(pathname);
        // A directory target takes its name from the URL: pathname /sdcard/music with a URL ending
        // in /a.mp3 gives /sdcard/music/a.mp3.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        if (overwrite || !file.exists()) {
            // hold a wifi lock for the duration of the download
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try
            {
                if (wifiLock != null)
                {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times acquire ran.
                    wifiLock.setReferenceCounted(false);
                    try
                    {
                        // A failure to take the lock is only logged, and the download goes ahead
                        // without it.
                        wifiLock.acquire();
                    }
                    catch(UnsupportedOperationException e)
                    {
                        e.printStackTrace();
                    }
                }

                Intent broadcastIntent;
                String filename = file.getAbsolutePath();
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mitedor.usadonm.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Request extras go in first so receivers can match the report to their
                    // request; FROM_URI and the resolved absolute TO_PATH then replace any extras
                    // with the same names.
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.mitedor.usadonm.extra.FROM_URI", url);
                broadcastIntent.putExtra("com.mitedor.usadonm.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Stored in the field before the fetch starts so onStartCommand and onDestroy can
                // reach it; it gets its own copy of the request intent for the PROGRESS extras.
                progressListener = new ProgressListener(url, new Intent(intent));
                FileFetcher.fetch(url, file, acceptHeader, unacceptableMimeTypes, progressListener);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                broadcastError(url, e.getMessage(), intent);
                return null;
            }
            finally
            {
                // The finally block runs on every exit, including the IOException return, so the
                // lock is not kept after the download.
                if (wifiLock != null && wifiLock.isHeld())
                {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String url, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mitedor.usadonm.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mitedor.usadonm.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String url, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mitedor.usadonm.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mitedor.usadonm.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.mitedor.usadonm.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so a fetch still running on the worker
        // is told to stop at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is settled in onStartCommand; it is not a download.
        if ("com.mitedor.usadonm.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel settled for an earlier request does not carry over to this one.
        cancelled = false;
        url = intent.getStringExtra("com.mitedor.usadonm.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the ordering check in onStartCommand.
        timestamp = intent.getLongExtra("com.mitedor.usadonm.extra.TIMESTAMP", 0);
        String pathname = intent.getStringExtra("com.mitedor.usadonm.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mitedor.usadonm.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mitedor.usadonm.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is fetched again unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mitedor.usadonm.extra.OVERWRITE", true);
        if (url == null || pathname == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(url, pathname, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel during the fetch was reported by onStartCommand, so DOWNLOADED is not sent.
            // A null file has already reported ERROR.
            if (!cancelled) {
                if (file != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mitedor.usadonm.FileDownloader.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra("com.mitedor.usadonm.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.mitedor.usadonm.extra.TO_PATH", file.getAbsolutePath());
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it joins the worker's queue, so a
        // cancel can act while a download is still in progress.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mitedor.usadonm.FileDownloader.action.CANCEL")) {
                String cancelUrl = intent.getStringExtra("com.mitedor.usadonm.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mitedor.usadonm.extra.TIMESTAMP", 0);
                boolean tsOk = true;
                // A cancel stamped before the current request is stale: cancelTimestamp 100
                // against timestamp 200 gives tsOk false. A zero on either side skips the check.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    tsOk = false;
                }
                // && binds tighter than ||, so a cancel with no FROM_URI stops whatever is running
                // regardless of timestamps; otherwise the URI must be non-empty, equal the current
                // url and pass the timestamp check.
                if (cancelUrl == null || cancelUrl.length() > 0 && cancelUrl.equals(url) && tsOk) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // CANCELLED reports the current download's url but carries the cancel intent's
                    // extras, not those of the original request.
                    broadcastCancelled(url, intent);
                }
            }
        }
        // The cancel intent is still queued here, and onHandleIntent drops it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives the fetch callbacks on the worker thread, turns them into PROGRESS broadcasts and
     * hands back the cancel state.
     */
    private final class ProgressListener implements FileFetcher.DownloadCallback {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long value) {
            totalBytes = value;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the file size
            int bufferSize = (int) ((double)totalBytes * 0.05);
            // For example, a totalBytes of 100 MB gives 5 MB, while 10 MB gives 0.5 MB, which is
            // raised to 2 MB; a size never set stays 0 and also yields 2 MB.
            return Math.max(bufferSize, 2 * 1024 * 1024); // 2MB is the minimum buffer size
        }
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once the flag is seen, no further PROGRESS is sent.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mitedor.usadonm.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.mitedor.usadonm.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mitedor.usadonm.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.mitedor.usadonm.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled; // return true to indicate processing should be cancelled
        }
    }
}
