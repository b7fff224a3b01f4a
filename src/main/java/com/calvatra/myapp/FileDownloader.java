/*
 * IntentService that downloads one URI per queued intent on its worker thread and reports every
 * stage as a local broadcast. onStartCommand sees each intent on the main thread before it is
 * queued. That is how a CANCEL reaches a download under way, through the shared cancelled flag, or
 * is remembered in cancelledUris for a URI still waiting. onHandleIntent opens the connection,
 * checks the response code and content type, and copies the body into the target file in chunks.
 * It sends DOWNLOADING, PROGRESS and then one final broadcast: DOWNLOADED, CANCELLED or ERROR.
 */
package com.calvatra.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and answers with local
 * broadcasts that carry back the request's extras. A CANCEL for the URI being downloaded stops it;
 * one for a queued URI answers it CANCELLED when its turn comes.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.example.myapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.myapp.FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = "com.example.myapp.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.example.myapp.extra.TO_PATH";

    /**
     * The URI being downloaded, and whether a CANCEL for it came in; both set on the main thread.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;
    /**
     * The queued URIs that a CANCEL came in for; each CANCEL, queued behind its URI, clears it.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, ahead of the queue, so that it reaches a download under way.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // currentUri is written by the worker thread; being volatile lets this main-thread
            // check see the URI that is being downloaded right now.
            if (currentUri != null && currentUri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                cancelled = true;
            } else {
                // A CANCEL for any other URI is stored, even one that is never queued; the
                // CANCEL's own later pass through onHandleIntent removes the entry again.
                cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        // The CANCEL intent is queued as well, behind any download intents already waiting, which
        // lets a queued URI meet its entry before the CANCEL clears it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            if (intent != null) {
                cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
            }
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // remove returns true only if a CANCEL arrived while this request was waiting. It also
        // clears the entry, so a later request for the same URI downloads normally.
        if (cancelledUris.remove(fromUri)) {
            send(answer(intent, "CANCELLED"));
            return;
        }
        // The flag is reset before currentUri is set, so a cancel left over from the previous
        // download cannot stop this one.
        cancelled = false;
        currentUri = fromUri;
        HttpURLConnection connection = null;
        try {
            send(answer(intent, "DOWNLOADING"));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The Accept value comes from an optional extra of the request.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.myapp.extra.ACCEPT_HEADER"));
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " for " + fromUri);
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.example.myapp.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // splits to "text/html". A missing Content-Type header or a missing list lets any type
            // through.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable content type " + contentType + " for " + fromUri);
                return;
            }
            // This is -1 when the server sends no length, and that value goes out unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel takes effect at the next chunk
                // of up to 8192 bytes; read returns -1 at the end of the body. A 20000-byte body
                // takes at least three reads, and each read sends its own PROGRESS broadcast with
                // the running total.
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    send(answer(intent, "PROGRESS")
                            .putExtra("com.example.myapp.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.example.myapp.extra.TOTAL_BYTES", total));
                }
            }
            // Checked after both streams are closed, so the partial file is complete on disk
            // before it is deleted.
            if (cancelled) {
                file.delete();
                send(answer(intent, "CANCELLED"));
            } else {
                send(answer(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // A failed transfer also deletes whatever part was written, so a partial download is
            // not left at the target path.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Cleared on every exit, so a later CANCEL for this URI goes into cancelledUris
            // instead of setting the flag.
            currentUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        send(answer(request, "ERROR").putExtra("com.example.myapp.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * The broadcast of that name, carrying back the request's extras.
     */
    private Intent answer(Intent request, String name) {
        // Broadcast names are BROADCAST_PREFIX plus the stage, for example BROADCAST_PREFIX +
        // "ERROR". An intent matches a filter only if the filter lists all of the intent's
        // categories, so receivers must add CATEGORY_DEFAULT to their filters.
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so FROM_URI, TO_PATH and any caller-specific extras
        // come back with each answer.
        intent.putExtras(request);
        return intent;
    }
}
