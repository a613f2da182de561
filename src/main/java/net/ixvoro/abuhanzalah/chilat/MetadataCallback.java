package net.ixvoro.abuhanzalah.chilat;

/**
 * Receives the result of a metadata lookup for an audio item.
 */
final class MetadataCallback implements StreamStatusListener
{
	final Audio102379 audio;
	final AudioItem item;

	MetadataCallback(Audio102379 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		audio.postTrackInfo(item, metadata);
	}

	/**
	 * Remembers the URL for the error codes -3 and -1.
	 */
	@Override
	public final void onError(String url, int errorCode)
	{
		// Only -3 and -1 are acted on. Other codes are ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
			{
				// Only the most recent failing URL is kept.
				audio.lastBadHtml = url;
				break;
			}

			default:
			{
			}
		}
	}
}
