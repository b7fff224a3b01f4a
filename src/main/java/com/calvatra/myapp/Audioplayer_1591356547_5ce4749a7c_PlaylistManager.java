/*
 * Background service that loads, expands and saves playlists, one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Every status change goes through
 * setStatus, which also writes it to a private SharedPreferences file, so readStatus and the is*
 * helpers can query progress from other components. The loaded or expanded playlist is held in a
 * static field, and broadcasts carry only its id and file name. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the volatile fields that the worker checks and
 * stops the service.
 */
package com.calvatra.myapp;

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

public class Audioplayer_1591356547_5ce4749a7c_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread; each load or save replaces the reader.
	 */
	private volatile Playlist.PlaylistLoader playlistReader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Last status set; its name goes into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel intent, so every later intent handled by this instance
	 * takes its cancelled path.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Name of the private preferences file; the status is stored in it under PREF_STATUS.
	 */
	private static final String SPREFS = "com.exampledev.myapp.Audioplayer_1591356547_5ce4749a7c.PlaylistManager";
	
	private static final String ACTION_PREFIX = "com.exampledev.myapp.Audioplayer_1591356547_5ce4749a7c.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";
	
	/* Intents to this service */
    //Load a playlist
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	//Save a playlist
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	//Expand the current Playlist
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	//Cancel loading/expanding
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.exampledev.myapp.PlaylistManager.";
	
	// Status can be queried by asking for the PREF_STATUS shared prefernces item.
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Extra name used to pass the playlist file name when broadcasting
	// PLAYLIST_LOADED or PLAYLIST_SAVED, as well as when requesting a ACTION_LOAD, ACTION_SAVE
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	
	// Extra name used to pass the playlist id when broadcasting
	// PLAYLIST_LOADED or PLAYLIST_EXPANDED, as well as in error broadcasts
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	
	// Extra name used to specify how old a loaded playlist may be
	// before it is considered stale.
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
	+ "extra.MAX_AGE_MILLISECS";

	// Extra name used to pass file-resource id for expanding a playlist, as well as other arrays
	// Expected data type is int
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	/**
	 * Like EXTRA_FILES_RES_ID, these carry string-array resource ids that ACTION_EXPAND reads,
	 * with 0 when the extra is absent.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	// Extra name used to pass a boolean flag indicating wheter the expanded playlist should be
	// saved or just returned
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/* Broadcast actions sent by this service when certain events occur */
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	// Broadcast event names
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Carries the status that loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING, so
	 * receivers can tell why no playlist came back.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static String getActionPrefix() { 
		return ACTION_PREFIX;
	}

	// The loaded or expanded playlist is kept here; broadcasts carry only its id.
	private static Playlist currentPlaylist;
	/**
	 * Static, so it outlives a service instance and is reachable from callers; null until a load
	 * or expand succeeds or setCurrentPlaylist sets it.
	 */
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	public Audioplayer_1591356547_5ce4749a7c_PlaylistManager() {
		// The string names the IntentService worker thread.
		super("Audioplayer_1591356547_5ce4749a7c_PlaylistManager");
	}
	
	// Intent factory methods
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audioplayer_1591356547_5ce4749a7c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
		// accept a file of any age; an intent without this extra falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Status methods
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Returns UNKNOWN when nothing was saved yet; valueOf throws IllegalArgumentException if
		// the stored text is not a constant name.
		PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SPREFS, 
				Context.MODE_PRIVATE);	
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			aStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return aStatus;
	}
	
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus theStatus = readStatus(ctx);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus theStatus = readStatus(ctx);
		return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING; 	
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched once per instance; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) { // loading, actually
			if (playlistReader != null && (playlistReader.isSaving() || playlistReader.isLoading()))
				playlistReader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		
		// Stops an expander that is started or running when the service is destroyed, for example
		// after stopSelf from a cancel intent.
		if (expander != null && (expander.isRunning() || expander.isStarted()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();

		// Load a playlist from a file

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before any check, so status readers see progress at once.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxUsableAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
						
			// A missing or empty name ends with ERROR_LOADING; broadcastError omits the file name
			// when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist p = loadPlaylist(filename, maxUsableAge);
			
			// Checked after the load returns: a cancel from onStartCommand turns even a loaded
			// playlist into CANCELLED_LOADING.
			if (cancelled || (playlistReader != null && playlistReader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (p != null) {
				if (p != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
					// Stored before the broadcast goes out, so a receiver can fetch the playlist
					// with getCurrentPlaylist using the id it is sent.
					currentPlaylist = p;

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					
					broadcastManager.sendBroadcast(broadcast);
					
				}
				return;
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status that loadPlaylist set is the only reason receivers get.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
		} // ACTION_LOAD

		// Expand the current playlist, optionally saving it, and return
		// its id
		
		if (ACTION_EXPAND.equals(action)) {
			// Expands the static current playlist from four string-array resources into a new
			// playlist.
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist p = currentPlaylist;
			
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String srcId = p.id;
			Playlist dest = null;
			// A missing id stays 0, and getStringArray throws Resources.NotFoundException for it,
			// so all four resource extras must be sent.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String destFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a file name that is not empty; a null name passes
			// here, but savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ((!"".equals(destFilename))
					&& intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// A cancel that arrived before this intent ran skips the expansion and reports the
			// source id.
			if (cancelled) {
				dest = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcId);
				return;
			}
			
			else if (p != null) {
				Resources rs = getResources();
				if (rs == null) {
					dest = null;
				} else {
					
					// Expand the source playlist from the given string-array resources
					expander = new Playlist.PlaylistExpander(p.id, p.name);
					
					if (expander == null) {
						dest = null;
					} else {
						// The four arrays are passed together to addTracks; type, shuffle,
						// basePath and repeat are copied from the source first.
						String[] files = rs.getStringArray(filesId);
						String[] titles = rs.getStringArray(titlesId);
						String[] descriptions = rs.getStringArray(descId);
						String[] trackTypes = rs.getStringArray(trackTypesId);
						expander.type = p.type;
						expander.shuffle = p.shuffle;
						expander.basePath = p.basePath;
						expander.repeat = p.repeat;
						dest = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
				
			// A cancel during addTracks is only seen after build returns, and that result is then
			// dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcId);
				return;
			}
				
			if (dest != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before currentPlaylist is replaced and before receivers
				// hear of the expansion.
				AudioService.onPlaylistExpanded(dest);
				if (dest != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = dest;
					
					broadcast.putExtra(EXTRA_PLAYLIST_ID, dest.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
				// first and then PLAYLIST_SAVED or an error; the status moves from EXPANDED to
				// SAVING.
				if (saveAfterExpanding) {
					savePlaylist(dest, destFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, srcId);
			}
			return;
			
		} // ACTION_EXPAND
		
		// Save the current playlist to a file
		
		if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; a null playlist or file name becomes
			// ERROR_SAVING inside savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			Playlist p = currentPlaylist;
			String destFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, destFilename);
			return;

		} // ACTION_SAVE

		if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; stopSelf() has been called.
			return;
		}
		
	}

	/**
	 * Returns the playlist or null. Null comes back on cancel or failure reported by the loader,
	 * on a stale file, on a missing file (NOT_FOUND) and on other read errors (ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxUsableAge) {
		Playlist retVal = null;
		
		playlistReader = new Playlist.PlaylistLoader();
		if (playlistReader == null) 
			return retVal;
		try {
			// now is taken before reading, so the time spent loading is not counted in the age.
			long now = System.currentTimeMillis();
			playlistReader.load(this, filename);
			if (playlistReader.isCancelled() || playlistReader.hasFailed()) {
				return retVal;
			}
			
			long age = now - playlistReader.timestamp;
			// Example: max age 86,400,000 ms (one day) and a file timestamp 90,000,000 ms before
			// now give age 90,000,000, over the limit, so STALE. A future timestamp (negative age)
			// is stale too; a max age of 0 or less skips this check.
			if (maxUsableAge > 0l &&
					(age < 0l ||
					age > maxUsableAge)) {
				setStatus(PlaylistStatus.STALE);
				return retVal;
			}
			
			retVal = playlistReader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService learns of the load before the caller gets the playlist back.
			AudioService.onPlaylistLoaded(retVal);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return retVal;
	}

	private void savePlaylist(Playlist p, String destFilename) {
		// Rejects a null playlist and a missing or empty file name with ERROR_SAVING and an error
		// broadcast.
		if (p == null || destFilename == null || "".equals(destFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so a cancel intent can set its cancel reason while the save runs.
		playlistReader = new Playlist.PlaylistLoader(p);
		if (playlistReader == null)
			return;

		try {
			playlistReader.save(this, destFilename);
			setStatus(PlaylistStatus.SAVED);
			// Success sends PLAYLIST_SAVED with the file name; an IOException sends ERROR_SAVING
			// instead.
			broadcastPlaylistSaved(destFilename);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(destFilename, null);
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				/* Set the 'cancelled' boolean,
				 * which is checked while handling intents
				 */
				cancelled = true;
				
				/* Force cancellation of the loading phase,
				 * if this is taking place.
				 */
				if (playlistReader != null)
					playlistReader.cancelReason =	Playlist.PlaylistLoader.CancelReason.CANCELLED;
				
				/* Force cancellation of the expanding phase,
				 * if this is taking place.
				 */
				if (expander != null) 
					expander.cancel();

				/* stop this service */
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String srcFilename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name; the file name and playlist id are
		// added only when not null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (srcFilename != null)
			broadcast.putExtra(EXTRA_FILENAME, srcFilename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(final String statusId, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SPREFS, 
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) 
			return;
		editor.putString(statusId, status.name());
		// commit writes synchronously on the calling worker thread, so the stored status is
		// updated before the following broadcast.
		editor.commit();
	}
	
	private void setStatus(PlaylistStatus aStatus) {
		// Single path for status changes: it updates the field used in broadcasts and the
		// preference that readStatus reads.
		this.status = aStatus;
		saveStatus(PREF_STATUS, aStatus);
	}
	
}
