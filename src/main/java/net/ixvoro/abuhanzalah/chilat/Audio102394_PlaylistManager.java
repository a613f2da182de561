/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast carrying a file name,
 * status name or playlist id. The static currentPlaylist holds the last loaded or expanded
 * playlist, and EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist call has to come first.
 * Each status change is committed to private SharedPreferences, which lets other components poll
 * progress through readStatus and the is... helpers. A CANCEL intent is acted on in onStartCommand
 * on the main thread by flagging the running PlaylistFile or PlaylistExpander, because
 * onHandleIntent would only reach it after the current job ends.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio102394_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread to cancel work.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio102394_PlaylistManager() {
		super("Audio102394_PlaylistManager");
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Returns null whenever no playlist is produced: stale, failed, missing or cancelled. A
	 * cancelled load sets no status here, and the caller detects it through
	 * playlistFile.isCancelled().
	 */
	private Playlist loadPlaylist(String psFile, long plMaxAgeMillis) {
		Playlist ploResult = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The current time is taken before loading, so the age is measured against the
				// moment loading started.
				long pl_time_now = System.currentTimeMillis();
				playlistFile.load(this, psFile);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long pl_time_diff = pl_time_now - playlistFile.timestamp;
					// A max age of zero or less turns the age check off. With one day (86,400,000
					// ms), a timestamp 90,000,000 ms old is stale, and so is any timestamp in the
					// future, since that gives a negative difference.
					if (plMaxAgeMillis > 0 && (pl_time_diff < 0 || pl_time_diff > plMaxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ploResult = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf_e) {
				// Continue without loading previously downloaded playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ploResult;
	}
	
	
	/**
	 * Returns UNKNOWN when the key has never been written. The stored value is an enum name, so
	 * valueOf turns it back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus pl = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				cw.getSharedPreferences("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			pl = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return pl;
	}

	
	/**
	 * Sends the current status field, so setStatus must run before this is called.
	 */
	private void broadcastError(String psFile, String pnPlaylistId) {
		Intent error_intent = new Intent();
		error_intent.setAction(
				"net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS", status.name());
		if (psFile != null) {
			error_intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", psFile);
		}
		if (pnPlaylistId != null) {
			error_intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID", pnPlaylistId);
		}
		sendBroadcast(error_intent);
	}
	

	static void setCurrentPlaylist(Playlist pnlCurrentPlaylist) {
		currentPlaylist = pnlCurrentPlaylist;
	}
	

	/**
	 * A null playlist, or a null or empty file name, skips the write and falls through to
	 * ERROR_SAVING and an error broadcast, just as an IOException does.
	 */
	private void savePlaylist(Playlist ploPlaylist, String psFile) {
		boolean plSaved = false;
		if (ploPlaylist != null && psFile != null && !"".equals(psFile)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile =	new PlaylistFile(ploPlaylist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, psFile);
					plSaved = true;
					setStatus(PlaylistStatus.SAVED);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (plSaved) {
			Intent save_intent = new Intent();
			save_intent.setAction(
					"net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_SAVED");
			save_intent.addCategory(Intent.CATEGORY_DEFAULT);
			save_intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", psFile);
			sendBroadcast(save_intent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(psFile, null);
		}
	}
	

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value. The field copy is what the broadcasts send.
	 */
	private void setStatus(PlaylistStatus ploStatus) {
		status = ploStatus;
		SharedPreferences prefs =
				getSharedPreferences("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", ploStatus.name());
				editor.commit();
			}
		}

	}

	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pl = readStatus(cw);
		return (pl == PlaylistStatus.LOADING || pl == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pl = readStatus(cw);
		return (pl == PlaylistStatus.SAVING || pl == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	/**
	 * A file that is in the middle of saving is not flagged cancelled. Only loads and expansions
	 * still pending or running are stopped.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = CancelState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String pl_file = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved playlist older than one day counts as stale.
				final long pl_max_age = intent.getLongExtra(
						"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (pl_file != null && !"".equals(pl_file)) {
					Playlist ploResult = loadPlaylist(pl_file, pl_max_age);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pl_file, null);
					}
					else if (ploResult != null) {
						if (ploResult != null) {
							Intent load_intent = new Intent();
							load_intent.setAction(
									"net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_LOADED");
							load_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = ploResult;
							load_intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", pl_file);
							sendBroadcast(load_intent);
						}
					}
					else {
						// Notify receiver that the playlist could not be loaded
						Intent error_intent = new Intent();
						error_intent.setAction(
								"net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						error_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE as
						// against NOT_FOUND.
						error_intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS", status.name());
						error_intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", pl_file);
						sendBroadcast(error_intent);
					}
				}
				else {
					// Reached when the file name extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pl_file, null);
				}
			}
			else if ("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist ploExpanded = null;
				boolean plSaveAfterExpanding = false;
				Playlist ploCurrent = currentPlaylist;
				if (ploCurrent != null) {
					final String pl_id = ploCurrent.getId();
					// Each missing resource-id extra defaults to 0.
					int pl_files_res = intent.getIntExtra(
							"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", 0);
					int pl_titles_res = intent.getIntExtra(
							"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", 0);
					int pl_descs_res = intent.getIntExtra(
									"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int pl_track_types_res = intent.getIntExtra(
							"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String pl_file = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
					// A null file name also passes this test. savePlaylist later rejects it with
					// ERROR_SAVING.
					if (!"".equals(pl_file)) {
						plSaveAfterExpanding = intent.getBooleanExtra(
								"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that arrived before building starts is reported here, and the
					// expander is never created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ploCurrent.getId());
					}
					else if (ploCurrent != null) {
						Resources res = getResources();
						if (res != null) {
						// The builder copies description, media type, version and category from
						// the current playlist, then appends tracks from four string arrays read
						// from resources.
						expander = new PlaylistExpander(
									ploCurrent.getId(), ploCurrent.getTitle());
							if (expander != null) {
								String[] pl_files = res.getStringArray(pl_files_res);
								String[] pl_titles = res.getStringArray(pl_titles_res);
								String[] pl_descs = res.getStringArray(pl_descs_res);
								String[] pl_track_types = res.getStringArray(pl_track_types_res);
								ploExpanded =
									expander.setDescription(ploCurrent.getDescription()).setMediaType(ploCurrent.getMediaType()).
										setVersion(ploCurrent.getVersion()).
										setCategory(ploCurrent.getCategory()).
										addTracks(pl_files,
												pl_titles,
												pl_descs,
												pl_track_types).build();
							}
						}
					}
					// Checking this first stops a cancel that was already reported from being
					// broadcast a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel found before building is reported above.
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl_id);
					}
					else if (ploExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (ploExpanded != null) {
							Intent playlist_expanded_intent = new Intent();
							playlist_expanded_intent.setAction(
									"net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlist_expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in the load path, so receivers
							// read the expanded playlist.
							currentPlaylist = ploExpanded;
							playlist_expanded_intent.putExtra(
									"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID", ploExpanded.getId());
							sendBroadcast(playlist_expanded_intent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (plSaveAfterExpanding) {
							savePlaylist(ploExpanded, pl_file);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pl_id);
					}
				}
				else {
					// No current playlist exists to expand, so the error carries neither a file
					// name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid. Setting it here
				// makes isSavingOrExpanding true at once.
				setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist,
						intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME"));
			}
			else if ("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before the intent is queued, which
		// is why a CANCEL can reach work that another intent has already started.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					// The state is set directly, so a load stops at its next check of isCancelled.
					playlistFile.state = CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued for onHandleIntent, where that action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


}
