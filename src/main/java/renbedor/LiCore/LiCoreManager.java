package renbedor.LiCore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.WindowManager;

import renbedor.LiCore.communication.LiFilters;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiQuery;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.FaceBook.LiFBmanager;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.IAP;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;
import com.renbedor.User.UserData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.NameValuePair;

public class LiCoreManager extends BroadcastReceiver {

    private static String TAG = LiCoreManager.class.getSimpleName();
    protected static LiSharedPrefrences sharedPrefrences = new LiSharedPrefrences();
    // COMMUNICATION WITH RENBEDOR SERVER
    protected static boolean didregister;
    protected static String C2DM_ID = null; // SAVE THE C2DM registration ID

    // RENBEDOR SDK presets
    protected static boolean isRegistered = false;
    protected static boolean isInitialized = false;
    protected static boolean isProcessing = false;
    public static boolean isOnline = false;
    protected static boolean isFirstSessionForDay = false;
    protected static boolean isTablet = false;
    protected static String localized = "";
    protected static boolean isDevelopmentMode = false;
    protected static LiObjRequest.LiCallbackInitialize LiInitCallBack;

    /**
     * IAP's LiCallbackIAPInitialize
     */
    protected static LiCallbackIAPInitialize mLiCallbackIAPInitialize;

    // DATABASE READ'S AND WRITES

    protected static boolean dbInitialized = false;
    protected static LiCoreDBmanager datasourceWriter;
    protected static LiCoreDBmanager datasourceReader;
    protected static String mSessionUdid = "";
    protected static int Registerattempts = 3;
    protected static String RENBEDOR_APPLICATION_KEY = null;
    protected static final int ANDROID_PLATFORM = 2;
    protected static int FRAMEWORK_VERSION = 2;
    protected static String serverVersion = "V2.0";
    static String deviceUID = "";
    // FLAGS
    protected static boolean allowInternetConnection = false;
    protected static boolean notified = false;

    protected static boolean lodaing = false;

    protected static boolean serviceUp = false;

    public static boolean RENBEDOR_DEBUG = false;

    private static String deviceSize;

    public static final boolean FROM_SERVER = false;
    public static final boolean LOCALY = true;

    protected static String getDeviceSize() {
        return deviceSize;
    }

    protected static void setDeviceSize() {
        WindowManager wm = (WindowManager) cont.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        // Device size range
        if (height > 0 && height <= 480)
            deviceSize = "A"; // Smallest
        else if (height > 480 && height <= 800)
            deviceSize = "B"; // Medium
        else if (height > 800 && height <= 960)
            deviceSize = "C"; // Big
        else if (height > 960 && height <= 1136) {
            deviceSize = "D"; // XBig
            if (height == 1024)
                deviceSize = "E"; // Tab
        } else if (height > 1136 && height <= 1280)
            deviceSize = "F"; // Large tab
        else if (height > 1280)
            deviceSize = "G"; // Largest
    }

    protected static boolean isTablet() {
        return isTablet;
    }

    protected static String getLocalized() {
        return localized;
    }

    /* METHODS TO START AND REGISTER ONLY ONCE */

