/*
 * MediaPlayer subclass that answers whether a capability is available for the current source.
 */
package com.calvatra.myapp;

import android.media.MediaPlayer;

/**
 * The MediaPlayer that AudioService plays its tracks with.
 */
public class Player extends MediaPlayer {

    public enum Capability {
        SEEK_TO
    }

    /**
     * A source with no known duration, such as a live stream, cannot seek.
     */
    public boolean supports(Capability capability) {
        // getDuration gives -1 when no duration is known, so seeking is reported only for sources
        // with a positive length.
        return capability == Capability.SEEK_TO && getDuration() > 0;
    }
}
