/*
 * Robolectric tests of SDK start-up against the harness's RenbedorServer. They cover first-install
 * registration, a second start that reuses the stored user, a start from the application context
 * on an xlarge configuration, single completion callbacks, the close-and-resume lifecycle, and
 * recovery from altered preferences. Results are read from the server's users map, the SDK's
 * shared preferences, cached store files and the harness log.
 */
package renbedor.LiCore;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.VirtualGood.VirtualGood;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.IAP.IAP;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception
    {
        sdk = new SdkHarness();
    }

    @After
    public void tearDown() throws Exception
    {
        sdk.stop();
    }

    private String pref(String key)
    {
        // Valid only after a start has set LiCoreManager.sharedPrefrences.
        return LiCoreManager.sharedPrefrences.getStringValueFromSharedPref(key);
    }

    @Test
    public void newInstallRegistersTheDeviceAndLoadsTheStore()
    {
        sdk.start();

        assertTrue(Renbedor.isInitialized());
        assertTrue(LiCore.isRegistered());
        // Exactly one server user means the device was registered once.
        assertEquals(1, sdk.server.users.size());
        String userId = sdk.server.users.keySet().iterator().next();
        assertEquals(userId, pref(LiRequestConst.getSpRenbedorUserId()));
        assertEquals(userId, Renbedor.getRenbedorUserID());
        assertNotNull(LiCoreManager.sharedPrefrences.getMapValueFromSharedPref(LiRequestConst.getUserProfilePrefs()).get(LiRequestConst.getSpSessionUdid()));
        assertTrue(sdk.heard("iap finished"));
        // The cache folder is named by the application id under the files directory. Non-empty
        // IAP.json and Promotion.json files show that both responses were written to disk.
        File cache = new File(sdk.activity.getFilesDir(), LiConfig.getApplicationId());
        assertTrue(new File(cache, "IAP.json").length() > 0);
        assertTrue(new File(cache, "Promotion.json").length() > 0);
        assertTrue(Renbedor.isRegisterToGCM());
    }

    @Test
    public void secondStartLoadsTheStoredUserWithoutRegisteringAgain() throws Exception
    {
        sdk.start();
        String userId = Renbedor.getRenbedorUserID();
        String deviceId = Renbedor.getDeviceUID();
        // The name is changed only on the server. Seeing "Dana" after the restart therefore proves
        // that the user was fetched from the server, not only from local storage.
        sdk.server.users.get(userId).put("UserName", "Dana");

        sdk.restart();

        // Still one user, so the restart reused the stored id and did not register again.
        assertEquals(1, sdk.server.users.size());
        assertEquals(deviceId, Renbedor.getDeviceUID());
        // Polled because start waits only for "init complete", and the user name can arrive after
        // that.
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return "Dana".equals(Renbedor.getRenbedorUserName());
            }
        });
        assertEquals(userId, Renbedor.getCurrentUser().getUserID());
        assertFalse(Renbedor.isCurrentUserRegistered());
        assertEquals(LiConfig.getApplicationId(), Renbedor.getApplicationID());

        String session = LiCoreManager.mSessionUdid;
        // The overload without the IAP callback, called with no await. The new session id must
        // already be in place when the call returns, and no user is added.
        Renbedor.initializeRenbedor(sdk.activity, SdkHarness.KEY, sdk.initCallback);
        assertNotEquals(session, LiCoreManager.mSessionUdid);
        assertEquals(1, sdk.server.users.size());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletStartsFromTheApplicationContext()
    {
        Renbedor.initializeRenbedor(sdk.activity.getApplicationContext(), SdkHarness.KEY, sdk.initCallback, sdk.iapCallback);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return !LiCore.isProcessing && sdk.heard("init complete");
            }
        });
    }

    @Test
    public void eachStartUpReportsCompletionOnce() throws Exception
    {
        sdk.start();
        // Keeps the current list object. The await below compares by identity, so it waits until
        // the store reload hands back a new list.
        final List<VirtualGood> store = IAP.GetAllVirtualGoods(IAP.GetVirtualGoodKind.ALL);
        IAP.refreshStore();
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return IAP.GetAllVirtualGoods(IAP.GetVirtualGoodKind.ALL) != store;
            }
        });
        // Refreshing the store must not fire the initialize callback a second time.
        assertEquals(1, Collections.frequency(sdk.said, "init complete"));
    }

    @Test
    public void eachStartUpHearsTheStoreLoadedOnce() throws Exception
    {
        sdk.start();
        sdk.restart();
        // restart clears said, so this count covers only the second start.
        assertEquals(1, Collections.frequency(sdk.said, "iap finished"));
    }

    @Test
    public void lifecycleClosesTheDatabaseAndResumeStartsAgain()
    {
        sdk.start();
        // Lifecycle calls in the order an activity receives them. After onDestroy the database
        // writer is closed and the SDK reports that it is not initialized.
        Renbedor.onStart(sdk.activity);
        Renbedor.onPause();
        Renbedor.onStop();
        Renbedor.onDestroy();
        assertFalse(LiCoreManager.datasourceWriter.isOpen());
        assertFalse(Renbedor.isInitialized());

        sdk.said.clear();
        // onResume alone must start the SDK again. start is not used here, so the test waits
        // itself for initialization and the store.
        Renbedor.onResume(sdk.activity);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return Renbedor.isInitialized() && !LiCore.isProcessing && sdk.heard("iap finished");
            }
        });
        assertTrue(LiCoreManager.datasourceWriter.isOpen());
        assertEquals(1, sdk.server.users.size());
    }

    @Test
    public void tamperedPreferencesAreClearedAndStartUpGoesOn() throws Exception
    {
        sdk.start();
        Renbedor.onDestroy();
        // The user id is rewritten in the preferences file behind the SDK's back while it is
        // closed. commit writes synchronously, before the next start reads the file.
        sdk.activity.getSharedPreferences(LiRequestConst.getPrefsName(), 0).edit()
                .putString(LiRequestConst.getSpRenbedorUserId(), "someone-else").commit();
        // Clearing the log means only messages from the second start are searched.
        ShadowLog.clear();

        sdk.start();

        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            warned |= item.msg.contains("User data cleared");
        assertTrue(warned);
        assertTrue(Renbedor.isInitialized());
        // The id written into the file is not accepted, and the server still has one user.
        assertNotEquals("someone-else", Renbedor.getRenbedorUserID());
        assertEquals(1, sdk.server.users.size());
    }
}
