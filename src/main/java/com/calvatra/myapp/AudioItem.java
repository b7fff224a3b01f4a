/*
 * An immutable playlist entry. Playback joins the playlist's basePath with this path to get the
 * source, and the title is shown on buttons and in notifications.
 */
package com.calvatra.myapp;

/**
 * One track of a playlist. The path is relative to the playlist's base path.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String path;
    public final String type;

    public AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
