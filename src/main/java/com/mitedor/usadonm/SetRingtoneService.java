/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, asset folder and sound
 * type from extras and hands them to setSound, and any IOException or RuntimeException turns the
 * reply into ERROR. setSound picks a storage path by API level. Before Q it writes the file itself
 * and records its path in DATA. From Q on it inserts the row first, with RELATIVE_PATH and
 * DISPLAY_NAME, and then copies through the returned uri. On both paths, rows already at the same
 * location are deleted before the insert.
 */
package com.mitedor.usadonm;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the shared folder of a sound type, adds it to the MediaStore as that kind
 * of sound and makes it the default sound of the type (a RingtoneManager type). Answers with a
 * local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * The extra names and the reply actions share this prefix, so receivers filter on PREFIX +
	 * "RINGTONE_SET" or PREFIX + "ERROR".
	 */
	private static final String PREFIX = "com.mitedor.usadonm.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra, the sound becomes the phone ringtone.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try
		{
			// A missing AUDIO_ITEM extra also ends in the catch below, since reading item.uri on
			// null throws a NullPointerException, which is a RuntimeException.
			setSound(item, folder, type);
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// The reply carries CATEGORY_DEFAULT, so only local receivers whose filter includes that
		// category get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private void setSound(final AudioItem item, final String folder, final int type) throws IOException
	{
		// A type other than notification or alarm, e.g. TYPE_ALL, goes to the Ringtones folder.
		final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		final String name = AudioItem.getBaseUri(item.uri);
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Each flag is true only for its own type, so a type other than these three sets none of
		// them; IS_MUSIC false keeps the sound out of music lists.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		final ContentResolver resolver = getContentResolver();
		final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String where;
		final String[] args;
		File file = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// Scoped storage: the MediaStore places the file by folder and name and opens it for writing.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// The trailing slash must match the one in the query arguments below, or the earlier
			// row would not be found.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
			args = new String[] { directory + "/", name };
		}
		else
		{
			// Before Q the bytes are written first, so the row inserted below points at a complete
			// file; a file of the same name is overwritten.
			file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			copy(item, folder, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			where = MediaStore.MediaColumns.DATA + "=?";
			args = new String[] { file.getAbsolutePath() };
		}
		// An earlier copy of the same file gives way to the new one.
		try (Cursor rows = resolver.query(table, new String[] { BaseColumns._ID }, where, args, null))
		{
			// A null cursor, which the provider may return, deletes nothing.
			while (rows != null && rows.moveToNext())
			{
				resolver.delete(ContentUris.withAppendedId(table, rows.getLong(0)), null, null);
			}
		}
		// The insert runs after the old rows are gone, so only the new row is left for this
		// location.
		final Uri uri = resolver.insert(table, values);
		if (uri == null)
		{
			throw new IOException("MediaStore did not add " + name);
		}
		// file stays null only on Q and later, where the bytes go in through the new row's uri.
		if (file == null)
		{
			copy(item, folder, resolver.openOutputStream(uri));
		}
		// The default is set last, after the content exists under the uri.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/** Copies the track (an asset: the folder joined with its uri; else a file path) and closes out. */
	private void copy(final AudioItem item, final String folder, final OutputStream target) throws IOException
	{
		// A null or empty folder means item.uri is the asset path itself; e.g. folder "sounds" and
		// uri "a.mp3" give "sounds/a.mp3".
		final String assetName = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
		// Naming target in the resources closes the output stream even when opening the input
		// throws.
		try (OutputStream out = target;
			 InputStream in = item.isAsset() ? getAssets().open(assetName) : new FileInputStream(item.uri))
		{
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
	}

}
