package id.norlavan.kacapisuling;

import android.os.AsyncTask;

/**
 * Base of the track info lookups, so one field can hold and cancel whichever is running.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
