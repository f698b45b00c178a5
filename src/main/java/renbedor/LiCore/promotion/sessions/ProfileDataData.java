/*
 * Constant JSON key names for the profile figures, each equal to its constant's name.
 */
package renbedor.LiCore.promotion.sessions;

/**
 * Field names of the user's profile data.
 */
public class ProfileDataData
{
    /**
     * ProfileData reads server JSON and writes its dictionary with these same keys, so a change
     * here alters both.
     */
    public static class LiFieldProfileData
    {
        public static final String ProfileDataSpendProfile = "ProfileDataSpendProfile";
        public static final String ProfileDataUseProfile = "ProfileDataUseProfile";
        public static final String ProfileDataSpendCount = "ProfileDataSpendCount";
        public static final String ProfileDataSpendMax = "ProfileDataSpendMax";
        public static final String ProfileDataSpendTotal = "ProfileDataSpendTotal";
        public static final String ProfileDataSpendAvg = "ProfileDataSpendAvg";
        public static final String ProfileDataLastPurchasedVC = "ProfileDataLastPurchasedVC";
    }
}
