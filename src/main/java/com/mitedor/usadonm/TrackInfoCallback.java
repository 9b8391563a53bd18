/*
 * Fills the track info fields of Audio453610 from a looked-up TrackInfo plus the track's own title
 * and description, then swaps the progress dialog for the track info dialog.
 */
package com.mitedor.usadonm;

final class TrackInfoCallback implements TrackInfoListener
{
	private final Audio453610 audio;
	private final AudioItem track;

	TrackInfoCallback(final Audio453610 audio, final AudioItem track)
	{
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		this.audio.removeDialog(Audio453610.DIALOG_GETTING_TRACK_INFO);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.track.title;
		// With no info, artist, album and year are blanked so nothing from an earlier track shows;
		// the Shoutcast field is always blank here.
		if (info != null)
		{
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.track.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		// Prepared after the fields are set and showingTrackInfo is true, unlike
		// TrackReadyRunnable, which prepares first.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(Audio453610.DIALOG_TRACK_INFO);
	}

}
