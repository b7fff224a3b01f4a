package com.calvatra.myapp;

/**
 * Passes results on to the owner. Of the errors, only codes -3 and -1 keep their message.
 */
final class Audioplayer_1591356454_c11aeedb58$16 implements FetchTask.AudioCallback {
    final Audioplayer_1591356454_c11aeedb58 owner;
    final AudioItem item;
    Audioplayer_1591356454_c11aeedb58$16(final Audioplayer_1591356454_c11aeedb58 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(final AudioResult result) {
        Audioplayer_1591356454_c11aeedb58.access$3300(owner, item, result);
    }
    @Override
    public final void onError(
            final String err_msg,
            final int err_code
    ) {
        // Any other error code leaves errorMessage unchanged.
        if (err_code == -3 || err_code == -1) {
            owner.errorMessage = err_msg;
        }
    }
}
