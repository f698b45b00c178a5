package renbedor.LiCore;

import android.content.Context;
import android.content.Intent;

import renbedor.LiCore.Push.LiPushManager;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.FaceBook.LiFBmanager;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import java.util.UUID;

/**
 * Static entry point that reads the shared state kept in LiCoreManager and forwards lifecycle and
 * service calls to LiCore.
 */
public final class Renbedor extends LiCoreManager
{
    /**
     * Get the user spend profile
     *
     * @return the user spend profile
     */
    public static LiSpendProfile getUserSpendProfile()
    {
        // ProfileDataSpendProfile is used as an index into the enum's declaration order, so 0
        // gives None and 2 gives Tourist. A value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        return LiSpendProfile.values()[(userProfileData.ProfileDataSpendProfile)];
    }

    /**
     * Get the the user usage profile
     *
     * @return the user usage profile
     */
    public static LiUsageProfile getUserUsageProfile()
    {
        // ProfileDataUseProfile indexes LiUsageProfile by declaration order, so 3 gives Serganet.
        // Values outside 0 to 4 throw ArrayIndexOutOfBoundsException.
        return LiUsageProfile.values()[(userProfileData.ProfileDataUseProfile)];
    }

    /**
     * Get the device unique id
     *
     * @return the device unique id
     */
    public static String getDeviceUID()
    {
        return deviceUID;
    }

    public static void registerActionObserver(LiCallback.LiCallbackConflict liCallbackConflict){
          LiObjRequest.setConflictCallback(liCallbackConflict);
    }

    /**
     * Get the your Renbedor application id
     *
     * @return the your Renbedor application id
     */
    public static String getApplicationID()
    {
        return LiConfig.getApplicationId();
    }


    /**
     * Set the call back action after finished loading
     *
     * @param callBack
     */
    private static void setFinishedInitializeCallBack(LiObjRequest.LiCallbackInitialize callBack)
    {
        LiInitCallBack = callBack;
    }

    /**
     * Get the Current user
     *
     * @return the current user
     */
    public static User getCurrentUser()
    {
        // Asks for the current user to be loaded by its id, then returns whatever object
        // currentUser holds at return time.
        LiObjRequest.loadCurrentUser(getRenbedorUserID());
        return currentUser;
    }

    /**
     * Get the current user ObjectID
     *
     * @return the current user ObjectID
     */
    static public String getRenbedorUserID()
    {
        // Requires currentUser to be set. A null UserID comes back as the text "null".
        return String.valueOf(currentUser.UserID);
    }

    /**
     * Get the Current user Name as the user registered in the dashboard
     *
     * @return the current user name
     */
    static public String getRenbedorUserName()
    {
        return currentUser.UserName;
    }

    /**
     * Initialize Renbedor Service
     *
     * @param context
     * @param renbedorApplicationKey - your Renbedor app key
     * @param initializeCallBack      - Initialize Callback, failure and on finish
     */
    public static void initializeRenbedor(Context context, String renbedorApplicationKey, LiObjRequest.LiCallbackInitialize initializeCallBack)
    {
        // Same as the four-argument form with no in-app purchase callback.
        initializeRenbedor(context, renbedorApplicationKey, initializeCallBack, null);

    }

