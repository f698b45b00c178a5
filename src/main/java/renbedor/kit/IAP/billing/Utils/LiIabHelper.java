/*
 * Wraps the Google Play billing service for setup, purchases, consumption and owned-item queries,
 * and reports every outcome through a listener interface. A purchase is two steps:
 * launchPurchaseFlow records the request code and listener, then the host activity's result must
 * reach handleActivityResult, which parses the returned purchase and calls that listener.
 * Consumption and inventory queries each run on a new thread and post their result to the main
 * looper. Setup also posts its result there. After dispose, each entry point except
 * enableDebugLogging returns without calling its listener.
 */
package renbedor.kit.IAP.billing.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import renbedor.LiCore.LiLogger;

import java.util.ArrayList;
import java.util.List;

/** In-app billing over the Google Play billing service: setup, purchase flow, consumption and owned purchases. */
public class LiIabHelper
{
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(LiIabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(LiIabResult result, LiPurchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(LiPurchase purchase, LiIabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(LiIabResult result, LiInventory inventory);
    }

    private static final String TAG = "LiIabHelper";
    /**
     * Bound to the main looper, so the setup, consume and inventory listeners run on the main
     * thread even when the work ran on a background thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked at the top of each entry point; it does not stop threads already started, whose
     * posted callbacks still run.
     */
    private boolean mDisposed;
    private boolean mDebugLog;
    /**
     * The request code and listener of the single pending purchase. A second launch before a
     * result arrives overwrites both, so only the latest listener is called.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public LiIabHelper(Context context, String base64PublicKey)
    {
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    /**
     * The result is posted rather than delivered directly, so the listener runs after startSetup
     * returns, with response 0.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        if (mDisposed)
            return;
        mHandler.post(new Runnable()
        {
            public void run()
            {
                listener.onIabSetupFinished(new LiIabResult(0, "Setup successful."));
            }
        });
    }

    /**
     * Precondition: the activity must pass its onActivityResult arguments to handleActivityResult.
     * The request code given here is the only one that method accepts.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
    {
        if (mDisposed)
            return;
        logDebug("Launching purchase flow for " + sku);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        activity.startActivityForResult(InAppBillingService.getBuyIntent(sku, payload).putExtra("packageName", activity.getPackageName()), requestCode);
    }

    /**
     * Returns false when disposed, when the request code differs, or when no purchase is pending,
     * so the caller can handle the result itself. The listener is cleared before it is called, so
     * a repeat of the same result returns false. A purchase is built only for RESULT_OK with
     * INAPP_PURCHASE_DATA present. A cancel, missing data or unparsable JSON gives response 1 with
     * a null purchase. The listener runs synchronously on the caller's thread.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mDisposed || requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        LiPurchase purchase = null;
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode == Activity.RESULT_OK && json != null)
        {
            try
            {
                purchase = new LiPurchase(json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            }
            catch (JSONException e)
            {
                LiLogger.LogError(TAG, "Bad purchase data: " + json);
            }
        }
        logDebug("Purchase result " + resultCode + ": " + json);
        listener.onIabPurchaseFinished(purchase == null ? new LiIabResult(1, "Purchase not completed.") : new LiIabResult(0, "Success."), purchase);
        return true;
    }

    public void consumeAsync(final LiPurchase purchase, final OnConsumeFinishedListener listener)
    {
        if (mDisposed)
            return;
        new Thread(new Runnable()
        {
            public void run()
            {
                // A true reply from the service gives response 0; false gives response 8, naming
                // the SKU.
                final LiIabResult result = InAppBillingService.consumePurchase(purchase.getToken())
                        ? new LiIabResult(0, "Successful consume of sku " + purchase.getSku())
                        : new LiIabResult(8, "Item not owned: " + purchase.getSku());
                logDebug(result.toString());
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        if (mDisposed)
            return;
        new Thread(new Runnable()
        {
            public void run()
            {
                List<LiPurchase> purchases = new ArrayList<LiPurchase>();
                // Each entry is read as the purchase JSON followed by its signature. An entry that
                // fails to parse is logged and skipped, so the inventory may hold fewer purchases
                // than the service returned.
                for (String[] owned : InAppBillingService.getPurchases())
                {
                    try
                    {
                        purchases.add(new LiPurchase(owned[0], owned[1]));
                    }
                    catch (JSONException e)
                    {
                        LiLogger.LogError(TAG, "Bad owned purchase: " + owned[0]);
                    }
                }
                final LiInventory inventory = new LiInventory(purchases);
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // Reported with response 0 even when entries were skipped.
                        listener.onQueryInventoryFinished(new LiIabResult(0, "Inventory refresh successful."), inventory);
                    }
                });
            }
        }).start();
    }

    public void dispose()
    {
        mDisposed = true;
        mPurchaseListener = null;
    }

    private void logDebug(String message)
    {
        if (mDebugLog)
            LiLogger.LogDebug(TAG, message);
    }
}
