/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, or saves it to private app storage. Each step
 * writes a PlaylistStatus both to the volatile status field and to SharedPreferences, so other
 * components can poll it through readStatus and the is* helpers. Each step reports its outcome
 * with a local broadcast. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and expand and save read it. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the running PlaylistFile or Expander while onHandleIntent is still
 * busy.
 */
package com.mitedor.usadonm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453610_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every result broadcast goes through it, so only receivers in this process
	 * get them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status written by setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS. Volatile because onDestroy reads it on the main thread while the worker
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The Expander and PlaylistFile in use, plus the cancel flag; volatile since onStartCommand
	 * and onDestroy touch them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.Expander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Only onStartCommand sets this; onHandleIntent checks it after loading and both before and
	 * after expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; broadcastLoaded and broadcastExpanded replace
	 * it, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	static private Playlist currentPlaylist;

	public Audio453610_PlaylistManager()
	{
		super("Audio453610_PlaylistManager");
	}

	/**
	 * With its trailing dot removed, this string also names the SharedPreferences file that holds
	 * the status.
	 */
	public static String getActionPrefix()
	{
		return "com.mitedor.usadonm.Audio453610.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
	 * old its timestamp is; an intent built without this extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio453610_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			}
			else
			{
				Playlist loaded = this.loadPlaylist(filename, maxAge);
				// Cancellation wins over any result: a playlist that was already read is dropped
				// and reported as CANCELLED_LOADING. This test also catches a cancel that reached
				// the file's own state rather than the flag.
				if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
					|| (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else if (loaded != null)
				{
					this.broadcastLoaded(loaded, filename);
				}
				else
				{
					// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS tells
					// the receiver why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the read
					// ended in FAILED without throwing.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so the whole expansion works on one playlist even if
			// currentPlaylist is replaced meanwhile.
			final Playlist current = currentPlaylist;
			if (current == null)
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
			else
			{
				final String playlistId = current.id;
				// Each resource id defaults to 0 when its extra is missing; the four ids name the
				// string arrays read below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this empty-string test, so with the save extra set,
				// savePlaylist still runs and reports ERROR_SAVING.
				final boolean shouldSave = (!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (!this.cancelled)
				{
					final Resources resources = this.getResources();
					if (resources != null)
					{
						this.expander = new Playlist.Expander(current.id, current.name);
						if (this.expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The new playlist keeps the current one's settings, flags, options
							// and extras; only the track lists come from the resources.
							this.expander.settings = current.settings;
							this.expander.flags = current.flags;
							this.expander.options = current.options;
							this.expander.extras = current.extras;
							expanded = this.expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// Checked again after expand because a cancel from onStartCommand can land while
				// it runs. The id captured earlier lets receivers match the error to a playlist.
				if (this.cancelled || (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (expanded != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which broadcastExpanded then
					// makes current.
					AudioService.onPlaylistExpanded(expanded);
					this.broadcastExpanded(expanded);
					// Saving comes after the broadcast, so receivers hear about the expansion
					// first, and the final status becomes SAVED or ERROR_SAVING.
					if (shouldSave)
						this.savePlaylist(expanded, filename);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever currentPlaylist holds at this moment; a null playlist or a null or
			// empty filename ends in ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
		return;
	}

	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if (this.status != PlaylistStatus.SAVING
			&& this.playlistFile != null
			&& (this.playlistFile.state == Playlist.PlaylistFile.State.READING
				|| this.playlistFile.state == Playlist.PlaylistFile.State.WRITING))
		{
			this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		// An expander that is still pending or running is cancelled so its work stops with the
		// service; finished expanders are left alone.
		if (this.expander != null && (this.expander.state == Playlist.Expander.State.PENDING
			|| this.expander.state == Playlist.Expander.State.RUNNING))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread, so it can flag work that onHandleIntent is still doing on the
		// worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.playlistFile != null)
				this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			this.stopSelf();
		}
		// The cancel intent still goes to super, which queues it; onHandleIntent then reaches the
		// empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status is stored. A stored value must be a PlaylistStatus constant
	 * name, since valueOf throws IllegalArgumentException on any other string.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				Audio453610_PlaylistManager.getActionPrefix().substring(
					0,
					Audio453610_PlaylistManager.getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers re-read SharedPreferences on each call instead of the instance field, so they
	 * work from any component with a ContextWrapper, even while the service is not running.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio453610_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio453610_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio453610_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the file and accepts it only if it was neither cancelled nor FAILED and is fresh. The
	 * result becomes a Playlist handed to AudioService; null means the reason is left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null)
		{
			try
			{
				// The clock is read before the read starts, so age is measured from the moment
				// loading began.
				long now = System.currentTimeMillis();
				this.playlistFile.read(this, filename);
				if (!this.playlistFile.isCancelled()
				&& !(this.playlistFile.state == Playlist.PlaylistFile.State.FAILED))
				{
					long age = now - this.playlistFile.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is
					// 90,000,000, which is STALE. A timestamp in the future gives a negative age
					// and is also STALE. A maxAge of 0 or less skips this test.
					if (maxAge > 0
						&& (age < 0 || age > maxAge))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(this.playlistFile, this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x)
			{
				x.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistFile. Status ends at SAVED with a saved broadcast,
	 * or at ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || (filename == null)
			|| "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile != null)
			{
				try
				{
					// Marked WRITING so a cancel from onStartCommand can flag it.
					this.playlistFile.state = Playlist.PlaylistFile.State.WRITING;
					DataOutputStream out = null;
					try
					{
						out = new DataOutputStream(new BufferedOutputStream(
							this.openFileOutput(filename, Context.MODE_PRIVATE)));
						this.playlistFile.write(out);
						this.playlistFile.state = Playlist.PlaylistFile.State.COMPLETED;
					}
					catch (IOException x)
					{
						// The file state records the failure before the exception reaches the
						// outer catch.
						this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
						throw x;
					}
					finally
					{
						if (out != null)
						{
							try
							{
								// Flush and close run even if writing failed, and close runs even
								// if flush throws. An IOException from either also reaches the
								// outer catch, so status becomes ERROR_SAVING although the file
								// state may already be COMPLETED.
								out.flush();
							}
							finally
							{
								out.close();
							}
						}
					}
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				}
				catch (IOException x)
				{
					x.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes the preference synchronously, so readStatus elsewhere sees the new value once
	 * this returns, before any broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(final Playlist playlist, final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist changes just before receivers are told, so a receiver calling
		// getCurrentPlaylist gets the new one.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastExpanded(final Playlist playlist)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * EXTRA_STATUS is always set, but the filename and playlist id only when known, so receivers
	 * must allow for them being absent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Key of the status string inside the preferences file named from getActionPrefix.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Action names of the local result broadcasts; each is sent with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = "com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mitedor.usadonm.Audio453610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Actions the service accepts; CANCEL takes effect in onStartCommand and does nothing in
	 * onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.mitedor.usadonm.Audio453610.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mitedor.usadonm.Audio453610.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mitedor.usadonm.Audio453610.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mitedor.usadonm.Audio453610.PlaylistManager.action.SAVE";
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so match them by these
	 * constants, not by prefix.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mitedor.usadonm.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mitedor.usadonm.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mitedor.usadonm.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mitedor.usadonm.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mitedor.usadonm.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mitedor.usadonm.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mitedor.usadonm.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mitedor.usadonm.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mitedor.usadonm.PlaylistManager.extra.PLAYLIST_ID";

}
