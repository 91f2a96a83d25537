package at.meldalin.mobilemail.billing.v3;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the Play billing service reports as owned, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        // One entry per sku: a second purchase with the same sku replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    /** The owned item with this sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
