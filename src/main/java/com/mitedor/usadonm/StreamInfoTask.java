package com.mitedor.usadonm;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the SHOUTcast server behind a stream URL. The result is the
 * page's comma separated fields, or null when the page could not be fetched.
 */
public class StreamInfoTask extends InfoTask<String>
{
	public interface Listener
	{
		void onMetadata(StreamMetadata metadata);

		void onError(String mediaUrl, int code);
	}

	private final Listener listener;
	private String url;

	public StreamInfoTask(final Listener listener)
	{
		super(null);
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(final String... params)
	{
		this.url = params[0];
		HttpURLConnection connection = null;
		try
		{
			final URL stream = new URL(this.url);
			final int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), port, "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// SHOUTcast v1 servers answer other clients with the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			final StringBuilder page = new StringBuilder();
			final char[] buffer = new char[1024];
			try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8"))
			{
				int count;
				// The page is short: the cap stops a server that sends its stream instead.
				while (page.length() < 8192 && (count = reader.read(buffer)) != -1)
				{
					page.append(buffer, 0, count);
				}
			}
			return page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(final String[] fields)
	{
		final StreamMetadata metadata = fields != null ? StreamMetadata.parse(fields) : null;
		if (metadata == null)
		{
			this.listener.onError(this.url, fields == null ? -1 : -3);
		}
		this.listener.onMetadata(metadata != null ? metadata : StreamMetadata.empty());
	}

}
