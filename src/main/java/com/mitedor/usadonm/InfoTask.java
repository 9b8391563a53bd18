package com.mitedor.usadonm;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags in the background and hands them to the callback on the main thread.
 * The result holds title, album, artist and year (each may be null).
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, String[]>
{
	public interface InfoReadyCallback
	{
		void onTrackInfoReady(String title, String album, String artist, String year);
	}

	private final InfoReadyCallback callback;

	InfoTask(final InfoReadyCallback callback)
	{
		this.callback = callback;
	}

	static String[] readTags(final MediaMetadataRetriever retriever)
	{
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}

	static void release(final MediaMetadataRetriever retriever)
	{
		// release() declares IOException from API 30 on, and nothing before.
		try
		{
			retriever.release();
		}
		catch (Exception ignored)
		{
		}
	}

	@Override
	protected void onPostExecute(final String[] info)
	{
		this.callback.onTrackInfoReady(info[0], info[1], info[2], info[3]);
	}

}
