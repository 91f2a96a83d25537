package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import billing.InAppBillingService;

/**
 * Stand-in for the Play Store's in-app billing service (package com.android.vending), an outside
 * service that can't be had. Its binder answers billing.InAppBillingService (API 3) as Play answers
 * a user who has not paid: "inapp" items are supported, nothing is owned, and the purchase screen it
 * hands out never completes a purchase. Only a test's own call changes that: setOwned marks an item
 * owned, purchaseResult gives the answer of a completed purchase screen. It signs nothing (it holds
 * no key), so its signatures are empty.
 * A test hands the binder to the app: shadowOf(app).setComponentNameAndServiceForBindService(
 * new ComponentName("com.android.vending", PlayBillingService.class.getName()), service.onBind(null)).
 */
public class PlayBillingService extends Service {
    private final Set<String> owned = new HashSet<String>();

    private final InAppBillingService.Stub binder = new InAppBillingService.Stub() {
        {
            attachInterface(this, "com.android.vending.billing.IInAppBillingService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // isBillingSupported
        @Override
        public int queryIntByStrings(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        // getSkuDetails: each asked sku with its type
        @Override
        public Bundle queryBundleWithExtras(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        // getBuyIntent (the sku comes before the item type)
        @Override
        public Bundle queryBundleByFourStrings(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle reply = new Bundle();
            if (owned.contains(sku)) {
                reply.putInt("RESPONSE_CODE", 7);
                return reply;
            }
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("type", type).putExtra("payload", payload);
            reply.putInt("RESPONSE_CODE", 0);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        // getPurchases: every owned "inapp" item, all in one page
        @Override
        public Bundle queryBundleByThreeStrings(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if ("inapp".equals(type)) {
                for (String sku : owned) {
                    skus.add(sku);
                    data.add(purchaseData(packageName, sku));
                    signatures.add("");
                }
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }
    };

    private static String purchaseData(String packageName, String sku) {
        // This purchase data has no orderId, purchaseTime or purchaseToken, unlike Play's, which
        // carries them.
        return "{\"packageName\":" + JSONObject.quote(packageName) + ",\"productId\":" + JSONObject.quote(sku) + ",\"purchaseState\":0}";
    }

    /** A test's own call: marks the item owned or not. */
    public void setOwned(String sku, boolean isOwned) {
        if (isOwned) {
            owned.add(sku);
        } else {
            owned.remove(sku);
        }
    }

    /** A test's own call: the purchase screen's answer for a completed purchase of sku, now owned. */
    public Intent purchaseResult(String sku) {
        setOwned(sku, true);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData(getPackageName(), sku))
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
