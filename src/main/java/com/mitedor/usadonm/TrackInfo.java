/*
 * Holds a track's artist, album and year as strings.
 */
package com.mitedor.usadonm;

public class TrackInfo
{
	public String artist;
	public String album;
	public String year;
}
