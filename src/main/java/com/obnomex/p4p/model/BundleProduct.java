/*
 * Turns each bundle of a bundle list into a store product that carries only the bundle's sku.
 */
package com.obnomex.p4p.model;

import java.util.Vector;

/**
 * The store product of a bundle.
 */
public class BundleProduct {

    private final String sku;

    BundleProduct(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** The products of all bundles. */
    public static class ProductList {
        private final Vector<BundleProduct> products = new Vector<>();

        /**
         * The products keep the bundle list's order.
         */
        public ProductList(Bundle.BundleList bundles) {
            for (Bundle b : bundles.getBundles()) {
                products.add(new BundleProduct(b.getSku()));
            }
        }

        public Vector<BundleProduct> getProducts() {
            return products;
        }
    }
}
