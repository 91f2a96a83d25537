/*
 * Calls must come in order: startSetup has to bind and report success before queryInventory or
 * launchPurchase, because both use the service field that onServiceConnected fills and that a
 * disconnect or dispose clears. launchPurchase keeps the request code, item type and listener of
 * one purchase flow, and handleActivityResult uses them once and then clears the listener.
 * queryInventory reads the owned items page by page and turns the first failure into the
 * listener's result.
 */
package at.meldalin.mobilemail.billing.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;

import java.util.ArrayList;

import billing.InAppBillingService;

/**
 * In-app billing helper over the Play billing service (API version 3), reached through
 * billing.InAppBillingService: startSetup binds it and checks that "inapp" items are supported,
 * queryInventory lists the owned items, launchPurchase opens the Play purchase screen and
 * handleActivityResult takes its answer. Listeners run on the calling (UI) thread.
 * Response codes: the service's own (0 ok, 1 user canceled, 3 unavailable, 7 already owned) and
 * the helper's negative ones (-1001 remote exception, -1002 bad response, -1004 send intent
 * failed, -1005 user canceled, -1006 unknown result, -1008 unknown error).
 */
public class BillingClient {
    /**
     * Passed as the first argument of every service call; setup reports failure unless the service
     * answers 0 for this version and "inapp".
     */
    private static final int API_VERSION = 3;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseListener {
        void onQueryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context context;
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; the query and purchase calls
     * use it directly.
     */
    private InAppBillingService service;
    private ServiceConnection connection;

    /**
     * These three fields hold the one purchase flow in progress: launchPurchase writes them and
     * handleActivityResult reads them, so a second launch overwrites the first.
     */
    private int requestCode;
    private String purchaseItemType;
    private PurchaseFinishedListener purchaseListener;

    /**
     * base64PublicKey is the app's Play licence key; purchase signatures are not checked here, so
     * only what the billing service reports as owned counts.
     */
    public BillingClient(Context context, String base64PublicKey) {
        // The application context keeps the binding from depending on the Activity that was passed
        // in; the key argument is not stored.
        this.context = context.getApplicationContext();
    }

    public void startSetup(final SetupListener listener) {
        // The listener runs from onServiceConnected, after startSetup has returned, or directly
        // below when the bind fails.
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = InAppBillingService.Stub.asInterface(binder);
                // asInterface gives null for a null binder, which is reported with code 3, the
                // same as a service that cannot be bound.
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // The service's answer becomes the result code as it is, so any nonzero value
                    // reaches the listener unchanged.
                    int response = service.queryIntByStrings(API_VERSION, context.getPackageName(), "inapp");
                    listener.onSetupFinished(new BillingResult(response, response == 0 ? "Setup successful." : "In-app billing v3 not supported."));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(-1001, "RemoteException while setting up in-app billing."));
                }
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when no matching service exists; the connection is then
        // dropped so that dispose does not unbind it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
        }
    }

    public void queryInventory(PurchaseListener listener) {
        Inventory inventory = new Inventory();
        try {
            queryPurchases(inventory, "inapp");
        } catch (IabException e) {
            // On failure the listener gets the exception's result and a null inventory, never a
            // partly filled one.
            listener.onQueryFinished(e.getResult(), null);
            return;
        }
        listener.onQueryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
    }

    private void queryPurchases(Inventory inventory, String itemType) throws IabException {
        String continueToken = null;
        // Each answer may carry a continuation token, and the loop asks again with it until the
        // token is null; two pages take two calls, the second one using the first page's token.
        do {
            Bundle owned;
            try {
                owned = service.queryBundleByThreeStrings(API_VERSION, context.getPackageName(), itemType, continueToken);
            } catch (RemoteException e) {
                throw new IabException(-1001, "Remote exception while refreshing inventory.", e);
            }
            int response = getResponseCode(owned.get("RESPONSE_CODE"));
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            // The response code is checked before the list, so an error code is reported even when
            // the list is also missing.
            if (response != 0) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            } else if (dataList == null) {
                throw new IabException(-1002, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (String purchaseData : dataList) {
                try {
                    // Inventory keys items by sku, so a sku that turns up again on a later page
                    // replaces the earlier entry.
                    inventory.addPurchase(new Purchase(itemType, purchaseData));
                } catch (JSONException e) {
                    throw new IabException(-1002, "Failed to parse purchase data.", e);
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null);
    }

    public void launchPurchase(Activity activity, String sku, String itemType, int requestCode, PurchaseFinishedListener listener, String payload) {
        try {
            // Play's getBuyIntent (transaction 3) reads the sku before the item type.
            Bundle buyIntentBundle = service.queryBundleByFourStrings(API_VERSION, context.getPackageName(), sku, itemType, payload);
            int response = getResponseCode(buyIntentBundle.get("RESPONSE_CODE"));
            if (response != 0) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after a buy intent was obtained, so a failed lookup leaves the earlier
            // flow's state untouched.
            this.requestCode = requestCode;
            this.purchaseItemType = itemType;
            this.purchaseListener = listener;
            // The answer arrives in the Activity's onActivityResult, which has to pass it to
            // handleActivityResult with the same request code.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new BillingResult(-1001, "Remote exception while starting purchase flow."), null);
        }
    }

    /** Takes the purchase screen's answer; returns false when the request code is not its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code, or when no flow is waiting, so the caller can
        // handle the result itself.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener is called, so a repeated result for the same flow returns
        // false instead of calling the listener again.
        purchaseListener = null;

        Bundle extras = data != null ? data.getExtras() : null;
        int response = getResponseCode(extras != null ? extras.get("RESPONSE_CODE") : null);
        String purchaseData = extras != null ? extras.getString("INAPP_PURCHASE_DATA") : null;

        // Success needs all three: RESULT_OK, a response of 0 (which is also what a missing
        // RESPONSE_CODE gives) and purchase data.
        if (resultCode == Activity.RESULT_OK && response == 0 && purchaseData != null) {
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseItemType, purchaseData);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(-1002, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onPurchaseFinished(new BillingResult(0, "Success."), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // A response of 0 without purchase data is mapped to -1008; for example, extras
            // holding neither RESPONSE_CODE nor INAPP_PURCHASE_DATA give -1008.
            listener.onPurchaseFinished(new BillingResult(response != 0 ? response : -1008, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(-1005, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(-1006, "Unknown purchase response."), null);
        }
        return true;
    }

    public void dispose() {
        // On a second call connection is already null, so unbinding is skipped.
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /** The service leaves RESPONSE_CODE out when it is 0 and may send it as a long. */
    private static int getResponseCode(Object code) {
        // Casting to Number handles both Integer and Long; a Long 7 becomes 7, and a missing value
        // becomes 0.
        return code == null ? 0 : ((Number) code).intValue();
    }
}
