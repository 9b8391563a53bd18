/*
 * Callback through which a TrackInfo is handed to a receiver.
 */
package com.mitedor.usadonm;

public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
