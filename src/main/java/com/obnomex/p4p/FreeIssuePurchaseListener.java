/*
 * Callback for the result of a free-issue purchase. It hands back the issue and the caller's own
 * payload object unchanged, so one listener can tell several purchases apart.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Issue;

/**
 * Listener of a free-issue purchase (FreeIssuePurchaseTask); payload is the object handed to
 * App.purchaseFreeIssue.
 */
public interface FreeIssuePurchaseListener {

	void onFreeIssuePurchaseSuccess(Issue issue, Object payload);

	/** @param failed true for a server error or exception, false when the purchase was not made */
	void onFreeIssuePurchaseFailed(Issue issue, Object payload, boolean failed);
}
