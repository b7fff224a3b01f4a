/*
 * Runs playlist loading, expansion from string-array resources and saving as a queued background
 * service, and reports each outcome through local broadcasts. The intent's action picks the work,
 * and onHandleIntent dispatches it to loadPlaylist, the expansion steps or savePlaylist. Progress
 * is kept as a PlaylistStatus, both in an instance field and in private shared preferences, so the
 * static isLoading, isExpanding and isSaving helpers can query it without an instance. The most
 * recently loaded or expanded playlist sits in a static field that expansion and saving read, so a
 * load or setLoadedPlaylist must come before an expand or save. A cancel intent is caught in
 * onStartCommand, which flags the running loader and expander and then stops the service.
 */
package com.calvatra.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591356533_f1c5cc7c96_PlaylistManager
extends IntentService {

	/**
	 * Shared prefix for the action names below, so actions and broadcasts from this class don't
	 * collide with other actions in the app.
	 */
	public static String getPrefix () {
		return "com.calvatra.myapp.Audioplayer_1591356533_f1c5cc7c96.PlaylistManager.";
	}
	
	/**
	 * Request actions are private: callers must build them through factory methods such as
	 * createLoadIntent.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.calvatra.myapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.calvatra.myapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calvatra.myapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvatra.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvatra.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvatra.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvatra.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Result broadcasts sent through LocalBroadcastManager, so only receivers registered inside
	 * this process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.calvatra.myapp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.calvatra.myapp.PlaylistManager.extra.STATUS";

	/**
	 * Status is persisted under this preferences file so it can still be read after the service
	 * instance has been destroyed.
	 */
	private static final String STATXUS_PREFS_NAME = "com.calvatra.myapp.Audioplayer_1591356533_f1c5cc7c96.PlaylistManager";
	private static final String STAXTUS_PREF_KEY = "STATUS";
	
	// Playlist most recently loaded or expanded
	private static Playlist loadedPlaylist = null;
	
		/**
		 * Volatile because onStartCommand and onDestroy run on the main thread while
		 * onHandleIntent writes these fields on the worker thread.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;;
		private volatile Playlist.PlaylistLoader loader;
		/**
		 * Set once a cancel intent arrives; the load and expand paths check it to report a
		 * cancellation rather than a result.
		 */
		private volatile boolean cancelled;
		private volatile Playlist.PlaylistExpander expander;
		private LocalBroadcastManager broadcaster;

		//  Max age expressed in milliseconds: 24 hours
		public static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L;

		public Audioplayer_1591356533_f1c5cc7c96_PlaylistManager () {
			super("Audioplayer_1591356533_f1c5cc7c96_PlaylistManager");
		}
		/**
		 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built from
		 * this intent loads however old its saved file is.
		 */
		static Intent createLoadIntent (Context context, String filename) {
			Intent intent = new Intent(ACTION_LOAD, null, context,
					Audioplayer_1591356533_f1c5cc7c96_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}

		/**
		 * Returns the loaded playlist, or null when the file is stale, missing, unreadable,
		 * cancelled or failed; in every null case setStatus has recorded why, and the caller
		 * reports that status.
		 */
		private Playlist loadPlaylist (String filename, long maxAgeMillis) {
			Playlist playlist = null;
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				try {
					long start = System.currentTimeMillis();
					loader.load(this, filename);
					if (!loader.isCancelled() && !loader.hasFailed()) {
						// Age of the saved data relative to when loading began, in milliseconds.
						long age = start - loader.timestamp;
						// With the 24-hour default of 86,400,000 ms, a file stamped 25 hours
						// earlier gives age 90,000,000 and is STALE, and a timestamp in the future
						// gives a negative age that also counts as STALE.
						if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// Hands the playlist to AudioService before onHandleIntent broadcasts
							// it, so the audio side already has it when receivers react.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				} catch (FileNotFoundException filenotFoundException) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException ioException) {
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return playlist;
		}

		/**
		 * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored enum name
		 * back to its constant.
		 */
		static PlaylistStatus readStatus (ContextWrapper context) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences preferences = context.getSharedPreferences(STATXUS_PREFS_NAME, Context.MODE_PRIVATE);
			if ((preferences != null) && (preferences.contains(STAXTUS_PREF_KEY))) {
				String statusString = preferences.getString(STAXTUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
			return status;
		}

		static void setLoadedPlaylist (Playlist playlist) {
			loadedPlaylist = playlist;
		}

		/**
		 * Every status change goes through here, so the field and the stored preference always
		 * hold the same value.
		 */
		private void setStatus (PlaylistStatus status) {
			this.status = status;
			writeStatus(STAXTUS_PREF_KEY, status);
		}

		private void writeStatus (String prefKey, PlaylistStatus status) {
			SharedPreferences preferences = getSharedPreferences(STATXUS_PREFS_NAME, MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putString(prefKey, status.name());
					// commit writes synchronously, so a status read right after setStatus returns
					// sees the new value.
					editor.commit();
				}
			}
		}

		private void broadcastPlaylistSaved (String filename) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}

		/**
		 * Always carries the current status name, so receivers can tell which stage failed; the
		 * filename and playlist id are added only when known.
		 */
		private void broadcastError (String filename, String playlistId) {
			Intent intent = new Intent();
			intent.setAction(ACTION_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
			if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcaster.sendBroadcast(intent);
		}

		static Playlist getLoadedPlaylist () {
			return loadedPlaylist;
		}
		static boolean isExpanding (ContextWrapper context) {
			return readStatus(context) == PlaylistStatus.EXPANDING;
		}
		/**
		 * EXPANDING also counts as loading, because an expansion produces the playlist a caller is
		 * waiting on.
		 */
		static boolean isLoading (ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		}
		/**
		 * EXPANDING also counts as saving, because an expand request may save its result when it
		 * finishes.
		 */
		static boolean isSaving (ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		}

		@Override
		public void onCreate () {
			super.onCreate();
			broadcaster = LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy () {
			// Stop unfinished work; the loader is left alone while saving
			if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			// Only an expander that has begun work is cancelled; one that is merely constructed is
			// left as it is.
			if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
				expander.cancel();
			}
			super.onDestroy();
		}

		@Override
		protected void onHandleIntent (Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// When the extra is absent the 24-hour default applies; createLoadIntent
					// always sets it to 0.
					final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
					if ((filename == null) || ("".equals(filename))) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						Playlist playlist = loadPlaylist(filename, maxAgeMillis);
						// A cancellation takes priority over any playlist that was produced, so a
						// late-cancelled load is reported as an error, not as loaded.
						if (cancelled || ((loader != null) && loader.isCancelled()) 
								|| ((expander != null) && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (playlist != null){
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is updated before broadcasting, so a receiver
								// calling getLoadedPlaylist gets this playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status set inside loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING
							// or FRESH) goes with the broadcast to explain why no playlist came
							// back.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// The expand action expects the loadedPlaylist to already have been loaded
					Playlist sourcePlaylist = loadedPlaylist;
					Playlist expandedPlaylist = null;
					String playlistId = null;
					if (sourcePlaylist != null) {
						playlistId = sourcePlaylist.id;
						boolean save = false;
						// Each resource id defaults to 0 when the caller leaves it out of the
						// intent.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving after expansion is requested only when a filename is given and is
						// not empty.
						if (!"".equals(filename)) {
							save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}
						if(cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylist.id);
							return;
						} else {
							if (sourcePlaylist != null) {
								Resources resources = getResources();
								if (resources != null) {
									expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
									if (expander != null) {
										// The four arrays are passed together to addTracks, which
										// takes them as parallel lists describing the tracks.
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										// Carry the source playlist's properties over to the expanded playlist
										expander.type = sourcePlaylist.type;
										expander.shuffle = sourcePlaylist.shuffle;
										expander.basePath = sourcePlaylist.basePath;
										expander.repeat = sourcePlaylist.repeat;
										expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
									} else {
										expandedPlaylist = null;
									}
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						}
						// Cancellation is checked before the result, so a cancel that arrives
						// during addTracks or build is reported as CANCELLED_EXPANDING.
						if ((expander != null) && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (expandedPlaylist != null){
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Broadcast the expansion
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save happens after the expansion broadcast, so receivers first
							// see EXPANDED and then SAVED or an error.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else if (ACTION_SAVE.equals(action)) {
					// Saves whatever playlist is held in the static field at the moment this
					// intent is handled.
					setStatus(PlaylistStatus.SAVING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(loadedPlaylist, filename);
				} else if (ACTION_CANCEL.equals(action)) {
					// the cancellation is handled in onStartCommand()
				}
			}
		}

		/**
		 * Needs a playlist and a non-empty filename; otherwise it reports ERROR_SAVING without
		 * touching storage.
		 */
		private void savePlaylist (Playlist playlist, String filename) {
			if ((playlist != null) && (filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// The new loader replaces the field, so a cancel or onDestroy that arrives during
				// the save acts on the loader doing the save.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException ioException) {
						ioException.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

		@Override
		public int onStartCommand (Intent intent, int flags, int startId) {
			// Cancel is handled here on the main thread, not queued, because the worker thread is
			// busy with the current intent and would only reach a queued cancel after that work
			// ends.
			if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
			// Every intent, a cancel included, is still passed to the superclass so it is queued
			// for onHandleIntent.
			return super.onStartCommand(intent, flags, startId);
		}
}