    /**
     * Initialize Renbedor Service
     *
     * @param context
     * @param renbedorApplicationKey - your Renbedor app key
     * @param initializeCallBack      - Initialize Callback, failure and on finish
     * @param IAPinitializeCallBack   - In app purchase callback, failure and on finish
     */
    public static void initializeRenbedor(Context context, String renbedorApplicationKey, LiObjRequest.LiCallbackInitialize initializeCallBack, LiCallbackIAPInitialize IAPinitializeCallBack)
    {
        // The callback is stored before the initialized check so both branches report to it.
        // onResume also reuses it if it has to initialize again.
        setFinishedInitializeCallBack(initializeCallBack);
        // On a first start the async startup creates the session id. When already initialized, a
        // new session id is made and saved here before initializing again.
        if (!isInitialized()){
          
            try{
                // Initialization errors go to onFailure instead of being thrown. With a null
                // callback they are dropped.
                LiCore.initializeLiCore(context, renbedorApplicationKey, IAPinitializeCallBack);
            }
            catch(LiErrorHandler e){
                if(initializeCallBack!=null){
                    initializeCallBack.onFailure(e);
                }
            }
            
        }else{
            mSessionUdid = UUID.randomUUID().toString();
             
            sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(), mSessionUdid,LiRequestConst.getUserProfilePrefs());
            
            try{
                LiCore.initializeLiCore(context,renbedorApplicationKey,IAPinitializeCallBack);
            }catch(LiErrorHandler e){
                if(initializeCallBack!=null){
                    initializeCallBack.onFailure(e);
                }
            }
        }
    }





    /**
     * Get Current location and call registered call back function
     *
     * @param locationCallback - the callback for the function
     */
    public static void getLocation(final LiLocationCallback locationCallback)
    {

        // Each location method does nothing when getInstance returns null.
        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.getSingleLocation(locationCallback);

    }

    /**
     * start automatic update to the location. The callback is the one set to for set the callback function
     */
    public static void startAutomaticLocationUpdate()
    {

        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.startAutomaticUpdates();
    }

    /**
     * stop to update automatically
     */
    public static void stopAutomaticLocationUpdate()
    {

        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.stopAutomaticUpdates();
    }

    /**
     * Update location Automatically and run the callback function
     */
    public static void updateLocation()
    {
        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.updateSingleLocation();
    }

    /**
     * Enable GPS service from this point forward
     */
    public static void EnableGps()
    {

        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.setEnableGps();

    }

    /**
     * Enable Network service from this point forward
     */
    public static void EnableNetwork()
    {

        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.setEnableNetwork();

    }

    /**
     * Disable GPS service from this point forward
     */
    public static void DisableGps()
    {
        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.setDisableGps();
    }

    /**
     * Disable Network service from this point forward
     */
    public static void DisableNetwork()
    {
        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.setDisableNetwork();
    }

    /**
     * Set the call back function
     *
     * @param ReturnObject - Call Back Function pointer
     */
    public static void setLocatoinCallback(LiLocationCallback ReturnObject)
    {
        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.setListener(ReturnObject);
    }

    /**
     * set the minimum distance for the updates
     *
     * @param distance
     */
    public static void setMinimumDistance(float distance)
    {
        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.setmMinDistance(distance);
    }

    /**
     * set the minimum time for the updates
     *
     * @param time
     * minimum time for updates
     */
    public static void setMinimumTime(long time)
    {
        LiGeoManager mGeoManager = LiGeoManager.getInstance();
        if (mGeoManager != null)
            mGeoManager.setmMinTimeUpdate(time);
    }

    /**
     * is Renbedor Service initialized
     *
     * @return true if Renbedor service is initialized
     */
    public static boolean isInitialized()
    {
        return isInitialized;
    }

    /**
     * is push service enable and you register your device to Google
     *
     * @return true if you registered to push
     */
    public static boolean isRegisterToGCM()
    {
        // getLiCore creates the LiCore instance if none exists yet.
        return LiCore.getLiCore().isRegisteredToGCM();
    }

    /**
     * register your device to Google GCM push service
     */
    public static void registerToGCM()
    {
        LiPushManager.RegisterToGCM(LiConfig.getGoogleGCM());
    }

    /**
     * remove the device from receiving push notification from Renbedor
     */
    public static void unRegisterFromGCM()
    {
        LiPushManager.UnRegisterToGCM();
    }

    /**
     * Notify Renbedor that the application was paused
     */
    public static void onPause()
    {
        LiCore.onPause();

    }

    /**
     * Stop the event on your application
     */
    public static void onStop()
    {
        LiCore.onStop();

    }

    /**
     * Notify Renbedor that the application resumed; initializes the service again if needed
     */
    public static void onResume(Context context)
    {
        // Starts initialization again with the stored key and callbacks if the service is
        // not initialized.
        LiCore.onResume(context);

    }

    /**
     * Close Renbedor databases and reset its state
     */
    public static void onDestroy()
    {
        // Closes the databases and clears the initialized flag, so the next initializeRenbedor
        // takes the first-start branch.
        LiCore.onDestroy();
    }

    /**
     * Notify Renbedor that the application started
     * this function should go in the on Start of your application
     */
    public static void onStart(Context context)
    {
        LiCore.onStart(context);
    }

    /**
     * Should go to the Activity  function when other activity return result to them if ones of them is Facebook activity
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LiFBmanager.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Spend profile of the user
     */
    public enum LiSpendProfile
    {
        /**
         * Declaration order is read as the stored profile number. Reordering or inserting
         * constants changes which profile every stored value maps to.
         */
        None, Zombie, Tourist, TaxPayer, Rockefeller
    }

    /**
     * Usage profile of the user
     */
    public enum LiUsageProfile
    {
        /**
         * Declaration order is read as the stored profile number, so the constants must keep their
         * positions.
         */
        None, Civilan, Private, Serganet, General
    }

    /**
     * Providing mechanism to check if the user is currently registered into the system,
     * either directly or through Facebook
     *
     * @return if the user is registered
     */
    public static boolean isCurrentUserRegistered()
    {
        // True when the user registered directly or through Facebook. Requires currentUser to be
        // set.
        return (currentUser.UserIsRegistered || (currentUser.UserIsRegisteredFacebook));
    }

}
