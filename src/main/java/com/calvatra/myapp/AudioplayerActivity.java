/*
 * Ties three services to the soundboard grid. PlaylistManager loads the saved playlist, or when
 * there is none expands one from resource arrays and saves it, after which the activity loads it
 * again. AudioCacheService, bound for the activity's lifetime, downloads a tapped sound and
 * auto-plays it through a PendingIntent aimed at SoundboardService. When the sound is already
 * cached, the service answers with a broadcast instead, and the activity sends that same
 * PendingIntent itself. A FetchTask reads track tags and reports through handleAudioResult, with
 * managed dialog 3 showing progress and dialog 2 showing the info.
 */
package com.calvatra.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's sounds in a grid. A tap fetches a sound into the audio cache
 * and plays it; a long press shows the track's info.
 */
public class AudioplayerActivity extends Activity {

    /**
     * The name handed to PlaylistManager for loading, expanding and saving.
     */
    static final String PLAYLIST_FILE = "soundboard.playlist";
    /**
     * The cache file chosen as soon as the cache service connects.
     */
    static final String CACHE_FILE = "soundboard.cache";

    /**
     * The track info that dialog 2 shows.
     */
    String errorMessage;
    /**
     * The title becomes dialog 2's title; updateTrackInfo joins the other fields into its message.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";
    /**
     * Cleared when dialog 2 is dismissed.
     */
    boolean showingTrackInfo;
    /**
     * Only updateTrackInfo writes it, and dialog 2 reads it when the dialog is built.
     */
    private String trackInfoText = "";