    protected static void CheckFirstSessionOfADay() {
        long SPdate = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionDay());
        GregorianCalendar SP_date = new GregorianCalendar();
        SP_date.setTimeInMillis(SPdate);
        GregorianCalendar currentDate = new GregorianCalendar();
        if (currentDate.get(Calendar.YEAR) == SP_date.get(Calendar.YEAR) && currentDate.get(Calendar.MONTH) == SP_date.get(Calendar.MONTH)
                && currentDate.get(Calendar.DAY_OF_MONTH) == SP_date.get(Calendar.DAY_OF_MONTH)) {
            // It is NOT the first session of the day.
            LiJSONObject map = new LiJSONObject();

            try {
                map.put(LiRequestConst.getSpSessionDay(), currentDate.getTimeInMillis());
                map.put(LiRequestConst.getSpFirstSessionForDay(), false);
                sharedPrefrences.putMapValueToSharedPref(map);
            } catch (LiJSONException e) {
                LiLogger.LogError(TAG + " createUDIDAndRegister", "Failed puting map the shared prefrences");
            }
            isFirstSessionForDay = false;
        } else {
            // Writes the session date and the first-session-of-the-day flag
            // to the shared preferences.

            LiJSONObject map = new LiJSONObject();
            try {
                map.put(LiRequestConst.getSpSessionDay(), currentDate.getTimeInMillis());
                map.put(LiRequestConst.getSpFirstSessionForDay(), true);
                sharedPrefrences.putMapValueToSharedPref(map);
            } catch (LiJSONException e) {
                LiLogger.LogError(TAG + " createUDIDAndRegister", "Failed puting map the shared prefrences");
            }

            isFirstSessionForDay = true;
            // clears the AWS credentials every new day.
            List<String> removeFields = new ArrayList<String>();
            removeFields.add(LiRequestConst.getSpSessionEnd());
            removeFields.add(LiRequestConst.getSpSessionPauseSum());
            LiObjRequest.RemoveAWScredentials();
        }

    }

    protected static boolean inEmulator = "generic".equals(android.os.Build.BRAND);

    public static final boolean isIAPenabled = LiConfig.isEnableIAP() && !LiConfig.getGooglePlayPublicKey().startsWith("<") && !inEmulator;

	/* Objects for amazon AWS communication */

    protected static String S3_ACCESS_KEY = "";
    protected static String S3_SECRET_KEY = "";
    protected static String S3_SESSION_TOKEN = "";

    // **************************************************************//
    // LOGOUT INTERFACE

    protected static List<LiInitializerCallbacks.LiCallBackLogout> mLogoutCallBackLists = new ArrayList<LiInitializerCallbacks.LiCallBackLogout>();

    protected static void addLiCallBackLogout(LiInitializerCallbacks.LiCallBackLogout callBack) {
        mLogoutCallBackLists.add(callBack);
    }

    // User Data
    protected static User currentUser = new User();
    protected static ProfileData userProfileData;
    protected static Context cont;
    // Facebook Manager
    protected static LiFBmanager fbManager;

    protected static String GetSignature(LiJSONObject MD5Body) {
        try {
            String MD5sig = LiCryptography.MD5(MD5Body.toString());
            return LiCryptography.HashSHA1(MD5sig);
        } catch (LiErrorHandler e) {
            return "";
        } catch (InvalidKeyException e) {
            return "";
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static Map<String, String> GetDeviceInformation() {

        String user = "";
        Map<String, String> deviceInformation = new HashMap<String, String>();
        deviceInformation.put(LiFrameworkConstants.DEVICE_REGISTRATION_BRAND, android.os.Build.BRAND);
        deviceInformation.put(LiFrameworkConstants.DEVICE_REGISTRATION_MANUFACTURER, android.os.Build.MANUFACTURER);
        deviceInformation.put(LiFrameworkConstants.DEVICE_REGISTRATION_MODEL, android.os.Build.MODEL);
        deviceInformation.put(LiFrameworkConstants.DEVICE_REGISTRATION_RELEASE, android.os.Build.VERSION.RELEASE);
        deviceInformation.put("CODENAME", android.os.Build.VERSION.CODENAME);
        deviceInformation.put("INCREMENTAL", android.os.Build.VERSION.INCREMENTAL);
        deviceInformation.put("SDK", android.os.Build.VERSION.SDK);

        if (cont == null) {
            LiLogger.LogWarning(TAG + "Renbedor service wasn't initialized", "use: Renbedor.initializeRenbedor(context, key, callback)");
            return deviceInformation;
        }

        if (cont.checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED) {
            Account[] accounts = AccountManager.get(cont).getAccounts();
            for (Account account : accounts) {
                user += "&" + account.name;
            }
        }
        deviceInformation.put(LiFrameworkConstants.DEVICE_REGISTRATION_USER, user);

        return deviceInformation;
    }

    // Build a LI JSONObject that contain required information for a device
    // registration
    protected static LiJSONObject AddDeviceInformationToRequest() throws LiErrorHandler {
        Map<String, String> di = GetDeviceInformation();
        LiJSONObject jo = new LiJSONObject();
        try {
            jo.put(LiObjRequest.getDeviceName(), di.get(LiFrameworkConstants.DEVICE_REGISTRATION_USER));
            jo.put(LiObjRequest.getDeviceUdid(), LiCore.deviceUID);
            jo.put(LiObjRequest.getDeviceSendPush(), LiConfig.isEnablePush());
            jo.put(LiObjRequest.getDeviceSystemVersion(), di.get(LiFrameworkConstants.DEVICE_REGISTRATION_RELEASE));
            jo.put(LiObjRequest.getDevicePlatform(), ANDROID_PLATFORM);
            jo.put(LiObjRequest.getDeviceSdkVersion(), LiConfig.getSDKVersion());
            jo.put(LiObjRequest.getDeviceFrameworkVersion(), FRAMEWORK_VERSION);
            jo.put(LiObjRequest.getDeviceLanguage(), Locale.getDefault().getLanguage());
            if (C2DM_ID != null && !C2DM_ID.equals("")) {
                jo.put(LiRequestConst.getDeviceToken(), C2DM_ID);
            } else {
                C2DM_ID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getDeviceToken());
                jo.put(LiRequestConst.getDeviceToken(), C2DM_ID != null ? C2DM_ID : "");
            }
        } catch (LiJSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    public static void isOnline(boolean onlineS) {
        isOnline = onlineS;
    }

    public static boolean getIsOnline() {
        return isOnline;
    }

    public static Boolean isOnline() {
        if (cont == null) {
            LiLogger.LogWarning(TAG + "Renbedor service wasn't initialized", "use: Renbedor.initializeRenbedor(context, key, callback)");
            return null;
        }
        if (cont.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == (PackageManager.PERMISSION_GRANTED)) {
            ConnectivityManager cm = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                isOnline(true);
                LiLogger.LogInfo(TAG, "DEVICE IS ONLINE");
                return true;
            }
            isOnline(false);
            LiLogger.LogInfo(TAG, "DEVICE IS OFFLINE");
            return false;
        } else {
            // Without the permission the device is assumed to be online.
            isOnline(true);
            LiLogger.LogInfo(TAG, "DEVICE IS ONLINE");
            return true;
        }
    }

    // Returning to online actions goes here
    // This function goes threw all the offline actions - regular writes, user
    // writes, IAP actions and file uploads - and sends them to the server.
    protected static void returnToOnline() {
        Runnable Regular = new Runnable() {
            public void run() {
                try {
                    int actionCount = LiCore.datasourceReader.countunSentAction(false, null);
                    if (actionCount > 0) {
                        LiObjRequest request = new LiObjRequest();
                        request.setAction(LiRequestConst.RequestAction.RETURN_TO_ONTLINE);
                        request.setRequestValues(request.BuildWriteRequest());
                        request.makeConnection();
                    }
                } catch (LiErrorHandler e) {
                    LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                } catch (LiJSONException e) {
                    LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                }
            }
        };
        new Thread(Regular).start();

        Runnable appuser = new Runnable() {
            public void run() {
                try {
                    int actionCount = LiCore.datasourceReader.countunSentAction(true, "User");
                    if (actionCount <= 0)
                        return;
                    LiObjRequest request = new LiObjRequest();
                    request.setAction(LiRequestConst.RequestAction.RETURN_TO_ONTLINE);
                    request.setClassName("User");
                    List<NameValuePair> values = request.BuildWriteRequest();
                    if (values.get(1).getName().equals(LiRequestConst.getPostParametersArrayTag())
                            && values.get(1).getValue().equals(""))
                        return;
                    request.setRequestValues(values);
                    request.makeConnection();
                } catch (LiErrorHandler e) {
                    LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                } catch (LiJSONException e) {
                    LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                }
            }
        };

        new Thread(appuser).start();

        if (LiCoreManager.isIAPenabled) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        IAP.sendActions(false);
                    } catch (LiErrorHandler error) {
                        LiLogger.LogError("IAP - onReturnToOnline", "Failed to send IAP offline action " + error.getMessage());
                    }
                }
            }).start();
        }

        ExecutorService ex = Executors.newFixedThreadPool(1);
        Runnable files = new Runnable() {
            public void run() {
                LiObjRequest req = new LiObjRequest();
                Cursor cursor = datasourceReader.getUnSentFileAction(req.requestID);
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        String className = cursor.getString(3);

                        String objectID = cursor.getString(4);
                        String params = cursor.getString(5);
                        LiJSONObject jsonObj = new LiJSONObject(params);
                        String fileName = jsonObj.getString("fieldName");
                        String path = jsonObj.getString("filePath");

                        if ("null".equals(className) || "".equals(className) || "".equals(objectID) || objectID == null || "null".equals(params) || "".equals(params) || fileName.isEmpty() || path.isEmpty()
                                || "".equals(fileName) || "".equals(path)) {
                            cursor.moveToNext();
                            continue;
                        }

                        req.setClassName(className);
                        req.setRecordID(objectID);
                        req.setFilePath(path);
                        req.setFileFieldName(fileName);
                        req.setAction(LiRequestConst.RequestAction.UPLOAD_FILE);
                        LiObjRequest.HandleUploadFile(req);
                        req.makeConnection();

                        cursor.moveToNext();
                    }
                } catch (LiErrorHandler e) {
                    LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                } catch (LiJSONException e) {
                    LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                } finally {
                    cursor.close();
                }
            }
        };
        ex.execute(new FutureTask<Object>(files, null));
        ex.shutdown();
    }

    /**
     * This reciever initiate the return to online functionality - searching for
     * existing offline actions that are wating to return to online.
     */
    public void onReceive(Context context, Intent intent) {
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        LiCore.isOnline(!noConnectivity);
        if (noConnectivity || !LiCore.isInitialized)
            return;
        returnToOnline();
        // Sends pending analytics (in local DB) if found.
        AnAction.SendAnalytics();
    }

    public void onReturnToOnline() {
        returnToOnline();

    }

    /**
     * Registers the device with the server, or updates its push token when
     * isRegister is false.
     */
    protected static LiRequestConst.LiObjResponse RegisterDevice(boolean Async, boolean isRegister) throws LiErrorHandler {
        LiObjRequest request = new LiObjRequest();

        if (isRegister) {
            LiLogger.LogInfo(TAG, "REGISTRATING DEVICE");
            request.setAction(LiRequestConst.RequestAction.REGISTER_DEVICE);
            request.setParametersArrayValue(LiCoreManager.AddDeviceInformationToRequest());
            LiLogger.LogDebug("Device ID Register Request", LiCore.deviceUID);
        } else {
            LiLogger.LogInfo(TAG, "UPDATING DEVICE");
            request.setAction(LiRequestConst.RequestAction.UPDATE_DEVICE);
            request.addParametersArrayValue("_id", currentUser.UserID);
            request.addParametersArrayValue(LiObjRequest.getDevicePlatform(), ANDROID_PLATFORM);
        }

        request.setClassName("User");
        request.addParametersArrayValue(LiObjRequest.getDeviceToken(), C2DM_ID);
        if (Async)
            request.startASync();
        else {
            LiRequestConst.LiObjResponse response = request.startSync();
            if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL && isRegister) {
                isRegistered = true;
                isInitialized = true;
                LiJSONObject map = new LiJSONObject();
                try {
                    map.put(LiRequestConst.isNotFirstRegistration(), true);
                    map.put(LiRequestConst.getSpDeviceDidRegistered(), true);
                    map.put(LiRequestConst.getSpRenbedorUserId(), response.newObjID);
                } catch (LiJSONException e) {
                    LiLogger.LogWarning(TAG + "RegisterDevice", "Failed updating Register response");
                }
                sharedPrefrences.putMapValueToSharedPref(map);

                if (isRegister) {
                    getProfileData();
                }

                LiLogger.Log("INITIALIZE", "************************         SERVICE UP        ************************");
                return response;
            }
        }
        if (isRegister && !Async)
            isRegistered = false;
        return null;
    }

    // This function load a previews saved copy of the user published data.
    // The data are saved in the shared prefrences
    protected static ProfileData LoadUserProfileLocaly() {
        userProfileData = new ProfileData();
        Map<String, ?> map = sharedPrefrences.getMapValueFromSharedPref(LiRequestConst.getUserProfilePrefs());
        if (map == null || map.isEmpty())
            return userProfileData;
        try {
            userProfileData = new ProfileData(new LiJSONObject(map));
        } catch (LiJSONException e) {
            return userProfileData;
        }
        return userProfileData;
    }

    static void GetProfileSettings() {
        LiObjRequest request = new LiObjRequest();
        request.setClassName("ProfileSettings");
        request.setAction(LiRequestConst.RequestAction.GET_PROFILE_SETTING);
        request.setCallback(new LiInitializerCallbacks.GetProfileCallBack() {

            @Override
            public void onFailure(LiErrorHandler error) {

            }

            @Override
            public void onComplete() {
                LiLogger.LogDebug(TAG, "Profile setting updateds successfully");
            }
        });
        try {
            request.startSync();
        } catch (LiErrorHandler e) {
            LiLogger.LogDebug(TAG, e.getMessage());
        }
    }

    protected static void SetC2DMID(String C2DM) {
        C2DM_ID = C2DM;
    }

    protected static void SaveRegistrationIdAndSend(final String registrationId) {
        new Thread(new Runnable() {
            public void run() {
                sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getDeviceToken(), registrationId);
                LiCoreManager.SetC2DMID(registrationId);
                try {
                    LiCoreManager.RegisterDevice(true, false);
                } catch (LiErrorHandler e) {
                    e.printStackTrace();
                }

            }
        }).run();
    }

    protected static void UpdatedUsersLocation(Location location, final LiLocationCallback callback) throws LiErrorHandler {
        LiLogger.LogInfo(TAG + " GEO", "Start Automatic Update");
        LiObjRequest req = new LiObjRequest();
        req.setClassName("User");
        req.setAction(LiRequestConst.RequestAction.UPDATE_POSITION);
        req.setLocation(location);
        req.setCallback(callback);
        req.addParametersArrayValue(UserData.LiFieldUser.UserLocation, new LiLocation((float) location.getLongitude(), (float) location.getLatitude()));
        req.setRecordID(currentUser.UserID);
        req.startASync();
    }

    // #####################################
    // THIS SECTION CONTANT CACHE METHODS

    protected boolean isRegisteredToGCM() {
        if (C2DM_ID != null && !C2DM_ID.equals("")) {
            return true;
        }
        return false;
    }

    protected boolean deleteAllCachedFiles() {
        File dir = new File(cont.getApplicationContext().getFilesDir() + "/" + LiConfig.getApplicationId());
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                f.delete();
            }
        }
        return dir.delete();
    }

    // THIS SECTION CONTANT CACHE METHODS
    // #####################################

    // THIS SECTION DELETES OLD LOCAL CACHE, PROMOTIONS, SO IT WILL NOT FILL THE
    // USERS CELL-PHONE MEMORY

    protected static int DeleteOldPromotion() {
        return datasourceWriter.deleteOldPromotion();
    }

    protected static void getProfileData() {
        LiObjRequest request = new LiObjRequest();
        request.setClassName("ProfileData");
        request.setAction(LiRequestConst.RequestAction.GET_PROFILE_DATA);
        LiQuery query = new LiQuery();
        LiFilters filter = LiFilters.getFilterForProfileRequest(currentUser.UserID);
        query.setFilter(filter);
        request.setQueryToRequest(query);
        try {
            request.startSync();
        } catch (LiErrorHandler ex) {

        }
    }

}
