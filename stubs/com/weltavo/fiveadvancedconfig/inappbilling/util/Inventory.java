// Stand-in for the billing helper's inventory: what the store says the user owns, which here is
// always nothing.
package com.weltavo.fiveadvancedconfig.inappbilling.util;

public class Inventory {

    /** The owned purchase of this item: none, as the store stand-in sells nothing. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
