/*
 * Records the purchase of an issue whose price item is free. The background step sends a purchase
 * request to the server. If the server confirms it, the step tracks the purchase, adds it to abo()
 * and saves it, and may start the download. onPostExecute then reports success or failure to the
 * listener, passing back the caller's payload unchanged. On success it also tells the app that
 * document access changed.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PriceItem;
import com.obnomex.p4p.tracking.PurchaseTracker;

public class FreeIssuePurchaseTask extends P4PTask {
	Object payload;
	Issue issue;
	boolean downloadAfterPurchase;
	FreeIssuePurchaseListener listener;
	/**
	 * Set when the server call fails or anything throws. A non-free issue leaves this false and
	 * the result null, so the listener can tell an error from a purchase that was never attempted.
	 */
	boolean failed = false;

	public FreeIssuePurchaseTask(Issue issue, Object payload, boolean downloadAfterPurchase, FreeIssuePurchaseListener listener) {
		this.issue = issue;
		this.payload = payload;
		this.downloadAfterPurchase = downloadAfterPurchase;
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object[] args) {
		ServerApi.ApiResult res = null;
		try {
			PriceItem pi = issue.getPriceItem();
			if (pi != null && pi.isFree()) {
				String val = App.get().getState().getConfig().getClientId();
				String pid = null;
				String extRef = "", extRef2 = null;
				String coupon = null;
				String addCoup = null;
				res = ServerApi.purchase(pi.getProductId(), 1, issue.getTitleId(), issue.getIssueId(), issue.getIssueDate(), extRef, val,
						pid, extRef2, coupon, addCoup);
				// A failed request marks failed. A reply whose purchase info reports no success
				// leaves failed false and still reaches the listener as a failure.
				if (!res.success) {
					failed = true;
				} else if (res.data != null && ((ServerApi.PurchaseInfo) res.data).success) {
					ServerApi.PurchaseInfo detail = (ServerApi.PurchaseInfo) res.data;

					PurchaseTracker.Properties trackingEvent = new PurchaseTracker.Properties(detail.transactionId);
					trackingEvent.setPrice(detail.price);
					trackingEvent.setCurrency(detail.currency);
					trackingEvent.put("quantity", String.valueOf(detail.quantity));
					trackingEvent.put("tracking_data", detail.trackingData);
					App.get().p4pTracking().trackPurchase(pi.getProductId(), null, issue.getIssueId(), issue.getPublicationId(), issue.getDate(), issue.getDate(), trackingEvent);
					App.get().abo().addPurchase(issue, pi, extRef, extRef2, null);
					App.get().abo().save();
					if (this.downloadAfterPurchase) {
						App.get().downloadDoc(issue);
					}
				}

			}
		} catch (Throwable th) {
			failed = true;
		}
		return res;
	}

	@Override
	protected void onPostExecute(Object result) {
		ServerApi.ApiResult res = (ServerApi.ApiResult) result;
		if (res != null && res.data != null && ((ServerApi.PurchaseInfo) res.data).success) {
			if (listener != null) {
				listener.onFreeIssuePurchaseSuccess(issue, payload);
			}
			App.get().fireDocAccessUpdated();
		} else {
			if (listener != null) {
				listener.onFreeIssuePurchaseFailed(issue, payload, failed);
			}
		}
	}
}
