// Stand-in for the billing helper's purchase: the store stand-in sells nothing, so only a test's
// own call makes one.
package com.weltavo.fiveadvancedconfig.inappbilling.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
