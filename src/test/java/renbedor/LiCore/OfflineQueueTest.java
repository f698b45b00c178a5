/*
 * Tests the SDK's request queue against the harness server. Writes made offline go into the
 * Actions, IapAction and Events tables and are sent once a connectivity broadcast reports the
 * device online. Conflicts reach the registered action observer, and failures reach onFailure with
 * their error type. net broadcasts the connectivity change and drains the looper. server sets the
 * system property the SDK reads as its server address. req attaches cb, which appends to told.
 */
package renbedor.LiCore;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiRequestConst.RequestAction;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest
{
    /**
     * MAIN is the server's field for the user's main-currency balance. DEAD is port 1 on loopback,
     * used where a connection should fail.
     */
    static final String MAIN = "UserMainCurrencyBalance", DEAD = "http://127.0.0.1:1/";
    SdkHarness sdk;
    String id;
    /**
     * Shared by cb and the conflict observer. Tests assert the exact order of its entries.
     */
    final List<Object> told = new ArrayList<Object>();
    final LiRequestConst.RequestCallback cb = new LiRequestConst.RequestCallback()
    {
        public void onFailure(LiErrorHandler e)
        {
            told.add(e.getErrorType());
        }
    };

    @Before
    public void setUp() throws Exception
    {
        sdk = new SdkHarness();
        sdk.start();
        id = Renbedor.getRenbedorUserID();
    }

    @After
    public void tearDown() throws Exception
    {
        sdk.stop();
    }

    void net(boolean on)
    {
        // EXTRA_NO_CONNECTIVITY is the inverse of on. Idling makes the receiver run before net
        // returns.
        sdk.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        SdkHarness.idle();
    }

    static void server(String url)
    {
        System.setProperty("renbedor.server", url);
    }

    LiObjRequest req(RequestAction a, String cls, String rec)
    {
        LiObjRequest r = new LiObjRequest();
        r.setAction(a);
        r.setClassName(cls);
        r.setRecordID(rec);
        r.setCallback(cb);
        return r;
    }

    LiObjRequest upload() throws Exception
    {
        // A real two-byte file, so the server can be checked for the same bytes under the key
        // "User/<id>/avatar".
        File f = new File(sdk.activity.getFilesDir(), "a.png");
        Files.write(f.toPath(), new byte[]{7, 8});
        LiObjRequest r = req(RequestAction.UPLOAD_FILE, "User", id);
        r.setFilePath(f.getPath());
        r.setFileFieldName("avatar");
        return r;
    }

    LiObjRequest level(String rec, int n)
    {
        LiObjRequest r = req(RequestAction.UPDATE_PROFILE, "ProfileData", rec);
        r.addParametersArrayValue("Level", n);
        return r;
    }

    int rows(String table)
    {
        return LiCoreManager.datasourceReader.getRows(table, null, null).length();
    }

    int queued()
    {
        return LiCoreManager.datasourceReader.countunSentAction(false, null);
    }

    int balance() throws Exception
    {
        return sdk.server.users.get(id).getInt(MAIN);
    }

    @Test
    public void settingsAndFileUploadReachTheServer() throws Exception
    {
        // The welcome message fetched at startup must already be in shared preferences.
        assertEquals("Welcome", LiCoreManager.sharedPrefrences.getMapValueFromSharedPref(LiRequestConst.getProfileSettingsPrefs()).get("WelcomeMessage"));
        assertEquals(LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL, upload().startSync().LiRespType);
        assertArrayEquals(new byte[]{7, 8}, sdk.server.files.get("User/" + id + "/avatar"));
    }

    @Test
    public void writesMadeOfflineAreSentWhenBackOnline() throws Exception
    {
        net(false);
        assertFalse(LiCoreManager.isOnline);
        level(id, 3).startSync();
        LiCoreManager.SaveRegistrationIdAndSend("tok-2");
        upload().startSync();
        IAP.GiveVirtualCurrency(7, IAP.LiCurrency.MainCurrency);
        // Waits for background work to settle: one unclaimed IapAction row (no requestID) and the
        // upload queued as a User file action.
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return LiCoreManager.datasourceReader.getRows("IapAction", "requestID IS NULL", null).length() == 1
                        && LiCoreManager.datasourceReader.countunSentAction(true, "User") == 1;
            }
        });
        net(false);
        // Still offline, the test expects exactly one unsent non-file action, a zero server
        // balance, and no files or events on the server.
        assertEquals(1, queued());
        assertEquals(1, LiCoreManager.datasourceReader.countunSentAction(true, "User"));
        assertEquals(0, balance());
        assertTrue(sdk.server.files.isEmpty() && sdk.server.events.isEmpty());

        // Back online, every queued item must arrive: balance 7, one file, one event, and all
        // three tables empty. The profile Level 3 and device token tok-2 must also land.
        net(true);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds() throws Exception
            {
                return balance() == 7 && sdk.server.files.size() == 1 && sdk.server.events.size() == 1
                        && rows("Actions") + rows("IapAction") + rows("Events") == 0;
            }
        });
        assertEquals(3, sdk.server.profiles.get(id).getInt("Level"));
        assertEquals("tok-2", sdk.server.devices.get(Renbedor.getDeviceUID()).getString("DeviceToken"));
    }

    @Test
    public void returnToOnlineSendsOffTheReceiversThread() throws Exception
    {
        net(false);
        level(id, 4).startSync();
        // The harness checks that the online broadcast returns before the server answers, so the
        // queue must be flushed off the receiver's thread.
        assertTrue(sdk.returnsBeforeItsRequestIsAnswered(new Runnable()
        {
            public void run()
            {
                net(true);
            }
        }));
    }

    @Test
    public void conflictingIapActionTellsTheObserverWhatTheServerHolds() throws Exception
    {
        Renbedor.registerActionObserver(new LiCallback.LiCallbackConflict()
        {
            public void onConflict(RequestAction action, LiJSONObject data)
            {
                told.add(action);
                told.add(data.optInt(MAIN));
            }
        });
        IAP.GiveVirtualCurrency(10, IAP.LiCurrency.MainCurrency);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds() throws Exception
            {
                return balance() == 10;
            }
        });
        // The server balance is changed to 3 behind the client. Spending 5 then triggers a
        // conflict, and the observer must receive DO_IAP_ACTION and the server's 3. The IapAction
        // row is removed and the server keeps 3.
        sdk.server.users.get(id).put(MAIN, 3);
        IAP.UseVirtualCurrency(5, IAP.LiCurrency.MainCurrency);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return told.size() == 2 && rows("IapAction") == 0;
            }
        });
        assertEquals(Arrays.asList(RequestAction.DO_IAP_ACTION, 3), told);
        assertEquals(3, balance());
    }

    @Test
    public void serverErrorAndFailedConnectionReachOnFailure() throws Exception
    {
        // A GET_USER for the unknown record "nobody" must fail with INPUT_VALUES_ERROR. A request
        // to DEAD then fails with COMMUNICATION_ERROR. Each await fixes the order in told.
        req(RequestAction.GET_USER, "User", "nobody").startASync();
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return told.size() == 1;
            }
        });
        server(DEAD);
        req(RequestAction.GET_STORE, "GET_STORE", null).startASync();
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return told.size() == 2;
            }
        });
        assertEquals(Arrays.asList(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR), told);
    }

    @Test
    public void queuedWritesWaitForInitAndAReachableServerAndRefusedOnesLeave() throws Exception
    {
        net(false);
        level(id, 1).startSync();
        // After onDestroy, an online broadcast must not send the queued write, because the SDK is
        // not initialised.
        Renbedor.onDestroy();
        net(true);
        sdk.start();
        server(DEAD);
        // Cleared so the await only sees the returnToOnline log from the broadcast below. That
        // attempt targets DEAD, so the row must still be queued.
        ShadowLog.clear();
        net(true);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return !ShadowLog.getLogsForTag("LiCoreManager returnToOnline").isEmpty();
            }
        });
        assertEquals(1, queued());
        server(sdk.server.url());
        net(true);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds() throws Exception
            {
                return queued() == 0 && sdk.server.profiles.get(id).optInt("Level") == 1;
            }
        });

        // A write for the unknown record "nobody" is refused by the server. The test expects its
        // row to leave Actions rather than stay queued.
        net(false);
        level("nobody", 2).startSync();
        net(true);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return rows("Actions") == 0;
            }
        });
    }
}
