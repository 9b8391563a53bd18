package com.mitedor.usadonm;

/** What a SHOUTcast server's status page (/7.html) tells about a stream. */
public class StreamMetadata
{
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one instance that stands for "no metadata"; callers compare with it by identity. */
	public static StreamMetadata empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return this.songTitle;
	}

	/**
	 * Parses the fields of the status page, in its order: currentListeners, status, peakListeners,
	 * maxListeners, uniqueListeners, bitrate, songTitle. Null when fewer or not numbers.
	 */
	static StreamMetadata parse(final String[] fields)
	{
		if (fields.length < 7)
		{
			return null;
		}
		final StreamMetadata metadata = new StreamMetadata();
		try
		{
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}

}
