/*
 * Exercises the screen's Track info and Share entries through a long press on a list row. Asset
 * and URL tracks get their tags from the metadata shadow. Stream rows fetch a status page from a
 * local HttpServer, whose handler counts each request and can be held back by a latch until the
 * test releases it. For URL and stream tracks, a playlist is first put into the player service
 * under the screen's id so the screen shows those rows. Tests check the info dialog's rows, its
 * return after recreation, a remembered failed lookup, cancelling through the progress dialog and
 * the share intent's text.
 */
package com.mitedor.usadonm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private ActivityController<Audio453610> controller;
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counts requests across every server in the test, so a lookup that makes no new request
     * leaves it unchanged.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Starts open, so handlers answer at once unless a test swaps in a closed latch.
     */
    private CountDownLatch gate = new CountDownLatch(0);

    @After
    public void stopServers() {
        // Opening the gate first releases any handler still waiting, so no server thread stays
        // blocked once the test ends.
        gate.countDown();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A stream server on 127.0.0.1 answering every path with the code and page; returns its URL. */
    private String serve(int code, String page) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before the gate, so a test can see that a request has arrived while its
            // answer is still held.
            hits.incrementAndGet();
            try {
                // An interruption ends the wait early, and the page is still sent.
                gate.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // With an empty page the length is 0, which HttpExchange takes as a chunked body of
            // any length; nothing is written, and close ends it.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        // The context covers every path, so /live is only a readable name.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio453610.class).setup();
        host.settle();
    }

    /**
     * The screen's own tracks are assets. For URL and stream rows the player already holds a
     * playlist under the screen's id, which the screen adopts when it binds.
     */
    private void useTracks(String[] files, String[] types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The screen's playlist id; the screen adopts a playlist kept under it.
        builder.id = "Audio453610/playlist_880058_367906_453610";
        builder.setTracks(files, new String[] {"Song", "Live", "Other"}, new String[] {"Played", "On air", ""}, types);
        host.service(AudioService.class).setPlaylist(builder.build());
        open();
    }

    /** The player's playlist, which the screen shows. */
    private Playlist playlist() {
        return host.service(AudioService.class).getPlaylist();
    }

    /** Long-presses a row and picks an entry of the context menu the framework opens. */
    private void choose(int row, String entry) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The long press must be handled, and the menu it opens appears as the latest AlertDialog,
        // titled with the row's track.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(playlist().getItem(row).title, String.valueOf(shadowOf(menu).getTitle()));
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Menu items are matched by title text; contentEquals compares against the
            // CharSequence title directly.
            if (entry.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(entry + " not in the menu");
    }

    private Dialog infoDialog() throws Exception {
        // The progress dialog is a platform dialog, so this waits past it until the support dialog
        // with the info is up.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A row's text, or null when the row is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Both GONE and INVISIBLE count as hidden.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    @Test
    public void assetTrackInfoShowsTheTagsAndComesBackAfterARecreate() throws Exception {
        open();
        // The shadow keys a descriptor by its object; keyed by offset instead, the asset the task
        // opens matches the one opened here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opens the same asset the task reads, so the tags below are keyed to it.
        AssetFileDescriptor afd = controller.get().getAssets().openFd("audio/tone_c.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        choose(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog shows while the lookup runs and is closed once the info dialog
        // appears.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog dialog = infoDialog();
        assertFalse(progress.isShowing());
        // No title tag: the track's title; no album tag: no album row.
        assertEquals("Tone C", text(dialog, R.id.title_text));
        assertEquals("Tuner", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2020", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A sine tone at 523 Hz", text(dialog, R.id.description_text));

        // Sets a scroll offset of 7 so that its restore after recreation can be checked.
        dialog.findViewById(R.id.scrollview).scrollTo(0, 7);
        // Recreating closes the old dialog; the new screen shows the info again with the same
        // texts and scroll.
        controller.recreate();
        host.settle();
        assertFalse(dialog.isShowing());
        dialog = infoDialog();
        assertEquals("Tone C", text(dialog, R.id.title_text));
        assertEquals("Tuner", text(dialog, R.id.artist_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("A sine tone at 523 Hz", text(dialog, R.id.description_text));
        assertEquals(7, dialog.findViewById(R.id.scrollview).getScrollY());

        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void urlTrackInfoReadsTheTagsThroughFileInfoTask() throws Exception {
        // Port 9 is never contacted. The shadow answers for this URL with an empty header map, and
        // the task's source must equal it for the tags to be found.
        String url = "http://127.0.0.1:9/song.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        useTracks(new String[] {url}, new String[] {"url"});

        choose(0, "Track info");
        Dialog dialog = infoDialog();
        assertEquals("Tagged song", text(dialog, R.id.title_text));
        assertEquals("Hits", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        // The description row shows the playlist's own description for the track, Played.
        assertEquals("Played", text(dialog, R.id.description_text));
    }

    @Test
    public void streamTrackInfoShowsTheStatusPage() throws Exception {
        // The body is read as comma fields: 12 listeners, status 1 shown as online, peak 40,
        // maximum 100, 9 unique and bitrate 128. The rest, Band, Song, becomes the song even
        // though it holds a comma.
        String url = serve(200, "<html><body>12,1,40,100,9,128,Band, Song</body></html>");
        useTracks(new String[] {"tone_a.ogg", url}, new String[] {"asset", "stream"});

        choose(1, "Track info");
        Dialog dialog = infoDialog();
        String nl = System.lineSeparator();
        // The row's title, a blank line, then the song from the page.
        assertEquals("Live" + nl + nl + "Band, Song", text(dialog, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("On air", text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedStreamLookupIsRememberedAndNotAskedAgain() throws Exception {
        // No status page (404), then a page that is not a status page.
        String none = serve(404, "");
        // The x where the peak count should be makes this page unreadable as a status page.
        String malformed = serve(200, "<html><body>1,1,x,4,5,6,Song</body></html>");
        // Row 0 names an asset that cannot be opened; it is used at the end.
        useTracks(new String[] {"missing.ogg", none, malformed}, new String[] {"asset", "stream", "stream"});
        Audio453610 activity = controller.get();

        for (int row = 1; row <= 2; row++) {
            String url = row == 1 ? none : malformed;
            for (int time = 1; time <= 2; time++) {
                // Each stream row is looked up twice, and hits equals the row number after both,
                // so the second look makes no request: 1 after row 1, 2 after row 2.
                choose(row, "Track info");
                Dialog progress = ShadowDialog.getLatestDialog();
                Dialog dialog = infoDialog();
                assertFalse(progress.isShowing());
                assertEquals(row == 1 ? "Live" : "Other", text(dialog, R.id.title_text));
                assertNull(text(dialog, R.id.shoutcast_text));
                // Row 2's description is empty, so its row is hidden and reads as null.
                assertEquals(row == 1 ? "On air" : null, text(dialog, R.id.description_text));
                // The failed URL stays in lastInfoUrl while the request count holds still.
                assertEquals(url, activity.lastInfoUrl);
                assertEquals(row, hits.get());
                ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
        }

        // An asset that cannot be opened ends the lookup with a message instead.
        choose(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // No info dialog follows here, so the host is only settled instead of waiting for one.
        host.settle();
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // A closed gate holds the server's answer until the test opens it.
        gate = new CountDownLatch(1);
        String url = serve(200, "12,1,40,100,9,128,Song");
        useTracks(new String[] {"tone_a.ogg", url}, new String[] {"asset", "stream"});
        Audio453610 activity = controller.get();

        choose(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Taken now, since the screen clears its field once the task ends.
        InfoTask<?> task = activity.infoTask;
        // Waiting for the request to arrive makes the cancel land while the lookup is mid-request.
        host.runUntil(() -> hits.get() == 1);
        progress.cancel();
        // Lets the held handler answer so the task can finish.
        gate.countDown();
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertNull(activity.infoTask);
        // The cancelled lookup leaves no URL behind, unlike a failed one.
        assertNull(activity.lastInfoUrl);
    }

    @Test
    public void shareSendsTheListeningToLine() throws Exception {
        useTracks(new String[] {"http://127.0.0.1:9/song.mp3"}, new String[] {"url"});
        AudioItem item = playlist().getItem(0);
        // Album and genre are set on the playlist's item itself, which the share text reads.
        item.album = "Hits";
        item.genre = "Pop";

        choose(0, "Share");
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The line is "Listening to", the title, then album and genre in brackets, then the
        // track's URL.
        assertEquals("Listening to Song (Hits, Pop) http://127.0.0.1:9/song.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
