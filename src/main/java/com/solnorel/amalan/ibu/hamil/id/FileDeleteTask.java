package com.solnorel.amalan.ibu.hamil.id;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface FileDeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteFinished(success);
	}
}
