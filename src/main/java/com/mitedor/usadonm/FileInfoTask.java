/*
 * Reads the tags of the one path passed to execute, using the header-map form of setDataSource for
 * http and https addresses.
 */
package com.mitedor.usadonm;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file path or of an http(s) URL. */
public class FileInfoTask extends InfoTask<String>
{
	public FileInfoTask(final InfoReadyCallback callback)
	{
		super(callback);
	}

	@Override
	protected String[] doInBackground(final String... params)
	{
		final String path = params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (path.startsWith("http://") || path.startsWith("https://"))
			{
				retriever.setDataSource(path, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(path);
			}
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// Four nulls, so a source that fails still reaches the callback with every tag
			// missing.
			return new String[4];
		}
		finally
		{
			release(retriever);
		}
	}

}
