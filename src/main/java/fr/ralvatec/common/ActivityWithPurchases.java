/*
 * Handles in-app purchases for either the Amazon or the Google Play store, picked by getStoreName
 * from the manifest meta-data and the device maker. A subclass passes the store name and item ids
 * to initInAppBilling, which either registers an Amazon observer or, on the UI thread, sets up the
 * Google helper, which then queries the inventory asynchronously into mInventory. Purchases go
 * through requestStoreItemPurchase; Google results arrive in mPurchaseFinishedListener, which
 * consumes consumable items and reports to the subclass via purchaseResult. When mAmazonStoreItems
 * is set, ownership and price lookups use the Amazon data instead of the Google inventory.
 */
package fr.ralvatec.common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.microids.google.darkstone.R;

import fr.ralvatec.billing.AmazonObserver;
import fr.ralvatec.billing.IabHelper;
import fr.ralvatec.billing.IabResult;
import fr.ralvatec.billing.Inventory;
import fr.ralvatec.billing.Purchase;
import fr.ralvatec.billing.SkuDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In a child class of this class, you have to implement these callbacks:
 *
 * 1. Give success/fail to the game
 * 2. Tell if cheats are enabled
 *
 * Child class has to init purchasing store with initInAppBilling(String[] ids, String sStoreName)
 *
 */

public abstract class ActivityWithPurchases extends ActivityBase {
    /**
     * Static and shared by all instances; when it is 1, a failed Google purchase is reported as 2
     * instead of 0.
     */
    protected static int msPurchaseResultHint = 0;
    /**
     * Request code handed to launchPurchaseFlow for the Google purchase activity.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Filled once by initInAppBilling and used for every Google inventory query.
     */
    public List<String> mPurchasableItemIds = new ArrayList<String>();

    // Amazon billing data holder object
    public Map<String, Item> mAmazonStoreItems = null;
    public List<String> mAmazonOwnedItems = new ArrayList<String>();

    // Google Play billing data holder object
    protected IabHelper mIabHelper = null;

    /**
     * Set only by the first initInAppBilling call; requestStoreItemPurchase dereferences it, so
     * initialization must come first.
     */
    public String mWhichInAppStore = null;
    private Inventory mInventory = null;
    public boolean mItemStoreAvailable = false;

    /**
     * Receives the asynchronous inventory started after helper setup succeeds.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
        = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            mInventory = inventory;
            // The inventory and availability flag are stored before the result is checked, so a
            // failed query leaves the store marked unavailable.
            mItemStoreAvailable = (inventory != null);
            Log.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: "+result);
               	// With the helper nulled, later Google purchase requests return 0 and
               	// initIabHelper is able to set up again.
               	mIabHelper.dispose();
               	mIabHelper = null;
           	} else {
          		Log.d(TAG, "Query inventory was successful.");
                if(mStoreRetryThread != null) {
                    mStoreRetryThread.interrupt();
                    mStoreRetryThread = null;
                }

               	// Here, we can check what the user already has (and thus you don't re-offer)
          		inventory.getPurchase(SKU_DS12_PREMIUM);

                // Special case: someone was debug with a purchase still living
                Purchase developerPurchase = inventory.getPurchase(SKU_DS12_FAKE);
                if (developerPurchase != null) {
                   mIabHelper.consumeAsync(developerPurchase, mConsumeFinishedListener);
                }

                Log.d(TAG, "Initial inventory query finished.");
            }
        }
    };

    /**
     * Only logs the outcome; nothing is reported to the game here.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
        new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                if (result.isSuccess()) {
                    Log.d(TAG, "Consumption successful. Provisioning.");
                }
                else {
                    Log.e(TAG, "Error while consuming: " + result);
                }
                Log.d(TAG, "End consumption flow.");
            }
        };

    protected Thread mStoreRetryThread = null;

    protected final String SKU_DS12_PREMIUM = "premium_pack";
    protected final String SKU_DS12_CONSUMABLE = "leet_potion";
    /**
     * Reserved test SKU, substituted for the real item when cheats are enabled.
     */
    protected final String SKU_DS12_FAKE = "android.test.purchased";

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {
                // Failure codes depend on msPurchaseResultHint: hint 1 gives 2, anything else 0;
                // the SKU falls back to "unknown" when there is no purchase.
                purchaseResult(msPurchaseResultHint==1 ? 2:0, purchase!=null ? purchase.getSku():"unknown");
                Log.d("DarkStone", "«Error purchasing: »" + result);
            }
            else {
                if (purchase.getSku().equals(SKU_DS12_FAKE)) {
                    // We're debugging, make the developer kit reusable
                    Log.d(TAG, "Consuming fake purchase.");
                    mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                else if(purchase.getDeveloperPayload().equals("true")) {
                    Log.d(TAG, "Consuming consumable.");
                    mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                else if(itemIdToConsumable.get(purchase.getSku())) {
                    Log.d(TAG, "Consuming consumable that had a wrong payload! ("+purchase.getDeveloperPayload()+")");
                    mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
                else {
                    Log.d(TAG, "onIabPurchaseFinished() for non-consumable.");
                }

                // Success is reported as 1 for every item, while any consumption started above is
                // still running asynchronously.
                int res = purchaseResult(1, purchase.getSku());
                Log.i(TAG, "AE_purchaseResult callback returned "+res);
            }
        }
    };

/**
 * SDK MANAGMENT
 */
    /// Query for In-app Billing Store meta-property.
    public String getStoreName()
    {
        String ias = null;
        // Any failure reading the meta-data, including a missing bundle, leaves ias null and so
        // falls back to the defaults below.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            ias = ai.metaData.getString("InAppStore");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(ias != null && ias.toLowerCase().equals("auto")) {
            ias = null;
        }
        if(Build.MANUFACTURER.equals("Amazon")) {
            ias = "Amazon";
        }
        else if (ias == null){
            ias = "Google";
        }
        return ias;
    }

/*********************************************************************
 * In-app Billing
 */

