/*
 * Holds one currency pack, read from a database row or built empty. dictionaryRepresentation turns
 * it back into JSON with the same column names the cursor constructor reads. The pack can
 * therefore be stored and read again in the same shape.
 */
package com.renbedor.VirtualCurrency;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

/** A virtual currency pack of the store, bought from Google Play or given. */
public class VirtualCurrency
{
    public String VirtualCurrencyID;
    public String VirtualCurrencyName;
    /**
     * Stays None when the stored kind matches no LiCurrency id.
     */
    public IAP.LiCurrency VirtualCurrencyKind = IAP.LiCurrency.None;
    public float VirtualCurrencyPrice;
    public int VirtualCurrencyCredit;
    public String VirtualCurrencyGoogleIdentifier;
    public boolean VirtualCurrencyIsDeal;

    public VirtualCurrency()
    {
    }

    /**
     * Uses getColumnIndex, which gives -1 for an absent column instead of throwing, so the row
     * must carry every column named here.
     */
    public VirtualCurrency(Cursor cursor)
    {
        VirtualCurrencyID = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_ID));
        VirtualCurrencyName = cursor.getString(cursor.getColumnIndex("VirtualCurrencyName"));
        int kind = cursor.getInt(cursor.getColumnIndex("VirtualCurrencyKind"));
        // Scans every enum value and keeps the last whose id equals the stored int.
        for (IAP.LiCurrency currency : IAP.LiCurrency.values())
        {
            if (currency.id == kind)
                VirtualCurrencyKind = currency;
        }
        VirtualCurrencyPrice = cursor.getFloat(cursor.getColumnIndex("VirtualCurrencyPrice"));
        VirtualCurrencyCredit = cursor.getInt(cursor.getColumnIndex("VirtualCurrencyCredit"));
        VirtualCurrencyGoogleIdentifier = cursor.getString(cursor.getColumnIndex("VirtualCurrencyGoogleIdentifier"));
        // Any non-zero value counts as a deal, e.g. both 1 and 2 read as true.
        VirtualCurrencyIsDeal = cursor.getInt(cursor.getColumnIndex("VirtualCurrencyIsDeal")) != 0;
    }

    /** The store fields, the form that is signed; a currency pack holds no user data to add. */
    public LiJSONObject dictionaryRepresentation(boolean withUserData) throws LiErrorHandler
    {
        LiJSONObject json = new LiJSONObject();
        try
        {
            json.put(LiCoreDBBuilder.COL_ID, VirtualCurrencyID);
            json.put("VirtualCurrencyName", VirtualCurrencyName);
            // Stores the kind's numeric id, the same form the cursor constructor maps back to an
            // enum value.
            json.put("VirtualCurrencyKind", VirtualCurrencyKind.id);
            // The price is boxed as a Float before it goes into the JSON object.
            json.put("VirtualCurrencyPrice", Float.valueOf(VirtualCurrencyPrice));
            json.put("VirtualCurrencyCredit", VirtualCurrencyCredit);
            json.put("VirtualCurrencyGoogleIdentifier", VirtualCurrencyGoogleIdentifier);
            json.put("VirtualCurrencyIsDeal", VirtualCurrencyIsDeal);
        }
        catch (LiJSONException e)
        {
            // JSON failures are rethrown as INPUT_VALUES_ERROR, so callers handle one exception
            // type.
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getMessage());
        }
        return json;
    }
}