    /**
     * A copy of the current playlist's tracks, which the adapter shows by position.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final SoundAdapter adapter = new SoundAdapter();
    private SlidingPanel slidingPanel;
    private TextView nowPlaying;
    private FetchTask fetchTask;
    private AudioCacheService cacheService;
    /**
     * The last tap's play request, kept so an ALREADY_IN_CACHE answer can send it.
     */
    private PendingIntent autoplayIntent;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on AudioCacheService binding with a ServiceBinder of itself.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.selectFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Taps are dropped while this is null.
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Both loading and expanding end by showing whatever PlaylistManager now holds.
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            } else if (PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // Starts the chain expand, then save, then SAVED, then load, then LOADED, which
                // finally fills the grid.
                expandPlaylist();
            } else if (PlaylistManager.ACTION_PLAYLIST_SAVED.equals(action)) {
                // Loaded back, so that playback walks the saved playlist.
                startService(PlaylistManager.createLoadIntent(AudioplayerActivity.this, PLAYLIST_FILE));
            } else if ("com.example.myapp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if (autoplayIntent != null) {
                    try {
                        // The cache sends this broadcast instead of auto-playing when the file is
                        // already there, so the activity sends the stored request itself; a
                        // cancelled PendingIntent is ignored.
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        final RecyclerView grid = findViewById(R.id.sound_grid);
        // Lays the sounds out three to a row.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        grid.setAdapter(adapter);

        slidingPanel = findViewById(R.id.sliding_panel);
        nowPlaying = findViewById(R.id.now_playing);
        slidingPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.hide();
            }
        });
        // Hidden only on a fresh start, not when recreated from saved state.
        if (savedInstanceState == null) {
            slidingPanel.setVisibility(View.GONE);
        }

        final IntentFilter filter = new IntentFilter(PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_SAVED);
        filter.addAction("com.example.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        // Needed because the broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it
        // lists every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Started after the receiver is registered, so its answer cannot arrive unheard.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Stops any tag lookup still running before the activity goes away.
        stopTrackInfoLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No playlist is saved yet: expand one from the resource arrays, on the sounds' server, and
     * save it.
     */
    private void expandPlaylist() {
        // Made current before expanding, with the server URL as base path, so each track's path is
        // appended to it.
        final Playlist playlist = new Playlist("soundboard", getString(R.string.app_name));
        playlist.basePath = getString(R.string.sounds_server_url);
        PlaylistManager.setCurrentPlaylist(playlist);
        // EXTRA_SAVE_AFTER_EXPANDING leads to the SAVED broadcast handled above.
        startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.sound_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sound_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sound_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sound_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist playlist) {
        // Replaces the shown list wholesale; a null playlist empties the grid.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private String getTrackUrl(AudioItem item) {
        // Joins the current playlist's base path and the track path, as AudioService does for
        // playback.
        return PlaylistManager.getCurrentPlaylist().basePath + item.path;
    }

    /**
     * Fetches the track into the cache; SoundboardService plays it once it is there.
     */
    private void playTrack(AudioItem item) {
        // Before the cache service is bound, no file path can be asked for, so the tap is dropped.
        if (cacheService == null) {
            return;
        }
        final String url = getTrackUrl(item);
        // EXTRA_URL carries what cacheService.getFilePath returns for the track's URL, not the URL
        // itself.
        final Intent play = new Intent("com.calvatra.myapp.soundboard.action.URL", null, this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_URL, cacheService.getFilePath(url))
                .putExtra(AudioService.EXTRA_TITLE, item.title);
        // Every tap uses request code 0 with the same action and class, so the system hands back
        // one and the same PendingIntent each time. FLAG_UPDATE_CURRENT swaps in the new extras,
        // so a token given out earlier plays the latest sound.
        autoplayIntent = PendingIntent.getService(this, 0, play,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY asks the cache to fire autoplayIntent once the download is done.
        startService(new Intent("com.example.myapp.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
                .putExtra("com.example.myapp.extra.FROM_URI", url)
                .putExtra("com.example.myapp.extra.AUTOPLAY", true)
                .putExtra("com.example.myapp.extra.AUTOPLAY_INTENT", autoplayIntent));

        // The panel shows the title at once, before the download finishes.
        nowPlaying.setText(item.title);
        slidingPanel.show();
    }

    /**
     * Shows dialog 3 while a FetchTask reads the track's tags; dialog 2 shows them.
     */
    private void showTrackInfo(AudioItem item) {
        // An earlier lookup is cancelled first, so that only the latest one runs.
        stopTrackInfoLookup();
        showDialog(3);
        fetchTask = new FetchTask(new AudioFetchCallback(this, item));
        fetchTask.execute(getTrackUrl(item));
    }

    /**
     * A failure wins over any data, and a null info means the track has no tags.
     */
    void handleAudioResult(AudioItem item, AudioResult result) {
        if (result.failed) {
            new TrackInfoErrorTask(this).run();
        } else if (result.trackInfo == null) {
            new EmptyTrackInfoTask(this, item).run();
        } else {
            new TrackInfoCallback(this, item).onTrackInfo(result.trackInfo);
        }
    }

    void stopTrackInfoLookup() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    /**
     * Must run before dialog 2 is built, since onCreateDialog reads trackInfoText.
     */
    void updateTrackInfo() {
        trackInfoText = getString(R.string.track_info, trackArtist, trackAlbum, trackGenre, trackComment,
                trackDescription);
    }

    /**
     * Dialog 2 is built anew from the fields the next time it is shown.
     */
    void prepareTrackInfoDialog() {
        // Managed dialogs are created once per id and reused; removing this one makes
        // onCreateDialog run again with the current fields.
        removeDialog(2);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Because of that reuse, dialog 3's message is set only once.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        } else if (id == 2) {
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(android.content.DialogInterface d) {
                    // Lets other code see that the info dialog is no longer showing.
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        // Ids other than 2 and 3 fall through to the default.
        return super.onCreateDialog(id);
    }

    private class SoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sound_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are set anew on every bind, so a recycled button acts on the item it now
            // shows.
            final AudioItem item = tracks.get(position);
            final Button button = (Button) holder.itemView;
            button.setText(item.title);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTrack(item);
                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTrackInfo(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
