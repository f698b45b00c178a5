/*
 * Holds the ID and name of a virtual-good category, either empty or read from a row by its COL_ID
 * and name columns.
 */
package com.renbedor.VirtualGoodCategory;

import android.database.Cursor;

import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;

/** A category of the store's virtual goods. */
public class VirtualGoodCategory
{
    public String VirtualGoodCategoryID;
    public String VirtualGoodCategoryName;

    public VirtualGoodCategory()
    {
    }

    public VirtualGoodCategory(Cursor cursor)
    {
        VirtualGoodCategoryID = cursor.getString(cursor.getColumnIndex(LiCoreDBBuilder.COL_ID));
        VirtualGoodCategoryName = cursor.getString(cursor.getColumnIndex("VirtualGoodCategoryName"));
    }
}
