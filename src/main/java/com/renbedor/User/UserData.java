/*
 * Column names of the user's balances and location, shared by the User cursor constructor.
 */
package com.renbedor.User;

/**
 * Field names of the user.
 */
public class UserData
{
    public static class LiFieldUser
    {
        public static final String UserMainCurrencyBalance = "UserMainCurrencyBalance";
        public static final String UserSecondaryCurrencyBalance = "UserSecondaryCurrencyBalance";
        public static final String UserLocation = "UserLocation";
    }
}
