/*
 * Each operation a bound screen calls is addressed by a track's key: starting, running or
 * cancelling downloads; deleting items; reading and setting an item's state, progress, flag and
 * path; and choosing or merging cache files by name. ItemStatusListener receives each state
 * change.
 */
package id.norlavan.kacapisuling;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the screens bound to it. Keys are track uris.
 */
interface AudioCacheApi {

    interface ItemStatusListener {
        void onItemStateChanged(String key, CacheItem.ItemState state);
    }

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void setItemState(String key, CacheItem.ItemState state);

    void setDownloadProgress(String key, int progress);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    void setItemFlag(String key, boolean flag);

    void setCurrentFile(String fileName);

    void mergeIntoCache(String fileName);
}
