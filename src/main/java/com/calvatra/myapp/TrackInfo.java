/*
 * Holder for a track's artist, album and genre, fixed at construction.
 */
package com.calvatra.myapp;

/**
 * The tags read from a track.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
