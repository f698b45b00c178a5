/*
 * Holds one user row of the User table. The cursor constructor copies a row into public fields.
 * getColumnIndexOrThrow makes a missing column an IllegalArgumentException instead of a silent -1.
 */
package com.renbedor.User;

import android.database.Cursor;

import com.renbedor.User.UserData.LiFieldUser;

/**
 * The Renbedor user of this device, as stored in the User table.
 */
public class User
{
    public String UserID;
    public String UserName;
    public boolean UserIsRegistered;
    public boolean UserIsRegisteredFacebook;
    public int UserMainCurrencyBalance;
    public int UserSecondaryCurrencyBalance;

    public User()
    {
    }

    /**
     * The cursor must already be positioned on a row.
     */
    public User(Cursor cursor)
    {
        UserID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        UserName = cursor.getString(cursor.getColumnIndexOrThrow("UserName"));
        // Only a stored 1 counts as true; 0 and any other value read as false.
        UserIsRegistered = cursor.getInt(cursor.getColumnIndexOrThrow("UserIsRegistered")) == 1;
        UserIsRegisteredFacebook = cursor.getInt(cursor.getColumnIndexOrThrow("UserIsRegisteredFacebook")) == 1;
        UserMainCurrencyBalance = cursor.getInt(cursor.getColumnIndexOrThrow(LiFieldUser.UserMainCurrencyBalance));
        UserSecondaryCurrencyBalance = cursor.getInt(cursor.getColumnIndexOrThrow(LiFieldUser.UserSecondaryCurrencyBalance));
    }

    public String getUserID()
    {
        return UserID;
    }
}
