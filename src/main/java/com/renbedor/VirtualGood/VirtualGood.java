/*
 * Holds one virtual good read from a database row, with its prices, deal flag and the user's
 * inventory count. dictionaryRepresentation writes the same columns back as JSON. The inventory is
 * left out unless user data is asked for.
 */
package com.renbedor.VirtualGood;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

/** A virtual good of the store, priced in both currencies, with the user's inventory of it. */
public class VirtualGood
{
    public String VirtualGoodID;
    public String VirtualGoodName;
    /**
     * Pre-created so the cursor constructor can fill in the category ID; the category name is
     * never read here and stays null.
     */
    public VirtualGoodCategory VirtualGoodMainCategory = new VirtualGoodCategory();
    public int VirtualGoodMainCurrencyPrice;
    public int VirtualGoodSecondaryCurrencyPrice;
    public boolean VirtualGoodIsDeal;
    public int VirtualGoodUserInventory;

    public VirtualGood(Cursor cursor)
    {
        VirtualGoodID = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_ID));
        VirtualGoodName = cursor.getString(cursor.getColumnIndex("VirtualGoodName"));
        VirtualGoodMainCategory.VirtualGoodCategoryID = cursor.getString(cursor.getColumnIndex("VirtualGoodMainCategoryID"));
        VirtualGoodMainCurrencyPrice = cursor.getInt(cursor.getColumnIndex("VirtualGoodMainCurrencyPrice"));
        VirtualGoodSecondaryCurrencyPrice = cursor.getInt(cursor.getColumnIndex("VirtualGoodSecondaryCurrencyPrice"));
        // Non-zero means a deal.
        VirtualGoodIsDeal = cursor.getInt(cursor.getColumnIndex("VirtualGoodIsDeal")) != 0;
        VirtualGoodUserInventory = cursor.getInt(cursor.getColumnIndex("VirtualGoodUserInventory"));
    }

    /** The store fields (false: the form that is signed); withUserData adds the user's inventory. */
    public LiJSONObject dictionaryRepresentation(boolean withUserData) throws LiErrorHandler
    {
        LiJSONObject json = new LiJSONObject();
        try
        {
            json.put(LiCoreDBBuilder.COL_ID, VirtualGoodID);
            json.put("VirtualGoodName", VirtualGoodName);
            json.put("VirtualGoodMainCategoryID", VirtualGoodMainCategory.VirtualGoodCategoryID);
            json.put("VirtualGoodMainCurrencyPrice", VirtualGoodMainCurrencyPrice);
            json.put("VirtualGoodSecondaryCurrencyPrice", VirtualGoodSecondaryCurrencyPrice);
            json.put("VirtualGoodIsDeal", VirtualGoodIsDeal);
            // With false the inventory is absent, so two goods differing only in inventory, e.g. 3
            // versus 5, give the same JSON.
            if (withUserData)
                json.put("VirtualGoodUserInventory", VirtualGoodUserInventory);
        }
        catch (LiJSONException e)
        {
            // JSON failures become INPUT_VALUES_ERROR.
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getMessage());
        }
        return json;
    }
}
