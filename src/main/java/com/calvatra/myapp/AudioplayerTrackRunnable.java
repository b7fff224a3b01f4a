package com.calvatra.myapp;

// Shows the info dialog for a track without extra track info
final class AudioplayerTrackRunnable implements Runnable {
	final Audioplayer_1591356563_ed33f379fe activity;
	final AudioItem item;
	AudioplayerTrackRunnable(Audioplayer_1591356563_ed33f379fe activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Audioplayer_1591356563_ed33f379fe.access$5300(activity);
		
		Audioplayer_1591356563_ed33f379fe.access$5500(activity);
		// Fills the same fields as the track info listener, but artist, album, year and comment
		// are always empty.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		
		Audioplayer_1591356563_ed33f379fe.access$5100(activity);
		// Set before showDialog(2), as in the track info listener.
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
