// Stand-in for the in-app billing helper's Purchase (billing service): a bought item, known by
// its SKU. This billing stand-in never makes one; the public constructor is for a test's
// IabHelper subclass that reports a paid purchase: new Purchase("up1").
package com.example.android.trivialdrivesample.util;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
