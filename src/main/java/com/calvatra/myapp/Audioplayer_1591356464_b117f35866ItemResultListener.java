package com.calvatra.myapp;

final class Audioplayer_1591356464_b117f35866ItemResultListener implements FetchTask.AudioCallback
{
	final AudioplayerActivity outer;  final AudioItem item;
	Audioplayer_1591356464_b117f35866ItemResultListener(AudioplayerActivity o, AudioItem i)
	{
		outer = o; item = i;
	}
	@Override
	public final void onResult(AudioResult result)
	{
		outer.handleAudioResult(item, result);
	}
	/**
	 * Only a read failure or an invalid source updates the shown download status. All other codes
	 * are ignored.
	 */
	@Override
	public final void onStatus(String status, int code)
	{
		if (code == FetchTask.STATUS_READ_FAILED || code == FetchTask.STATUS_INVALID_SOURCE)
		{
			outer.errorMessage = status;
		}
	}
}
