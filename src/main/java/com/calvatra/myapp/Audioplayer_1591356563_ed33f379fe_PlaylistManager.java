/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Every step records a status twice: in a volatile field and in
 * private shared preferences, so other components can query it through readStatus and the
 * isLoading, isSaving and isExpanding helpers. A load reads a file through a PlaylistLoader, can
 * reject it as stale by its timestamp, and stores the result as the static current playlist. An
 * expand rebuilds that playlist with tracks from four string-array resources through a
 * PlaylistExpander and can save it afterwards. A cancel request is caught in onStartCommand, which
 * sets a flag and cancels the active loader or expander before stopping the service.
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

public class Audioplayer_1591356563_ed33f379fe_PlaylistManager extends IntentService
{
    /**
     * Set to true only in onStartCommand on a cancel action. Once true, later load and expand
     * requests handled by this instance report cancellation instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns it in onHandleIntent while the main thread reads
     * it in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the loader from the latest load or save. Either request replaces it, so a cancel
     * reaches only the most recent operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status; // TODO I doubt its a good idea to set a default..
    /**
     * Assigned in onCreate, which runs before any intent is handled. Every broadcast goes through
     * it, so receivers must be registered with the local manager.
     */
    private LocalBroadcastManager broadcaster;
    
    
    /**
     * Package-visible so clients can build request intents and read the filename back from
     * broadcasts.
     */
    static final String EXTRA_FILENAME = "com.sampleuser.myapp.PlaylistManager.extra.FILENAME";
    
    /**
     * When a load intent lacks this extra, the handler falls back to MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleuser.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    
    /**
     * onHandleIntent uses the action string to pick its branch. The cancel action is acted on
     * earlier, in onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.sampleuser.myapp.Audioplayer_1591356563_ed33f379fe.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.sampleuser.myapp.Audioplayer_1591356563_ed33f379fe.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sampleuser.myapp.Audioplayer_1591356563_ed33f379fe.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sampleuser.myapp.Audioplayer_1591356563_ed33f379fe.PlaylistManager.action.SAVE";
    
    /* Broadcasts */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.sampleuser.myapp.Audioplayer_1591356563_ed33f379fe.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampleuser.myapp.Audioplayer_1591356563_ed33f379fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampleuser.myapp.Audioplayer_1591356563_ed33f379fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sampleuser.myapp.Audioplayer_1591356563_ed33f379fe.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * An error broadcast carries the current status name, plus the filename or playlist id when
     * known, so receivers can tell which step failed.
     */
    private static final String BROADCAST_ERROR = "com.sampleuser.myapp.Audioplayer_1591356563_ed33f379fe.PlaylistManager.broadcast.ERROR";
    
    /**
     * This and the next three extras each hold a string-array resource id read during expansion. A
     * missing extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.sampleuser.myapp.PlaylistManager.extra.FILES_RES_ID";

    
    private static final String EXTRA_TITLES_RES_ID = "com.sampleuser.myapp.PlaylistManager.extra.TITLES_RES_ID";
    
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleuser.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleuser.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleuser.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.sampleuser.myapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), which PlaylistStatus.valueOf turns back into the constant.
     */
    private static final String EXTRA_STATUS = "com.sampleuser.myapp.PlaylistManager.extra.STATUS";
    /* Preferences */
    private static final String PREFERENCES_NAME = "com.sampleuser.myapp.Audioplayer_1591356563_ed33f379fe.PlaylistManager";
    /**
     * Preference key under which setStatus stores the status name and from which readStatus parses
     * it.
     */
    private static final String PREFERENCES_STATUS = "STATUS";

    // TODO this should be an object accessible from the app. 
    private static Playlist currentPlaylist;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final int MAX_AGE_MILLISECS = 86400000;
    
    /**
     * Creates the service and names its worker thread.
     */
    public Audioplayer_1591356563_ed33f379fe_PlaylistManager() {
        super("Audioplayer_1591356563_ed33f379fe_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN. The preferences keep whatever the last
        // setStatus wrote until a request changes it.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the status field, so callers set the status first and the broadcast then names the
     * failing step. A null filename or id is simply left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
    }
    
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
		
	}
    
