/*
 * Runs one metadata read on AsyncTask's background thread and reports back through an
 * AudioCallback on the main thread. doInBackground reads artist, album and genre from the first
 * URL. A failure is published as a progress update carrying a message and a negative status code,
 * and then onPostExecute always hands the final AudioResult to the same callback. The callback is
 * fixed at construction and must be non-null, because both main-thread hooks call it without a
 * check.
 */
package com.calvatra.myapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever off the main thread, and tells its callback,
 * on the main thread, of failures as they happen and of the result at the end.
 */
@SuppressWarnings("deprecation")
class FetchTask extends AsyncTask<String, Object, AudioResult> {

    /**
     * The track's address is not one that can be read.
     */
    static final int STATUS_INVALID_SOURCE = -1;
    /**
     * The track could not be read.
     */
    static final int STATUS_READ_FAILED = -3;

    interface AudioCallback {
        void onResult(AudioResult audioResult);

        void onStatus(String message, int code);
    }

    private final AudioCallback callback;

    FetchTask(AudioCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read, with an empty headers map; any further arguments are ignored.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // When none of the three tags exists, the result carries no TrackInfo rather than one
            // holding three empty strings.
            if (artist == null && album == null && genre == null) {
                return new AudioResult(null, false);
            }
            return new AudioResult(new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre)), false);
        } catch (IllegalArgumentException e) {
            // This clause comes before the RuntimeException clause because
            // IllegalArgumentException is a subclass of it; swapping them would report every bad
            // source as STATUS_READ_FAILED. The message may be null, in which case String.valueOf
            // turns it into the text "null".
            publishProgress(String.valueOf(e.getMessage()), STATUS_INVALID_SOURCE);
        } catch (RuntimeException e) {
            publishProgress(String.valueOf(e.getMessage()), STATUS_READ_FAILED);
        } finally {
            // Runs on every path, including the returns inside the try, so the retriever is always
            // released.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing was opened
            }
        }
        // Reached only after one of the catches has published a status, so on a failure onStatus
        // comes before onResult, and the result carries true as its second argument.
        return new AudioResult(null, true);
    }

    private static String orEmpty(String tag) {
        return tag != null ? tag : "";
    }

    @Override
    protected void onProgressUpdate(Object... status) {
        // The two elements arrive from publishProgress in order: the message first, then the
        // status code boxed as an Integer.
        callback.onStatus((String) status[0], (Integer) status[1]);
    }

    @Override
    protected void onPostExecute(AudioResult audioResult) {
        callback.onResult(audioResult);
    }
}
