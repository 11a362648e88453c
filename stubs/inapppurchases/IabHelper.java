package inapppurchases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the store's in-app billing helper. There is no store here, so it answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow fails. Only a test may give
 * it an owned SKU (setOwnedSkuForTest). Listeners are called on the main thread.
 */
public class IabHelper {

    private static String ownedSku = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is ignored, so no purchase signature is ever checked; the helper this imitates keeps
     * it to verify them.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the SKU the next inventory queries report as bought (null for none). */
    public static void setOwnedSkuForTest(String sku) {
        ownedSku = sku;
    }

    /**
     * No method here checks that setup finished or that no other operation is running; the helper
     * this imitates throws IllegalStateException in both cases.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(() -> listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful.")));
    }

    /** Nothing to release: the stand-in holds no service connection. */
    public void dispose() {
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        if (ownedSku != null) inventory.addPurchase(new Purchase(ownedSku, ""));
        mainHandler.post(() -> listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        mainHandler.post(() -> listener.onIabPurchaseFinished(
                new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing unavailable, " + sku + " not bought."), null));
    }

    /** No purchase flow starts an activity here, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (purchase != null && purchase.getSku().equals(ownedSku)) ownedSku = null;
        if (listener != null)
            mainHandler.post(() -> listener.onConsumeFinished(purchase, new IabResult(IabResult.OK, "Consumed.")));
    }
}
