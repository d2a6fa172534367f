/*
 * Adapts P4PTask's untyped doInBackground(Object[]) and onPostExecute(Object) to a parameterless
 * Boolean version; the cast holds because the final override returns only what doInBackground()
 * gives.
 */
package com.obnomex.p4p;

/**
 * A P4PTask without parameters whose work reports success as a Boolean.
 */
public abstract class BaseAsyncTask extends P4PTask {

	protected abstract Boolean doInBackground();

	@Override
	protected final Object doInBackground(Object[] params) {
		return doInBackground();
	}

	@Override
	protected void onPostExecute(Object result) {
		onPostExecute((Boolean) result);
	}

	protected void onPostExecute(Boolean result) {
	}
}
