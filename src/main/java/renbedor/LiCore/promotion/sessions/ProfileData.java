/*
 * Holds the user's spend and use figures, reads them from server JSON and writes them back out as
 * JSON for shared preferences. When online, updateProfile pushes unsent ProfileData actions. The
 * original JSON is kept so keys without a field survive the round trip.
 */
package renbedor.LiCore.promotion.sessions;

import org.apache.http.NameValuePair;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileDataData.LiFieldProfileData;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.List;

/**
 * The current user's spend and usage profile, as the server computes it and local purchases update it.
 */
public class ProfileData extends LiCoreManager
{
    public int ProfileDataSpendProfile;
    public int ProfileDataUseProfile;
    public int ProfileDataSpendCount;
    public float ProfileDataSpendMax;
    public float ProfileDataSpendTotal;
    public float ProfileDataSpendAvg;
    public String ProfileDataLastPurchasedVC;
    public LiJSONObject ProfileDataJson = new LiJSONObject();

    public ProfileData()
    {
    }

    /**
     * Missing numeric keys read as zero and a missing last purchase as null; the given object
     * itself is kept.
     */
    public ProfileData(LiJSONObject json) throws LiJSONException
    {
        ProfileDataJson = json;
        ProfileDataSpendProfile = json.optInt(LiFieldProfileData.ProfileDataSpendProfile);
        ProfileDataUseProfile = json.optInt(LiFieldProfileData.ProfileDataUseProfile);
        ProfileDataSpendCount = json.optInt(LiFieldProfileData.ProfileDataSpendCount);
        ProfileDataSpendMax = (float) json.optDouble(LiFieldProfileData.ProfileDataSpendMax, 0);
        ProfileDataSpendTotal = (float) json.optDouble(LiFieldProfileData.ProfileDataSpendTotal, 0);
        ProfileDataSpendAvg = (float) json.optDouble(LiFieldProfileData.ProfileDataSpendAvg, 0);
        ProfileDataLastPurchasedVC = json.optString(LiFieldProfileData.ProfileDataLastPurchasedVC, null);
    }

    /**
     * Copies the kept JSON through its string form so the original is untouched, then overwrites
     * the known keys with the current fields, so local changes win.
     */
    public LiJSONObject dictionaryRepresentation() throws LiJSONException
    {
        LiJSONObject dict = new LiJSONObject(ProfileDataJson.toString());
        dict.put(LiFieldProfileData.ProfileDataSpendProfile, ProfileDataSpendProfile);
        dict.put(LiFieldProfileData.ProfileDataUseProfile, ProfileDataUseProfile);
        dict.put(LiFieldProfileData.ProfileDataSpendCount, ProfileDataSpendCount);
        dict.put(LiFieldProfileData.ProfileDataSpendMax, (Object) ProfileDataSpendMax);
        dict.put(LiFieldProfileData.ProfileDataSpendTotal, (Object) ProfileDataSpendTotal);
        dict.put(LiFieldProfileData.ProfileDataSpendAvg, (Object) ProfileDataSpendAvg);
        dict.put(LiFieldProfileData.ProfileDataLastPurchasedVC, ProfileDataLastPurchasedVC);
        return dict;
    }

    /**
     * Does nothing offline; online it sends queued ProfileData actions synchronously on the
     * calling thread under RETURN_TO_ONTLINE.
     */
    public static void updateProfile() throws LiErrorHandler, LiJSONException
    {
        if (!isOnline)
            return;
        LiObjRequest request = new LiObjRequest();
        request.setAction(LiRequestConst.RequestAction.RETURN_TO_ONTLINE);
        request.setClassName("ProfileData");
        List<NameValuePair> values = request.BuildWriteRequest();
        // Index 1 is always the params pair, since fields puts action first and neither value is
        // null. An empty value means nothing was queued, so no request is sent.
        if ("".equals(values.get(1).getValue()))
            return;
        // makeConnection posts these exact pairs instead of rebuilding them.
        request.setRequestValues(values);
        request.makeConnection();
    }
}
