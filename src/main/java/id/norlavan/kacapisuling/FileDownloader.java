/*
 * Downloads files in the background and reports each step through local broadcasts. Requests are
 * queued intents handled one by one on a worker thread. onStartCommand runs first on the main
 * thread and records CANCEL uris in a shared synchronized set. onHandleIntent checks that set
 * before a download starts, and copy checks it after every read. Every broadcast is built by
 * result, which echoes the request's uri, target path, cache file name and autoplay extras so a
 * listener can match it to its request.
 */
package id.norlavan.kacapisuling;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The CANCEL action stops the downloads of its
 * FROM_URI that are running or queued before it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "id.norlavan.kacapisuling.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "id.norlavan.kacapisuling.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "id.norlavan.kacapisuling.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "id.norlavan.kacapisuling.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "id.norlavan.kacapisuling.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "id.norlavan.kacapisuling.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "id.norlavan.kacapisuling.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "id.norlavan.kacapisuling.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "id.norlavan.kacapisuling.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "id.norlavan.kacapisuling.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "id.norlavan.kacapisuling.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "id.norlavan.kacapisuling.extra.ERROR_MESSAGE";
    /** PROGRESS is sent at most this often. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uris whose downloads are to stop. onStartCommand adds them on the main thread; the worker
     * checks them between reads.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Fetched once in onCreate and reused for every broadcast.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the
        // download the worker is busy with.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download of the uri queued before this CANCEL has been handled by now.
            cancelledUris.remove(uri);
            return;
        }
        // A request queued before a CANCEL for its uri ends here without any network traffic.
        if (cancelledUris.contains(uri)) {
            send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // An existing file counts as downloaded unless OVERWRITE is set; the listener then gets
        // DOWNLOADING followed directly by DOWNLOADED.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(result("DOWNLOADED", intent));
            return;
        }
        String outcome;
        String errorMessage = null;
        // Set only once copy starts, so a failure before the body is read leaves any existing file
        // in place.
        boolean written = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                // Only set when the request supplies one; otherwise no Accept header is added
                // here.
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = mimeType(connection.getContentType());
            List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any code other than 200 is an error: a 404 gives "Unable to download <uri>: HTTP
            // 404", and no file is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                outcome = "ERROR";
                errorMessage = "Unable to download " + uri + ": HTTP " + code;
            } else if ((refused != null) && refused.contains(type)) {
                outcome = "ERROR";
                errorMessage = "Unable to download " + uri + ": the server sent " + type;
            } else {
                written = true;
                // copy returns false only for a cancellation; an I/O failure while writing reaches
                // the catch below with written already true, so that file is deleted too.
                outcome = copy(connection, file, intent, uri) ? "DOWNLOADED" : "CANCELLED";
            }
        } catch (IOException e) {
            outcome = "ERROR";
            errorMessage = "Unable to download " + uri + ": " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (written && !"DOWNLOADED".equals(outcome)) {
            // A partly written file is of no use.
            file.delete();
        }
        // An error message is added only for ERROR; DOWNLOADED and CANCELLED carry just the echoed
        // extras.
        Intent broadcast = result(outcome, intent);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        send(broadcast);
    }

    /**
     * Writes the response body to the file. Returns false when a CANCEL for the uri stopped it.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request, String uri)
            throws IOException {
        // 0 when the server gives no length.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        // Starting at 0 means the first chunk always sends PROGRESS, since the current time is far
        // more than 500 ms after the epoch.
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                // Checked after each read and before writing, so the chunk just read is dropped
                // once a cancel arrives.
                if (cancelledUris.contains(uri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // If chunks arrive every 100 ms, PROGRESS goes out about every fifth chunk; the
                // bytes in between are still counted in done.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    Intent progress = result("PROGRESS", request);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    send(progress);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        // A CANCEL that arrives after the last read still turns a finished download into
        // CANCELLED, and the caller then deletes the file.
        return !cancelledUris.contains(uri);
    }

    /**
     * "text/html; charset=utf-8" gives "text/html".
     */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        // For example " Audio/MPEG " gives "audio/mpeg"; Locale.US makes the lower-casing
        // independent of the device language.
        return contentType.trim().toLowerCase(Locale.US);
    }

    /**
     * Extras missing from the request come out as null strings, false and a null PendingIntent.
     */
    private static Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        return intent;
    }

    private void send(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }
}
