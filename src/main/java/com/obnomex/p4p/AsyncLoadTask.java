/*
 * Runs an ExternalAbo validation off the main thread. An optional listener is told when the task
 * starts, and it gets the result and the same task object when the task finishes.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.ExternalAbo;

public class AsyncLoadTask extends P4PTask<Void, Void, ExternalAbo.Result> {

	public interface Listener {
		public void onTaskStart(ExternalAbo task);
		public void onTaskFinish(ExternalAbo.Result result, ExternalAbo task);
	}
	
	private ExternalAbo task;
	private Listener listener;
	
	public AsyncLoadTask(ExternalAbo task, Listener listener) {
		super();
		this.task = task;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		if (listener!=null) listener.onTaskStart(task);
	}

	@Override
	protected ExternalAbo.Result doInBackground(Void... params) {
		// A null task yields INVALID without validating anything.
		return task!=null ? task.validate() : ExternalAbo.Result.INVALID;
	}

	@Override
	protected void onPostExecute(ExternalAbo.Result result) {
		if (listener!=null) listener.onTaskFinish(result, task);
		super.onPostExecute(result);
	}

	
}
