// Stand-in for the Google Play in-app billing service: no real billing. Its purchase screen answers
// unpaid (RESULT_CANCELED, no data) unless a test called setPaid(true); paid purchases stay owned until consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService
{
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static boolean paid;

    /** The purchase screen's Intent. */
    public static Intent getBuyIntent(String sku, String developerPayload)
    {
        // Returns a plain Intent. The real service's getBuyIntent also takes an API version,
        // package name and type, and returns a Bundle whose BUY_INTENT is a PendingIntent.
        return new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("developerPayload", developerPayload);
    }

    /** What the purchase screen gives back for that Intent. */
    public static synchronized Instrumentation.ActivityResult purchaseScreenResult(Intent buyIntent)
    {
        if (!paid)
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        String token = UUID.randomUUID().toString();
        String json;
        try
        {
            json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", buyIntent.getStringExtra("packageName"))
                    .put("productId", buyIntent.getStringExtra("sku"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", buyIntent.getStringExtra("developerPayload"))
                    .put("purchaseToken", token).toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        // A hex hash code, not an RSA signature made with Google Play's key.
        String signature = Integer.toHexString(json.hashCode());
        owned.put(token, new String[] {json, signature});
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /** {json, signature} of each owned purchase. */
    public static synchronized List<String[]> getPurchases()
    {
        return new ArrayList<String[]>(owned.values());
    }

    public static synchronized boolean consumePurchase(String token)
    {
        return owned.remove(token) != null;
    }

    public static synchronized void setPaid(boolean isPaid)
    {
        paid = isPaid;
    }

    public static synchronized void reset()
    {
        owned.clear();
        paid = false;
    }
}
