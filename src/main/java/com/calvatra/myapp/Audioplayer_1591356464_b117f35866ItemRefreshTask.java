package com.calvatra.myapp;

final class Audioplayer_1591356464_b117f35866ItemRefreshTask implements Runnable
{
	final Audioplayer_1591356464_b117f35866 outer;  final AudioItem item;
	Audioplayer_1591356464_b117f35866ItemRefreshTask(Audioplayer_1591356464_b117f35866 o, AudioItem i)
	{
		outer = o; item = i;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// Unlike the info listener, this updates the controls before the fields are filled and
		// before trackInfoReady is set.
		outer.updateControls();
		
		// If track info can't be gotten, the 
		// track will be empty.  Just show an empty dialog in that case. 
		outer.trackTitle = item.title;
		
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackDescription = "";
		
		outer.trackNotes = "";
		outer.trackStreamUrl = item.streamUrl;

		outer.updateTrackInfo();
		
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
