/*
 * Runs the service's startup on a background AsyncTask. It reads configuration, stores locale and
 * tablet flags, opens the local databases, registers or reloads the device, and initializes in-app
 * purchases. initializeLiCore stores the context, key and IAP callback, then starts the task
 * unless a run is already processing. Inside the task the steps run in order on the task's thread,
 * and the registration and IAP steps each report to doWhenFinished, whose second call loads the
 * inventory and may start push registration. The context, flags, user, databases and preferences
 * it uses are static fields inherited from LiCoreManager, and the lifecycle methods reset part of
 * that state.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import renbedor.LiCore.Udid.OpenUDID_manager;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.FaceBook.LiFBmanager;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.LiIAPmanagerInterface;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Singleton that runs the startup sequence. Its state lives in the static fields of LiCoreManager
 * and is shared with Renbedor.
 */
final class LiCore extends LiCoreManager implements IFinishedTherad
{
    private static final String TAG = "LiCore: ";

    /**
     * Background task that does the whole startup sequence in doInBackground and then reports the
     * outcome on the main thread in onPostExecute.
     */
    static class HttpReqAsync extends AsyncTask<Object, Integer, String>
    {

        private HttpReqAsync()
        {
        }

        /**
         * Executes a fresh instance of the task, not this one, so the instance built in startInit
         * only serves to reach this method; doInBackground does not read the single empty-string
         * argument.
         */
        public void httpReqAsync()
        {
            new HttpReqAsync().execute("");

        }

        protected void onPreExecute()
        {

        }

        @Override
        protected String doInBackground(Object... arg)
        {

          isOnline();

            // A configuration failure goes to the init callback, but the steps below still run
            // afterwards, so a failed LoaderAndConfig does not stop database or registration work.
            try{
                manager.LoaderAndConfig();
            }catch(LiErrorHandler e){
               if(LiInitCallBack!=null){
                LiInitCallBack.onFailure(e);
                  }
            }
          
            // Each run of the task makes a new random session id and saves it in the user profile
            // preferences file, so every startup counts as a new session.
            mSessionUdid = UUID.randomUUID().toString();
           
            sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(), mSessionUdid, LiRequestConst.getUserProfilePrefs());
           
