package com.calvatra.myapp;

final class Audioplayer_1591356464_b117f35866ItemRefreshTask implements Runnable
{
	final AudioplayerActivity outer;  final AudioItem item;
	Audioplayer_1591356464_b117f35866ItemRefreshTask(AudioplayerActivity o, AudioItem i)
	{
		outer = o; item = i;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		// Unlike the info listener, this updates the controls before the fields are filled and
		// before showingTrackInfo is set.
		outer.prepareTrackInfoDialog();
		
		// If track info can't be gotten, the 
		// track will be empty.  Just show an empty dialog in that case. 
		outer.trackTitle = item.title;
		
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		
		outer.trackComment = "";
		outer.trackDescription = item.description;

		outer.updateTrackInfo();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
