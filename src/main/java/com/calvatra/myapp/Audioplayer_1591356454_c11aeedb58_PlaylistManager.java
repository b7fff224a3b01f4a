/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome as a local broadcast. LOAD reads a save file through a PlaylistLoader and checks
 * how old it is. EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist is what
 * EXPAND and SAVE read and what a successful LOAD or EXPAND replaces. Every status change goes
 * into a volatile field and into SharedPreferences, where static helpers read it. CANCEL acts in
 * onStartCommand on the main thread by setting flags that the worker checks after loading or
 * expanding.
 */
package com.calvatra.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591356454_c11aeedb58_PlaylistManager extends IntentService {
	
	/**
	 * Static and shared by every instance and thread. It is replaced after a successful LOAD or
	 * EXPAND and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written only by setStatus on the worker thread. It is volatile because onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance ends
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader from the latest load or save. Each new one replaces the old, so cancelling
	 * reaches only the most recent.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast helper can rely
	 * on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audioplayer_1591356454_c11aeedb58_PlaylistManager() {
		super("Audioplayer_1591356454_c11aeedb58_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress. 
		if (status != PlaylistStatus.SAVING) {
			// Cancelling only sets cancelReason on the loader and does not interrupt the worker
			// thread.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while the worker may be busy, so the flags take effect
			// mid-task. The intent is still queued by super.onStartCommand, where its branch does
			// nothing.
			if ("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any expander that is
				// still started or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Get an intent to load a playlist from a file. 
	 */
	static Intent createLoadIntent (
			final Context context, 
			final String filename) {
		
		// An explicit intent aimed at this service with the LOAD action and no data URI.
		final Intent intent = new Intent(
				"com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Audioplayer_1591356454_c11aeedb58_PlaylistManager.class);
		
		// This intent sets the max age to 0, so loads started through it skip the staleness check.
		// The one-day default in onHandleIntent applies only to LOAD intents that lack the extra.
		intent.putExtra("com.exampledev.myapp.PlaylistManager.extra.FILENAME", filename);
		
		// The maximum age of a playlist's save file in milliseconds.  If it is older 
		// than this, the playlist is regarded as stale.  0 disables the check. 
		intent.putExtra("com.exampledev.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.exampledev.myapp.PlaylistManager.extra.FILENAME");
				// Defaults to one day. 
				final long maxAgeMillis = intent.getLongExtra("com.exampledev.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				// A null or empty filename ends with ERROR_LOADING. The error broadcast carries no
				// filename for null but does carry an empty one.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// even if a playlist came back. The expander field is never cleared, so a
				// cancelled earlier EXPAND also counts here.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.exampledev.myapp.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.exampledev.myapp.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				} else {
					// Broadcast that the playlist has been loaded. 

					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						Audioplayer_1591356454_c11aeedb58_PlaylistManager.setCurrentPlaylist(playlist);
						loadedIntent.putExtra("com.exampledev.myapp.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.exampledev.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			} else if ("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the current playlist. If none is set, it ends in ERROR_EXPANDING
				// with no filename or id extras.
				final Playlist basePlaylist = Audioplayer_1591356454_c11aeedb58_PlaylistManager.getCurrentPlaylist();
				Playlist playlist = null;
				String filename;
				if (basePlaylist != null) {
					String listId = basePlaylist.id;
					// A missing extra yields id 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist. That exception is
					// not caught here.
					final int trackTitlesResId = intent.getIntExtra("com.exampledev.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
					final int tracks_res_id = intent.getIntExtra("com.exampledev.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsResId = intent.getIntExtra("com.exampledev.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.exampledev.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.exampledev.myapp.PlaylistManager.extra.FILENAME");
					// Saving after expanding is off when the filename is empty or the extra is
					// absent. A null filename gets through here, but savePlaylist then ends it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename)? 
							false : 
							intent.getBooleanExtra(
								"com.exampledev.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
					
					// This returns before any expander is built and reports the base playlist's
					// id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						playlist = null;
						return;
					} else if (basePlaylist != null){
						final Resources resources = getResources();
						
						if (resources != null) {
							// A new expander is built for each EXPAND and kept in the field, so
							// CANCEL and onDestroy can reach it while tracks are added and built.
							expander = new Playlist.PlaylistExpander(
									basePlaylist.id, 
									basePlaylist.name);
							if (expander != null) {
								final String[] trackTitles = resources.getStringArray(trackTitlesResId);
								final String[] tracks = resources.getStringArray(tracks_res_id);
								final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								final Playlist.PlaylistExpander playlistExpander = expander;
								// Type, shuffle, base path and repeat are copied from the base
								// playlist, while its id and name went into the constructor.
								playlistExpander.type = basePlaylist.type;
								playlistExpander.shuffle = basePlaylist.shuffle;
								playlistExpander.basePath = basePlaylist.basePath;
								playlistExpander.repeat = basePlaylist.repeat;
								playlist = playlistExpander.addTracks(
										trackTitles, 
										tracks, 
										trackDescriptions, 
										trackTypes).build();
							}
						}
					} else {
						playlist = null;
					}
					
					// A cancel during building wins over any result and skips the save.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
						return;
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the broadcast and before the current
						// playlist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so a later SAVE writes it.
							Audioplayer_1591356454_c11aeedb58_PlaylistManager.setCurrentPlaylist(playlist);
							expandedIntent.putExtra("com.exampledev.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcaster.sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.action.SAVE".equals(action)) {
				// Status is set here and again inside savePlaylist. With no current playlist or no
				// filename, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the playlist.  
				final Playlist playlistToSave = 
						Audioplayer_1591356454_c11aeedb58_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.exampledev.myapp.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand. 
			}
		}
	}
	
	/**
	 * Returns null unless the file loads without being cancelled or failing and is within the max
	 * age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist basePlaylist = null;;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age runs from the start of the request to
				// the loader's timestamp.
				final long rightNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long completionTime = loader.timestamp;
					final long age = rightNow - completionTime;
					// Ignore maximum age if it is <= 0. 
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					basePlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told on the worker thread, before onHandleIntent replaces
					// the current playlist.
					AudioService.onPlaylistLoaded(basePlaylist);
				}
			} catch (FileNotFoundException e) {
				// This catch precedes the IOException one because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return basePlaylist;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename. Every other path, including
	 * an IOException, falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Because status is SAVING while this loader works, onDestroy leaves it uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Tell the UI that the playlist has been saved. 
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		
		// Something failed.  All else fell through.. 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Each status goes both to the field and to preferences, so readStatus in other components
	 * sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus; 
		persistStatus("STATUS", newStatus);
	}
	
	private void broadcastSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.exampledev.myapp.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(savedIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra is always present. The filename and id extras are added only when they
		// are non-null.
		final Intent savedIntent = new Intent();
		savedIntent.setAction("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.broadcast.ERROR");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Put the filename and playlist ID in the intent if there 
		// are any.  Otherwise, don't (they will be null). 
		savedIntent.putExtra("com.exampledev.myapp.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			savedIntent.putExtra("com.exampledev.myapp.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			savedIntent.putExtra("com.exampledev.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(savedIntent);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously. Every caller reaches this through setStatus on the
				// worker thread.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a constant. Within
			// this class, setStatus is the only writer of the key.
			playlistStatus = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * This uses the persisted status, so it reflects the last recorded state even after the
	 * service has stopped. A process that dies mid-save stays SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isSaving = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoading = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		final PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	/**
	 * The shared prefix of every action and broadcast string this class uses.
	 */
	public static String getActionPrefix() {
		return "com.exampledev.myapp.Audioplayer_1591356454_c11aeedb58.PlaylistManager.";
	}

	/**
	 * A plain static write with no synchronization. It is called from the worker thread and may be
	 * called from elsewhere.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1591356454_c11aeedb58_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
