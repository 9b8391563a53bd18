/*
 * Tests Audio453610_PlaylistManager by starting its intents through the application and settling
 * the Host, which hands each intent to the service and runs its worker looper until quiet. The
 * result is then read back with readStatus. A local receiver registered before each test logs
 * every manager broadcast, as its action suffix plus any STATUS extra, into heard, so tests also
 * check the order of what was announced. The manager's current playlist is a static that the tests
 * set and read directly. One test runs Playlist.Expander against a local HTTP server, and the last
 * one drives the screen's reactions to the manager's broadcasts across stop and restart.
 */
package com.mitedor.usadonm;

import static com.mitedor.usadonm.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The manager's jobs, started as the app starts them, and the screen's answers to its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built as this prefix plus "action." or "broadcast." and a
     * name. X prefixes the manager's extras, and E the player's extras.
     */
    private static final String P = "com.mitedor.usadonm.Audio453610.PlaylistManager.";
    private static final String X = "com.mitedor.usadonm.PlaylistManager.extra.";
    private static final String E = "com.mitedor.usadonm.extra.";
    private static final String FILE = "Audio453610_playlist.json";
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // A filter matches only if it lists every category the intent carries, so adding the
        // default category still lets through broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Drops the prefix and "broadcast.", which is 10 characters. For example, P +
                // "broadcast.PLAYLIST_NOT_LOADED" with status STALE is logged as
                // "PLAYLIST_NOT_LOADED:STALE".
                heard.add(intent.getAction().substring(P.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private Intent intent(String action, String file) {
        // Explicit component, so Host.deliver routes the intent to the manager. A null file leaves
        // out the FILENAME extra, to exercise the missing-name errors.
        Intent intent = new Intent(P + "action." + action, null, app, Audio453610_PlaylistManager.class);
        return file != null ? intent.putExtra(X + "FILENAME", file) : intent;
    }

    /**
     * Names the app's four track arrays by resource id and sends the result to FILE. With save
     * true, the manager is asked to save after expanding.
     */
    private Intent expand(boolean save) {
        return intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio453610_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio453610_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio453610_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio453610_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * Settles before reading the status, so the intent has been fully handled.
     */
    private PlaylistStatus start(Intent intent) {
        app.startService(intent);
        host.settle();
        return status();
    }

    private PlaylistStatus status() {
        return Audio453610_PlaylistManager.readStatus(app);
    }

    private static void use(Playlist playlist) {
        Audio453610_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private static Playlist current() {
        return Audio453610_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Uses the file names as titles and descriptions as well, with an empty types array.
     */
    private static Playlist playlist(String id, String... files) {
        Playlist.Expander expander = new Playlist.Expander(id, id);
        return expander.expand(files, files, files, new String[0]).build();
    }

    /**
     * Compares fields rather than identity, because a load builds a new Playlist.
     */
    private static void assertEqualPlaylists(Playlist expected, Playlist actual) {
        assertEquals(asList(expected.id, expected.items, expected.shuffleMode, expected.repeatMode, expected.getCurrentIndex(), expected.shuffleOrder),
                asList(actual.id, actual.items, actual.shuffleMode, actual.repeatMode, actual.getCurrentIndex(), actual.shuffleOrder));
    }

    private JSONObject saved(String file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savesAndLoadsAPlaylistAndHandsItToThePlayer() throws Exception {
        // A repeated file, set modes and a nonzero index, so the save and load round trip covers
        // every compared field.
        Playlist a = playlist("a", "tone_a.ogg", "tone_c.ogg", "tone_e.ogg", "tone_c.ogg");
        a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        a.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        a.setCurrentIndex(2);
        use(a);
        assertEquals(SAVED, start(intent("SAVE", "a.json")));
        assertEquals("a", saved("a.json").getString("id"));
        // A save fails both without a file name and without a current playlist. Failures are
        // broadcast as ERROR with the status.
        assertEquals(ERROR_SAVING, start(intent("SAVE", null)));
        use(null);
        assertEquals(ERROR_SAVING, start(intent("SAVE", "c.json")));
        assertEquals(FRESH, start(intent("LOAD", "a.json")));
        assertEqualPlaylists(a, current());
        assertEquals(ERROR_LOADING, start(intent("LOAD", null)));
        assertEquals(asList("PLAYLIST_SAVED", "ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING",
                "PLAYLIST_LOADED", "ERROR:ERROR_LOADING"), heard);

        // The player is asked for track 1 of playlist "a", which it does not hold: it sends the
        // manager's load intent and gets the playlist back through onPlaylistLoaded.
        AudioService service = host.service(AudioService.class);
        // The PendingIntent wraps the manager's own load intent, which the player fires when the
        // requested playlist id is not the one it holds.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(E + "TRACK_INDEX", 1).putExtra(E + "PLAYLIST_ID", "a")
                .putExtra(E + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, Audio453610_PlaylistManager.createLoadIntent(app, "a.json"), 0));
        app.startService(play);
        host.settle();
        // The player must adopt the manager's current playlist object itself, not a copy.
        assertSame(current(), service.getPlaylist());
        assertEquals(asList("a", a.getItem(1)), asList(service.getPlaylist().id, service.getCurrentItem()));
    }

    @Test
    public void loadRulesStaleMissingMalformedAndCancelled() throws Exception {
        use(playlist("old", "tone_a.ogg", "tone_c.ogg"));
        start(intent("SAVE", "old.json"));
        // The file's own timestamp counts: two days old, or dated tomorrow, is stale for a one-day
        // max age (also the default); a max age of 0 loads any file.
        for (long age : new long[] {2 * DAY, -DAY}) {
            // Rewrites only the timestamp, first to two days in the past and then to one day in
            // the future.
            JSONObject json = saved("old.json").put("timestamp", System.currentTimeMillis() - age);
            Files.write(new File(app.getFilesDir(), "old.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(STALE, start(intent("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", DAY)));
        }
        assertEquals(STALE, start(intent("LOAD", "old.json")));
        // The same stale file loads fresh through createLoadIntent, so that intent does not apply
        // the one-day limit.
        assertEquals(FRESH, start(Audio453610_PlaylistManager.createLoadIntent(app, "old.json")));
        assertEquals(NOT_FOUND, start(intent("LOAD", "missing.json")));
        // Truncated JSON. The expected log reports it as a NOT_LOADED broadcast with
        // ERROR_LOADING, not as ERROR.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{\"items\":".getBytes(StandardCharsets.UTF_8));
        assertEquals(ERROR_LOADING, start(intent("LOAD", "bad.json")));
        // A load waiting in the queue when CANCEL comes stops without reading.
        app.startService(intent("LOAD", "old.json"));
        // Both intents are queued before settle runs either, so CANCEL arrives while the load
        // still waits. Only one ERROR:CANCELLED_LOADING is logged and no load broadcast.
        assertEquals(CANCELLED_LOADING, start(intent("CANCEL", null)));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:CANCELLED_LOADING"), heard);
    }

    @Test
    public void expandsTheAppsArraysSavesAndReportsFailureOrCancel() throws Exception {
        // Expected false for the arrays the app ships.
        assertFalse(Playlist.isExpandable(app));
        // A playlist with no files. Expanding must keep its id and fill in the three tracks from
        // the app's arrays.
        use(playlist("Audio453610/x"));
        assertEquals(EXPANDED, start(expand(false)));
        assertEquals(asList("Audio453610/x", 3, "tone_e.ogg"), asList(current().id, current().size(), current().getItemUri(2)));
        assertEquals(SAVED, start(expand(true)));
        assertEquals(3, saved(FILE).getJSONArray("items").length());
        // Queued unsettled, so the CANCEL that follows reaches it before it runs.
        app.startService(expand(true));
        assertEquals(CANCELLED_EXPANDING, start(intent("CANCEL", null)));
        // With no current playlist, expanding fails.
        use(null);
        assertEquals(ERROR_EXPANDING, start(expand(true)));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR:CANCELLED_EXPANDING", "ERROR:ERROR_EXPANDING"), heard);
    }

    @Test
    public void expanderReplacesM3uAndPlsEntriesAndStopsOnFailureOrCancel() throws Exception {
        // Port 0 takes any free port. The handler serves an M3U or PLS body by path suffix, 404
        // for /missing, and a body with no entries for anything else. A /cancel path cancels the
        // running expander mid-fetch.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array so the handler lambda can reach whichever expander is current, as
        // each case replaces it.
        Playlist.Expander[] running = new Playlist.Expander[1];
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/cancel")) {
                running[0].cancel();
            }
            byte[] body = (path.endsWith("list.m3u") ? "#EXTM3U\n#EXTINF:120,One\nmusic/one.mp3\n#EXTINF:-1,Radio\nhttp://radio.test/live\n\ntwo.ogg\n"
                    : path.endsWith("list.pls") ? "[playlist]\nFile2=b.mp3\nTitle2=Bee\nFile1=a.mp3\nLength1=-1\nNumberOfEntries=2\n" : "# none\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            running[0] = new Playlist.Expander("x", "X");
            Playlist playlist = running[0].expand(new String[] {"tone_a.ogg", base + "list.m3u", base + "list.pls"},
                    new String[] {"A", "M", "P"}, new String[] {"a", "m", "p"}, new String[] {"asset", "playlist", "playlist"}).build();
            List<String> tracks = new ArrayList<>();
            for (AudioItem item : playlist.items) {
                tracks.add(item.uri + " " + item.title + " " + item.description + " " + item.type);
            }
            // Relative entries resolve against the server base. An EXTINF title replaces the array
            // title, and a length of -1 makes a LIVE_STREAM. two.ogg has no EXTINF, so it keeps
            // title "M". PLS entries follow their numbers, so File1 comes first: a.mp3 keeps "P"
            // and is live from Length1=-1, while b.mp3 takes Title2 "Bee".
            assertEquals(asList("tone_a.ogg A a ASSET", base + "music/one.mp3 One m URL", "http://radio.test/live Radio m LIVE_STREAM",
                    base + "two.ogg M m URL", base + "a.mp3 P p LIVE_STREAM", base + "b.mp3 Bee p URL"), tracks);
            assertEquals(asList("x", Playlist.Expander.State.COMPLETED), asList(playlist.id, running[0].state));
            // A playlist that is not there or lists no track fails; a cancel during the fetch stops it.
            for (String entry : new String[] {"missing.m3u", "empty.m3u", "cancel.pls"}) {
                running[0] = new Playlist.Expander("x", "X");
                // Null title and description arrays are accepted here. A failed or cancelled
                // expansion builds null.
                assertNull(running[0].expand(new String[] {base + entry}, null, null, new String[] {"playlist"}).build());
                assertEquals(entry.startsWith("cancel") ? Playlist.Expander.State.CANCELLED : Playlist.Expander.State.FAILED, running[0].state);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void screenTakesLoadedAndExpandedPlaylistsRefreshesSavesAndReloads() throws Exception {
        // Committed before the screen is built, so the screen starts with these modes and applies
        // them to playlists it takes from the manager.
        app.getSharedPreferences("com.mitedor.usadonm.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        ActivityController<Audio453610> controller = Robolectric.buildActivity(Audio453610.class).setup();
        Audio453610 activity = controller.get();
        host.settle();
        // A saved playlist loaded by the manager replaces the screen's, with the saved modes.
        use(playlist("b", "tone_e.ogg", "tone_a.ogg", "tone_c.ogg", "tone_a.ogg"));
        start(intent("SAVE", FILE));
        start(Audio453610_PlaylistManager.createLoadIntent(app, FILE));
        Playlist shown = ReflectionHelpers.getField(activity, "playlist");
        assertEquals(asList("b", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS), asList(shown.id, shown.shuffleMode, shown.repeatMode));
        assertSame(shown, host.service(AudioService.class).getPlaylist());
        // Lets the list rebind. Titles equal file names, so the first row shows tone_e.ogg.
        host.play(50);
        assertEquals("tone_e.ogg", ((TextView) activity.findViewById(R.id.track_row_title)).getText().toString());

        // The shipped arrays hold no playlist entry, so nothing but these fields can make the
        // screen expandable; they are set as onCreate sets them for an expandable playlist.
        ReflectionHelpers.setField(activity, "playlistExpandable", true);
        ReflectionHelpers.setField(activity, "needRefreshAction", true);
        activity.invalidateOptionsMenu();
        // Runs the clock so the rebuilt menu sets refreshMenuItem.
        host.play(100);
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Right after the click, before any settle, the refresh item's action view is expanded,
        // and it collapses once the expansion finishes.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        shown = ReflectionHelpers.getField(activity, "playlist");
        // The app's arrays put tone_a.ogg first, and the screen's shuffle mode is kept on the new
        // playlist.
        assertEquals(asList("tone_a.ogg", 3, Playlist.ShuffleMode.SHUFFLE), asList(shown.getItemUri(0), shown.size(), shown.shuffleMode));
        assertSame(shown, host.service(AudioService.class).getPlaylist());
        assertEquals(SAVED, status());
        // The shipped arrays always expand: a manager left without a playlist is the way to fail.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Cleared after the click but before settle, so the queued expansion finds no playlist and
        // fails. The action view must still collapse.
        use(null);
        host.settle();
        assertEquals(ERROR_EXPANDING, status());
        assertFalse(refresh.isActionViewExpanded());
        // With no saved file the screen expands instead.
        app.deleteFile(FILE);
        heard.clear();
        // With the file gone, the load reports NOT_FOUND, and the screen answers by expanding and
        // saving a new playlist object.
        start(intent("LOAD", FILE));
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertNotSame(shown, shown = ReflectionHelpers.getField(activity, "playlist"));

        // onStop saves; onRestart reloads a SAVED playlist and expands an EXPANDED one.
        heard.clear();
        controller.pause().stop();
        host.settle();
        // Stopping saves the shown playlist to FILE.
        assertEquals(shown.id, saved(FILE).getString("id"));
        controller.restart().resume();
        host.settle();
        // The expected trace: a save on stop, then a load on restart, then another save.
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertNotSame(shown, shown = ReflectionHelpers.getField(activity, "playlist"));
        controller.pause().stop();
        // Expanding while the screen is stopped leaves the status EXPANDED, so on restart the
        // screen expands and saves instead of loading.
        start(expand(false));
        heard.clear();
        controller.restart().resume();
        host.settle();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertNotSame(shown, ReflectionHelpers.getField(activity, "playlist"));
    }
}
