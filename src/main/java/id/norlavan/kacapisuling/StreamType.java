package id.norlavan.kacapisuling;

/**
 * How the player plays what it is given; kept in the preferences (PodcastPreferences).
 */
enum StreamType {
    STREAM
}
