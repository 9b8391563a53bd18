package com.mitedor.usadonm;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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
 * local RINGTONE_SET broadcast (extra TITLE) or ERROR (extra ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService
{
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
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		final Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			setSound(item, folder, type);
			broadcast.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "TITLE", item.title);
		}
		catch (IOException | SecurityException e)
		{
			broadcast.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void setSound(final AudioItem item, final String folder, final int type) throws IOException
	{
		final File directory = Environment.getExternalStoragePublicDirectory(
				type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
						: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
		directory.mkdirs();
		final File file = new File(directory, AudioItem.getBaseUri(item.uri));
		final String assetName = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
		try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new FileInputStream(item.uri);
			 OutputStream out = new FileOutputStream(file))
		{
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}

		final String path = file.getAbsolutePath();
		final String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		final Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null)
		{
			throw new IOException("MediaStore did not add " + path);
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

}
