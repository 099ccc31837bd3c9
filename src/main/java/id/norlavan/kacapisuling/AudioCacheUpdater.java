/*
 * Marks one cache key as downloaded, saves that to disk and reports the outcome. onHandleIntent
 * reads the cache file name, key and path from a SET_DOWNLOADED intent. It updates the map
 * AudioCacheService has registered under that name, or else one loaded from the file, and saves
 * it. It then broadcasts SAVED or ERROR locally, passing the request's autoplay extras through
 * unchanged. Intents are handled one at a time on the service's worker thread.
 */
package id.norlavan.kacapisuling;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: the map
 * registered under that name if there is one (so a later save of it keeps the record), otherwise
 * the file's contents. Broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String TAG = "AudioCacheUpdater";
    private static final String ACTION_SET_DOWNLOADED = "id.norlavan.kacapisuling.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "id.norlavan.kacapisuling.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "id.norlavan.kacapisuling.extra.KEY";
    private static final String EXTRA_PATH = "id.norlavan.kacapisuling.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "id.norlavan.kacapisuling.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "id.norlavan.kacapisuling.extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this service with startForegroundService.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Stays ERROR unless every step up to and including the save completes; the value becomes
        // the last part of the broadcast action.
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            // Updating the registered map in place means a later save of that map keeps this
            // record instead of writing back older contents.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                // With no file yet, the map starts empty and the save below creates a file holding
                // only this key.
                if (file.exists()) {
                    cacheMap.load(file);
                }
            }
            // Flag, path and state all change before the one save, so they are written out
            // together.
            cacheMap.setFlag(key, true);
            cacheMap.setPath(key, path);
            cacheMap.setState(key, CacheItem.ItemState.DOWNLOADED);
            cacheMap.save(file);
            result = "SAVED";
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w(TAG, "Unable to update " + fileName, e);
        }
        // A failed update sends "...AudioCacheUpdater.broadcast.ERROR"; key and path go out even
        // then, so the receiver knows which track failed.
        Intent broadcast = new Intent("id.norlavan.kacapisuling.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
