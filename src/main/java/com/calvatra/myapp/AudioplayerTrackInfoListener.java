package com.calvatra.myapp;

// Fills the track info fields of the player activity and shows the info dialog
final class AudioplayerTrackInfoListener implements TrackInfoListener {
	final Audioplayer_1591356563_ed33f379fe activity;
	final AudioItem item;
	AudioplayerTrackInfoListener(Audioplayer_1591356563_ed33f379fe activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		
		Audioplayer_1591356563_ed33f379fe.access$5300(activity);
		
		activity.trackTitle = item.title;
		// Null track info leaves artist, album and year empty instead of null.
		if (trackInfo == null) {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		} else {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		activity.trackComment = "";
		activity.trackPath = item.path;
		
		Audioplayer_1591356563_ed33f379fe.access$5100(activity);
		
		// The info fields and the ready flag are set before dialog 2 is shown, so the dialog reads
		// filled values.
		activity.trackInfoReady = true;
		Audioplayer_1591356563_ed33f379fe.access$5500(activity);
		activity.showDialog(2);
	}
}
