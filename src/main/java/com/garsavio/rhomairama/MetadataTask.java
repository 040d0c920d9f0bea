package com.garsavio.rhomairama;

import android.os.AsyncTask;

/**
 * The track-info tasks, as the screens keep them: started with execute(...), stopped with
 * cancel(true). Each task calls its listener from onPostExecute, on the main thread; AsyncTask
 * skips onPostExecute once the task is cancelled, so a cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
