/*
 * AsyncTask base whose helpers start the task on one of three shared executors: the general,
 * reporting or zip download executor. The no-argument forms pass a null params array, so
 * doInBackground receives null. As with any AsyncTask, each instance may be executed only once.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.util.zip.download.ZipDirManager;

public abstract class P4PTask<_PARAMS,_PROGRESS,_RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> {

	public void executeOnP4PExecutor() {
        executeOnExecutor(App.getP4PTaskExecutor(), (_PARAMS[]) null);
	}
	
	public void executeOnP4PExecutor(_PARAMS... params) {
        executeOnExecutor(App.getP4PTaskExecutor(), params);
	}
	
	public void executeOnP4PReportingExecutor() {
        executeOnExecutor(App.getP4PReportingTaskExecutor(), (_PARAMS[]) null);
	}
	
	public void executeOnP4PReportingExecutor(_PARAMS... params) {
        executeOnExecutor(App.getP4PReportingTaskExecutor(), params);
	}
	
	public void executeOnZipDownloadExecutor() {
        executeOnExecutor(ZipDirManager.getDownloadExecutor(), (_PARAMS[]) null);
	}
	
	public void executeOnZipDownloadExecutor(_PARAMS... params) {
        executeOnExecutor(ZipDirManager.getDownloadExecutor(), params);
	}
    
}
