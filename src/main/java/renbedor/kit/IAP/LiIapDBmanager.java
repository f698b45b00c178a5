/*
 * Reads and writes the store, inventory, IapAction and payload tables through the shared
 * datasourceWriter's database. storeStore and addIapAction write rows through write(), which
 * upserts with updateIfExist and then stores a GetSignature hash of the model read back from the
 * row. getIapActions stamps unsent IapAction rows with a request ID the same way the core queue
 * does. The inventory helpers set the VirtualGoodUserInventory column directly.
 */
package renbedor.kit.IAP;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IapAction.IapAction;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.ArrayList;
import java.util.List;

/** The store, inventory, IapAction and payload rows of the local database. */
public class LiIapDBmanager extends LiCoreManager
{
    private static final String ID = LiCoreDBBuilder.COL_ID + "=?";
    private static final String INVENTORY = "VirtualGoodUserInventory";

    private static SQLiteDatabase db()
    {
        return datasourceWriter.getDatabase();
    }

    private static Cursor all(String table)
    {
        // The caller must close the returned cursor.
        return db().rawQuery("SELECT * FROM " + table, null);
    }

    Cursor getVirtualCurrency()
    {
        return all("VirtualCurrency");
    }

    Cursor getVirtualGood()
    {
        return all("VirtualGood");
    }

    Cursor getVirtualGoodCategory()
    {
        return all("VirtualGoodCategory");
    }

    Cursor getIapActions(String requestID)
    {
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_REQUEST_ID, requestID);
        // Stamps every IapAction row that has no request ID yet; the select then returns all rows
        // carrying requestID, including any stamped by an earlier call with the same ID.
        db().update("IapAction", values, LiCoreDBBuilder.COL_REQUEST_ID + " IS NULL", null);
        return db().rawQuery("SELECT * FROM IapAction WHERE " + LiCoreDBBuilder.COL_REQUEST_ID + "=?", new String[] {requestID});
    }

    void delete(String table, String id)
    {
        // Deletes by COL_ID; an id with no row deletes nothing.
        db().delete(table, ID, new String[] {id});
    }

    void addPayLoad(String item, String payload, String time, String hash)
    {
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_PayLoad, payload);
        values.put(LiCoreDBBuilder.COL_PayLoadAppStoreItem, item);
        values.put(LiCoreDBBuilder.COL_PayLoadTime, time);
        values.put(LiCoreDBBuilder.COL_PayLoadHASH, hash);
        db().insert("PayLoad", null, values);
    }

    Cursor getPayLoad(String payload)
    {
        // Returns all rows with this exact payload text; the caller closes the cursor.
        return db().rawQuery("SELECT * FROM PayLoad WHERE " + LiCoreDBBuilder.COL_PayLoad + "=?", new String[] {payload});
    }

    void deletePayLoad(String payload)
    {
        // Removes every row with this payload, not just the first.
        db().delete("PayLoad", LiCoreDBBuilder.COL_PayLoad + "=?", new String[] {payload});
    }

    static int resetVirtualGoodInventory()
    {
        ContentValues values = new ContentValues();
        values.put(INVENTORY, 0);
        // Returns how many goods were zeroed.
        return db().update("VirtualGood", values, null, null);
    }

    static void setInventory(String goodID, int quantity)
    {
        ContentValues values = new ContentValues();
        values.put(INVENTORY, quantity);
        // A goodID with no row changes nothing and raises no error.
        db().update("VirtualGood", values, ID, new String[] {goodID});
    }

    static void updateStoredInventory(List<UserInventory> list)
    {
        // Zeroing first means goods missing from list end with 0 rather than their old count; the
        // reload runs only after every row is set.
        resetVirtualGoodInventory();
        for (UserInventory item : list)
            setInventory(item.UserInventoryGoodID, item.UserInventoryQuantity);
        LiIAPmanager.ReloadVirtualGoodInventory();
    }

    /** Stores the GET_STORE data ({table:[rows]}): deals replaced, inventories kept, items signed. */
    public static void storeStore(LiJSONObject store) throws LiErrorHandler
    {
        db().beginTransaction();
        try
        {
            List<UserInventory> deals = new ArrayList<UserInventory>();
            // Deal goods are deleted and rewritten below, so their inventories are read first to
            // survive the rewrite.
            Cursor owned = db().rawQuery("SELECT _id, " + INVENTORY + " FROM VirtualGood WHERE VirtualGoodIsDeal=1", null);
            while (owned.moveToNext())
                deals.add(new UserInventory(owned.getString(0), owned.getInt(1)));
            owned.close();
            DeleteOldPromotion();
            for (String table : new String[] {"VirtualCurrency", "VirtualGood", "VirtualGoodCategory"})
            {
                // A table missing from store throws LiJSONException, which is reported as
                // INPUT_VALUES_ERROR with the whole transaction rolled back.
                LiJSONArray rows = store.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++)
                {
                    LiJSONObject row = rows.getJSONObject(i);
                    // Dropping the inventory key keeps server data off that column: updateIfExist
                    // leaves it as stored on update, and an inserted row gets whatever the schema
                    // gives when no value is passed.
                    row.remove(INVENTORY);
                    // Each row needs a COL_ID value; getString throws on a row without one.
                    write(table, row.getString(LiCoreDBBuilder.COL_ID), row);
                }
            }
            // Example: deal good g1 held 3 before. If store sends g1 again, it is rewritten and
            // set back to 3; if store omits it, setInventory finds no row and the 3 is gone.
            for (UserInventory deal : deals)
                setInventory(deal.UserInventoryGoodID, deal.UserInventoryQuantity);
            // Any throw before this line leaves the transaction unmarked, so endTransaction
            // discards the deletes and the writes together.
            db().setTransactionSuccessful();
        }
        catch (LiJSONException e)
        {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getMessage());
        }
        finally
        {
            db().endTransaction();
        }
    }

    static void addIapAction(IapAction action) throws LiErrorHandler
    {
        db().beginTransaction();
        try
        {
            // The row is keyed by the action's own ID, so writing the same action twice updates
            // its row.
            write("IapAction", action.IapActionID, action.dictionaryRepresentation());
            db().setTransactionSuccessful();
        }
        catch (LiJSONException e)
        {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.DATABASE_ERROR, e.getMessage());
        }
        finally
        {
            db().endTransaction();
        }
    }

    /** Upserts the row and sets its IapHash from the model read back from it, as the loaders verify it. */
    private static void write(String table, String id, LiJSONObject row) throws LiErrorHandler, LiJSONException
    {
        // The upsert comes first so the row read back below holds what the table actually stores,
        // including type conversions, and the signature covers that.
        datasourceWriter.updateIfExist(table, id, row, null);
        // Category rows get no IapHash.
        if (table.equals("VirtualGoodCategory"))
            return;
        Cursor cursor = datasourceWriter.getRow(table, id);
        // The row exists after the upsert above, which used the same COL_ID key.
        cursor.moveToFirst();
        // Any table other than VirtualCurrency or VirtualGood is read back as an IapAction.
        LiJSONObject json = table.equals("VirtualCurrency") ? new VirtualCurrency(cursor).dictionaryRepresentation(false)
                : table.equals("VirtualGood") ? new VirtualGood(cursor).dictionaryRepresentation(false)
                : new IapAction(cursor).dictionaryRepresentation();
        cursor.close();
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_IAP_HASH, GetSignature(json));
        // Only the IapHash column is updated, once the signature is known.
        db().update(table, values, ID, new String[] {id});
    }
}
