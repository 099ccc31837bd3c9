package id.norlavan.kacapisuling;

/**
 * A file's tags; a missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
