/*
 * FetchTask.AudioCallback bound to one activity and AudioItem: onResult forwards each result with
 * that item to handleAudioResult, and onStatus uses a switch whose two shared cases write the
 * message to the activity's errorMessage.
 */
package com.calvatra.myapp;

/**
 * Passes fetch results for one AudioItem back to the player.
 */
final class Audioplayer_1591356547_5ce4749a7cItemResultListener implements FetchTask.AudioCallback {

	  Audioplayer_1591356547_5ce4749a7cItemResultListener( final AudioplayerActivity audioplayer, 
			  final AudioItem audioitem ) {
	    this.outer = audioplayer ;
	    this.item = audioitem ;
	  }

		final AudioplayerActivity outer ;
		final AudioItem item ;
		
		@Override
		public final void onResult ( final AudioResult result ) {
			// The item passed is the one fixed at construction.
			outer.handleAudioResult(item, result);
		}

		@Override
		public final void onStatus (String message, int messageTypeCode) {
			// Only these two codes are kept, and each one overwrites the previous message. All
			// other codes are dropped.
			switch (messageTypeCode) {
			case FetchTask.STATUS_READ_FAILED:
			case FetchTask.STATUS_INVALID_SOURCE:
				outer.errorMessage = message;
				break;
			default:
				break;
			}
		}
	}
