package com.calvatra.myapp;

final class Audioplayer_1591356464_b117f35866ItemResultListener implements Downloader.ResultListener
{
	final Audioplayer_1591356464_b117f35866 outer;  final AudioItem item;
	Audioplayer_1591356464_b117f35866ItemResultListener(Audioplayer_1591356464_b117f35866 o, AudioItem i)
	{
		outer = o; item = i;
	}
	@Override
	public final void onResult(TrackResult result)
	{
		outer.handleTrackResult(item, result);
	}
	/**
	 * Only codes -3 and -1 update the shown download status. All other codes are ignored.
	 */
	@Override
	public final void onStatus(String status, int code)
	{
		if (code == -3 || code == -1)
		{
			outer.downloadStatus = status;
		}
	}
}
