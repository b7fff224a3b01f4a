/*
 * A soundboard playback service built on AudioService that turns action intents into playback
 * calls and ties audio focus and headphone unplugging to them. onStartCommand matches each action
 * string and calls the matching inherited method, and the noisy receiver feeds a pause intent
 * straight back into it. Focus goes through audioFocusHelper, using one cached AudioFocusRequest
 * on Android O and later and the stream API before that, with audioFocusState recording success.
 * The noisy receiver lives from onCreate to onDestroy.
 */
package com.calvatra.myapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Null until getFocusRequest first builds it; kept so abandoning passes the same request that
     * was granted.
     */
    protected AudioFocusRequest focusRequest = null;

    /**
     * These event hooks are empty final overrides, so this service does nothing on them and no
     * subclass can change that.
     */
    @Override
    protected final void onPaused() {}

    @Override
    protected final void onStopped() {}

    @Override
    protected final void onSourceChanged(String source) {}

    @Override
    protected final void onSkipped() {}

    @Override
    protected final void onCompleted() {}

    @Override
    protected final void onTrackChanged(String title, long trackNumber) {}

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getStreamType() {
        return android.media.AudioManager.STREAM_RING;
    }

    /**
     * Each action string here must match the one tested in onStartCommand, or intents built from
     * these getters are ignored.
     */
    @Override
    public final String getPlayAction() {
        return "com.calvatra.myapp.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.calvatra.myapp.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.calvatra.myapp.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.calvatra.myapp.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.calvatra.myapp.soundboard.action.REWIND";
    }

    @Override
    final void requestFocus() {
        // Both branches skip when focus is already held or there is no helper, and set FOCUSED
        // only when the request returns true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestAudioFocus(getFocusRequest()))
                audioFocusState = AudioFocusState.FOCUSED;
        }
        else if(audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestAudioFocusForStream(android.media.AudioManager.STREAM_MUSIC))
                audioFocusState = AudioFocusState.FOCUSED;
    }

    @Override
    final void abandonFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonAudioFocusRequest(getFocusRequest()))
                audioFocusState = AudioFocusState.NO_FOCUS;
        }
        else if(audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonAudioFocus())
            audioFocusState = AudioFocusState.NO_FOCUS;
    }

    // built once and reused for both requesting and abandoning focus
    @Override
    final AudioFocusRequest getFocusRequest() {
        // Audio attributes are read once, on the first build; later changes to getAudioAttributes
        // do not reach the cached request.
        if(focusRequest == null) {
            focusRequest =
                    new AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(getAudioAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(audioFocusHelper)
                            .build();
        }

        return focusRequest;
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // pause the audio
                Intent i = new Intent(getPauseAction(), null, context, AudioService.class);
                i.putExtra("com.calvatra.myapp.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calling onStartCommand directly handles the pause in-process; the intent is
                // never sent, so its target class plays no part.
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    final void startPlayback(Intent intent) {
        // restart from the beginning when a sound is already playing
        if(playbackState == PlaybackState.Playing &&
                player != null && player.supports(Player.Capability.SEEK_TO))
            player.seekTo(0);
        // Seeking first makes a repeated play restart the current sound from zero before the base
        // class handles the intent.
        super.startPlayback(intent);
    }

    /*
     * Return an IBinder for this service so that we can talk to it
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Any exception from registering is swallowed, so service creation goes on without the
        // noisy receiver.
        try {
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch(Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // as when registration failed in onCreate; that is swallowed here.
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch(Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // State and notification are updated before the player starts; for a title of Bell the
        // text is Bell followed by the playing string in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action is ignored.
        if(intent != null) {
            String action = intent.getAction();

            if("com.calvatra.myapp.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else
                if("com.calvatra.myapp.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else
                if("com.calvatra.myapp.soundboard.action.SKIP".equals(action)) {
                skip();
            } else
                if("com.calvatra.myapp.soundboard.action.STOP".equals(action)) {
                stop();
            } else
                if("com.calvatra.myapp.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else
                if("com.calvatra.myapp.soundboard.action.URL".equals(action)) {
                // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter above, so senders must
                // use these literal strings.
                playUrl(intent);
            } else
                if("com.calvatra.myapp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else
                if("com.calvatra.myapp.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
}
