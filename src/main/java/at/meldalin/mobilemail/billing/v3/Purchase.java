package at.meldalin.mobilemail.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned or just bought item as the Play billing service reports it: its item type ("inapp")
 * and the sku read from its purchase data JSON.
 */
public class Purchase {
    private final String itemType;
    private final String sku;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        // getString throws JSONException when productId is missing; BillingClient reports that as
        // -1002.
        this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }
}
