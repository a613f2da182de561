/*
 * Applies fetched metadata to the activity: it removes dialog 3, stores the metadata for the item,
 * marks track info as showing, then shows dialog 2.
 */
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
		audio.removeDialog(3);
		audio.setTrackInfo(item, metadata);

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
