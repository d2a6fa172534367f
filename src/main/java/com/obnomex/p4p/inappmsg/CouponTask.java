/*
 * Background task that redeems a message's coupon with the server. After it finishes, it marks the
 * message shown and announces changed document access.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PTask;
import com.obnomex.p4p.ServerApi;

import java.util.Vector;

/**
 * Redeems the coupon a COUPON message carries (its "code" option, else its text). The message is
 * marked as shown once the server has answered, so it is not redeemed twice.
 */
public class CouponTask extends P4PTask<InappMessage, Void, Boolean> {

	private InappMessage message;
	private boolean answered = false;

	@Override
	protected Boolean doInBackground(InappMessage... messages) {
		message = messages[0];
		String code = message.getOption("code", null);
		// The "code" option wins; the message text is used as the code only when the option is
		// absent.
		if (code == null) {
			code = message.getText();
		}
		ServerApi.ApiResult<Vector<ServerApi.CouponInfo>> result = ServerApi.redeemCoupon(code);
		if (!result.success) {
			return false;
		}
		// Set only after a successful server answer, so a failed request leaves the message
		// unshown for another try.
		answered = true;
		if (result.data.size() > 0) {
			App.get().processCouponResult(result.data);
		}
		// true only when the server returned at least one coupon.
		return result.data.size() > 0;
	}

	@Override
	protected void onPostExecute(Boolean redeemed) {
		if (answered && InappMessageManager.isInitialized()) {
			InappMessageManager.get().markAsShown(this, message);
		}
		if (redeemed) {
			App.get().fireDocAccessUpdated();
		}
	}
}
