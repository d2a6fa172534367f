/*
 * A sellable bundle: a sku with the publication and, optionally, the issue it is offered with.
 * BundleList holds the product info's bundles and finds one by sku.
 */
package com.obnomex.p4p.model;

import java.util.List;

/**
 * A bundle the store sells: one sku that the payment server turns into abos of one or more
 * publications (see App.finalizeBundlePurchase).
 */
public class Bundle {

    private final String sku;
    private final Publication publication;
    private final Issue issue;

    Bundle(String sku, Publication publication, Issue issue) {
        this.sku = sku;
        this.publication = publication;
        this.issue = issue;
    }

    public String getSku() {
        return sku;
    }

    public Publication getPublication() {
        return publication;
    }

    /** The issue the bundle is offered with; null when none is named. */
    public Issue getIssue() {
        return issue;
    }

    /** The bundles of the product info. */
    public static class BundleList {
        private final List<Bundle> bundles;

        BundleList(List<Bundle> bundles) {
            this.bundles = bundles;
        }

        public Bundle findBySku(String sku) {
            for (Bundle b : bundles) {
                // Matching ignores case, and the first bundle in list order wins. A null sku
                // matches nothing, so the lookup returns null.
                if (b.getSku().equalsIgnoreCase(sku)) {
                    return b;
                }
            }
            return null;
        }

        List<Bundle> getBundles() {
            return bundles;
        }
    }
}
