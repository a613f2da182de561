package net.ixvoro.abuhanzalah.chilat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads track metadata from an asset file in the background and hands it to a listener.
 */
public final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
		implements
		MetadataTask

{
	private TrackInfoListener listener;

	/**
	 * Creates a new task.
	 *
	 * @param listener Listener which will receive the final track info.
	 */
	public AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Extracts track info directly from the file.
	 *
	 * @param assets The assets to be checked, of which only the first index will be used.
	 * @return The extracted track or an empty track info.
	 */
	private static TrackInfo extractInfo(AssetFileDescriptor... assets)
	{
		// Callers must pass at least one descriptor, since assets[0] is read without a length
		// check. A null first descriptor yields an empty TrackInfo.
		if (assets[0] != null)
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();

			try
			{
				AssetFileDescriptor asset = assets[0];
				// Offset and length limit reading to this asset's slice of the underlying file.
				retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
						asset.getLength());

				TrackInfoBuilder builder = new TrackInfoBuilder();

				final String title = retriever.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_TITLE);
				// Falls back to the album artist when the artist tag is missing.
				final String artist = retriever.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
						? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
						: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
				final String album = retriever.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_ALBUM);
				final String year = retriever.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_YEAR);
				// The duration stays a string in milliseconds, as the retriever returns it.
				final String duration = retriever.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_DURATION);
				final String genre = retriever.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_GENRE);

				TrackInfo trackInfo = builder.setTitle(title)
						.setArtist(artist).setAlbum(album)
						.setYear(year).setDuration(duration).setGenre(genre).build();

				return trackInfo;
			}
			catch (final IllegalArgumentException e)
			{
				// Any failure is printed and falls through to the empty TrackInfo instead of
				// propagating.
				e.printStackTrace();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Release runs after the TrackInfo is built, including on the success path.
				try
				{
					retriever.release();
				}
				catch (java.io.IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return TrackInfo.empty();
	}

	@Override
	protected final TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		return extractInfo(params);
	}

	@Override
	protected final void onCancelled()
	{
		// Dropping the listener means a cancelled task never reports a result.
		listener = null;
	}

	@Override
	protected final void onPostExecute(TrackInfo trackInfo)
	{
		// Runs on the UI thread, so the listener may touch views directly.
		if (!isCancelled())
		{
			if (listener != null)
			{
				listener.onTrackInfo(trackInfo);
			}
		}
	}
}
