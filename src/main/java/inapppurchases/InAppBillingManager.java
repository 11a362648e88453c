/*
 * Wraps an IabHelper billing session for three subscription plans and reports results to the
 * owning Context, which must implement IabCallback. Construction loads the plan SKUs from string
 * resources into static fields and then starts setup, whose outcome reaches the host through
 * onIabInitCompletedOK or onIabInitCompletedwithERROR. After setup, requestIabStatus queries the
 * inventory, and the query listener turns owned purchases into an IabStatusData delivered through
 * onQueryFinished. A successful purchase triggers the same query. onDestroy and reInit dispose the
 * helper and set mHelper to null, which the listeners check so that late callbacks stop.
 */
package inapppurchases;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import net.galdero.dev.raystoryboard.R;

public class InAppBillingManager {
    static final String TAG = "InAppBillingManager";
	Context mContext;
    public  interface IabCallback {
		public void onIabInitCompletedwithERROR();
		public void onIabInitCompletedOK();
        public void onQueryFinished(IabStatusData iabResultInfo);
        public void onPurchaseRequestFinished();
	}
	IabCallback host;
	//------------------------------------- InApp Billing---------------------------------------
	public IabHelper mHelper;
    //SKU Names
    public static String cloudTariffPlan_STANDARD_SKU;
    public static String cloudTariffPlan_ADVANCED_SKU;
    public static String cloudTariffPlan_ULTIMATE_SKU;
    public static String[] skuNamesArray;
    private String base64EncodedPublicKey;

    public InAppBillingManager(Context ctx, String base64EncodedPublicKey) {
        mContext = ctx;
        // The cast throws ClassCastException unless the Context implements IabCallback, so only
        // such a Context may construct this manager.
        host = (IabCallback) ctx;
        this.base64EncodedPublicKey = base64EncodedPublicKey;

        //Products IDs
        cloudTariffPlan_STANDARD_SKU = mContext.getResources().getString(R.string.cloud_plan_standard_ID);
        cloudTariffPlan_ADVANCED_SKU = mContext.getResources().getString(R.string.cloud_plan_advanced_ID);
        cloudTariffPlan_ULTIMATE_SKU = mContext.getResources().getString(R.string.cloud_plan_ultimate_ID);
        // Index 0 holds a fixed entry that is not a resource SKU, so the three plan SKUs sit at
        // indexes 1 to 3.
        skuNamesArray = new String[]{"free_plan_non_purchasable", cloudTariffPlan_STANDARD_SKU, cloudTariffPlan_ADVANCED_SKU, cloudTariffPlan_ULTIMATE_SKU};

        inAppBillingInit(this.base64EncodedPublicKey);
    }

    private void inAppBillingInit(String base64EncodedPublicKey)
    {
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {

                                           // On failure the host is told at once, and this happens
                                           // even if the helper was disposed meanwhile, because
                                           // the null check comes later.
                                           if (!result.isSuccess()) {
                                               Log.d(TAG, "Problem setting up In-app Billing: " + result);
                                               host.onIabInitCompletedwithERROR();
                                               return;
                                           }

                                           // Have we been disposed of in the meantime? If so, quit.
                                           if (mHelper == null) return;

                                           // IAB is fully set up; notify the host after a short delay.
                                           new Handler().postDelayed(new Runnable() {
                                               @Override
                                               public void run() {
                                                   host.onIabInitCompletedOK();
                                               }
                                           }, 250);
                                       }

                                   }
        );
    }
    public void onDestroy() {
        // Setting mHelper to null after dispose makes the setup, query and request paths skip
        // further work.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
    public void reInit()
    {
        // Any query still pending on the old helper sees no callback, because its listener finds
        // mHelper null or replaced.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        inAppBillingInit(base64EncodedPublicKey);
    }
    // verification
    //Check premium SKU available
    private boolean isAnyPremiumSKUInInventory(Inventory inventory)
    {
        Purchase paidStorageData1 = inventory.getPurchase(cloudTariffPlan_STANDARD_SKU);
        Purchase        cpuBoost1 = inventory.getPurchase(cloudTariffPlan_ADVANCED_SKU);
        Purchase        cpuBoost2 = inventory.getPurchase(cloudTariffPlan_ULTIMATE_SKU);
        // The result is true exactly when the inventory holds a purchase for the STANDARD SKU.
        boolean result = (paidStorageData1 != null);
        return result;
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) return;
            final IabStatusData data = new IabStatusData();

            // The inventory is stored even when the query failed or returned null, and consume
            // later reads this last stored value.
            mInventory = inventory;
            if(result.isFailure()){
                data.requestError = true;
            }else {
                data.requestError = false;

                // A successful result with a null inventory is reported as an error with all three
                // plan flags false.
                if (inventory != null) {
                    Purchase checkSP = inventory.getPurchase(cloudTariffPlan_STANDARD_SKU);
                    Purchase checkAP = inventory.getPurchase(cloudTariffPlan_ADVANCED_SKU);
                    Purchase checkUP = inventory.getPurchase(cloudTariffPlan_ULTIMATE_SKU);

                    // The flags are set independently, so owning both STANDARD and ULTIMATE yields
                    // two true flags.
                    if (checkSP != null) {
                        data.isSTANDARDPlanActive = true;
                    }
                    if (checkAP != null) {
                        data.isADVANCEDPlanActive = true;
                    }
                    if (checkUP != null) {
                        data.isULTIMATEPlanActive = true;
                    }
                } else {
                    data.isSTANDARDPlanActive = false;
                    data.isADVANCEDPlanActive = false;
                    data.isULTIMATEPlanActive = false;
                    data.requestError = true;
                }
            }
            // The host gets the status 100 ms later on the thread that created this Handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    host.onQueryFinished(data);
                }
            }, 100);
        }
    };
    Inventory mInventory;
    // Listener that's called when we finish a purchase flow.
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // A failed purchase is only logged, and the host receives no callback for it.
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }

            purchase.getSku().contains(cloudTariffPlan_STANDARD_SKU);
            // After a successful purchase the host learns the new plan state through
            // onQueryFinished, not onPurchaseRequestFinished.
            requestIabStatus();
        }
    };

    public void requestIabStatus()
    {
        // Nothing is queried and no callback follows when the helper has been disposed.
        if(mHelper!=null)mHelper.queryInventoryAsync(mGotInventoryListener);
    }


    public void consume()
    {
        // This consumes the STANDARD purchase from the last stored inventory, and the null
        // listener means no completion is reported.
        if(mInventory!=null)mHelper.consumeAsync(mInventory.getPurchase(cloudTariffPlan_STANDARD_SKU), null);
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // A null purchase fails, and any non-null purchase passes whatever its payload is.
        if(p == null){
            return false;
        }
        p.getDeveloperPayload();
        return true;
    }
}
