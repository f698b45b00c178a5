/*
 * Models one in-app-purchase action as a row of the IapAction table. LiIapDoActions fills it
 * through the no-argument constructor, and dictionaryRepresentation gives the map that is written
 * to the table and signed. The Cursor constructor rebuilds the action from a stored row.
 * LiIapDBmanager signs the model it reads back, so the columns read here and the keys written
 * there must stay in step.
 */
package renbedor.kit.IAP.IapAction;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IapAction.IapActionData.LiFieldIapAction;

/** One balance or inventory change, stored signed until the server has it. */
public class IapAction
{
    public enum LiIapActionType
    {
        /**
         * Constants are stored by name() and read back with valueOf, so renaming one leaves older
         * rows unreadable.
         */
        GIVE_CURRENCY, USE_CURRENCY, BUY_GOOD, USE_GOOD, GIVE_GOOD, PURCHASE_CURRENCY
    }

    public String IapActionID;
    public LiIapActionType IapActionType;
    public String IapActionItemID;
    public int IapActionCurrency;
    public int IapActionQuantity;
    public int IapActionAmount;
    public String IapActionUserID;
    public long IapActionTime;
    public String IapActionReceipt;
    public String IapActionData;

    public IapAction()
    {
    }

    /**
     * Expects the cursor already positioned on a row; each field is read by its IapAction column
     * name.
     */
    public IapAction(Cursor cursor) throws LiJSONException
    {
        IapActionID = cursor.getString(cursor.getColumnIndex(LiFieldIapAction.IapActionID));
        try
        {
            IapActionType = LiIapActionType.valueOf(cursor.getString(cursor.getColumnIndex(LiFieldIapAction.IapActionType)));
        }
        catch (IllegalArgumentException | NullPointerException e)
        {
            // A null column value and a name not in the enum both end up as this one error.
            throw new LiJSONException("Unknown IapActionType");
        }
        IapActionItemID = cursor.getString(cursor.getColumnIndex(LiFieldIapAction.IapActionItemID));
        IapActionCurrency = cursor.getInt(cursor.getColumnIndex(LiFieldIapAction.IapActionCurrency));
        IapActionQuantity = cursor.getInt(cursor.getColumnIndex(LiFieldIapAction.IapActionQuantity));
        IapActionAmount = cursor.getInt(cursor.getColumnIndex(LiFieldIapAction.IapActionAmount));
        IapActionUserID = cursor.getString(cursor.getColumnIndex(LiFieldIapAction.IapActionUserID));
        IapActionTime = cursor.getLong(cursor.getColumnIndex(LiFieldIapAction.IapActionTime));
        IapActionReceipt = cursor.getString(cursor.getColumnIndex(LiFieldIapAction.IapActionReceipt));
        IapActionData = cursor.getString(cursor.getColumnIndex(LiFieldIapAction.IapActionData));
    }

    /** The stored, signed form, keyed by the IapAction columns. */
    public LiJSONObject dictionaryRepresentation() throws LiJSONException, LiErrorHandler
    {
        LiJSONObject json = new LiJSONObject();
        // The keys are the table's column names, so updateIfExist can match each one to a column
        // when the map is written.
        json.put(LiFieldIapAction.IapActionID, IapActionID);
        json.put(LiFieldIapAction.IapActionType, IapActionType.name());
        json.put(LiFieldIapAction.IapActionItemID, IapActionItemID);
        json.put(LiFieldIapAction.IapActionCurrency, IapActionCurrency);
        json.put(LiFieldIapAction.IapActionQuantity, IapActionQuantity);
        json.put(LiFieldIapAction.IapActionAmount, IapActionAmount);
        json.put(LiFieldIapAction.IapActionUserID, IapActionUserID);
        json.put(LiFieldIapAction.IapActionTime, IapActionTime);
        json.put(LiFieldIapAction.IapActionReceipt, IapActionReceipt);
        json.put(LiFieldIapAction.IapActionData, IapActionData);
        return json;
    }

    /** The form sent to the server: the local row key _id becomes IapActionID. */
    public LiJSONObject dictionaryRepresentationToServer() throws LiJSONException, LiErrorHandler
    {
        LiJSONObject json = dictionaryRepresentation();
        // remove returns the old value, which is put back under IapActionID; a null ID leaves no
        // key at all, since put with null removes it.
        return json.put("IapActionID", json.remove(LiFieldIapAction.IapActionID));
    }
}
