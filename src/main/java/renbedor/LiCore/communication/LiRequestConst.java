/*
 * Names shared by requests and local storage: the form field names that LiObjRequest's fields
 * sends, the actions and query kinds, the response holder, the callback interfaces and fixed key
 * strings.
 */
package renbedor.LiCore.communication;

import java.util.List;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.UserInventory;

/**
 * Request field names, preference keys, actions, the response and the request callbacks.
 */
public class LiRequestConst
{
    /**
     * Package-private form field names; fields pairs each with a value and drops those whose value
     * is null.
     */
    static final String ACTION = "action";
    static final String CLASS_NAME = "className";
    static final String RECORD_ID = "recordID";
    static final String REQUEST_ID = "requestID";
    static final String APP_ID = "appID";
    static final String APP_KEY = "appKey";
    static final String USER_ID = "userID";
    static final String DEVICE_UID = "deviceUID";
    static final String SESSION_ID = "sessionID";
    static final String QUERY = "query";
    static final String FILTER = "filter";
    static final String SIGNED_DATA = "signedData";
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String FILE_FIELD_NAME = "fileFieldName";
    static final String FILE_DATA = "fileData";

    /**
     * Each constant's name is sent as the action field, and in LiObjRequest it also names queued
     * actions and cached answers.
     */
    public enum RequestAction
    {
        REGISTER_DEVICE, UPDATE_DEVICE, GET_USER, GET_PROFILE_DATA, UPDATE_PROFILE, GET_PROFILE_SETTING,
        UPDATE_POSITION, GET_STORE, GET_INVENTORY, DO_IAP_ACTION, UPLOAD_FILE, RETURN_TO_ONTLINE, SEND_ANALYTICS
    }

    public enum QueryKind
    {
        /**
         * Sent by name in the query field when a request sets it.
         */
        FULL
    }

    /**
     * Filled by LiObjRequest: LiRespType is the outcome, newObjID is the server's objectID or the
     * User id, and data is the parsed or cached answer.
     */
    public static class LiObjResponse
    {
        public LiErrorHandler.RenbedorResponse LiRespType;
        public String newObjID;
        public LiJSONObject data;
    }

    /**
     * onFailure is called by LiObjRequest's fail; the nested types add success calls, made only
     * when the callback is an instance of them.
     */
    public interface RequestCallback
    {
        void onFailure(LiErrorHandler error);

        interface GetStoreCallback extends RequestCallback
        {
            void onCompleteGetStore();
        }

        interface GetVirtualGoodInventory extends RequestCallback
        {
            void onCompleteGetInventory(List<UserInventory> list);
        }
    }

    /**
     * Each of these returns a fixed key or preference name; isNotFirstRegistration also returns a
     * key, not a flag.
     */
    public static String getSpSessionUdid()
    {
        return "SessionUdid";
    }

    public static String getUserProfilePrefs()
    {
        return "RenbedorUserProfile";
    }

    public static String getPrefsName()
    {
        return "RenbedorPrefs";
    }

    public static String getProfileSettingsPrefs()
    {
        return "RenbedorProfileSettings";
    }

    public static String isNotFirstRegistration()
    {
        return "NotFirstRegistration";
    }

    public static String getDeviceToken()
    {
        return "DeviceToken";
    }

    public static String getSpUniqueDeviceId()
    {
        return "UniqueDeviceId";
    }

    public static String getSpDeviceDidRegistered()
    {
        return "DeviceDidRegistered";
    }

    public static String getSpRenbedorUserId()
    {
        return "RenbedorUserId";
    }

    public static String getSpIsTablet()
    {
        return "IsTablet";
    }

    public static String getSpLocalizedLang()
    {
        return "LocalizedLang";
    }

    public static String getSpSessionDay()
    {
        return "SessionDay";
    }

    public static String getSpFirstSessionForDay()
    {
        return "FirstSessionForDay";
    }

    public static String getSpSessionEnd()
    {
        return "SessionEnd";
    }

    public static String getSpSessionPauseSum()
    {
        return "SessionPauseSum";
    }

    /**
     * Names the form field that carries params or the unsent actions array.
     */
    public static String getPostParametersArrayTag()
    {
        return "params";
    }
}
