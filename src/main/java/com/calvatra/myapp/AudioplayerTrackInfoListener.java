/*
 * Closes dialog 3 and stops the track info lookup. Copies the item's title and description and any
 * fetched artist, album and genre into the activity. Then refreshes the activity, prepares the
 * info dialog and opens dialog 2.
 */
package com.calvatra.myapp;

// Fills the track info fields of the player activity and shows the info dialog
final class AudioplayerTrackInfoListener implements TrackInfoListener {
	final AudioplayerActivity activity;
	final AudioItem item;
	AudioplayerTrackInfoListener(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		
		activity.stopTrackInfoLookup();
		
		activity.trackTitle = item.title;
		// A null lookup result still shows the dialog, with artist, album and genre left empty.
		if (trackInfo == null) {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		} else {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		}
		activity.trackComment = "";
		activity.trackDescription = item.description;
		
		activity.updateTrackInfo();
		
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
