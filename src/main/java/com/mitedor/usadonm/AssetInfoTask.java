/*
 * Opens the descriptor's byte range of an asset as the retriever's source and hands the retriever
 * to the inherited readTags.
 */
package com.mitedor.usadonm;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track through its file descriptor, which it closes. */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor>
{
	public AssetInfoTask(final InfoReadyCallback callback)
	{
		super(callback);
	}

	@Override
	protected String[] doInBackground(final AssetFileDescriptor... params)
	{
		// Only the first descriptor passed to execute is read.
		final AssetFileDescriptor afd = params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// A source the retriever rejects yields an array of four nulls instead of an
			// exception.
			return new String[4];
		}
		finally
		{
			// Runs on both paths, so the retriever is released and the descriptor closed even
			// after a failure.
			release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

}
