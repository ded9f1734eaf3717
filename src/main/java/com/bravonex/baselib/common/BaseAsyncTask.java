package com.bravonex.baselib.common;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: doInBackground runs on a worker thread, onPostExecute (or
 * onCancelled) on the main thread.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
