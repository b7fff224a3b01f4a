/*
 * Opens the same info dialog without a lookup result: artist, album, genre and comment are
 * cleared. Unlike the listener, prepareTrackInfoDialog runs before the fields are set, not after
 * updateTrackInfo.
 */
package com.calvatra.myapp;

// Shows the info dialog for a track without extra track info
final class AudioplayerTrackRunnable implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;
	AudioplayerTrackRunnable(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		activity.stopTrackInfoLookup();
		
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
