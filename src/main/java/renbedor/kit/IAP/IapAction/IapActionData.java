/*
 * Names the fields of an IapAction, each used both as its IapAction column and as its JSON key.
 */
package renbedor.kit.IAP.IapAction;

import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;

/** Field names of an IapAction: its IapAction table columns and JSON keys. */
public class IapActionData
{
    public static class LiFieldIapAction
    {
        /**
         * The action ID shares the common row-key column, which is why the server form renames
         * this key.
         */
        public static final String IapActionID = LiCoreDBBuilder.COL_ID;
        /**
         * updateIfExist drops JSON keys that have no matching column, so these names must equal
         * the IapAction table's columns.
         */
        public static final String IapActionType = "IapActionType";
        public static final String IapActionItemID = "IapActionItemID";
        public static final String IapActionCurrency = "IapActionCurrency";
        public static final String IapActionQuantity = "IapActionQuantity";
        public static final String IapActionAmount = "IapActionAmount";
        public static final String IapActionUserID = "IapActionUserID";
        public static final String IapActionTime = "IapActionTime";
        public static final String IapActionReceipt = "IapActionReceipt";
        public static final String IapActionData = "IapActionData";
    }
}
