/*
 * Runs playlist load, expand and save requests on a background worker thread and reports each
 * outcome as a broadcast whose action names the result. A static current playlist carries data
 * between requests: a successful load or expand stores its result there, and expand and save read
 * it. Each step also writes a status name into private shared preferences under the key STATUS, so
 * other components can query progress through the static is...() helpers without a reference to
 * the service. A CANCEL request is handled in onStartCommand on the main thread, where it sets a
 * flag and cancels the active file or expander task, and the worker checks for the cancel after
 * its work returns.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio102401_PlaylistManager extends IntentService {
	// Shared across requests: the playlist most recently loaded or expanded.
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the file task of the latest load, or of a save that passed its input checks; it is
	 * volatile because onDestroy and onStartCommand read it from the main thread while the worker
	 * replaces it.
	 */
	private volatile PlaylistFile store = null;
	/**
	 * Set only when an EXPAND request starts building, and kept after that request ends, so a
	 * later LOAD also checks whether it was cancelled.
	 */
	private volatile PlaylistExpander expander = null;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read
	 * this field rather than the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and not reset anywhere in this class, so once set, every later LOAD
	 * with a filename reports CANCELLED_LOADING and every later EXPAND with a current playlist
	 * reports CANCELLED_EXPANDING for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;

	public Audio102401_PlaylistManager() {
		// The name passed to super labels the worker thread.
		super("Audio102401_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works from any context in the app, not only
	 * from inside the running service; it returns UNKNOWN when nothing has been stored yet, and
	 * valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// This preferences file name must match the one used in setStatus, or readers would only
		// ever see UNKNOWN.
		SharedPreferences sp = contextWrapper.getSharedPreferences
			("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(
				sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	// Broadcasts the current status as an error:
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra
			("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS", status.name());
		// The filename and playlist id extras are added only when non-null, so a receiver must
		// treat both as optional; the STATUS extra is always present.
		if (filename != null) {
			broadcastIntent.putExtra
				("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra
				("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets code outside the worker supply the playlist that the next EXPAND or SAVE request works
	 * on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The field is updated before the preference, and commit() writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences
			("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString
					("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Answers from the persisted status, so the result reflects the most recent setStatus call
	 * even when the caller has no reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	/**
	 * EXPANDING counts here as well as in isLoadingOrExpanding, so both helpers report true during
	 * an expand.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; other pending file tasks
		// are cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Setting state directly marks the file task cancelled; a load that checks isCancelled
			// afterwards then reports CANCELLED_LOADING.
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = CancelState.CANCELLED;
			}
		}
		// Unlike the file task, the expander is cancelled whatever the current status is.
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread one intent at a time in arrival order, so LOAD, EXPAND and
		// SAVE never overlap; the action string picks the branch, and unknown actions are ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding reports true while the file
				// is being read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAge = intent.getLongExtra(
					"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				Playlist lp = null;
				// A null or empty filename skips the load and reports ERROR_LOADING instead.
				if (filename != null && !"".equals(filename)) {
					lp = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns, so a cancel wins even if
					// a playlist was produced, and CANCELLED_LOADING replaces whatever status
					// loadPlaylist set.
					if (cancelled ||
						(store != null && store.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (lp != null) {
						if (lp != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
							// Only the FRESH case of loadPlaylist returns a playlist, and it
							// becomes the input of later EXPAND and SAVE requests.
							currentPlaylist = lp;
							broadcastIntent.putExtra(
								"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME",
								filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A stale, missing or failed file lands here; the STATUS extra carries the
						// status loadPlaylist left, e.g. STALE or NOT_FOUND, so receivers can tell
						// why nothing was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS",
							status.name());
						broadcastIntent.putExtra(
							"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME",
							filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the current playlist from an earlier LOAD, EXPAND or
				// setCurrentPlaylist; with none, it reports ERROR_EXPANDING with no playlist id.
				Playlist inputPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (inputPlaylist != null) {
					String inputPlaylistId = inputPlaylist.getId();
					// Each absent resource id defaults to 0, which names no resource, so the
					// matching getStringArray call below would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra
						("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra
						("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra
						("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra
						("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra
						("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
					// Saving after the expand is honoured only when the filename extra is not
					// empty; a null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
							"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that arrived before building skips creating the expander entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.getId());
					} else if (inputPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander is stored in the field before building, so a CANCEL
							// on the main thread or onDestroy can cancel it mid-build.
							expander = new PlaylistExpander(
								inputPlaylist.getId(),
								inputPlaylist.getName());
							if (expander != null) {
								String[] files = res.getStringArray(
									filesResId);
								String[] titles = res.getStringArray(
									titlesResId);
								String[] descriptions = res.getStringArray(
									descriptionsResId);
								String[] trackTypes = res.getStringArray(
									trackTypesResId);
								// Starting from the input's id and name, the chain carries over
								// its description, created and modified times and existing tracks,
								// then adds tracks from the four arrays before build().
								expandedPlaylist =
									expander.
									setDescription(inputPlaylist.getDescription()).
									setCreated(inputPlaylist.getCreated()).
									setTracks(inputPlaylist.getTracks()).
									setModified(inputPlaylist.getModified()).
									addTracks(files, titles, descriptions, trackTypes).
									build();
							}
						}
					}
					// The outcome is decided in this order: an early cancel (already broadcast), a
					// cancel during the build, a built playlist, and otherwise failure.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel found before building is reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// is sent, so receivers calling getCurrentPlaylist see the new
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
								"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The save runs in the same worker call after EXPANDED has been stored and
						// broadcast; its SAVING, then SAVED or ERROR_SAVING, replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when no playlist was built, for example when getResources
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with no playlist, or with a missing or empty
				// filename, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(
					"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand(...)
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before they reach the
		// worker thread's queue.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is seen the next time the worker checks it, while the direct cancels
				// below reach a file or expander task that is already running.
				cancelled = true;
				if (store != null) {
					store.state = CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() asks the system to stop the service, which leads to onDestroy and its
				// own cancel checks.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to super, which queues it for
		// onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads without being cancelled or failing and is fresh;
	 * otherwise it returns null and leaves the reason in status, except after a cancel, where
	 * LOADING stays for the caller to replace.
	 */
	private Playlist loadPlaylist(String name, long maxAge) {
		Playlist newPlaylist = null;
		// The new file task is stored in the field before load() so that a CANCEL or onDestroy on
		// the main thread can reach it.
		store = new PlaylistFile();
		if (store != null) {
			try {
				// The clock is read before loading, so age is measured from the moment the request
				// started rather than from when loading finished.
				long now = System.currentTimeMillis();
				store.load(this, name);
				// A cancelled or failed load is neither FRESH nor STALE:
				if (!store.isCancelled() && !store.isFailed()) {
					long age = now - store.timestamp;
					// A maxAge of 0 or less turns off the age check; e.g. with maxAge 86,400,000
					// (one day), a file 90,000,000 ms old is STALE, and a timestamp in the future
					// gives a negative age, which is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// Fresh
						newPlaylist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be reported rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Either broadcasts PLAYLIST_SAVED and returns, or falls through to ERROR_SAVING plus an error
	 * broadcast for a null playlist, a null or empty filename, or a save that throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this task to finish, but a CANCEL still
			// marks it cancelled through the field.
			store = new PlaylistFile(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// The early return keeps a successful save from reaching the error lines below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
