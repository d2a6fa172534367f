/*
 * Redeems a coupon code off the UI thread. A blocking progress dialog shows while it runs, and a
 * successful, non-empty result goes to the app for processing in the background. The dialog is
 * then hidden before the callback gets the raw result.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.BlockingProgressHost;
import java.util.Vector;

public class CouponTask extends P4PTask {
	private BlockingProgressHost dialogHost;
	private CouponCallback callback;

	public CouponTask(BlockingProgressHost dialogHost, CouponCallback callback) {
		this.dialogHost = dialogHost;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (this.dialogHost != null) {
			this.dialogHost.showBlockingProgressDialog();
		}
	}

	@Override
	protected Object doInBackground(Object[] args) {
		// execute must be called with a String array whose first element is the coupon code, or
		// this cast fails.
		String arg = ((String[]) args)[0];

		ServerApi.ApiResult result = ServerApi.redeemCoupon(arg);

		if (result.success && ((Vector<?>) result.data).size() > 0) {
			App.get().processCouponResult((Vector) result.data);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		ServerApi.ApiResult mResult = (ServerApi.ApiResult) result;
		if (dialogHost != null) {
			dialogHost.hideBlockingProgressDialog();
		}
		if (this.callback != null) {
			this.callback.onCouponResult(mResult);
		}
	}

	public interface CouponCallback {
		void onCouponResult(ServerApi.ApiResult<Vector<ServerApi.CouponInfo>> mResult);
	}
}
