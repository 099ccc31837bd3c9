/*
 * Runs on the IntentService's single worker thread, one intent at a time, so two loads never
 * overlap.
 */
package id.norlavan.kacapisuling;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files folder into a new cache map and registers it under that
 * name (AudioCacheService.registerCacheMap), where AudioCacheService's loader receiver looks for
 * it. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String TAG = "AudioCacheLoader";
    private static final String EXTRA_FILENAME = "id.norlavan.kacapisuling.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "id.norlavan.kacapisuling.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The name is resolved in the app's private files folder. A missing file is reported as
        // FILE_NOT_FOUND, not as ERROR.
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The map gets no delete listener. It is registered only after the whole file has
            // loaded, so a failed read does not reach the registry.
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            try {
                cacheMap.load(file);
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                result = "LOADED";
            } catch (IOException | JSONException | RuntimeException e) {
                Log.w(TAG, "Unable to load " + fileName, e);
                result = "ERROR";
            }
        }
        // The result names the action, e.g.
        // "id.norlavan.kacapisuling.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("id.norlavan.kacapisuling.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The flag is echoed, false when absent, so the receiver knows what to do with the loaded
        // map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
