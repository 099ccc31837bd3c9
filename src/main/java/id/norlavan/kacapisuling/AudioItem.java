/*
 * Describes one playable track and carries it between components as a Parcelable. The public
 * constructor turns null texts into empty strings, so the helpers can call methods on uri without
 * null checks. The private Parcel constructor reads the fields back in the order writeToParcel
 * wrote them. For playback, a track's identity is its source plus its uri, as isSameTrack and
 * areSame compare them.
 */
package id.norlavan.kacapisuling;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the assets, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared placeholder returned by none(); its uri is empty, so hasLink is false for it.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Source.ASSET);

    public String uri, title, description, artist, album, year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = orEmpty(uri);
        this.title = orEmpty(title);
        this.description = orEmpty(description);
        this.artist = "";
        this.album = "";
        this.year = "";
        this.source = source;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Throws if the name read is not one of the three Source constants.
        source = Source.valueOf(in.readString());
    }

    private static String orEmpty(String s) {
        return (s != null) ? s : "";
    }

    boolean hasLink() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isCacheable() {
        // Only REMOTE items are cacheable; ASSET and STREAM items are not.
        return source == Source.REMOTE;
    }

    boolean isSameTrack(AudioItem other) {
        // Title and tags are ignored, and the same uri given as ASSET and as REMOTE counts as two
        // different tracks.
        return other != null && source == other.source && uri.equals(other.uri);
    }

    static AudioItem none() {
        return NONE;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; one null and one item do not, because isSameTrack also
        // returns false for a null other.
        return (a == null) ? (b == null) : a.isSameTrack(b);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor, or fields land
        // in the wrong members.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