	public String mRequestId = null;
	public String mItemId = null;
    /**
     * Defaults to true, which blocks Amazon purchases unless cheats are enabled.
     */
    public boolean isSandboxMode = true;
    /**
     * Maps each SKU to the consumable flag from its first purchase request; later requests do not
     * overwrite it.
     */
    Map<String, Boolean> itemIdToConsumable = new HashMap<String, Boolean>();

    // helper methods
    private void initIabHelper()
    {
        // Guards against a second setup; mIabHelper is non-null from construction until setup or
        // the inventory query fails.
        if (mIabHelper != null) {
            Log.e("InAppBilling", "Already initialized or attempting to connect.");
            return; // we're already initialized or trying to connect
        }

        mIabHelper = new IabHelper(this, getString(R.string.BASE64_PUBLIC_KEY));
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    // Clearing the helper on setup failure makes Google purchase requests return 0
                    // and allows a new setup.
                    mIabHelper = null;
                }
                else {
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    mIabHelper.queryInventoryAsync(true, mPurchasableItemIds, mGotInventoryListener);
                }
            }
        });
    }


    /**
     * Example: given 35 ids not starting with a digit and store "Amazon", only the first 30 are
     * kept; for any other store, all 35 are kept.
     */
    protected void initInAppBilling(String[] ids, String sStoreName) {
        if(mWhichInAppStore == null) {
            mWhichInAppStore = sStoreName;

            // Skip ids starting with a digit
            for(int i=0; i<ids.length; i++) {
                String itemId = ids[i];
                if (!Character.isDigit(itemId.charAt(0))) {
                    // Amazon is limited to the first 30 ids.
                    if(!mWhichInAppStore.equals("Amazon") || mPurchasableItemIds.size() < 30)
                        mPurchasableItemIds.add(itemId);
                }
            }

            if (mWhichInAppStore.equals("Amazon")) {
                AmazonObserver<ActivityWithPurchases> amazonObserver = new AmazonObserver<ActivityWithPurchases>(this);
                PurchasingManager.registerObserver(amazonObserver);
            }
            else {
                // Initialize Google In-App object
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initIabHelper();
                    }
                });
            }
        }
    }

    public boolean isItemStoreConnected() {
        return mItemStoreAvailable;
    }


    /**
     * Amazon data wins whenever mAmazonStoreItems is set; false when neither store has data.
     */
    public boolean doesInventoryHaveItem(String itemId) {
        boolean has = false;
        if(mAmazonStoreItems != null) {
            for(String s: mAmazonOwnedItems) {
                if (s.equals(itemId)) {
                    return true;
                }
            }
        }
        else if(mInventory != null) {
            has = (mInventory.getPurchase(itemId) != null);
        }
        return has;
    }

   /***
    * Returns quantification of local currency
    * for current purchase price for parameter item.
    * @param itemId purchase sku or item to determine purchase price.
    * @return cost in local currency
    */
    public float getItemPurchasePrice(String itemId)
    {
        float ret = 0;
        String sPrice;

        if(mAmazonStoreItems != null) {
            Item item = mAmazonStoreItems.get(itemId);
            if(item == null) {
                return 0;
            }

            sPrice = item.getPrice();
        }
        else
        {
            // Without an inventory yet, a blocking query is made; any exception from it returns 0.
            if (mInventory == null) {
                try {
                    mInventory = mIabHelper.queryInventory(true, mPurchasableItemIds);
                } catch (Exception e) {
                    return ret;
                }
            }

            SkuDetails details = mInventory.getSkuDetails(itemId);
            if(details == null) {
                return 0;
            }
        
            sPrice = details.getPrice();
        }

        // Keeps digits and the last ',' or '.' as '.', dropping the separators before it, so
        // "1,99 €" gives 1.99 and "1,299.00" gives 1299.
        StringBuilder sb = new StringBuilder();
        for(char c: sPrice.toCharArray()) {
            if(Character.isDigit(c)) {
                sb.append(c);
            }
            else if(c == ',' || c == '.') {
                int previous = sb.indexOf(".");
                if(previous >= 0) {
                    sb.deleteCharAt(previous);
                }
                sb.append('.');
            }
        }
        // The digit-based value is kept only if the default-locale currency parser below cannot
        // parse the original string; if it can, its result replaces it.
        ret = Float.parseFloat(sb.toString());

        NumberFormat currencyParser = NumberFormat.getCurrencyInstance();
        try {
            Number nPrice = currencyParser.parse(sPrice);
            ret = nPrice.floatValue();
        } catch (Exception e)
        {
        }

        return ret;
    }

    /**
     * Returns 0 when nothing was started, 1 when a purchase request was launched, and 2 when a
     * non-consumable item is already owned.
     */
    public int requestStoreItemPurchase(String itemId, boolean isConsumable){
        int ret = 0;

        if(mWhichInAppStore.equals("Amazon"))
        {
            // Check if stuff forbidds to buy a product
            // Don't buy when sand boxed!
            if (isSandboxMode && ! cheatsEnabled()) {
                if(areWeInMainThread()) {
                    showSimpleNotification(-1, "No purchases in side-loaded app!", 0);
                }
                return 0;
            }

            if(doesInventoryHaveItem(itemId)) {
                Log.d(TAG, "Attempting to purchase already owned item!");
                return 2;
            }

            mItemId = itemId;
            mRequestId = PurchasingManager.initiatePurchaseRequest(itemId);
            ret = 1;
            Log.d(TAG, "called initiatePurchaseRequest()");


        }
        else if(mIabHelper != null) {
            // With cheats on, the reserved test SKU is bought in place of the requested item.
            if(cheatsEnabled()) {
                itemId = SKU_DS12_FAKE;
            }

            if(doesInventoryHaveItem(itemId)) {
                // An owned consumable is consumed instead of bought, and the method returns 0, so
                // the caller must request the purchase again afterwards.
                if(isConsumable){
                    Log.d(TAG, "Consuming forgotten consumable.");
                    Purchase p = mInventory.getPurchase(itemId);
                    mIabHelper.consumeAsync(p, mConsumeFinishedListener);
                }
                else {
                    return 2;
                }
            } else {
                if(!itemIdToConsumable.containsKey(itemId)) {
                    itemIdToConsumable.put(itemId, isConsumable);
                }
                mIabHelper.launchPurchaseFlow(
                        this,
                        itemId,
                        RC_REQUEST,
                        mPurchaseFinishedListener,
                        Boolean.toString(isConsumable));
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * Receives 0 or 2 for a failure and 1 for a success, with the store SKU; its return value is
     * only logged.
     */
    abstract public int purchaseResult(int nResult, String sItemStoreID);
    abstract public boolean cheatsEnabled();
}
