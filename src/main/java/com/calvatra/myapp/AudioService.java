/*
 * An abstract foreground playback service built around one Player. It takes a source either from
 * the shared static playlist or from a given URL and prepares it asynchronously. A small state
 * machine of Stopped, Preparing, Playing and Paused is checked before every operation acts.
 * Subclasses supply the action strings, the notification id, focus handling and the event hooks,
 * and the notification's buttons send those actions back to the concrete class. Focus is requested
 * before each play or resume and abandoned on stop or a user pause; a focus loss pauses but keeps
 * the request.
 */
package com.calvatra.myapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time of the playlist it was last told of, in a foreground notification
 * whose buttons send the service's own actions. Subclasses name the actions and handle focus.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Which track of the playlist PLAY starts.
     */
    public static final String EXTRA_TRACK = "com.calvatra.myapp.extra.TRACK";
    /**
     * What URL plays, and the title that it is shown with.
     */
    public static final String EXTRA_URL = "com.calvatra.myapp.extra.URL";
    public static final String EXTRA_TITLE = "com.calvatra.myapp.extra.TITLE";

    /**
     * On Android O and later the channel is created in onCreate with low importance.
     */
    private static final String CHANNEL_ID = "audio_playback";

    enum AudioFocusState {
        NO_FOCUS,
        FOCUSED
    }

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * The playlist that playback walks, as the playlist service last loaded or expanded it.
     */
    private static volatile Playlist playlist;

    /**
     * Null whenever stopped: play creates it and stop releases it, so the next play builds a new
     * one.
     */
    protected Player player;
    protected AudioFocusHelper audioFocusHelper;
    /**
     * Written by AudioFocusHelper on a gain and by onFocusLost.
     */
    protected AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;
    protected PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * -1 means no playlist track is current, as after playUrl; skip then moves to track 0.
     */
    private int currentTrack = -1;
    private String currentTitle = "";

    /**
     * Replaces the playlist shared by all instances; each operation reads it once into a local, so
     * a swap meanwhile cannot change it partway.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    protected abstract void onPaused();

    protected abstract void onStopped();

    protected abstract void onSourceChanged(String source);

    protected abstract void onSkipped();

    protected abstract void onCompleted();

    protected abstract void onTrackChanged(String title, long trackNumber);

    abstract int getNotificationId();

    abstract int getStreamType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract void requestFocus();

    abstract void abandonFocus();

    abstract AudioFocusRequest getFocusRequest();

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        // Notification channels exist only from Android O; earlier versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and, unless already stopped, gives up focus and the foreground.
        stop();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    String getCurrentTitle() {
        return currentTitle;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    void startPlayer() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * Plays the intent's track of the playlist; the track already playing or paused carries on.
     */
    void startPlayback(Intent intent) {
        // Without EXTRA_TRACK the current track is used: a bare play resumes it, or restarts it
        // when stopped, and plays nothing while currentTrack is -1. Preparing does not count as
        // active, so a second play during preparation starts the track again.
        final int track = intent.getIntExtra(EXTRA_TRACK, currentTrack);
        if (track == currentTrack && player != null
                && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            resume();
        } else {
            playTrack(track);
        }
    }

    /**
     * A missing playlist or an out-of-range index is ignored and leaves the state untouched.
     * Example: basePath "b/" and path "a.mp3" play "b/a.mp3".
     */
    private void playTrack(int track) {
        final Playlist list = playlist;
        if (list == null || track < 0 || track >= list.tracks.size()) {
            return;
        }
        final AudioItem item = list.tracks.get(track);
        currentTrack = track;
        play(list.basePath + item.path, item.title);
        onTrackChanged(item.title, track);
    }

    void playUrl(Intent intent) {
        final String url = intent.getStringExtra(EXTRA_URL);
        if (url != null) {
            final String title = intent.getStringExtra(EXTRA_TITLE);
            // No playlist track is current now, so a later skip starts at track 0.
            currentTrack = -1;
            // The URL itself serves as the title when none is given.
            play(url, title != null ? title : url);
        }
    }

    /**
     * A reused player is reset and keeps its listeners. This class does not implement onPrepared,
     * so a concrete subclass must, and starting playback after preparation is left to it.
     */
    private void play(String source, String title) {
        requestFocus();
        if (player == null) {
            player = new Player();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        currentTitle = title;
        // Preparing from here on, so that a source that cannot be set stops and gives focus back.
        setPlaybackState(PlaybackState.Preparing);
        try {
            player.setAudioAttributes(getAudioAttributes());
            player.setDataSource(source);
            player.prepareAsync();
            onSourceChanged(source);
        } catch (IOException e) {
            // Only IOException is caught here.
            stop();
        }
    }

    /**
     * Sets Playing before starting the player. The notification update also keeps the service in
     * the foreground, with the "playing" label added.
     */
    private void resume() {
        requestFocus();
        setPlaybackState(PlaybackState.Playing);
        startPlayer();
        updateNotification(currentTitle + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /**
     * Acts only while Playing. abandon is false for a focus loss, so the focus request stays and a
     * later gain can still arrive. The refreshed notification shows just the title and is no
     * longer ongoing.
     */
    void pause(boolean abandon) {
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            if (abandon) {
                abandonFocus();
            }
            updateNotification(currentTitle);
            onPaused();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /**
     * Resumes only from Paused and never starts a new track.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused && player != null) {
            resume();
        }
    }

    /**
     * A second call finds no player and the state Stopped, so it does nothing. Focus, the
     * foreground and onStopped are handled only when leaving another state.
     */
    void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            abandonFocus();
            stopForeground(true);
            onStopped();
        }
    }

    /**
     * Moves to the playlist's next track; past the last one it starts over when the playlist
     * repeats, and stops when it does not.
     */
    void skip() {
        // Example: with three tracks and currentTrack 2, next is 3. A repeating playlist wraps to
        // 0; otherwise playback stops without calling onSkipped.
        final Playlist list = playlist;
        if (list == null || list.tracks.isEmpty()) {
            return;
        }
        int next = currentTrack + 1;
        if (next >= list.tracks.size()) {
            if (!list.repeat) {
                stop();
                return;
            }
            next = 0;
        }
        onSkipped();
        playTrack(next);
    }

    void rewind() {
        // Seeks to the start only while a track is playing or paused, and keeps that state.
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            player.seekTo(0);
        }
    }

    void onFocusLost() {
        audioFocusState = AudioFocusState.NO_FOCUS;
        // Passes false so that the focus request stays registered while paused.
        pause(false);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
        onCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stop();
        return true;
    }

    /**
     * Shows the text in the service's foreground notification, with a button for each action.
     */
    void updateNotification(String text) {
        // Marked ongoing only while Playing. Calling startForeground again with the same id
        // replaces the shown notification.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(playbackState == PlaybackState.Playing)
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.action_pause), actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.action_rewind), actionIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.action_skip), actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_delete, getString(R.string.action_stop), actionIntent(getStopAction()));
        startForeground(getNotificationId(), builder.build());
    }

    private PendingIntent actionIntent(String action) {
        // Targets getClass(), the concrete subclass, which receives the action. Each action gets
        // its own request code from its hashCode, and FLAG_UPDATE_CURRENT refreshes an existing
        // PendingIntent.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
