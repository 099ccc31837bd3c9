package id.norlavan.kacapisuling;

/**
 * One track in an AudioCacheMap. pinned is the downloaded flag: the file at path holds the track.
 */
class CacheItem {

    enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    boolean pinned;
    ItemState state = ItemState.NONE;
    String path = "";
    int progress;

    /**
     * A new item for a key the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.state = state;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
