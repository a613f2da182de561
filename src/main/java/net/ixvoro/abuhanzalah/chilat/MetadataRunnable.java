package net.ixvoro.abuhanzalah.chilat;

/**
 * Class for updating the UI thread with newly obtained metadata.
 */
final class MetadataRunnable implements Runnable
{
	final Audio102379 audio;
	final AudioItem item;
	final TrackMetadata metadata;

	MetadataRunnable(Audio102379 audio, AudioItem item, TrackMetadata metadata)
	{
		this.audio = audio;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown. The item's URL is handled last, after the
		// dialog is up.
		audio.removeDialog(3);
		Audio102379.access$3200(audio, item, metadata);
		Audio102379.access$4600(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);

		Audio102379.access$4100(audio, item.getUrl());
	}
}
