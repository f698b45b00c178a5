/*
 * Parses a purchase's JSON once in the constructor, keeps the raw text and signature, and exposes
 * the parsed fields through getters. productId and purchaseToken are read with getString, so a
 * missing key throws JSONException; the billing helper catches it and drops the purchase.
 */
package renbedor.kit.IAP.billing.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A Google Play purchase: its signed JSON and signature. */
public class LiPurchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;
    private final String mToken;

    public LiPurchase(String json, String signature) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSignature = signature;
        mSku = o.getString("productId");
        // optLong gives 0 when purchaseTime is absent.
        mPurchaseTime = o.optLong("purchaseTime");
        // The explicit null fallback makes an absent payload come back as null.
        mDeveloperPayload = o.optString("developerPayload", null);
        mToken = o.getString("purchaseToken");
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    public String getSku()
    {
        return mSku;
    }

    public long getPurchaseTime()
    {
        return mPurchaseTime;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getToken()
    {
        return mToken;
    }
}
