package id.norlavan.kacapisuling;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private static final String KEY_STREAM_TYPE = "stream_type";

    /**
     * The stream type kept in the app's default preferences, STREAM when none is kept.
     */
    static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
