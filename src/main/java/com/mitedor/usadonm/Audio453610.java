/*
 * Runs a playlist screen that builds or loads a list of audio tracks, shows it in a RecyclerView
 * and controls playback by binding to AudioService and sending it intents. A bound
 * AudioCacheService keeps records of downloaded copies of tracks. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of these, so the two methods
 * must stay paired. An expandable playlist comes from Audio453610_PlaylistManager, which replies
 * by broadcast and passes the result back through its static current playlist. Context menu
 * actions cover track info, setting ringtone, notification or alarm sounds behind permission
 * steps, sharing, downloading and restarting tracks.
 */
package com.mitedor.usadonm;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A top-level audio player activity, with a RecyclerView that shows a playlist of audio streams
 * or audio files.
 */
public class Audio453610 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Private and never assigned anywhere in this class, so isToolbarEnabled returns true for
     * every instance.
     */
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Position of this class in R.array.activity_000_classes, found once in onCreate; it stays -1
     * when no entry matches. ActivityTitles.getTitle uses it for the fallback share text.
     */
    int activityIndex = -1;

    /**
     * Set from the status bar color in onToolbarSwatchReady and painted onto the music_controls
     * layout; a value of -1 from the callback leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Sound choices carried through setSoundWithPermission and the pending fields.
     * setSoundWithPermission also passes this value as the runtime permission request code, so
     * each one must equal the REQUEST_PERMISSION_* value with the same number.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;

    /**
     * onRequestPermissionsResult switches on these codes, which arrive as the SET_* value passed
     * to requestPermissions: SET_RINGTONE 1 returns as REQUEST_PERMISSION_RINGTONE 1, and so on.
     * Changing one side without the other breaks the permission flow.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it is kept
     * apart from 1 to 3 so it cannot be mistaken for a storage permission result.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each item is added with the action as its group id and the row
     * position as its item id, and onContextItemSelected reads them back in that way.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE_URI = 4;
    private static final int MENU_TRACK_INFO = 6;

    private static final int MENU_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_SELECT_TRACK = 15;

    private static final int MENU_TRACK_PAUSE = 16;
    private static final int MENU_TRACK_STOP = 17;
    private static final int MENU_TRACK_RESTART = 18;

    private static final int MENU_DELETE_FILE = 19;

    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog and onPrepareDialog fills it or
     * starts the lookup each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Hold the SET_* code and track row while a permission dialog or the write-settings screen is
     * open, because the answer comes back in a later callback. Both return to -1 once a flow
     * finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * The playlist shown in the list. It may be swapped for the service's own instance on connect
     * or for the manager's loaded playlist, so other code must not keep an older reference.
     */
    private Playlist playlist;
    private AudioCacheApi playlistLoader;
    private boolean retainingConfig;
    /**
     * True when the playlist comes from the playlist manager rather than from resource arrays; it
     * is saved in the instance state and drives the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Set by onCreateOptionsMenu so startRefreshAnimation can expand it; null while no menu exists
     * or refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean progressWhenReady;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * bindRequested turns true as soon as bindService is called, before the connection arrives, so
     * a second onStart does not bind again; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private Toast toast = null;
    /**
     * When true, the first track plays once the service connects or the list refreshes; both
     * places clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * The three receivers are created in onStart and nulled in onStop; a null field means the
     * receiver is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcast;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Gates for the context menu items and the toolbar share button; the shown code never changes
     * them, so every option stays enabled.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Flipped on each blink tick; starting false, the first tick hides the time text and the next
     * one shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that builds the activity; lookup callbacks post their UI work
     * through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Starting values that applyThemeColors replaces during onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Row requested by the launching intent's "AutoPlayTrack" extra, or -1 when none.
     * onServiceConnected or refreshPlaylistView uses it, whichever first has both a playlist and a
     * service, and then resets it.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created in onCreate and never replaced, but its adapter is set only once refreshPlaylistView
     * runs, so code reading the adapter checks for null.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read in onCreate, or -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService binding. Once connected it refreshes the player controls, shares
     * one playlist between the activity and the service, and starts any playback asked for before
     * the connection existed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's stored reference; the later null checks allow
            // for that reference being empty.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // A service that is paused on this playlist makes the elapsed time blink straight
            // away, matching what the Paused broadcast would do.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: the service has a non-empty playlist that matches ours, so we adopt its
            // instance and current index; the service has no playlist or an empty one, so it gets
            // ours; or it has a different non-empty playlist, which is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Starts from position 0 without resuming, so adopting a playlist never
                        // jumps into an old position.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            // The adapter has to show the adopted instance, because its current
                            // index and player state now live on that object.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // A requested row beats playFirstOnConnect. Both are cleared so a later
                // reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Modes come from the stored preferences, so the indicators match what the menu shows
            // even when the service's playlist was adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. bindRequested stays set, so onStop still unbinds, and the
            // stale audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding, points the service at the shared cache file, merges
     * any older per-screen cache file into it, then starts the background check of the playlist's
     * cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            final String filename = "audio_cache.dat";

            if (filename.length() > 0) {
                // Switch to this cache file, storing the currently loaded cache first.
                if (audioCacheService.cacheMap != null) {
                    // If the loaded map belongs to another file that has a name, that map is
                    // stored and saved before switching so none of its changes are lost. A loaded
                    // map with no file name is switched with true, and no loaded map at all with
                    // false. A map already on this file is left alone.
                    if (!filename.equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile != null && audioCacheService.currentFile.length() > 0) {
                            AudioCacheService.putCacheMap(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.switchCache(filename, false);
                        } else {
                            audioCacheService.switchCache(filename, true);
                        }
                    }
                } else {
                    audioCacheService.switchCache(filename, false);
                }
            }

            // Older cache file that belonged only to this screen; it is merged only when it exists
            // and is not the file already in use.
            final String mergeFilename = "Audio453610_cache.dat";

            // Merge the activity's old cache file into the shared one.
            if (mergeFilename.length() > 0 &&
                    ! AudioCacheService.isNotFound(audioCacheService, mergeFilename) &&
                    ! mergeFilename.equals(audioCacheService.currentFile)) {
                // AudioCacheLoader does the merge with MERGE_AND_DELETE set, so the old file is
                // handled by that service rather than here.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.mitedor.usadonm.extra.FILENAME", mergeFilename);
                intent.putExtra("com.mitedor.usadonm.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The task starts after the switch above so it reads entries from the shared file. A
            // new task is made on each connection, and onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio453610.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService is kept until onStop clears it.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick can arrive
            // before it exists.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied: false hides the text, and the next tick
                // with true shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track whose info is being looked up. It is saved as a Parcelable so that, after recreation,
     * onPrepareDialog for the progress dialog starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Running lookup, kept so the progress dialog's cancel and onDestroy can stop it; the ready
     * paths set it back to null.
     */
    InfoTask infoTask;
    /**
     * A live stream URL equal to this skips the network lookup in prepareDialogViews. It is
     * volatile because it is shared between threads, and it is saved under the key "LastBad7Html".
     */
    volatile String lastInfoUrl;
    /**
     * Content view of the track info dialog, used to fill its fields and to read its scroll
     * position when the state is saved.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be open; OK and cancel clear it, and
     * prepareDialogViews fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, restored after the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. A null or empty value hides that row along with its heading
     * and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A status bar color of -1 means none was found and the controls keep their background. The
     * accent color is passed on, and applyThemeColors treats -1 as a request to derive it from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int windowAccent) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(windowAccent);
    }

    /**
     * Asks the shared checker, using the key "material", whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453610_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the player type, binds both services, registers the three local receivers and draws
     * the controls. The null checks and flags make a second call harmless, and onStop reverses
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the preferred player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService.
        if (!serviceBound && ! bindRequested) {
            // Set before bindService so an onStart that runs again before the connection arrives
            // does not bind twice.
            bindRequested = true;

            Intent playerIntent = new Intent("com.mitedor.usadonm.audio.action.START", null, this, AudioService.class);
            // The player type sent to the service is always 0 here, not the playerType value read
            // above.
            playerIntent.putExtra("com.mitedor.usadonm.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService.
        if (!cacheServiceBound) {
            // Bound whenever no connection has arrived yet; onStop unbinds this connection without
            // checking.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the AudioService broadcast receiver.
        if (audioServiceReceiver == null) {
            // Create the intent filter.
            IntentFilter filter = new IntentFilter("com.mitedor.usadonm.broadcast.STATE_CHANGED");
            // Service events: playback state, now-playing text, seek position, track change and
            // error.
            filter.addAction("com.mitedor.usadonm.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mitedor.usadonm.broadcast.POSITION_CHANGED");
            filter.addAction("com.mitedor.usadonm.broadcast.TRACK_CHANGED");
            filter.addAction("com.mitedor.usadonm.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // onStop sets these fields back to null, which lets the next onStart register fresh
            // receivers.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create the SetRingtoneService broadcast receiver.
        if (setRingtoneReceiver == null) {
            // Create the intent filter.
            IntentFilter filter = new IntentFilter("com.mitedor.usadonm.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mitedor.usadonm.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create the PlaylistManager receiver.
        if (playlistManagerReceiver == null) {
            // Manager broadcast actions carry this screen's prefix, so only replies for this
            // playlist arrive here.
            IntentFilter filter = new IntentFilter("com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the player UI.
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and playlist state into this screen's preferences;
     * refreshPlaylistView scrolls back to the saved row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist, stops the cache check, unbinds both services and unregisters
     * every receiver that onStart registered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless it is already being saved.
        if (playlistExpandable && ! Audio453610_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop any synchronization task.
        if (cacheSyncTask != null) {
            // doInBackground checks isCancelled before each track, so the loop ends at the next
            // track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the playback service, also when it has not connected yet or has
        // disconnected.
        if (serviceBound || bindRequested) {
            // Unbinds even when only the request was made, because bindService registered the
            // connection either way.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from the cache service, which onStart bound whether it has connected or not.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        // With the cache service gone, the download, delete and play actions fall back to sending
        // intents to AudioCacheService.
        audioCacheService = null;

        // Unregister the AudioService broadcast receiver.
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneService broadcast receiver.
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManager broadcast receiver.
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references.
        titleView = null;
        // progressUpdater returns when seekBar is null, so clearing it ends the once-a-second
        // refresh while stopped; updatePlayerUi finds it again.
        seekBar = null;
        // Collapses the refresh spinner and clears any pending start, so a later menu creation
        // does not start it again.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup so its callback does not post dialogs to a destroyed
        // screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the pending lookup item, the info dialog texts and the refresh flags; onCreate reads
     * the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is open;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Lets a recreated screen keep its refresh item and start the spinner once its menu
        // exists.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand an expandable playlist.
        if (playlistExpandable) {
            // Back from the stopped state: an EXPANDED status expands again, and a SAVED status
            // reloads with a maximum age of one day. Other statuses leave the playlist
            // as it is.
            AdHelper.onActivityRestart();
            // readStatus reports where the manager left this playlist, which decides whether it
            // expands again or reloads.
            PlaylistStatus status = Audio453610_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Prepares the broadcast manager, controls and list, finds activityIndex, restores saved
     * fields, reads the autoplay request, then loads or builds the playlist before handling ads,
     * rotation and colors. localBroadcast must exist before onStart registers receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;

        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio453610_activity_title);

        // If there is a ViewStub for the music controls, inflate it.
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is replaced by music_controls; a layout without the stub skips this step.
        if (stub != null) {
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hides the stub when inflation gives back no view.
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are kept in fields because updatePlayPauseButtons switches which one is visible.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control uses this activity as its listener, and onClick tells them apart by
            // view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Use a linear layout manager.
        playlistView = findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip measuring
        // it again when items change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get the array index of the current activity
        if (activityIndex == -1) {
            // Finds this class in the configured activity list. Entries are relative to the
            // package: entry Audio453610 matches com.mitedor.usadonm.Audio453610. No match leaves
            // -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            String classNamePrefix = getPackageName() + ".";
            // Example: the package com.mitedor.usadonm and entry "Audio453610" make the candidate
            // "com.mitedor.usadonm.Audio453610", which equals getClass().getName().
            activityIndex = -1;
            for (int index = 0, size = classNames.length; index < size; index++) {
                if (currentClassName.equals(classNamePrefix + classNames[index])) {
                    activityIndex = index;
                    break;
                }
            }
        }

        // Initialize saved fields.
        if (savedInstanceState != null) {
            // Becomes true when the info dialog was open or a lookup was pending; either one makes
            // the playlist load below use a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back before the service connects; updatePlayerUi may replace
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Should we play the selected track?
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for; a recreate keeps what the user has played since.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every create; nothing shown here sets it to true.
        playFirstOnConnect = false;
        // If an earlier instance already started a load, no new one is started here; that load's
        // broadcast brings the playlist.
        if (! Audio453610_PlaylistManager.isLoading(this)) {
            // Decides whether the playlist comes from the manager or straight from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist, possibly expanding it if necessary.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                // maxAge is one day on a normal start, and 0 while track info is
                // showing or being restored.
                loadPlaylist(maxAge);
            } else {
                // Create the playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id that expandPlaylist uses, so playlists built either way compare as the
                // same playlist.
                builder.id = "Audio453610/playlist_880058_367906_453610";
                builder.mode = Playlist.PlaylistBuilder.PlaylistBuilderMode.FROM_RESOURCES;
                Resources resources = getResources();
                // Four parallel resource arrays of files, titles, descriptions and types;
                // expandPlaylist passes the same four resource ids to the manager.
                builder.setTracks(
                        resources.getStringArray(R.array.Audio453610_track_files),
                        resources.getStringArray(R.array.Audio453610_track_titles),
                        resources.getStringArray(R.array.Audio453610_track_descriptions),
                        resources.getStringArray(R.array.Audio453610_track_types));
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                // Creates the adapter for the new playlist and scrolls to the saved row.
                refreshPlaylistView();
            }
        } else {
            // A fresh start works out the flags here; a recreation keeps the values restored
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner for an expansion still running from before;
            // startRefreshAnimation defers it when the menu is not yet built.
            if (Audio453610_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Tell Android that the music volume control should be used.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad for this activity, if enabled.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme's icon color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load an ad for this activity, if enabled.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Loads the content ad again when the ad load was delayed past onCreate.
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Builds the options menu. Share is always shown in the action bar when enabled; refresh is
     * kept only when needRefreshAction is set, and its item is stored so a deferred spinner can
     * start here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            // Always show the share menu item in the action bar.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed starts now that the item is available.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Include the standard compile-time menu items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle radio button.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Only SEQUENTIAL maps to off; every other mode checks the on item.
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the repeat radio button.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Defaults to off, so any mode other than ONE_TRACK or ALL_TRACKS checks the off
                // item.
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays true for items fully dealt with here; anything else is passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows a toast; this item never jumps to a row.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action and class come from the bound service, so stopping needs a
                    // connection.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // Refresh the playlist.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                // Without a playlist the repeat items fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle change is applied, but handled is false so the superclass also
                // receives the item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.share: {
                // When the service has a loaded track, the share text is "listening to" plus its
                // now-playing text, unless that text is the no-track string, followed by a space
                // and the item's URI when it is public. Otherwise the playlist's current item is
                // described, and if both give nothing the screen's title is used.
                String track = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (track.length() > 0) {
                            track = track + " ";
                        }
                        track = track + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        track = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (track.length() == 0) {
                    String source = ActivityTitles.getTitle(this, activityIndex);
                    track = getString(R.string.listening_to, source);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);

                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }

        // The superclass is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the player controls. Play, pause and stop need the bound service, while previous and
     * next fall back to moving the playlist's own cursor when the service is not on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Our playlist is handed to the service on every press, so play always starts
                    // this list at its current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mitedor.usadonm.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mitedor.usadonm.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local cursor moves and the list redraws, and nothing plays.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode ==  Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newRepeatMode;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // with a toast for each.
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the track info dialog and the indeterminate progress dialog shown during a lookup;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so prepareDialogViews can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = alertBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the lookup and drops the pending item; removeDialog makes the
                // next showDialog build the dialog again and start a new lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call; for the progress dialog this is where the lookup begins.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialogViews(id);
    }

    /**
     * Clears the track info fields before a new lookup result fills them.
     */
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Drops the built track info dialog so the next showDialog builds it afresh.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Refills the info dialog from the current trackInfo fields.
     */
    void updateTrackInfoViews() {
        prepareDialogViews(DIALOG_TRACK_INFO);
    }

    /**
     * For the info dialog, fills the title, with a no-title string when empty, and shows each of
     * the artist, album, year, trackInfoShoutcast and description rows only when their text is
     * non-empty. For the progress dialog, starts the lookup for pendingItem, or closes the dialog
     * when there is none.
     */
    private void prepareDialogViews(int id) {
        int visibility;
        TextView textView;
        View containerView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Does nothing unless the dialog is meant to be open and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    textView = trackInfoView.findViewById(R.id.artist_text);
                    containerView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    // Example: artist "" hides the heading, divider and text together, while a
                    // non-empty value shows all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (containerView != null) {
                            containerView.setVisibility(visibility);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist );
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (containerView != null) {
                            containerView.setVisibility(visibility);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    textView = trackInfoView.findViewById(R.id.album_text);
                    containerView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (containerView != null) {
                            containerView.setVisibility(visibility);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (containerView != null) {
                            containerView.setVisibility(visibility);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    textView = trackInfoView.findViewById(R.id.year_text);
                    containerView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (containerView != null) {
                            containerView.setVisibility(visibility);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (containerView != null) {
                            containerView.setVisibility(visibility);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    containerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (containerView != null) {
                            containerView.setVisibility(visibility);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (containerView != null) {
                            containerView.setVisibility(visibility);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    textView = trackInfoView.findViewById(R.id.description_text);
                    containerView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (containerView != null) {
                            containerView.setVisibility(visibility);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(visibility);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling before layout would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        visibility = View.GONE;
                        if (containerView != null) {
                            containerView.setVisibility(visibility);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                }
                break;
            // Three lookup paths: a live stream reads metadata from its URL, an asset is read
            // through an asset file descriptor, and anything else is read from its URI as a file.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        final String urlStr = item.uri;
                        // A stream URL equal to lastInfoUrl opens the dialog with empty metadata
                        // and no network request.
                        final boolean newUrl = isNewInfoUrl(urlStr);
                        if (newUrl) {
                            pendingItem = item;
                            // The stream task reports through AudioTrackCallback, which is given
                            // this activity and the item.
                            StreamInfoTask streamTask = new StreamInfoTask(new AudioTrackCallback(this, item));
                            infoTask = streamTask;
                            streamTask.execute(urlStr);
                        } else {
                            // StreamMetadata.empty() makes showTrackInfoDialog show only the
                            // item's title and description.
                            showTrackInfoDialog(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // The callback may run off the main thread, so it clears the lookup state
                        // and then posts all view and dialog work to uiHandler.
                        InfoTask.InfoReadyCallback callback = new InfoTask.InfoReadyCallback() {
                            @Override
                            public void onTrackInfoReady(final String title, final String album,
                                                         final String artist, final String year) {
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // A missing or empty tag title falls back to the
                                            // playlist's title for the item.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // An empty value hides that row for files and assets.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset names are relative to the playlist folder: folder "music" and URI
                        // "a.mp3" give "music/a.mp3", while a null or empty folder leaves the URI
                        // as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String assetFilename = item.uri;
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && ! "".equals(assetFolder)) {
                                    assetFilename = assetFolder + "/" + assetFilename;
                                }
                                // openFd throws IOException when the asset cannot be opened; the
                                // handler clears the lookup, closes the progress dialog and tells the user.
                                assetTask.execute(getAssets().openFd(assetFilename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Plain files are opened from the item's URI by the task.
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, such as a recreation without one, the progress dialog
                    // is closed. It is posted because this runs while the dialog is being shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The item id carries the row position and the group id carries the action, as
     * populateContextMenu adds them. An item id of -1 is not a row, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();
        Intent intent;
        switch (id) {
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        // Setting pendingItem before showDialog lets onPrepareDialog start the
                        // lookup for this row.
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_SET_RINGTONE:
                if (showRingtoneOption) {
                    // Writing system sound settings needs the write-settings grant first; without
                    // it the user is sent to the system screen, and onActivityResult continues the
                    // flow.
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE, trackPosition);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, trackPosition);
                    }
                }
                return true;
            case MENU_SET_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_SOUND, trackPosition);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, trackPosition);
                    }
                }
                return true;
            case MENU_SET_ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_SOUND, trackPosition);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, trackPosition);
                    }
                }
                return true;
            case MENU_SHARE_URI:
                // Shares a text description of the row, falling back to the screen's title when
                // the description is empty.
                if (showShareOption) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String track = describeTrack(audioItem);
                            if (track.length() == 0) {
                                String source = ActivityTitles.getTitle(this, activityIndex);
                                track = getString(R.string.listening_to, source);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads a non-live, downloadable track and then plays it. The play intent carries
            // the row, the playlist id and the manager's action prefix, along with a pending load
            // intent so the service can reload this playlist by itself.
            case MENU_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = track.title;
                        intent = new Intent("com.mitedor.usadonm.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mitedor.usadonm.extra.TRACK_INDEX", trackPosition);
                        intent.putExtra("com.mitedor.usadonm.extra.PLAYER_TYPE", 0);
                        intent.putExtra("com.mitedor.usadonm.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.mitedor.usadonm.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio453610_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mitedor.usadonm.extra.TITLE", title);
                        }
                        Intent managerIntent = Audio453610_PlaylistManager.createLoadIntent(this, "Audio453610_playlist.json");
                        // Each PendingIntent gets its own code from RequestCodes.next, because
                        // PendingIntents that differ only in extras would otherwise replace one
                        // another.
                        PendingIntent pendingLoad = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
                        intent.putExtra("com.mitedor.usadonm.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly with the autoplay intent;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set asks AudioCacheService
                            // to do the same.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mitedor.usadonm.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mitedor.usadonm.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mitedor.usadonm.extra.AUTOPLAY", true);
                                intent.putExtra("com.mitedor.usadonm.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues a download without playing; live streams and non-downloadable tracks are
            // ignored.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(track.uri);
                        } else {
                            intent = new Intent("com.mitedor.usadonm.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mitedor.usadonm.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mitedor.usadonm.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                // Cancels only entries that are QUEUED or DOWNLOADING. FileDownloader receives the
                // URI, the current time and the cache file in use so it can find the right
                // download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        String uri = track.uri;
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = audioCacheService.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mitedor.usadonm.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mitedor.usadonm.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mitedor.usadonm.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mitedor.usadonm.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            case MENU_PLAY_TRACK:
            case MENU_SELECT_TRACK:
                // Both menu actions start the row through playTrack.
                playTrack(trackPosition);
                return true;
            case MENU_TRACK_PAUSE:
                // Pause and stop act only when the service is on this playlist and this row is its
                // current track; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_TRACK_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_TRACK_RESTART:
                // For the service's current track it seeks to 0 and resets the stored resume
                // position. For any other row it only resets the stored position, which needs the
                // cache service. The list redraws when either path ran.
                if (audioService != null && playlist != null) {
                    boolean restart = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setResumePosition(playlist.getItemUri(trackPosition), 0);
                        }
                        restart = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getItemUri(trackPosition), 0);
                        restart = true;
                    }
                    if (restart) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_DELETE_FILE:
                // Deletes the cached copy of the row's track, directly or through a DELETE intent
                // when the cache service is not bound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            intent = new Intent("com.mitedor.usadonm.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mitedor.usadonm.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Creates the context menu.
     *
     *  @param menu     The context menu.
     *  @param position The row position.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // Every item uses the row position as its item id; track info is offered only when the row
        // has an item.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Only offer a ringtone on devices with a phone.
                if (showRingtoneOption) {
                    if (hasPhone()) {
                        menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationOption) {
                    menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(MENU_SHARE_URI, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Sets retainingConfig before a configuration change; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Answers the storage permission request started by setSoundWithPermission. The code maps to
     * the RingtoneManager type, and the stored row is set only when the first result is granted.
     * An empty result, meaning the request was cancelled, or a denial does nothing. The pending
     * fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int sound;
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sound = RingtoneManager.TYPE_RINGTONE;
                    startSetSound(pendingItemIndex, sound);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sound = RingtoneManager.TYPE_NOTIFICATION;
                    startSetSound(pendingItemIndex, sound);
                }
                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sound = RingtoneManager.TYPE_ALARM;
                    startSetSound(pendingItemIndex, sound);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed, the flow moves on to the
     * storage permission step with the stored sound and row; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the manager to build the playlist again from the four resource arrays and save it
     * afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast; the spinner runs until
     * then, or until an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Start the playlist manager service to expand the given playlist.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mitedor.usadonm.Audio453610.PlaylistManager.action.EXPAND", null,
                context, Audio453610_PlaylistManager.class);
        // The builder has no tracks; it carries the id, origin, modes and class name that the
        // expanded playlist should have.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio453610/playlist_880058_367906_453610";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Playlist playlistForExpanding = builder.build();
        // The playlist is handed over through the manager's static field instead of the intent.
        Audio453610_PlaylistManager.setCurrentPlaylist(playlistForExpanding);
        intent.putExtra("com.mitedor.usadonm.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio453610_track_files);
        intent.putExtra("com.mitedor.usadonm.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio453610_track_titles);
        intent.putExtra("com.mitedor.usadonm.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio453610_track_descriptions);
        intent.putExtra("com.mitedor.usadonm.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio453610_track_types);
        intent.putExtra("com.mitedor.usadonm.PlaylistManager.extra.FILENAME", "Audio453610_playlist.json");
        intent.putExtra("com.mitedor.usadonm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Moves the playlist to the row and, when the adapter has an item there and the service is
     * present, hands the playlist to the service and sends a play intent. Without an adapter or a
     * service nothing plays.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackPosition) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mitedor.usadonm.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            // With titleView null, updatePlayerUi rewrites the title from the service's
            // now-playing text.
            titleView = null;
            // Bind before updating the UI.
            if (! serviceBound) {
                // Binding with the play intent makes onServiceConnected redraw the controls once
                // the connection arrives.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Shows the playlist and plays the requested track, if any.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once; later calls only give it the new playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by savePlaybackState, or to 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay the selected track, if necessary.
        if (playlist != null && audioService != null) {
            // A requested row plays only when the service is stopped, or paused on another
            // playlist, so current playback is never interrupted. Example: the service is playing
            // another list, so nothing plays, yet autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
                return;
            }
            // Without a requested row, the first track plays only when playFirstOnConnect is set,
            // under the same stopped-or-paused rule.
            if (! playFirstOnConnect) {
                return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && ! samePlaylist)) {
                playTrack(0);
            }
            playFirstOnConnect = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // A preferences file with a fixed name that holds the shuffle and repeat modes; the saved
        // scroll row lives in this screen's own preferences instead.
        return getSharedPreferences("com.mitedor.usadonm.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the current repeat mode.
     *
     * @return The last saved repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException when the stored name matches no
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the current shuffle mode.
     *
     * @return The last saved shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Stored under "PLAYLIST_MODE"; Enum.valueOf throws when the stored name matches no
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, redraws the indicator,
     * stores the mode and shows the message when one is given. Choosing SHUFFLE builds a new
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order when it fits the service playlist.
                boolean copied = false;
                // Our order is reused when the service list is empty or has the same number of
                // items: 10 and 10 copy it, 10 and 12 make the service shuffle on its own. The
                // order is copied so later changes to one list do not change the other.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tells the service, updates our playlist, redraws the indicator and stores the mode, in that
     * order; a message is shown only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, along with the playlist's player state and current
     * index, in this screen's preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or no row fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When the service plays this playlist, enables seeking, fills the title, times and progress,
     * and starts the once-a-second refresh while playing. Otherwise it resets everything to the
     * stopped look, stops blinking and redraws the list.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten when the view was reset, no title is known, or the
                    // no-track text is showing.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String seekText;
                    // -1 means the position is unknown, which shows as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        seekText = "0:00";
                    }
                    setCurrentTimeText(seekText);

                    int duration = audioService.getDuration();
                    String durationText = duration != -1
                            ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself each second for as long as the service
                        // keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is on this playlist; moves made
                // by code leave playback alone.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause; pause appears only while playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                // Returns early because the play button was already hidden above.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the view up on first use, since it may not exist until the controls are inflated.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is set even when no title view exists, so the text still reaches the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Hands the playlist to the manager through its static field and asks it to write the playlist
     * file.
     */
    private void savePlaylist() {
        // Start the playlist manager service to save the given playlist.
        Intent intent = new Intent("com.mitedor.usadonm.Audio453610.PlaylistManager.action.SAVE", null,
                this, Audio453610_PlaylistManager.class);
        intent.putExtra("com.mitedor.usadonm.PlaylistManager.extra.FILENAME", "Audio453610_playlist.json");
        Audio453610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is passed to the manager, which replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // Start the playlist manager service to load the given playlist.
        Intent intent = new Intent("com.mitedor.usadonm.Audio453610.PlaylistManager.action.LOAD", null,
                this, Audio453610_PlaylistManager.class);
        intent.putExtra("com.mitedor.usadonm.PlaylistManager.extra.FILENAME", "Audio453610_playlist.json");
        intent.putExtra("com.mitedor.usadonm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track
     * when the service playlist differs from ours.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                boolean same = true;
                // Our playlist counts as the service's when it is the same object or when every
                // listed field matches; a null playlist never matches.
                if (playlist != servicePlaylist) {
                    if (playlist instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, playlist.name)
                                || !ObjectUtils.equal(servicePlaylist.id, playlist.id)
                                || !ObjectUtils.equal(servicePlaylist.title, playlist.title)
                                || !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.origin, playlist.origin)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.activityClassName, playlist.activityClassName)
                                || !ObjectUtils.equal(servicePlaylist.items, playlist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When the service is playing some other playlist, it keeps it and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise that item is searched for in the new list, first by
                    // equals and then by URI ignoring case: "Track.MP3" matches "track.mp3" at row
                    // 4, giving index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A search that finds nothing leaves the new playlist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so the list shows playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the service's playlist is the same playlist as ours; the receivers and
     * controls use it to ignore other playlists.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks the path that the cache service resolves for a cached file name; a missing service or
     * an empty name counts as not existing.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and a ringtone has a phone to ring. Each failure shows its own
     * toast; otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetSound(int trackPosition, int sound) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackPosition)) {
                    audioItem = playlist.getItem(trackPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(sound);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (! hasPhone() && sound == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start the SetRingtoneService for the given file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mitedor.usadonm.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mitedor.usadonm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mitedor.usadonm.SetRingtoneService.RINGTONE_TYPE", sound);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(sound);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNewInfoUrl(String urlStr) {
        // A null URL is never new, so a stream item with no URI opens the dialog with empty
        // metadata.
        return urlStr != null && ! urlStr.equals(lastInfoUrl);
    }

    @Override
    public void onTrackClick(int trackPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackPosition < 0) {
            return;
        }
        playTrack(trackPosition);
    }

    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        // One Toast is reused so quick toggles replace the text instead of queueing several
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) {
            return;
        }
        toast.setText(text);
        toast.show();
    }

    private boolean hasPhone() {
        // Counts as having a phone when no TelephonyManager is returned; otherwise PHONE_TYPE_NONE
        // means no phone.
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE. When it is missing, the user is asked, with a rationale
     * dialog when Android suggests one, using the SET_* value as the request code, and
     * onRequestPermissionsResult continues later. When it is granted, the sound is set at once and
     * the pending fields are cleared.
     */
    private void setSoundWithPermission(int sound, int trackPosition) {
        pendingRequestCode = sound;
        pendingItemIndex = trackPosition;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            String requestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, requestPermission)) {
                String request = getString(R.string.file_save_permission_request);
                showConfirmDialog(request,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode when the user taps, which still
                                        // holds the SET_* value stored above.
                                        ActivityCompat.requestPermissions(Audio453610.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // Get permission without asking for a rationale.
            ActivityCompat.requestPermissions(
                    this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    sound);
            return;
        }

        int soundType;
        switch (sound) {
            case SET_RINGTONE:
                soundType = RingtoneManager.TYPE_RINGTONE;
                startSetSound(trackPosition, soundType);
                break;
            case SET_NOTIFICATION_SOUND:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                startSetSound(trackPosition, soundType);
                break;
            case SET_ALARM_SOUND:
                soundType = RingtoneManager.TYPE_ALARM;
                startSetSound(trackPosition, soundType);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the pending sound and row, then asks before opening the system write-settings screen
     * for this package; the answer returns in onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int newPendingRequestCode, int newPendingItemIndex) {
        pendingRequestCode = newPendingRequestCode;
        pendingItemIndex = newPendingItemIndex;

        String request = getString(R.string.write_settings_permission_request);
        showConfirmDialog(request, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mitedor.usadonm"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button value it
        // receives.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        alertBuilder.setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        boolean isSettable = true;
        // Before Android 6.0 (M) no runtime grant exists, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isSettable = Settings.System.canWrite(this);
        }
        return isSettable;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the current icon and
     * uses the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color; ONE_TRACK and ALL_TRACKS use the
     * primary color, with the single-track icon for ONE_TRACK.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. When the menu does not exist yet,
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start once the menu item has been created.
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            // The running flag stops a second post, which would make the text toggle twice as
            // often.
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Needs the time view; stopping always leaves the text visible, whichever phase the blink
        // was in.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and elapsed time once a second; the loop ends when the service or seek
     * bar is gone or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int newSeekPosition = audioService.getCurrentPosition();
            if (newSeekPosition != -1) {
                seekBar.setProgress(newSeekPosition);
                setCurrentTimeText(TimeFormat.format(newSeekPosition));
            } else {
                // A -1 position is passed to setProgress, which ProgressBar limits to its minimum.
                seekBar.setProgress(newSeekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Sets primaryColor from the given accent, or from the toolbar theme's icon color when the
     * accent is -1. A theme id of 0 leaves the earlier primary in place. The secondary color is
     * derived from the primary when a toolbar theme exists, and otherwise equals it. Transport
     * buttons and texts use the primary color, and the shuffle and repeat indicators use the
     * secondary.
     */
    private void applyThemeColors(int windowAccentColor) {
        if (windowAccentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.createThemedContext(this, toolbarTheme);
                windowAccentColor = ThemeUtils.getIconColor(context);
                primaryColor = windowAccentColor;
            }
        } else {
            primaryColor = windowAccentColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.createThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryIconColor(context, primaryColor);
        }

        ImageView playIndicator = findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevIndicator = findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Builds "title (album, artist, genre)", leaving out empty parts, then adds a space and the
     * URI when it is public; with no title it uses the URI alone. Example: title T, artist A,
     * genre G and no album give "T (A, G)". The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String genre = audioItem.genre;
                boolean albumExists = album != null && album.length() > 0;
                boolean artistExists = artist != null && artist.length() > 0;
                boolean genreExists = genre != null && genre.length() > 0;
                if (albumExists || artistExists || genreExists) {
                    String details = title + " (";
                    if (albumExists) {
                        details += album;
                        if (artistExists) {
                            details += ", " + artist;
                        }
                        if (genreExists) {
                            details += ", " + genre;
                        }
                    } else if (artistExists) {
                        details += artist;
                        if (genreExists) {
                            details += ", " + genre;
                        }
                    } else {
                        if (genreExists) {
                            details += genre;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.hasPublicUri()) {
                    track = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    track = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    track = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Names only the three RingtoneManager types; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int sound) {
        String typeName;
        switch (sound) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + sound);
        }
        return typeName;
    }

    /**
     * Clears the lookup state, then on uiHandler closes the progress dialog and opens the info
     * dialog. Metadata other than the shared empty instance adds the song title after two line
     * separators and builds a block of online status, listeners, peak, maximum and bitrate lines
     * for trackInfoShoutcast.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackTitle;
                    String shoutcastInfo;

                    // Compared by reference, so only the shared empty instance counts as having no
                    // metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackInfoTitle = trackTitle;

                        shoutcastInfo =
                                (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackInfoTitle = trackTitle;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Empty values hide the artist, album and year rows for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                }
            });
        }
    }

    /**
     * Handles the manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the new
     * playlist with the stored modes and share it with the service; PLAYLIST_NOT_LOADED starts an
     * expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, because the comparison must use the
                // old one; a service with no playlist counts as the same.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio453610_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes replace whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the playlist again so the file holds the modes just applied.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or too old load falls back to building the playlist again.
                expandPlaylist();
            } else if ("com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio453610_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Not saved here because expandPlaylist asked the manager to save after
                    // expanding.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mitedor.usadonm.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws when the status name is unknown.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts, but only while the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore broadcasts while the service plays another playlist.
            String action = intent.getAction();
            if (! isPlayingPlaylist()) {
                return;
            }
            if ("com.mitedor.usadonm.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mitedor.usadonm.extra.STATE");
                // Enum.valueOf throws when the state extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Shows pause while the track loads, so the user can stop it before
                        // playback starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            // Clears the title only when it is not already the no-track text.
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Redraws the list after every state change so each row shows its playing, paused
                // or stopped mark.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mitedor.usadonm.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar.
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int currentPosition = intent.getIntExtra("com.mitedor.usadonm.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            } else if ("com.mitedor.usadonm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mitedor.usadonm.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; while stopped, a text arriving after
                // the title was cleared is not shown.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    // Keep the title cleared while playback is stopped.
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.mitedor.usadonm.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mitedor.usadonm.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mitedor.usadonm.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error message replaces the title until the next state or text broadcast.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mitedor.usadonm.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mitedor.usadonm.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks, off the main thread, that each playlist track's cache entry matches the files on
     * storage and, when the service is bound, its playback state. It returns whether any entry
     * changed, and onPostExecute then redraws the list. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio453610 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String externalState = Environment.getExternalStorageState();
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState);
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is not on this playlist, the sync block at the end never
                    // runs, whatever trackMatch holds.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem referenceTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            CacheItem cache;
                            boolean trackMatch = false;
                            // Compare the base resource names.
                            if (referenceTrack != null && track.uri != null &&
                                    referenceTrack.uri != null) {
                                // Compares the getBaseUri forms of both URIs ignoring case, so the
                                // track and the service's current item can match even when their
                                // full URIs differ.
                                String fromBaseUri = AudioItem.getBaseUri(track.uri);
                                String toBaseUri = AudioItem.getBaseUri(referenceTrack.uri);
                                trackMatch = fromBaseUri.equalsIgnoreCase(toBaseUri);
                            }
                            if (activity.audioCacheService.hasEntry(uri)) {
                                cache = activity.audioCacheService.getItem(uri);
                                // An entry marked available loses that mark when storage is
                                // unmounted or the file is gone. An unmarked DOWNLOADED entry is
                                // marked again when its file exists, and otherwise drops to NONE.
                                if (cache.fileAvailable) {
                                    if (! (storageMounted && activity.cachedFileExists(cache.filename))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageMounted && activity.cachedFileExists(cache.filename)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cache.state;
                                // With auto-download on, a QUEUED entry starts downloading here
                                // unless it is a live stream or cannot be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Download the track if it is queued for downloading.
                                    if (track.isDownloadable() &&
                                            ! track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing becomes STOPPED.
                                    if (! playing || ! trackMatch) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (playing && trackMatch) {
                                // Sync the cache service playback state with the audio service.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback marks are left alone.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cache = activity.audioCacheService.getItem(uri);
                                if (cache.fileAvailable) {
                                    if (storageMounted && activity.cachedFileExists(cache.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageMounted && activity.cachedFileExists(cache.filename)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (! isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
