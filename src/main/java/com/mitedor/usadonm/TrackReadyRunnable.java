/*
 * Closes the progress dialog, then shows the track info dialog with only the track's title and
 * description, with artist, album, year and Shoutcast fields blank.
 */
package com.mitedor.usadonm;

final class TrackReadyRunnable implements Runnable
{
	private final Audio453610 audio;
	private final AudioItem track;

	TrackReadyRunnable(final Audio453610 audio, final AudioItem track)
	{
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio453610.DIALOG_GETTING_TRACK_INFO);
		this.audio.resetTrackInfo();
		// The dialog is prepared before the fields are filled, and updateTrackInfoViews then
		// pushes them into the views.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.track.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.track.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio453610.DIALOG_TRACK_INFO);
	}

}
