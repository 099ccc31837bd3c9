/*
 * Extracts the artist, album and year tags from an audio file with MediaMetadataRetriever.
 * doInBackground takes params[0] as either an AssetFileDescriptor or a uri string and reads the
 * three tags into a TrackInfo. onPostExecute then hands that result, or null on failure, to the
 * callback given to the constructor.
 */
package id.norlavan.kacapisuling;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a file's artist, album and year: an asset through its AssetFileDescriptor (closed here),
 * or a remote file by its uri.
 */
final class FileMetadataTask extends MetadataLoadTask<Object, TrackInfo> {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override protected TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Anything that is not an AssetFileDescriptor is cast to String, so any other type
            // ends in a ClassCastException and a null result.
            if (params[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
                try {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed right after setDataSource, whether that call succeeds or throws.
                    afd.close();
                }
            } else {
                // An empty header map is passed, so no extra HTTP headers go with the request.
                retriever.setDataSource((String) params[0], new HashMap<String, String>());
            }
            return new TrackInfo(readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    readTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (IOException | RuntimeException e) {
            // The file cannot be read: the callback gets null.
            return null;
        } finally {
            try {
                // Runs on every path, including after a failed setDataSource.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoReady(trackInfo);
    }

    private static String readTag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the file lacks becomes "" rather than null.
        return (value != null) ? value : "";
    }
}
