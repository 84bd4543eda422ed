/*
 * Wraps File.delete in an AsyncTask. Only the first path given to execute is deleted, and the
 * boolean from File.delete reaches the callback; it is false also for a missing file or a
 * non-empty folder.
 */
package com.bravenix.nostalgia.rohani;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at the path given to execute() off the calling thread, and hands the result to
// the callback on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback){
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths){
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted){
		this.callback.onDeleteResult(deleted);
	}
}