            // Thread to load Profiles
            Runnable tLoadProfileMeta = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if (isDevelopmentMode())
                        {
                            LiLogger.LogInfo("LiCore: ", "Start profile loading");
                        }
                        profileLoader = RenbedorProperetiesLoader.getInstance();
                        LoadLocalizedAndIsTablet();
                    }
                    catch (LiErrorHandler failedResponse)
                    {
                        LiLogger.LogWarning("LiCore: ", failedResponse.getMessage());
                    }

                }
            };

            Thread tLoadProfile = new Thread(tLoadProfileMeta);
            // run() executes the runnable directly on the task's thread, so locale and tablet
            // flags are stored before the database is created.
            tLoadProfile.run();

            fbManager = new LiFBmanager();
            // initialize local db
            LiLogger.LogInfo("LiCore: initialize LiCore SqliteDB", "Initialize DB");
            // CreateDB builds both managers, which the two open calls that follow need;
            // dbInitialized is set only after both are open.
            manager.CreateDB();
            manager.openDBWritable();
            manager.openDBreadable();

            dbInitialized = true;
            // Thread to register device
            Runnable tRegDevice = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        createUDIDAndRegister();
                    }
                    catch (LiErrorHandler failedResponse)
                    {
                        LiLogger.LogWarning("LiCore: ", "Device failed registration " + failedResponse.getErrorType() + "; " + failedResponse.getMessage());
                    }

                    // Reached even when registration throws, so the counter in doWhenFinished
                    // still counts this task.
                    manager.doWhenFinished();

                }
            };

            Runnable tLoadIAP = new Runnable()
            {

                public void run()
                {
                    // With IAP disabled this task does no store work but still reports itself
                    // finished below.
                    if (LiCore.isIAPenabled)
                    {
                        try
                        {
                            LiIAPmanagerInterface.InitStore();
                        }
                        catch (LiErrorHandler e)
                        {
                            if(mLiCallbackIAPInitialize!=null){
                                mLiCallbackIAPInitialize.errorReceiver("Failed initializing In app Store", e);
                            }
                        }
                    }

                    manager.doWhenFinished();

                }
            };


            Runnable tgetProfileSettings = new Runnable()
            {

                public void run()
                {
                    GetProfileSettings();

                }
            };

            Thread loadProfileSettings = new Thread(tgetProfileSettings);
            // Profile settings are fetched on this same thread, after the profile loader has run
            // and before registration starts.
            loadProfileSettings.run();


            try
            {
                if (tLoadProfile.isAlive())
                {
                    tLoadProfile.join();
                }

                // Both runnables are run directly, so registration returns before the IAP step
                // starts, and the IAP step's doWhenFinished call is the second one that triggers
                // the follow-up work.
                Thread regThread = new Thread(tRegDevice);
                Thread iapThread = new Thread(tLoadIAP);
                regThread.run();
                iapThread.run();



            }
            catch (InterruptedException e)
            {

                LiLogger.LogWarning("LiCore: ", "Error InterruptedException " + e.getMessage());
            }

            return "";
        }

        /**
         * Runs on the main thread after doInBackground returns. The completion callback fires only
         * when a registration path has set isRegistered. Clearing isProcessing lets a later
         * initializeLiCore start a new run, and with IAP on the promotion and IAP caches are
         * refreshed.
         */
        protected void onPostExecute(String result)
        {
            if (isRegistered && LiInitCallBack != null)
            {
                LiInitCallBack.onCompleteInitialize();
            }

            isProcessing = false;
            if (isIAPenabled)
            {
                LiFileCacher.CahcePromotion(true);
                LiFileCacher.CahceIAP(true);
            }
        }
    }

    /**
     * Shared instance; getLiCore creates it on first use and onDestroy clears it.
     */
    public static LiCore manager = null;

    /**
     * Filled by the profile-loading step in doInBackground.
     */
    static RenbedorProperetiesLoader profileLoader = null;

    /**
     * Stores the user only once the singleton exists; before that it returns false and does not
     * keep the user.
     */
    public static boolean setCurrentUser(User incomingUser)
    {
        if (manager != null)
        {
            currentUser = incomingUser;
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Counts calls to doWhenFinished on this instance; a new instance created after onDestroy
     * starts again at zero.
     */
    private int counterFinishedTThreadTasks = 0;

    public LiCore()
    {
        if (cont == null)
        {
            return;
        }
    }

    public static Context getContext()
    {
        return cont;
    }

    /**
     * @return the single LiCore instance, created on first use
     */
    protected static LiCore getLiCore()
    {
        // Creates the instance without locking; the first caller wins and later calls return the
        // same object until onDestroy clears it.
        if (manager == null)
        {
            manager = new LiCore();
            LiLogger.Log("INITIALIZE", "************************         Created LiCore        ************************");
        }
        return manager;
    }

    /**
     * True until preferences record a completed registration; while it is true, doWhenFinished
     * skips loading the inventory.
     */
    static boolean FirstRegister = true;

    /**
     * The context is stored before getLiCore so the later steps can use it. A failed signature
     * check on the preferences only logs a warning here. The IAP manager is created before the
     * task starts because the task's IAP step uses it through InitStore. If a run is in progress,
     * the new key and callback are stored but no second task starts.
     */
    protected static void initializeLiCore(Context ctx, String renbedorApplicationKey, LiCallbackIAPInitialize Callback) throws LiErrorHandler
    {
        cont = ctx;

        manager = LiCore.getLiCore();

        RENBEDOR_APPLICATION_KEY = renbedorApplicationKey;

        mLiCallbackIAPInitialize = Callback;

        if (sharedPrefrences.verifySignSharedPref(LiRequestConst.getPrefsName())!=true){
             LiLogger.LogWarning(TAG + " initializeLiCore", " files tempared, User data cleared");
        }

        // FirstRegister is the inverse of the stored not-first-registration flag.
        FirstRegister = !sharedPrefrences.getBoolValueFromSharedPref(LiRequestConst.isNotFirstRegistration());


        // Strict mode is turned on for API level 8 and above; lower levels only log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            LiUtility.turnOnStrictMode();
            Log.d(TAG, "Strict Mode On" );
        }
        else
        {
            Log.d(TAG, "Strict Mode Off");
        }


        // Create the in app purchase manager
        if (isIAPenabled)
        {
            LiIAPmanagerInterface.CreateInstance();
        }

        if (!isProcessing)
        {
            startInit();
        }
    }

    /**
     * Load and configure Renbedor Framework
     *
     * @throws LiErrorHandler
     */
    protected void LoaderAndConfig() throws LiErrorHandler
    {

        LiLogger.LogDebug(TAG+" LoaderAndConfig", "LOADING CONFIGURATION FILE");

        // Warns when the SDK version is below 2.0 or the framework version is above 2.0; both
        // checks only log and then continue.
        if (2.0 > LiConfig.getSDKVersion())
            LiLogger.LogWarning("LiCore: Warning", "SDK Version is not updated");

        if (LiConfig.getFrameworkVersion() > 2.0)
            LiLogger.LogWarning("LiCore: Warning", "Framework is not updated");

        // RENBEDOR_DEBUG is set here only when the config enables it; the else branch leaves its
        // current value unchanged.
        if (LiConfig.isEnableRenbedorDebug())
        {
            RENBEDOR_DEBUG = true;
            LiLogger.LogDebug(TAG+" Renbedor Debug", "Debug mode: ON ");
        }
        else
            LiLogger.Log("LiCore: Renbedor Debug", "Debug mode: OFF ");

        Class[] cArgs = new Class[0];
        Object[] arg = new Object[0];
        try
        {
            // Reads the static DevelopmentMode field by reflection: setAccessible allows reading a
            // non-public field, and getBoolean(null) works because the field is static. If the
            // class or field is missing, the exception is swallowed and development mode keeps its
            // earlier value.
            Class<?> cls = Class.forName("com.renbedor.RenbedorManager.LiConfig");
            Field field = cls.getDeclaredField("DevelopmentMode");

            field.setAccessible(true);
            setDevelopmentMode(field.getBoolean(null));

            Method m = cls.getDeclaredMethod("isDevelopmentMode", cArgs);
            m.invoke(cls, arg);
        } catch(NoSuchFieldException | ClassNotFoundException | IllegalArgumentException | IllegalAccessException ignored){
            //Intentionally left empty
        }
        catch (NoSuchMethodException e){
            e.printStackTrace();
        }catch(InvocationTargetException e){
            e.printStackTrace();
        }
        LiLogger.LogDebug("Renbedor Development Mode", Boolean.toString(isDevelopmentMode()));
        LiLogger.LogDebug(TAG+"INITIALIZE", "REGISTRATING DEVICE");


        // The geo manager starts only when location is enabled in the config. A missing location
        // permission is logged and ignored, but any other geo error propagates out of
        // LoaderAndConfig; in doInBackground it reaches the init failure callback.
        if (LiConfig.isEnableLocationService())
        {

            LiLogger.LogInfo(TAG+"INITIALIZE", "************************      STARTING LOCATION      ************************");
            try
            {
                new LiGeoManager(null);
            }
            catch (LiErrorHandler error)
            {

                if (error.getErrorType() != LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION){
                    throw error;
                     }
                else
                {
                    LiLogger.LogWarning("LiCore: GeoManager", "Geo Manager Not Started");
                }

            }

        }
        else
        {
            LiLogger.LogInfo(TAG+"INITIALIZE", "Location Services not available");
        }

        LiLogger.LogInfo(TAG+" INITIALIZE", "************************      STARTING SERVICE      ************************");
        // Internet is marked allowed only when the permission is granted; otherwise the flag keeps
        // its previous value.
        if (cont.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
        {
            setAllowInternetConnection(true);
        }
    }

    /**
     * @return the current user id, or an empty string when there is no current user
     */
    protected String getRenbedorUserID()
    {
        if (currentUser != null)
            return currentUser.getUserID();
        return "";
    }

    /**
     * @param renbedorUserID
     */
    protected void setRenbedorUserID(String renbedorUserID)
    {
        if (currentUser != null)
        {
            currentUser.UserID = renbedorUserID;
        }
    }

    /**
     * @param renbedorUserName
     */
    protected void setRenbedorUserName(String renbedorUserName)
    {
        // The name is assigned before the context check, so the warning about missing
        // initialization is only logged and does not undo the assignment.
        if (currentUser != null)
        {
            currentUser.UserName = renbedorUserName;
        }
        if (cont == null)
        {
            LiLogger.LogWarning("LiCore: Renbedor service wasn't initialized", "use: Renbedor.initializeRenbedor(context, key, callback)");
            return;
        }
    }

    /**
     * Marks processing before launching the task, so a later initializeLiCore sees isProcessing
     * and does not start a second run.
     */
    public static void startInit() throws LiErrorHandler
    {
        isProcessing = true;
        LiLogger.LogDebug(TAG,"Start Init");
        new HttpReqAsync().httpReqAsync();
    }

    /*
     * Called by each startup task; continues once both have finished.
     */
    public synchronized void doWhenFinished()
    {
        // Synchronized because both startup tasks call it. Only the call that brings the counter
        // to exactly two runs the body; later calls increment past two and do nothing.
        counterFinishedTThreadTasks++;
        if (counterFinishedTThreadTasks == 2)
        {

            if (isIAPenabled)
            {
                LiLogger.Log(TAG, "load VG Inventory");
                try
                {
                    // Inventory is fetched only on devices that had registered before this start.
                    if(!FirstRegister)
                    LiIAPmanagerInterface.GetCurrentUserInventory();
                }
                catch (LiErrorHandler e)
                {
                    LiLogger.Log(TAG, e.getMessage());
                }
            }


            // The push token is read from shared preferences. GCM registration runs only when push
            // is enabled in the config and no token is stored, and run() executes it on the
            // calling thread.
            C2DM_ID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getDeviceToken());
            if (LiConfig.isEnablePush() && C2DM_ID == null)
            {
                Thread C2DM = new Thread(new Runnable()
                {

                    public void run()
                    {
                        LiLogger.LogInfo("LiCore: ","registerToGCM");
                        Renbedor.registerToGCM();
                    }
                });
                C2DM.run();
            }
            else
            {
                LiLogger.LogInfo("LiCore: ","not Running register To GCM");

            }

        }

    }

    /**
     * Chooses between registering a new device and reloading a known one. For example, a stored
     * udid whose registered flag is true takes the else branch: it loads that user id and marks
     * the service registered and initialized. A missing udid or a false flag takes the
     * registration branch.
     */
    static void createUDIDAndRegister() throws LiErrorHandler
    {

        String  udid = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpUniqueDeviceId());
        didregister = sharedPrefrences.getBoolValueFromSharedPref(LiRequestConst.getSpDeviceDidRegistered());
        CheckFirstSessionOfADay();
        if (udid == null || !didregister)
        {
            // In an emulator a random UUID becomes the device id and registration runs at once. On
            // a device, OpenUDID_manager.sync delivers the id to the callback, which stores it and
            // registers.
            if (inEmulator)
            {
                deviceUID = udid = UUID.randomUUID().toString();
                sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpUniqueDeviceId(),udid);
                RegisterNewUdid(udid);

            }
            else
            {
                OpenUDID_manager.sync(cont, new OpenUDID_manager.RenbedorUdid()
                {

                    public void onReceivedUDID(String uuid)
                    {
                        deviceUID = uuid;
                       sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpUniqueDeviceId(),uuid);
                        // Register the device with the received udid
                        RegisterNewUdid(uuid);
                    }
                });
            }
        }
        else
        {
            lodaing = true;
            String userID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpRenbedorUserId());

            LiLogger.LogDebug(TAG+"createUDIDAndRegister - Users ID", userID);
            LiObjRequest.loadCurrentUser(userID);

            isRegistered = true;
            deviceUID = udid;
            isInitialized = true;
        }

    }

    /**
     * @param udid
     */
    private static synchronized void RegisterNewUdid(String udid)
    {
        // Both callers assign deviceUID before calling, so the udid parameter and deviceUID hold
        // the same value. The method is static synchronized, so calls serialize on the class lock,
        // and isRegistered is cleared before RegisterDevice runs.
        if (isOnline && deviceUID != null)
        {
            try
            {
                LiLogger.LogDebug(TAG,"Registrating Device with UDID " + udid);
                isRegistered = false;
                RegisterDevice(false,true);

            }
            catch (LiErrorHandler failedResponse)
            {
                LiLogger.LogWarning(TAG,"Device couldn't be registered; " + failedResponse.getMessage());
            }
        }
        else
        {
            LiLogger.LogWarning(TAG,"Can't Register Device, Please retry udid " + deviceUID);
        }

    }

    protected static void onPause()
    {
        Log.w(TAG, "Renbedor Paused");
    }

    public static void onStop()
    {
        Log.w(TAG, "Renbedor Stopped");

    }

    protected static void onDestroy()
    {
        Log.w(TAG, "Renbedor Destroy");
        // Each database is closed only when it exists and is open. Clearing manager makes the next
        // getLiCore build a new instance with its finish counter at zero, and clearing
        // isProcessing lets a later initialization start the task again.
        if(datasourceWriter!=null) {
            if (datasourceWriter.isOpen())
                datasourceWriter.close();
        }
        if(datasourceReader!=null) {
            if (datasourceReader.isOpen())
                datasourceReader.close();
        }
       
        isProcessing = false;
        isInitialized = false;
        
        manager = null;
       
    }

    protected static void onStart(Context ctx)
    {
        Log.w(TAG, "Renbedor Start");
    }

    protected static void onResume(Context ctx)
    {
        Log.w(TAG, "Renbedor Resumed");

        // Starts initialization again with the stored application key and callbacks.
        if (!isRenbedorServiceInitialized())
        {
            Renbedor.initializeRenbedor(ctx, RENBEDOR_APPLICATION_KEY, LiInitCallBack, mLiCallbackIAPInitialize);
        }

    }

    static void LoadLocalizedAndIsTablet()
    {

        // Stores the language code of the current locale, for example "en" for English.
        localized = cont.getResources().getConfiguration().locale.getLanguage();

        setDeviceSize();
        // A device counts as a tablet only with an xlarge screen at a listed density and no phone
        // radio; an xlarge device with a phone radio is stored as not a tablet.
        if (isTabletDevice() && hasNoPhoneRadio())
        {
            isTablet = true;

        }
        else
        {
            isTablet = false;
        }

        // Both values go to shared preferences in one map write; on a JSON error only a log is
        // written, and the static fields keep the new values even though preferences were not
        // updated.
        LiJSONObject mapValueToStore = new LiJSONObject();
        try
        {
            mapValueToStore.put(LiRequestConst.getSpIsTablet(),isTablet);
            mapValueToStore.put(LiRequestConst.getSpLocalizedLang(),localized);
            sharedPrefrences.putMapValueToSharedPref(mapValueToStore);
        }
        catch (LiJSONException e)
        {
            LiLogger.LogError(TAG+" createUDIDAndRegister","Failed puting map the shared prefrences");
        }
    }

    public static boolean hasNoPhoneRadio()
    {
        final TelephonyManager tm = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE means the device has no voice radio, so it returns true.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return true;

        return false;
    }

    /**
     * determines if device is a tablet or smart phone
     *
     * @return boolean
     */

    public static boolean isTabletDevice()
    {
        // On an xlarge screen the display metrics are read through the window service of cont.
        boolean device_large = ((cont.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        // Only xlarge screens are examined further; any other screen size returns false without
        // reading display metrics.
        if (device_large)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) cont.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

            // Accepts medium, high and extra-high densities; any other density returns false even
            // on an xlarge screen.
            if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * @param deviceUID the deviceUID to set
     */
    protected void setDeviceUID(String deviceUID)
    {
        LiCoreManager.deviceUID = deviceUID;
    }

    /**
     * @return the isDevelopmentMode
     */
    public static boolean isDevelopmentMode()
    {
        return isDevelopmentMode;
    }

    /**
     * @param isDevelopmentModeFlag the isDevelopmentMode to set
     */
    protected static void setDevelopmentMode(boolean isDevelopmentModeFlag)
    {
        isDevelopmentMode = isDevelopmentModeFlag;
    }

    /**
     * @return the Renbedor context
     */
    protected static Context getRenbedorContext()
    {
        return cont;
    }

    /**
     * @return true if Renbedor service is initialized
     */
    public static boolean isRenbedorServiceInitialized()
    {
        return isInitialized;
    }

    /**
     * @return true if internet connection is allowed
     */
    public static boolean isAllowInternetConnection()
    {
        return allowInternetConnection;
    }

    /**
     * @param allowFlag the allowInternetConnection to set
     */
    protected static void setAllowInternetConnection(boolean allowFlag)
    {
        allowInternetConnection = allowFlag;
    }

    /**
     * @return the isRegistered
     */
    public static boolean isRegistered()
    {
        return isRegistered;
    }

    /**
     * @param registered the isRegistered to set
     */
    protected static void setRegistered(boolean registered)
    {
        isRegistered = registered;
    }

    /**
     * Both managers are created on the stored context. The writer is closed right after creation
     * and opened again by openDBWritable, which doInBackground calls next.
     */
    public void CreateDB(){
        datasourceReader = new LiCoreDBmanager(cont);
        datasourceWriter = new LiCoreDBmanager(cont);
        datasourceWriter.close();
    }

    public void openDBWritable(){
       datasourceWriter.openWritable();
    }

    public void openDBreadable(){
        datasourceReader.openReadable();
    }

    /**
     * Closes whichever manager is passed in, which need not be one of the two held in the shared
     * fields.
     */
    public void CloseDBReader(LiCoreDBmanager db){
       db.close();
    }
}
