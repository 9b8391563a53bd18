/*
 * Drives the player screen the way a user would, with a Host standing in for the system. Each test
 * opens Audio453610 on a fresh Host and acts through clicks, menu items, row taps or touch events,
 * and every helper calls settle afterwards. Settling runs started intents, service worker loopers
 * and the main looper, so each assertion sees the state after all queued work. Host.play advances
 * the main looper's clock so tracks progress, and every track lasts TRACK_MILLIS, which is 2500
 * ms. Results are read both from the screen's views and from the running AudioService.
 */
package com.mitedor.usadonm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The player screen's jobs, run as a user does them on the started screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Replaced on every open. A new Host resets the app's static state and services, so a reopen
     * within one test starts like a new process.
     */
    private Host host;
    /**
     * Kept so tests can drive the lifecycle. After recreate, get() returns a new activity, which
     * is why tests reassign the activity field after each one.
     */
    private ActivityController<Audio453610> screen;
    private Audio453610 a;

    @Before
    public void start() {
        // No intent extras, so no track is asked to auto-play.
        open(null);
    }

    /**
     * The Host is built before the activity so that both services already answer bindService when
     * setup runs the activity through create, start and resume.
     */
    private void open(Intent intent) {
        host = new Host();
        screen = Robolectric.buildActivity(Audio453610.class, intent).setup();
        a = screen.get();
        host.settle();
    }

    private AudioService service() { return host.service(AudioService.class); }
    private String text(int id) { return String.valueOf(((TextView) a.findViewById(id)).getText()); }
    private boolean shown(int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }
    /**
     * Each action helper settles before returning, so a test can assert straight after the action.
     */
    private void click(int id) { a.findViewById(id).performClick(); host.settle(); }
    private void menu(int id) { shadowOf(a).clickMenuItem(id); host.settle(); }
    /**
     * Index i counts the RecyclerView's attached child views.
     */
    private View row(int i) { return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(i); }
    private void tap(int i) { row(i).performClick(); host.settle(); }
    /**
     * Null when the service holds no current item, for example after a stop.
     */
    private String playing() { AudioItem item = service().getCurrentItem(); return item == null ? null : item.title; }

    @Test
    public void tapARowPlaysThatTrack() {
        tap(1);
        // Plays 1100 ms into a 2500 ms track. The expected "0:01 0:02" shows whole seconds with
        // the remainder dropped: 1100 ms gives 0:01 and 2500 ms gives 0:02.
        host.play(1100);
        assertEquals("Tone C", playing());
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("0:01 0:02", text(R.id.time_current) + " " + text(R.id.time_total));
        assertTrue(row(1).isSelected() && !row(0).isSelected());
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // Host's media info provider gives every track 2500 ms, and the bar's range is expected to
        // equal the track length.
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        RecyclerView list = a.findViewById(R.id.recycler);
        // assertSame, not assertEquals: the list adapter and the service must share one Playlist
        // object, or selection and current index could drift apart.
        assertSame(((PlaylistAdapter) list.getAdapter()).playlist, service().getPlaylist());
        assertEquals(1, service().getPlaylist().getCurrentIndex());

        // Switching rows takes effect after the settle alone, with no clock time needed.
        tap(2);
        assertEquals("Tone E", playing());
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(row(2).isSelected() && !row(1).isSelected());
    }

    @Test
    public void playPauseAndPlayAgain() {
        // Play with no row tapped starts the first row, Tone A.
        click(R.id.play);
        assertEquals("Tone A", playing());
        host.play(1200);
        click(R.id.pause);
        int paused = service().getCurrentPosition();
        assertTrue(service().isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current time is expected to blink: hidden 500 ms after the pause,
        // shown 500 ms later, with the position unchanged throughout.
        host.play(500);
        assertFalse(shown(R.id.time_current));
        host.play(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(paused, service().getCurrentPosition());

        click(R.id.play);
        // Resuming continues from the paused position instead of restarting, so the time still
        // reads 0:01 from the 1200 ms played.
        assertTrue(service().isPlaying() && shown(R.id.pause) && service().getCurrentPosition() >= paused);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void stopBlanksTheTitleAndCurrentTime() {
        tap(1);
        host.play(1100);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void previousAndNext() {
        // Next while stopped only moves the selection to row 1; it does not start playback.
        click(R.id.next);
        assertTrue(service().isStopped() && row(1).isSelected());
        click(R.id.play);
        assertEquals("Tone C", playing());
        click(R.id.next);
        assertEquals("Tone E", playing());
        // Two steps back from index 2 land on index 0, and playback continues.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone A", playing());
        assertTrue(row(0).isSelected() && service().isPlaying());
    }

    @Test
    public void seekBarDragSeeks() {
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // An x at 80% of the track between the paddings. 80% of the 2500 ms maximum is 2000 ms,
        // which the test checks within 50 ms.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point with no move in between. The bar jumps to that point, and
        // the screen must seek the service there.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.settle();
        assertEquals(bar.getProgress(), service().getCurrentPosition(), 20);
        assertEquals(2000, bar.getProgress(), 50);
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void aTrackEndPlaysTheNextUntilTheLast() {
        tap(1);
        // 2600 ms passes the 2500 ms end of Tone C (row 1), so the next row, Tone E, starts.
        // Another 2600 ms ends the last row, which stops playback and blanks the title instead of
        // wrapping.
        host.play(2600);
        assertEquals("Tone E", playing());
        assertEquals("Tone E", text(R.id.track_title));
        host.play(2600);
        assertTrue(service().isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesAreKept() {
        // Repeat cycles off, one track, all tracks, off. Four clicks starting from off end on one
        // track, as the last toast shows.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // The screen stores both modes as enum names under this preferences file and these keys.
        SharedPreferences prefs = a.getSharedPreferences("com.mitedor.usadonm.AudioActivity", 0);
        assertEquals("SHUFFLE ONE_TRACK", prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", ""));
        assertModesShown(true, R.id.repeat_mode_single);

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertModesShown(false, R.id.repeat_mode_all);
        // A recreate must keep the modes chosen through the menu.
        screen.recreate();
        a = screen.get();
        host.settle();
        assertModesShown(false, R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        screen.pause().stop().destroy();
        // A full destroy and a fresh Host clear the static playlist state, so the modes restored
        // here can only come from the saved preferences.
        open(null);
        assertModesShown(true, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    /**
     * A mode counts as on when its indicator carries the same color filter as the play button. The
     * repeat indicator's icon depends only on whether the single-track mode is checked.
     */
    private void assertModesShown(boolean shuffle, int repeatItem) {
        // Invalidate and settle so the toolbar menu is rebuilt from the current modes before its
        // check states are read.
        a.invalidateOptionsMenu();
        host.settle();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(repeatItem).isChecked());
        ImageView play = a.findViewById(R.id.play), indicator = a.findViewById(R.id.indicator_shuffle);
        assertEquals(shuffle, play.getColorFilter().equals(indicator.getColorFilter()));
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        assertEquals(repeatItem == R.id.repeat_mode_single ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(repeatItem != R.id.repeat_mode_off, play.getColorFilter().equals(repeat.getColorFilter()));
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        tap(1);
        // Share sends the current track's title. After stop and next, row 2 is shared even though
        // nothing plays. The go-to action, however, only works for a playing track.
        menu(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone C", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        click(R.id.next);
        menu(R.id.share);
        assertEquals("Listening to Tone E", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRow() {
        // The first screen is torn down so that only the auto-play screen binds the services.
        screen.pause().stop().destroy();
        open(new Intent(RuntimeEnvironment.getApplication(), Audio453610.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Tone E", playing());
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(row(2).isSelected() && shown(R.id.pause));
        // The extra asks once: a recreate after the user picked another row keeps that row playing.
        tap(0);
        // Recreating re-delivers the same launch intent, yet the player must stay on the user's
        // row.
        screen.recreate();
        a = screen.get();
        host.settle();
        assertEquals("Tone A", playing());
        assertTrue(row(0).isSelected());
    }

    @Test
    public void leavingAndComingBackKeepsThePlayer() {
        tap(1);
        host.play(1100);
        click(R.id.pause);
        // Leaving the screen after a pause must record row 1 under currentTrack in the activity's
        // preferences and unbind both services.
        screen.pause().stop();
        host.settle();
        assertEquals(1, a.getPreferences(0).getInt("currentTrack", -1));
        assertTrue(shadowOf(a.getApplication()).getBoundServiceConnections().isEmpty());
        // Coming back binds the player and the cache service again, so two connections are
        // expected.
        screen.restart().resume();
        host.settle();
        assertEquals(2, shadowOf(a.getApplication()).getBoundServiceConnections().size());
        screen.recreate();
        a = screen.get();
        host.settle();
        assertEquals(2, shadowOf(a.getApplication()).getBoundServiceConnections().size());
        assertEquals("Tone C", text(R.id.track_title));
        // The recreated screen restores the paused track at 1100 ms, shown as 0:01 of 0:02, with
        // play offered.
        assertEquals("0:01 0:02", text(R.id.time_current) + " " + text(R.id.time_total));
        assertTrue(shown(R.id.play) && row(1).isSelected());
        // Still paused, so the current time blinks off after 500 ms.
        host.play(500);
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service().isPlaying() && shown(R.id.pause));
        assertEquals("Tone C", playing());
    }

    @Test
    public void aTrackThePlayerCannotPlayShowsTheError() {
        // Every track now reports an error 1 ms into playback, which the 100 ms played below
        // passes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(1, 1, 0);
            return info;
        });
        tap(1);
        host.play(100);
        assertTrue(service().isStopped());
        assertEquals("Unable to play Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
}
