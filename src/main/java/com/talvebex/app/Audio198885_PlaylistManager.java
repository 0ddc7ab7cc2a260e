/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through the status it stores and a local broadcast. Callers start it with LOAD, EXPAND, SAVE or
 * CANCEL intents; onHandleIntent handles them one at a time on the worker thread, while CANCEL is
 * handled in onStartCommand on the main thread so it can reach work already running. The current
 * status is written to shared preferences at every step, so the static readStatus and isLoading,
 * isSaving and isExpanding helpers can query it without a service instance. The static
 * lastPlaylist links the actions: a load sets it, an expand reads and replaces it, and a save
 * writes it out.
 */
package com.talvebex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio198885_PlaylistManager extends IntentService {
	/**
	 * Namespace for the preferences file, actions and broadcasts; extras use the separate
	 * EXTRA_PREFIX namespace.
	 */
	private static final String PREFIX = "com.talvebex.app.Audio198885.";
	private static final String EXTRA_PREFIX = "com.talvebex.app.PlaylistManager.extra.";

	private static final String SP_NAME = PREFIX
			+ "PlaylistManager";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";

	private static final String BROADCAST_ERROR = PREFIX
			+ "PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_LOAD = PREFIX
			+ "PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = PREFIX
			+ "PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = PREFIX
			+ "PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX
			+ "PlaylistManager.action.CANCEL";

	/**
	 * Preference key under which setStatus stores the enum name that readStatus parses back.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so every later LOAD on the
	 * same instance is reported as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getLastPlaylist and setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD,
				null, context, Audio198885_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would default to one day.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before the load so the age is measured from when the request began, not from
			// when reading finished.
			final long currentTimeMillis = System.currentTimeMillis();

			loader.load(this, filename);

			// A cancelled load falls through to return null without changing the status; the caller
			// reports it as CANCELLED_LOADING. A FAILED load is reported as ERROR_LOADING.
			if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
				final long age = currentTimeMillis - loader.savedTimeMillis;

				// A negative age means the saved time is in the future, and that also counts as
				// stale. Example: with a one-day limit of 86,400,000 ms and a file saved
				// 90,000,000 ms ago, the age exceeds the limit, the status becomes STALE and null
				// is returned, which onHandleIntent reports as PLAYLIST_NOT_LOADED.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist newPlaylist = new Playlist(loader, this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);

				return newPlaylist;
			}
			if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rtn = PlaylistStatus.UNKNOWN;

		// Reading the status
		SharedPreferences sp = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not an enum constant
			// name; putStatus always stores name(), so values it wrote parse back.
			rtn = PlaylistStatus.valueOf(sp.getString(STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return rtn;
	}

	public static String getPrefix() {
		// Returns the common start of every action and broadcast name, so receivers can build
		// matching filters.
		return PREFIX + "PlaylistManager.";
	}

	static void setLastPlaylist(final Playlist newLastPlaylist) {
		Audio198885_PlaylistManager.lastPlaylist = newLastPlaylist;
	}

	private void savePlaylist(Playlist savePlaylist, String filename) {
		if (savePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// The playlist is wrapped in a new loader that replaces the field, so a CANCEL or
		// onDestroy arriving during the save acts on this loader.
		loader = new Playlist.PlaylistLoader(savePlaylist);
		try {
			loader.save(this,filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Uses commit, which writes synchronously, so the stored status matches the field before
		// the caller broadcasts or returns.
		putStatus(STATUS,status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String preferenceName, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(preferenceName, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename,String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before this to say what went
		// wrong.
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		// EXPANDING also counts as loading here and as saving in isSaving, because an expand can
		// end by saving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio198885_PlaylistManager() {
		super("Audio198885_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created for a save is left alone, so destroying the service does not interrupt
		// writing the file.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
						loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING ||
				expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		Resources resources;

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// Checked after LOADING is stored, so an empty request still leaves a final
			// ERROR_LOADING status behind.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

			// Any cancellation signal wins over the load result, even when a playlist was
			// produced; this includes an expander left cancelled by an earlier EXPAND.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
			} else if (newPlaylist != null) {
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast is sent, so a receiver that calls getLastPlaylist
				// gets the new playlist.
				Audio198885_PlaylistManager.lastPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status set inside loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
				// tells receivers why nothing was loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once into a local so the whole expand works on one playlist even if
			// setLastPlaylist is called meanwhile.
			final Playlist lastPlaylistCriteria = Audio198885_PlaylistManager.lastPlaylist;
			Playlist newExpandPlaylist = null;
			String playlistId = (lastPlaylistCriteria != null) ? lastPlaylistCriteria.id : null;

			if (lastPlaylistCriteria != null) {
				final int trackFilesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int trackTitlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int trackDescriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so saving then depends only on the flag,
				// and savePlaylist reports ERROR_SAVING for the missing name.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,lastPlaylistCriteria.id);
				} else {
					resources = getResources();
					if (resources != null) {
						// Takes the id and type from the previous playlist, and the lines below
						// copy its title, author, description and artwork, so the expanded
						// playlist keeps the earlier metadata with the tracks from the four
						// resource arrays added.
						expander = new Playlist.PlaylistExpander(
								lastPlaylistCriteria.id,
								lastPlaylistCriteria.type);
						final String[] trackFiles = resources
								.getStringArray(trackFilesResId);
						final String[] trackTitles = resources
								.getStringArray(trackTitlesResId);
						final String[] trackDescriptions = resources
								.getStringArray(trackDescriptionsResId);
						final String[] trackTypes = resources
								.getStringArray(trackTypeResId);
						expander.title = lastPlaylistCriteria.title;
						expander.author = lastPlaylistCriteria.author;
						expander.description = lastPlaylistCriteria.description;
						expander.artwork = lastPlaylistCriteria.artwork;
						newExpandPlaylist = expander.addTracks(trackFiles,
								trackTitles, trackDescriptions, trackTypes).build();
					}
				}
				// Checked before the result, so an expander cancelled from the main thread is
				// reported as cancelled even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				} else if (newExpandPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newExpandPlaylist);
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the previous one, so a following SAVE writes
					// the expanded version.
					Audio198885_PlaylistManager.lastPlaylist = newExpandPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,newExpandPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so the stored status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(newExpandPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Stored again inside savePlaylist; this early write lets isSaving report true while
			// the intent is being read.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(Audio198885_PlaylistManager.lastPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, before the intent is queued, so a cancel can reach a load or
		// expand that the worker thread is already running.
		String action = intent == null ? null : intent.getAction();
		if (intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
