/*
 * Robolectric tests of the download cache, driven through the screen's context menu. A local
 * HttpServer serves generated tracks, and a local broadcast receiver records each FileDownloader
 * and AudioCache broadcast in seen and the download notification's progress in progress. Each test
 * opens the screen on a playlist of server URLs, picks menu actions and waits, through Host, on
 * cache states, broadcasts or the saved map. The semaphores arrived and release hold a request on
 * the server so a test can act while a download is running; tearDown frees any still held.
 * requests counts server hits, showing when an answer came from the cache.
 */
package com.mitedor.usadonm;

import static com.mitedor.usadonm.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    // the screen's context-menu actions, given as group id with the row as item id
    private static final int PLAY = 11, DOWNLOAD = 12, CANCEL = 13, RESTART = 18, DELETE = 19;
    /**
     * Actions without their 20-character package prefix and with "broadcast." removed, e.g.
     * "FileDownloader.DOWNLOADED".
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final List<String> progress = new CopyOnWriteArrayList<>();
    /**
     * Counts every request the server receives, including held and failing ones.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * arrived gets one permit each time a held request reaches the server; release hands out
     * permits that let held requests answer, one each.
     */
    private final Semaphore arrived = new Semaphore(0), release = new Semaphore(0);
    /**
     * The latest request's Accept header; volatile because server threads write it and the test
     * thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private Host host;
    private ActivityController<Audio453610> screen;
    private String[] urls;

    @Before
    public void setUp() throws Exception {
        // Serves each path's own bytes: "held" paths wait for release, .html is a web page, "gone" a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool thread per request lets a held request wait without stopping the server from
        // taking others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            accept = ex.getRequestHeaders().getFirst("Accept");
            String path = ex.getRequestURI().getPath();
            if (path.contains("held")) {
                arrived.release();
                try {
                    // The timeout keeps a missed release from blocking forever: after 10 seconds
                    // the request answers anyway.
                    release.tryAcquire(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Every path gets its body, so "/gone.mp3" sends bytes along with its 404 status.
            byte[] body = body(path);
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            ex.sendResponseHeaders(path.contains("gone") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // These actions are everything the tests look for in seen.
        for (String action : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" ")) {
            filter.addAction("com.mitedor.usadonm.FileDownloader.broadcast." + action);
        }
        for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED".split(" ")) {
            filter.addAction("com.mitedor.usadonm.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction().substring(20).replace("broadcast.", ""));
                // The notification is read at each broadcast, so progress records what it showed
                // when a PROGRESS broadcast arrived.
                Notification n = shadowOf(app().getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                if (intent.getAction().endsWith("PROGRESS") && n != null) {
                    progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Extra permits free any request still held, so no server thread is left waiting when the
        // server stops.
        release.release(9);
        server.stop(0);
    }

    private static byte[] body(String path) {
        // Size and content depend on the path: "/a.mp3" has 6 characters, so 3000 + 600 = 3600
        // bytes each set to 6; files of different paths differ.
        byte[] b = new byte[3000 + path.length() * 100];
        Arrays.fill(b, (byte) path.length());
        return b;
    }

    private Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the screen on a playlist of the server's tracks. The shipped playlist holds only assets:
     * the player already holds one of the server's tracks under the screen's id, which the screen
     * adopts when it binds.
     */
    private void open(String... names) {
        urls = Arrays.stream(names).map(this::url).toArray(String[]::new);
        String[] types = names.clone();
        // Every track is typed "url", so each row points at the server.
        Arrays.fill(types, "url");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app());
        builder.id = "Audio453610/playlist_880058_367906_453610";
        builder.setTracks(urls, names, names, types);
        host.service(AudioService.class).setPlaylist(builder.build());
        screen = Robolectric.buildActivity(Audio453610.class).setup();
        host.settle();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * The row goes in as item id and the action as group id, the form the screen's context menu
     * reads.
     */
    private void menu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private CacheItem.CacheState state(int row) {
        return cache().getItem(urls[row]).state;
    }

    /**
     * Waits through Host until the row's cache state matches.
     */
    private void until(int row, CacheItem.CacheState state) throws Exception {
        host.runUntil(() -> state(row) == state);
    }

    private byte[] file(int row) throws Exception {
        return Files.readAllBytes(new File(cache().getFilePath(urls[row])).toPath());
    }

    /**
     * Reads audio_cache.dat from storage instead of the live map, so assertions show what was
     * actually saved.
     */
    private CacheItem saved(int row) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.read(app(), "audio_cache.dat");
        return map.get(urls[row]);
    }

    /** Waits for the server to hold a request; runs the broadcasts sent so far. */
    private void held() throws Exception {
        host.deliver();
        // The test fails if no held request reaches the server within 10 seconds.
        assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An unaimed cancel for one URL; a test adds TIMESTAMP when it needs a dated one.
     */
    private Intent cancel(String uri) {
        return new Intent("com.mitedor.usadonm.FileDownloader.action.CANCEL", null, app(), FileDownloader.class)
                .putExtra("com.mitedor.usadonm.extra.FROM_URI", uri);
    }

    private Intent load(String fileName) {
        return new Intent("com.mitedor.usadonm.AudioCache.action.LOAD_CACHE", null, app(), AudioCacheService.class)
                .putExtra("com.mitedor.usadonm.extra.FILENAME", fileName);
    }

    @Test
    public void downloadsAnswerFromTheCacheAutoplayAndFailOnWebPagesAndErrors() throws Exception {
        open("a.mp3", "bb.mp3", "page.html", "gone.mp3");
        menu(DOWNLOAD, 0);
        until(0, DOWNLOADED);
        assertEquals("audio/*", accept);
        // The file holds the served bytes: 3600 for "/a.mp3", the same number the single progress
        // entry below shows as done and as total.
        assertArrayEquals(body("/a.mp3"), file(0));
        assertTrue(cache().isItemInCache(urls[0]));
        assertTrue(seen.containsAll(Arrays.asList("FileDownloader.DOWNLOADING",
                "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED", "AudioCache.DOWNLOADED")));
        // the foreground notification shows the progress
        assertEquals(Arrays.asList("3600/3600"), progress);

        seen.clear();
        menu(DOWNLOAD, 0);
        host.settle();
        assertEquals(Arrays.asList("AudioCache.ALREADY_IN_CACHE"), seen);
        // Still one request: the second DOWNLOAD was answered from the cache with
        // ALREADY_IN_CACHE.
        assertEquals(1, requests.get());
        assertEquals(READY, state(0));

        // PLAY on an uncached row first downloads it and then plays it.
        menu(PLAY, 1);
        until(1, DOWNLOADED);
        assertArrayEquals(body("/bb.mp3"), file(1));
        AudioService player = host.service(AudioService.class);
        host.runUntil(player::isPlaying);
        assertEquals(urls[1], player.getCurrentItem().uri);

        // Row 2 is served as text/html and row 3 answers 404; both end in ERROR with no file kept.
        for (int row = 2; row < 4; row++) {
            seen.clear();
            menu(DOWNLOAD, row);
            until(row, ERROR);
            assertTrue(seen.containsAll(Arrays.asList("FileDownloader.ERROR", "AudioCache.ERROR")));
            assertFalse(new File(cache().getFilePath(urls[row])).exists());
            assertFalse(cache().isItemInCache(urls[row]));
        }
        // the last download out leaves the foreground and saves the map
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // The map is written asynchronously, so the test waits until the saved copy shows row 3's
        // error.
        host.runUntil(() -> saved(3).state == ERROR);
        assertTrue(saved(1).fileAvailable);
    }

    @Test
    public void cancelStopsOnlyTheRunningDownloadAndStaleOrOtherCancelsAreIgnored() throws Exception {
        // All three held tracks wait at the server until a release permit arrives.
        open("held1.mp3", "held2.mp3", "held3.mp3", "d.mp3");
        menu(DOWNLOAD, 0);
        held();
        assertEquals(DOWNLOADING, state(0));
        // a second request for a pending URL adds nothing; the next one waits behind it
        menu(DOWNLOAD, 0);
        menu(DOWNLOAD, 1);
        // Frees held1; the next held() waits for held2, which means held1 has finished by then.
        release.release();
        held();
        assertEquals(DOWNLOADED, state(0));
        assertFalse(shadowOf(cache()).isForegroundStopped());

        // a cancel older than the running download, and one for another URL, change nothing
        long started = ReflectionHelpers.getField(host.service(FileDownloader.class), "timestamp");
        // Dated one millisecond before the running download started, so this cancel is stale.
        app().startService(cancel(urls[1])
                .putExtra("com.mitedor.usadonm.extra.TIMESTAMP", started - 1));
        // This cancel names row 0, whose download is already done.
        app().startService(cancel(urls[0]));
        host.deliver();
        release.release();
        until(1, DOWNLOADED);
        host.settle();
        // Two requests only: the repeated DOWNLOAD for row 0 never reached the server.
        assertEquals(2, requests.get());
        assertEquals(DOWNLOADED, state(0));
        assertEquals(DOWNLOADED, state(1));
        assertArrayEquals(body("/held2.mp3"), file(1));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // the cancel is reported at once, and the download queued behind the cancelled one still runs
        menu(DOWNLOAD, 2);
        held();
        menu(DOWNLOAD, 3);
        // Cancels held3 while it is held at the server, with d.mp3 queued behind it.
        menu(CANCEL, 2);
        host.deliver();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELLED, state(2));
        // The downloader keeps running because d.mp3 is still queued.
        assertFalse(shadowOf(host.service(FileDownloader.class)).isStoppedBySelf());
        assertFalse(shadowOf(cache()).isForegroundStopped());
        release.release();
        until(3, DOWNLOADED);
        assertArrayEquals(body("/d.mp3"), file(3));
        assertEquals(CANCELLED, state(2));
        // The cancel is reported exactly once, and the cancelled file is not kept.
        assertEquals(1, Collections.frequency(seen, "FileDownloader.CANCELLED"));
        assertFalse(new File(cache().getFilePath(urls[2])).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStillResetsItsEntry() throws Exception {
        open("a.mp3");
        menu(DOWNLOAD, 0);
        until(0, DOWNLOADED);
        // The map object is kept so the assertions below still reach it after the service is gone.
        AudioCacheMap map = cache().cacheMap;
        String path = cache().getFilePath(urls[0]);
        // Stopping the screen unbinds it, so the service can be destroyed below.
        screen.pause().stop();
        seen.clear();
        // deleteItem returns true at once; the DELETED broadcast awaited below comes after the
        // service is destroyed.
        assertTrue(cache().deleteItem(urls[0]));
        host.destroy(AudioCacheService.class);
        host.runUntil(() -> seen.contains("AudioCache.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(map.isCached(urls[0]));
        // The entry stays in the map, reset to READY without a file.
        assertEquals(READY, map.getState(urls[0]));
    }

    @Test
    public void aNamedLoadBecomesCurrentWithNoCurrentFileAndAnotherCanBeLoadedAgain() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.put("k", "k.mp3");
        // k is flagged as having its file, so the loaded map reports it cached.
        map.setFlag("k", true);
        map.write(app(), "x.dat");
        app().startService(load("x.dat"));
        host.settle();
        // With no current file before, the first named load becomes current.
        assertEquals("x.dat", cache().currentFile);
        assertTrue(cache().isItemInCache("k"));
        assertTrue(seen.contains("AudioCache.LOADED"));

        // a file other than the current one is only registered, and a repeated load reads it anew
        map.write(app(), "y.dat");
        app().startService(load("y.dat"));
        host.settle();
        map.put("j", "j.mp3");
        map.write(app(), "y.dat");
        // The second load of y.dat reads it from storage again, picking up j written after the
        // first load.
        app().startService(load("y.dat"));
        host.settle();
        // The map of a file that is not current is kept in the static registry, reachable by file
        // name.
        assertTrue(AudioCacheService.getCacheMap("y.dat").hasKey("j"));
        assertEquals("x.dat", cache().currentFile);
    }

    @Test
    public void deleteRemovesTheFileOrResetsAMissingOneAndSaveCacheWritesIt() throws Exception {
        open("a.mp3", "bb.mp3");
        menu(DOWNLOAD, 0);
        menu(DOWNLOAD, 1);
        // Waiting on row 1 is enough: downloads run one after another, so row 0 is done first.
        until(1, DOWNLOADED);
        String first = cache().getFilePath(urls[0]);
        seen.clear();
        menu(DELETE, 0);
        host.runUntil(() -> seen.contains("AudioCache.DELETED"));
        assertFalse(new File(first).exists());
        assertEquals(READY, state(0));
        assertFalse(cache().isItemInCache(urls[0]));

        // RESTART sets a resume position of 1500 back to 0.
        cache().setResumePosition(urls[1], 1500);
        menu(RESTART, 1);
        assertEquals(0, cache().getItem(urls[1]).resumePosition);

        // unbound, the screen sends DELETE: a file already gone only resets its entry; SAVE_CACHE
        // then writes the changed map
        screen.pause().stop();
        // The file is removed outside the cache, so DELETE finds it missing.
        assertTrue(new File(cache().getFilePath(urls[1])).delete());
        seen.clear();
        menu(DELETE, 1);
        host.settle();
        assertEquals(READY, state(1));
        assertFalse(cache().isItemInCache(urls[1]));
        // A file already gone sends no broadcast at all.
        assertTrue(seen.isEmpty());
        // The saved map still lists row 1's file as available until SAVE_CACHE runs.
        assertTrue(saved(1).fileAvailable);
        app().startService(new Intent("com.mitedor.usadonm.AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class)
                .putExtra("com.mitedor.usadonm.extra.ONLY_IF_CHANGED", true));
        // ONLY_IF_CHANGED still writes, because both deletes changed the map; the wait ends when
        // the saved copy shows both.
        host.runUntil(() -> saved(1).state == READY && !saved(0).fileAvailable);
    }

    @Test
    public void aLateDownloadGoesToItsOwnFileAndANewServiceLoadsTheSavedMap() throws Exception {
        open("a.mp3", "held.mp3");
        menu(DOWNLOAD, 0);
        until(0, DOWNLOADED);
        // Row 0 is saved before the screen and service go, so the file on storage holds it.
        host.runUntil(() -> saved(0).fileAvailable);
        menu(DOWNLOAD, 1);
        held();
        // the system ends the screen and the cache service while held.mp3 downloads: the new
        // service has no current cache file, so AudioCacheUpdater writes the result into audio_cache.dat
        screen.pause().stop();
        host.destroy(AudioCacheService.class);
        // cache() starts a fresh service, which has no current cache file.
        cache();
        release.release();
        // The late download lands in audio_cache.dat, which the wait reads.
        host.runUntil(() -> saved(1).fileAvailable);
        assertEquals(DOWNLOADED, saved(1).state);

        // a new process: no map is registered, a new screen binds a new service that loads the file
        host.destroy(AudioCacheService.class);
        // Clearing the static mediaCaches registry makes the next service behave as in a new
        // process.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "mediaCaches", null);
        cache();
        open("a.mp3", "held.mp3");
        // Binding the new service loads audio_cache.dat, so both rows come back cached.
        host.runUntil(() -> cache().isItemInCache(urls[1]));
        assertTrue(cache().isItemInCache(urls[0]));
        assertArrayEquals(body("/held.mp3"), file(1));
        assertTrue(seen.contains("AudioCache.LOADED"));

        seen.clear();
        // A file that does not exist yields only an ERROR broadcast.
        app().startService(load("none.dat"));
        host.settle();
        assertEquals(Arrays.asList("AudioCache.ERROR"), seen);
    }

    @Test
    public void theOldCacheFileIsMergedOnceAndTheSyncRefetchesAQueuedTrack() throws Exception {
        // the screen's old cache file names bb.mp3 as downloaded to a file on storage
        AudioCacheMap old = new AudioCacheMap(null);
        String b = url("bb.mp3");
        old.put(b, "bb.mp3");
        old.setFlag(b, true);
        old.setStatus(b, DOWNLOADED);
        old.write(app(), "Audio453610_cache.dat");
        // The track is stored where the old map points, so the merged entry has a real file.
        File stored = new File(old.getFilePath(b));
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), body("/bb.mp3"));
        open("a.mp3", "bb.mp3");
        // The merge deletes the old file; the wait ends when it is gone.
        host.runUntil(() -> !app().getFileStreamPath("Audio453610_cache.dat").exists());
        // The old file's name is then recorded as not found.
        assertTrue(AudioCacheService.isNotFound(app(), "Audio453610_cache.dat"));
        menu(DOWNLOAD, 1);
        host.settle();
        // No request: the merged entry already counts as cached, so DOWNLOAD keeps it READY.
        assertEquals(0, requests.get());
        assertEquals(READY, state(1));

        menu(DOWNLOAD, 0);
        until(0, DOWNLOADED);
        screen.pause().stop();
        // a.mp3 lost its file and was left QUEUED, as by a downloader ended before its turn
        assertTrue(new File(cache().getFilePath(urls[0])).delete());
        // A QUEUED entry without its file is what the sync below fetches again.
        cache().setItemStatus(urls[0], QUEUED);
        // remembered as not found, a returning old file is not merged again
        old.put("x", "x");
        // The returning file gains an entry x, used below to prove it is not merged.
        old.write(app(), "Audio453610_cache.dat");
        open("a.mp3", "bb.mp3");
        // Reopening syncs the cache: a.mp3 is fetched again, the test's second request.
        host.runUntil(() -> requests.get() == 2 && state(0) == DOWNLOADED);
        assertArrayEquals(body("/a.mp3"), file(0));
        // x never reached the cache, so the not-found record held.
        assertFalse(cache().hasEntry("x"));
    }
}
