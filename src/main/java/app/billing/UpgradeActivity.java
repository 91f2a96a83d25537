/*
 * Shows the premium upgrade screen and buys the premium SKU through BillingClient. In freemium
 * builds, onCreate starts the client's setup; on success the inventory is queried, and an owned
 * premium purchase of type inapp switches to the success view. The buy button launches a purchase
 * whose result returns through onActivityResult to the client and then to purchaseListener.
 * showPro and showError swap the two layouts and close the progress dialog that startPurchase
 * opened, and showPro also stores the PRO state in FreemiumManager.
 */
package app.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.mobilemail.R;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;
import at.meldalin.mobilemail.views.CompoundHeaderView;

import app.core.FreemiumManager;
import app.settings.Logger;

import at.meldalin.mobilemail.billing.v3.BillingClient;
import at.meldalin.mobilemail.billing.v3.BillingResult;
import at.meldalin.mobilemail.billing.v3.Inventory;
import at.meldalin.mobilemail.billing.v3.Purchase;

public class UpgradeActivity extends Activity {
    /**
     * Null outside freemium builds and after setup fails or throws. startPurchase and
     * onActivityResult do nothing while it is null.
     */
    private BillingClient billingClient;
    private ProgressDialog progressDialog;

    private RelativeLayout successLayout;
    private RelativeLayout errorLayout;

    private TextView errorLabel;

    private Button buyButton;
    private Button closeButton;

    BillingClient.PurchaseListener consumeListener = new BillingClient.PurchaseListener() {
        public void onQueryFinished(BillingResult result, Inventory inv) {
            // Ignores a query result that arrives after the client field has been cleared.
            if (billingClient == null) {
                return;
            }
            // A failed query disposes of the client and clears it, so later taps on buy do
            // nothing.
            if (result.isFailure()) {
                try {
                    billingClient.dispose();
                } catch (Exception ex) {
                    Logger.error("", ex);
                }

                billingClient = null;
            } else {
                Logger.d("Try to consume open purchases");
                String sku = ("at.meldalin.mobilemail.premium");
                if (!TextUtils.isEmpty(sku)) {
                    final Purchase purchase = inv.getPurchase(sku);

                    if (purchase != null) {
                        final String purchaseData = purchase.getItemType();
                        // Only an owned purchase of type inapp unlocks premium; any other type
                        // leaves the screen unchanged.
                        if (purchaseData.equals("inapp")) {
                            showPro();
                        }
                    }
                }

            }
        }
    };
    BillingClient.PurchaseFinishedListener purchaseListener = new BillingClient.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            try {
                if (result.isFailure()) {
                    // The log treats codes 1 and -1005 as the user dismissing the purchase dialog,
                    // so they get the cancel message. Every other failure code shows the generic
                    // billing error.
                    if (result.getResponse() == 1 || result.getResponse() == -1005) {
                        Logger.d("user canceled purchase, dismissed purchase dialog");
                        showError(R.string.billing_canceled);
                    } else if (result.getResponse() == 7) {
                        showError(R.string.billing_error);
                    } else {
                        showError(R.string.billing_error);
                    }
                    Logger.d("purchase finish error " + result.getResponse());
                } else if (purchase != null) {
                    boolean verified = false;

                    final String purchaseData = purchase.getItemType();

                    // A successful result with a non-null purchase of type inapp unlocks premium;
                    // other item types leave the screen as it is.
                    if (purchaseData.equals("inapp")) {
                        verified = true;
                    }

                    if (verified) {
                        Logger.d("start consume");
                        showPro();
                    }
                }
            } catch (Exception ex) {
                Logger.error("mConsumeFinishedListener", ex);
            }
        }
    };

    private void closeActivity() {
        MethodAccessorNewApi.overrideVerticalTransition(false, this);
        this.finish();
    }

    private void startPurchase() {
        if (this.billingClient != null) {
            // The dialog stays up until purchaseListener calls showError or showPro, each of which
            // dismisses it. It is cancelable, so the user can back out of it.
            showProgress();
            String sku = ("at.meldalin.mobilemail.premium");
            String payload = "developerPayload";

            // 2378 is the request code that onActivityResult filters on before handing the result
            // back to the billing client.
            billingClient.launchPurchase(this, sku, "inapp", 2378, this.purchaseListener, payload);
        }
    }

    private void dismissProgress() {
        // Does nothing when no dialog is showing, so showError and showPro can call it whether or
        // not a purchase was in progress.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showError(int errorMessageId) {
        successLayout.setVisibility(RelativeLayout.GONE);
        errorLayout.setVisibility(RelativeLayout.VISIBLE);
        errorLabel.setText(errorMessageId);

        // Buy is shown again so the user can retry, and close is hidden.
        buyButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);

        dismissProgress();
    }

    private void showPro() {
        // PRO is stored before the views change, so onResume restores this view on later visits.
        FreemiumManager.setFreemiumState(FreemiumManager.FreemiumState.PRO);

        successLayout.setVisibility(RelativeLayout.VISIBLE);
        errorLayout.setVisibility(RelativeLayout.GONE);

        buyButton.setEnabled(false);
        closeButton.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.GONE);

        dismissProgress();
    }

    private void showProgress() {
        progressDialog = ProgressDialog.show(this, "", getText(R.string.billing_progress));
        progressDialog.setCancelable(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2378 is processed. With any other code, or while the client is null,
        // the result reaches neither the client nor super.
        if (requestCode == 2378) {
            try {
                if (this.billingClient != null) {
                    if (!this.billingClient.handleActivityResult(requestCode, resultCode, data)) {
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                }
            } catch (Exception e) {
                Logger.error("", e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.freemiumbilling);

        ((CompoundHeaderView) findViewById(R.id.headerView)).setHeaderLabel(R.string.freemiumbilling_header);

        successLayout = ((RelativeLayout) findViewById(R.id.freemium_billing_layout_info_onsuccess));
        errorLayout = ((RelativeLayout) findViewById(R.id.freemium_billing_layout_info_onerror));

        errorLabel = ((TextView) findViewById(R.id.freemium_billing_layout_info_onerror_infolabel));

        buyButton = ((Button) findViewById(R.id.freemiumbilling_dobuy));
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase();
            }
        });
        closeButton = ((Button) findViewById(R.id.freemiumbilling_doclose));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        if (FreemiumManager.isFreemiumBuild()) {
            Logger.d("FREEMIUMBILLING BILLINGSERVICE");
            billingClient = new BillingClient(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");


            try {
                billingClient.startSetup(new BillingClient.SetupListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {
                        // A failed setup disables buying, disposes of and clears the client, and
                        // shows the no-market message. An exception from dispose is ignored, so
                        // the message still appears.
                        if (!result.isSuccess()) {
                            buyButton.setEnabled(false);

                            try {
                                billingClient.dispose();
                                billingClient = null;
                            } catch (Exception ex) {
                            }

                            showError(R.string.billing_nomarket);
                        } else {
                            // The inventory is queried only after a successful setup, so a premium
                            // purchase the user already owns is recognised without buying again.
                            billingClient.queryInventory(consumeListener);
                        }
                    }
                });
            } catch (Exception ex) {
                Logger.error("FreemiumBilling", ex);
                buyButton.setEnabled(false);
                billingClient = null;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (FreemiumManager.isFreemiumBuild()) {
            try {
                if (this.billingClient != null) {
                    this.billingClient.dispose();
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // When premium is already stored, the success layout shows without any billing call.
        if (FreemiumManager.getFreemiumState() == FreemiumManager.FreemiumState.PRO) {
            showPro();
        }

    }

}
