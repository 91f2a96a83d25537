/*
 * Tracks whether a freemium build runs as the free or pro edition, stores that as an integer
 * preference, and checks the store for a bought premium item. checkFreemiumState acts only while
 * the stored state is unknown. It first records FREE, then sets up a billing client whose setup
 * callback queries the inventory. purchaseListener raises the state to PRO when the item is found.
 * The static billingHelper is shared by these callbacks and is disposed and cleared on failure.
 * Non-freemium builds report NOTFREEMIUM and ignore writes.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import at.meldalin.mobilemail.MailApp;
import at.meldalin.mobilemail.activityhelpers.MethodAccessorNewApi;
import at.meldalin.mobilemail.billing.v3.BillingClient;
import at.meldalin.mobilemail.billing.v3.BillingResult;
import at.meldalin.mobilemail.billing.v3.Inventory;
import at.meldalin.mobilemail.billing.v3.Purchase;
import app.settings.Logger;
import app.billing.UpgradeActivity;

public class FreemiumManager {

	/**
	 * Current billing client, or null when none is set up or the check has ended; purchaseListener
	 * ignores results while it is null.
	 */
	private static BillingClient billingHelper;

	public enum FreemiumState {
		NOTFREEMIUM, UNKNOWN, FREE, PRO
	}

	public static void checkFreemiumState() {
		if (isFreemiumBuild() && getFreemiumState() == FreemiumState.UNKNOWN) {
			setFreemiumState(FreemiumState.FREE); // pre select

			Logger.d("checkFreemiumState == UNKNOWN");

			// An earlier client is disposed before the field is reassigned, so it is not left
			// open.
			if (billingHelper != null) {
				try {
					billingHelper.dispose();
				} catch (Exception e) {
					Logger.error("", e);
				}
				billingHelper = null;
			}

			try {

				billingHelper = new BillingClient(MailApp.appContext, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
				billingHelper.startSetup(new BillingClient.SetupListener() {
					@Override
					public void onSetupFinished(BillingResult result) {
						if (result.isSuccess()) {
							// The billingHelper is set up!
							billingHelper.queryInventory(purchaseListener);
						} else {
							try {
								billingHelper.dispose();
								billingHelper = null;
							} catch (Exception e) {
								// do nothing
							}
							// There was a problem.
						}
					}
				});
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Stored 1 reads as FREE and 2 as PRO; -1, a missing preference or any other value reads as
	 * UNKNOWN.
	 */
	public static FreemiumState getFreemiumState() {
		if (isFreemiumBuild()) {
			int free = AppSettings.getIntPreference("PREFERENCES_FREEMIUM_STATE", -1);
			Logger.d("getFreemiumState = " + free);

			switch (free) {
			case 1:
				return FreemiumState.FREE;
			case 2:
				return FreemiumState.PRO;
			case -1:
				return FreemiumState.UNKNOWN;
			default:
				return FreemiumState.UNKNOWN;
			}
		}
		return FreemiumState.NOTFREEMIUM;
	}

	/**
	 * Inverse of getFreemiumState; UNKNOWN and NOTFREEMIUM are both stored as -1, which reads back
	 * as UNKNOWN.
	 */
	public static void setFreemiumState(FreemiumState state) {
		if (isFreemiumBuild()) {
			Logger.d("setFreemiumState " + state);

			int free = -1;
			switch (state) {
			case FREE:
				free = 1;
				break;
			case PRO:
				free = 2;
				break;
			default:
				free = -1;
				break;
			}

			AppSettings.setIntPreference("PREFERENCES_FREEMIUM_STATE", free);
		} else {
			Logger.d("this is not a freemium version of mobilemail");
		}
	}

	public static void openUpgradeScreen(Activity activity) {
		Intent i = new Intent(activity, UpgradeActivity.class);
		activity.startActivity(i);
		MethodAccessorNewApi.overrideVerticalTransition(true, activity);
	}

	/**
	 * On a failed query the client is disposed and cleared. When the premium SKU is present as an
	 * in-app purchase, PRO is stored and the client reference is cleared.
	 */
	static BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {

		@Override
		public void onQueryFinished(BillingResult result, Inventory inventory) {
			if (billingHelper == null) {
				return;
			}

			if (result.isFailure()) {
				try {
					billingHelper.dispose();
				} catch (Exception e) {
					Logger.error("", e);
				}
				billingHelper = null;
				return;
			}

			Logger.d("Try to consume open purchases");

			final String itemSKU = "at.meldalin.mobilemail.premium";

			if (!TextUtils.isEmpty(itemSKU)) {
				Purchase consumable = inventory.getPurchase(itemSKU);

				if ((consumable != null) && (consumable.getItemType().equals("inapp"))) {
					setFreemiumState(FreemiumState.PRO);

					billingHelper = null;
				}
			}
		}
	};

	/**
	 * True only when the configured client type equals FREEMIUM_ANDROID; the state methods above
	 * do nothing freemium-specific otherwise.
	 */
	public final static boolean isFreemiumBuild() {
		return app.settings.AppSettings.clientType.equals("FREEMIUM_ANDROID");
	}
}
