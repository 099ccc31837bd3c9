package id.norlavan.kacapisuling;

interface TrackInfoCallback {
    /**
     * Called on the main thread; trackInfo is null when the file could not be read.
     */
    void onTrackInfoReady(TrackInfo trackInfo);
}
