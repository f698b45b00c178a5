/*
 * Tests the user profile, spend tracking, event queueing, push registration and activity-result
 * forwarding, each against the harness server. The server gives new users spend profile 2 and
 * usage profile 3, and the tests expect these to read back as Tourist and Serganet both at
 * registration and from the saved profile after a restart. Purchases go through the shadow
 * activity and the billing service's result for the started intent. Events and push-token changes
 * made offline must reach the server once connectivity returns.
 */
package renbedor.LiCore;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.InAppBillingService;
import com.facebook.CallbackManager;
import com.renbedor.VirtualCurrency.VirtualCurrency;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.kit.FaceBook.LiFBmanager;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.IAP;
import renbedor.server.RenbedorServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilePushTest
{
    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception
    {
        sdk = new SdkHarness();
        sdk.server.newUserProfile.put("ProfileDataSpendProfile", 2).put("ProfileDataUseProfile", 3);
        sdk.start();
    }

    @After
    public void tearDown() throws Exception
    {
        sdk.stop();
    }

    private void assertTouristSerganet()
    {
        assertEquals(Renbedor.LiSpendProfile.Tourist, Renbedor.getUserSpendProfile());
        assertEquals(Renbedor.LiUsageProfile.Serganet, Renbedor.getUserUsageProfile());
    }

    @Test
    public void profilesComeFromTheServerAtRegistrationThenFromTheSavedProfile() throws Exception
    {
        assertTouristSerganet();
        // Clearing the in-memory profile makes the restart read the locally saved profile.
        LiCoreManager.userProfileData = null;
        sdk.restart();
        assertTouristSerganet();
    }

    /**
     * The purchase must start. The intent the activity started is answered by the billing service,
     * and that result is passed to IAP.onActivityResult with its own request code. The helper then
     * waits until the success callback reports the currency ID.
     */
    private void buy(final String id)
    {
        assertTrue(IAP.BuyVirtualCurrency(sdk.activity, IAP.GetVirtualCurrencyById(id), new LiCallbackIAPPurchase()
        {
            public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualCurrency currency)
            {
                sdk.say(currency.VirtualCurrencyID);
            }

            public void onActionFailed(IAP.LiIapAction action, VirtualCurrency currency, LiErrorHandler error)
            {
            }
        }));
        ShadowActivity.IntentForResult screen = shadowOf(sdk.activity).getNextStartedActivityForResult();
        Instrumentation.ActivityResult result = InAppBillingService.purchaseScreenResult(screen.intent);
        IAP.onActivityResult(screen.requestCode, result.getResultCode(), result.getResultData());
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return sdk.heard(id);
            }
        });
    }

    @Test
    public void acceptedPlayPurchasesUpdateTheSpendProfile() throws Exception
    {
        InAppBillingService.setPaid(true);
        buy("coins100");
        buy("coins500");
        ProfileData saved = LiCoreManager.LoadUserProfileLocaly();
        // Worked numbers: two purchases with max 3.99 and total 4.98 imply prices 0.99 and 3.99.
        // The average is 4.98 / 2 = 2.49.
        assertEquals(2, saved.ProfileDataSpendCount);
        assertEquals(3.99, saved.ProfileDataSpendMax, 1e-4);
        assertEquals(4.98, saved.ProfileDataSpendTotal, 1e-4);
        assertEquals(2.49, saved.ProfileDataSpendAvg, 1e-4);
        assertEquals("coins500", saved.ProfileDataLastPurchasedVC);
        JSONObject server = sdk.server.profiles.get(Renbedor.getRenbedorUserID());
        assertEquals(2, server.getInt("ProfileDataSpendCount"));
        assertEquals(2.49, server.getDouble("ProfileDataSpendAvg"), 1e-4);
        assertEquals("coins500", server.getString("ProfileDataLastPurchasedVC"));
        // Nothing may remain queued, so the profile update reached the server.
        assertEquals(0, LiCoreManager.datasourceReader.countunSentAction(false, null));
    }

    private void connectivity(boolean up)
    {
        sdk.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
        SdkHarness.idle();
    }

    private static JSONArray keptEvents()
    {
        return LiCoreManager.datasourceReader.getRows("Events", null, null);
    }

    private String events(JSONArray list) throws Exception
    {
        // Builds one token per event, the event name followed by its currency value and a space,
        // after checking each event carries the current session and user ID.
        String s = "";
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject e = list.getJSONObject(i);
            assertEquals(LiCoreManager.mSessionUdid, e.getString("sessionID"));
            assertEquals(Renbedor.getRenbedorUserID(), e.getString("userID"));
            s += e.getString("event") + e.getInt("currency") + " ";
        }
        return s;
    }

    @Test
    public void eventsAreKeptAndSentOnReturnToOnline() throws Exception
    {
        connectivity(false);
        IAP.GiveVirtualCurrency(5, IAP.LiCurrency.MainCurrency, null);
        IAP.UseVirtualCurrency(5, IAP.LiCurrency.MainCurrency, null);
        // Giving and then using 5 while offline must keep three events in this exact order, with
        // these currency values.
        String kept = "VIRTUAL_CURRENCY_GIVEN0 BALANCE_ZERO1 VIRTUAL_CURRENCY_USED0 ";
        assertEquals(kept, events(keptEvents()));
        connectivity(true);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return keptEvents().length() == 0;
            }
        });
        // The server must receive the same sequence once the device is back online.
        assertEquals(kept, events(new JSONArray(sdk.server.events)));
    }

    @Test
    public void eventsStayQueuedWhenSendingFails() throws Exception
    {
        IAP.GiveVirtualCurrency(5, IAP.LiCurrency.MainCurrency, null);
        // With the server stopped, the online broadcast's send fails. The await waits until the
        // event row has a null requestID again, so it can be sent later.
        sdk.server.stop();
        connectivity(true);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return keptEvents().optJSONObject(0).isNull("requestID");
            }
        });
        // A new server, with the property pointed at its URL, receives the retried event on the
        // next online broadcast.
        sdk.server = new RenbedorServer(0);
        System.setProperty("renbedor.server", sdk.server.url());
        connectivity(true);
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return keptEvents().length() == 0;
            }
        });
        assertEquals("VIRTUAL_CURRENCY_GIVEN0 ", events(new JSONArray(sdk.server.events)));
    }

    private String token()
    {
        return LiCoreManager.sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getDeviceToken());
    }

    /**
     * An empty stored token means unregistered. The await waits until the server's device record
     * holds the same token, which is empty after unregistering. isRegisterToGCM must agree, while
     * LiCore.isRegistered stays true in both states.
     */
    private void assertPush(boolean registered) throws Exception
    {
        assertEquals(registered, !token().isEmpty());
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds() throws Exception
            {
                return token().equals(sdk.server.devices.get(Renbedor.getDeviceUID()).getString("DeviceToken"));
            }
        });
        assertEquals(registered, Renbedor.isRegisterToGCM());
        assertTrue(LiCore.isRegistered());
    }

    @Test
    public void startUpRegistersForPush() throws Exception
    {
        assertPush(true);
    }

    @Test
    public void unregisterClearsTheTokenAndRegisterSendsANewOne() throws Exception
    {
        String first = token();
        Renbedor.unRegisterFromGCM();
        assertPush(false);
        Renbedor.registerToGCM();
        assertPush(true);
        // Registering again must produce a token different from the first.
        assertNotEquals(first, token());
        // Unregistering offline queues one User action. Going online must deliver the cleared
        // token.
        connectivity(false);
        Renbedor.unRegisterFromGCM();
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return LiCoreManager.datasourceReader.countunSentAction(true, "User") == 1;
            }
        });
        connectivity(true);
        assertPush(false);
    }

    @Test
    public void newTokenIsSentOffTheCallersThread() throws Exception
    {
        // Sending a new token must return to the caller before the server answers.
        assertTrue(sdk.returnsBeforeItsRequestIsAnswered(new Runnable()
        {
            public void run()
            {
                LiCoreManager.SaveRegistrationIdAndSend("tok-3");
            }
        }));
    }

    @Test
    public void activityResultReachesFacebook()
    {
        Intent data = new Intent();
        // The request code, result code and the same Intent instance must arrive unchanged at the
        // Facebook callback manager.
        Renbedor.onActivityResult(64206, Activity.RESULT_OK, data);
        CallbackManager fb = LiFBmanager.callbackManager;
        assertEquals(64206, fb.lastRequestCode);
        assertEquals(Activity.RESULT_OK, fb.lastResultCode);
        assertSame(data, fb.lastData);
    }
}
