/*
 * Receives stream-info results for one track and passes them to the Audio453610 it was built with.
 */
package com.mitedor.usadonm;

final class AudioTrackCallback implements StreamInfoTask.Listener
{
	private final Audio453610 audio;
	private final AudioItem track;

	AudioTrackCallback(final Audio453610 audio, final AudioItem track)
	{
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata)
	{
		this.audio.showTrackInfoDialog(this.track, metadata);
	}

	@Override
	public final void onError(String mediaUrl, int code)
	{
		// Only codes -3 and -1 record the failing URL in lastInfoUrl; any other code is ignored.
		switch (code)
		{
			case -3:
			case -1:
				this.audio.lastInfoUrl = mediaUrl;
				break;
		}
	}

}
