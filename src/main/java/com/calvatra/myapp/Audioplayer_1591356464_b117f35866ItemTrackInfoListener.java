package com.calvatra.myapp;

/*
 * Listener to get track info before displaying it to the user. 
 */
final class Audioplayer_1591356464_b117f35866ItemTrackInfoListener implements TrackInfoListener {
	final AudioplayerActivity outer;  final AudioItem item;
	Audioplayer_1591356464_b117f35866ItemTrackInfoListener(AudioplayerActivity o, AudioItem i)
	{
		outer = o; item = i;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the info dialog is shown.
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		// If track info can't be gotten, the 
		// track will be empty.  Just show an empty dialog in that case. 
		outer.trackTitle = item.title;
		
		// A null trackInfo gives empty strings, so the dialog fields are never null.
		if(trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		
		outer.trackComment = "";
		outer.trackDescription = item.description;
		
		outer.updateTrackInfo();
		
		// Set before prepareTrackInfoDialog, so the controls see the info as ready.
		outer.showingTrackInfo = true;
		
		// Show dialog. 
		outer.prepareTrackInfoDialog();
		
		outer.showDialog(2);
	}
}
