/*
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mitedor.usadonm;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	private final Audio453610 audio;

	TrackInfoErrorRunnable(final Audio453610 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio453610.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