    /**
     * Creates an intent that makes this service load the playlist from the given file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	// Explicit intent aimed at this service class, so only this service receives the request.
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591356563_ed33f379fe_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // A max age of 0 disables the staleness check
        return intent;
    }

    /**
     * Returns the loaded playlist or null. Null covers stale, not-found and I/O errors, and also a
     * cancelled or failed loader. In those last two cases the status stays LOADING from the
     * caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis){
    	Playlist playlist = null;
    	
        loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
            	// Taken before loading, so age is measured from the moment the request began.
            	final long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() 
						&& !loader.hasFailed()) 
                {
                	// Example with the default limit: a timestamp 25 hours old gives an age of
                	// 90,000,000 > 86,400,000, so the status becomes STALE. A future timestamp
                	// gives a negative age and is stale too.
                	final long age = now - loader.timestamp;
                	if (maxAgeMillis > 0) { // Only checking age if maxAge is set > 0
                		if (age < 0 || age > maxAgeMillis) {
	           				setStatus(PlaylistStatus.STALE);
	        				return playlist;
	           			} 
                	}
	   				// The status becomes FRESH and AudioService is notified before the caller
	   				// stores the playlist in currentPlaylist.
	   				playlist = loader.getPlaylist(this);
		           	setStatus(PlaylistStatus.FRESH);
	           		AudioService.onPlaylistLoaded(playlist);
        		}
        	} 
        	catch (final FileNotFoundException e) {
        		// FileNotFoundException extends IOException, so this catch must come before the
        		// general one to report NOT_FOUND separately.
        		playlist = null;
       			setStatus(PlaylistStatus.NOT_FOUND);
        	} 
        	catch (final IOException e) {
        		e.printStackTrace();
        		playlist = null;
       			setStatus(PlaylistStatus.ERROR_LOADING);
        	}

    	}
    	
    	return playlist;
    }
    
    /**
     * Reads the persisted value, so it answers from any context even when the service is not
     * running. It returns UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper currentContext) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences preferences = currentContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		if (preferences.contains(PREFERENCES_STATUS)) {
    			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return status;
    }
    
    static boolean isExpanding(final ContextWrapper currentContext) {
    	return readStatus(currentContext) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper currentContext) {
    	final PlaylistStatus status = readStatus(currentContext);
    	// EXPANDING counts as loading here and as saving below, so during an expansion both
    	// isLoading and isSaving return true.
    	return status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING; 
    }
 
    static boolean isSaving(final ContextWrapper currentContext) {
    	final PlaylistStatus status = readStatus(currentContext);
    	return status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * Static, so the playlist outlives any one service instance while the process lives. Load and
     * expand replace it only on success.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A running save is left alone. A pending or running load is flagged by setting the
    	// loader's cancelReason rather than by calling a cancel method.
    	if (status != PlaylistStatus.SAVING // Saving is allowed to complete
    			&& loader != null) {

    		if (loader.isLoading()      // Cancel a pending
    				|| loader.isSaving()) // or running task
    		{   
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    		}
    	}
    	
    	if (expander != null) {
    		if (expander.isStarted()       // Cancel a pending
					|| expander.isRunning())  // or running task
			{   
    			expander.cancel();
			}
    	}
    	
    	// Called after the cancellations, which then reach the loader and expander before
    	// IntentService shuts down its worker looper.
    	super.onDestroy();
    }
    
    /**
     * Handles load, expand and save requests for the playlist. Cancel requests are
     * handled in onStartCommand.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work, so isLoading reports true during the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which disables the age check. A load intent without
                // the extra gets the one-day limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                
                // A null or empty filename skips loading and ends in ERROR_LOADING below.
                if (filename != null
	            		&& !"".equals(filename)) {
	            	 
	            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// TODO cancelled is never set false, right now a manager will have to be kicked and relaunched
	            	if (cancelled	 					// If cancelled at some earlier point we will skip all processing. 
	 					|| loader != null && loader.isCancelled()	// If cancelled in the midst of loading. 
	            		|| expander != null && expander.isCancelled()) // If the expander was cancelled.
	            	{
	            		// Checked after loading, so a playlist that finished loading is still
	            		// discarded if a cancel arrived meanwhile.
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	else {	// Successfully loaded the playlist if not null
	            		if (playlist != null) {
			                
			                // notify the clients that the playlist was loaded
			                if (playlist != null) {
			                	final Intent broadcastIntent = new Intent();
			    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // Replaced only on a successful load. Failures keep the previous
			                    // playlist.
			                    currentPlaylist = playlist;
			    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    				broadcaster.sendBroadcast(broadcastIntent);
			                }
	            		}
	            		else {
		            		final Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		    				// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
		    				// LOADING when the loader reported failure without throwing.
		    				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    				broadcaster.sendBroadcast(broadcastIntent);
	            		}
	            	}
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	            
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		// A snapshot of the static field, so the rest of this request works on one
        		// playlist even if the field changes.
        		final Playlist playlist = currentPlaylist;
        		if (playlist != null) {
        		final String playlistId = playlist.id;
	            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // An empty filename turns saving off here. A null filename still passes, and
	            // savePlaylist then reports ERROR_SAVING.
	            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            Playlist newPlaylist = null;
            	// A cancel that arrived before expansion started ends the request without touching
            	// resources.
            	if (cancelled) { // Cancelled before expanding started
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		return;
            	} else {
                    if (playlist != null) {
                    		
                    	// Load data from the given resource ids
                    	final Resources resources = getResources();
                    	if (resources != null) {
        					// Built from the old playlist's id and name. The settings copied below
        					// keep type, shuffle, base path and repeat unchanged in the expanded
        					// playlist.
        					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        					if (expander != null) {
    	                		final String[] files = resources.getStringArray(filesResId);
    	                		final String[] titles = resources.getStringArray(titlesResId);
    	                		final String[] descriptions = resources.getStringArray(descriptionsResId);
    	                		final String[] trackTypes = resources.getStringArray(trackTypesResId);
    	                		
    		                	expander.type = playlist.type;
    		                	expander.shuffle = playlist.shuffle;
    		                	expander.basePath = playlist.basePath;
    		                	expander.repeat = playlist.repeat;

    		                   	// The four arrays are passed in the order files, titles,
    		                   	// descriptions, track types, and build() yields the new playlist.
    		                   	newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
        					}
                    	}
        		    	else {
		                	newPlaylist = null;
		            	}
		            }
            	}

				// Checked after building, so an expansion cancelled midway is discarded even if
				// build() returned a playlist.
				if (expander != null
						&& expander.isCancelled()) 
				{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
				} 
				else {
	            	if (newPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService is notified before currentPlaylist is replaced and the
	        			// broadcast goes out.
	        			AudioService.onPlaylistExpanded(newPlaylist);

	        			if (newPlaylist != null) {
	                		final Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = newPlaylist;
	        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	        				broadcaster.sendBroadcast(broadcastIntent);
	        			}
		            	// Runs synchronously on the worker thread, so the status moves from
		            	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		            	if (saveAfterExpanding) {
		                	savePlaylist(newPlaylist, filename);
		                }
					} 
					else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
					}
				}
        		} else {
        			// With no current playlist to expand, the error broadcast carries neither
        			// filename nor id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now. If no playlist has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
        
    }

    /**
     * Writes the playlist to the given file.
     */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, fails before any loader is created.
		if (playlist == null
		        || filename == null
		        || "".equals(filename)
		        ) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		} else {
		    // While the status is SAVING, onDestroy leaves the loader running. onStartCommand
		    // still sets its cancelReason on a cancel.
		    setStatus(PlaylistStatus.SAVING);
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader != null) {
		        try {
		            loader.save(this, filename);
		            // Reached only when save returns without throwing.
		            setStatus(PlaylistStatus.SAVED);
		            broadcastPlaylistSaved(filename);
		        } 
		        catch (final IOException e) {
		            e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
		        }
		    }
		}
	}

	/**
	 * Stores current status in as both a non persistent state and in the persistent preferences
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is updated first for in-process reads such as the error broadcast, then the
		// value is persisted for readStatus.
		status = newStatus;
		writeStatus(PREFERENCES_STATUS, newStatus);
	}
	
	private void writeStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit(); 
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}

	public static String getPreferencesName () {
		return PREFERENCES_NAME + ".";
	}
	
	/**
	 * Runs on the main thread before the intent is queued. This lets a cancel take effect while
	 * the worker thread is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
	// Low level one which intercepts the Intent that led to the start of the service
		
		// Check for a message from the UI asking to cancel and flag the manager as cancelled.
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		
	        	if (loader != null) {
	        		loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED; 
	        	}
	        	if (expander != null) {
	    			expander.cancel();
	        	}
	
	        	// Stopping the service leads to onDestroy, which repeats the loader and expander
	        	// cancellation checks.
	        	stopSelf();
	        }
		}

		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
