/*
 * Robolectric tests of buying virtual currency through the billing stub's purchase screen and
 * crediting it on the RenbedorServer. setUp starts the SDK, looks up "coins100", and installs a
 * purchase callback that writes "bought <id>" or "failed <error type>" to the harness log. buy
 * asks the SDK to open the purchase screen, takes the started Intent from the shadow activity and
 * asks the stub for that screen's result. If asked, buy then delivers the result through
 * IAP.onActivityResult. awaitCredit waits until the purchase is consumed and the balance is 100 on
 * both the server and the client.
 */
package renbedor.kit.IAP;

import android.app.Activity;
import android.app.Instrumentation;

import com.android.vending.billing.InAppBillingService;
import com.renbedor.VirtualCurrency.VirtualCurrency;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.SdkHarness;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.billing.Utils.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    private SdkHarness sdk;
    private LiCallbackIAPPurchase callback;
    private VirtualCurrency coins;

    @Before
    public void setUp() throws Exception
    {
        sdk = new SdkHarness();
        sdk.start();
        coins = IAP.GetVirtualCurrencyById("coins100");
        callback = new LiCallbackIAPPurchase()
        {
            public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualCurrency currency)
            {
                sdk.say("bought " + currency.VirtualCurrencyID);
            }

            public void onActionFailed(IAP.LiIapAction action, VirtualCurrency currency, LiErrorHandler error)
            {
                sdk.say("failed " + error.getErrorType());
            }
        };
    }

    @After
    public void tearDown() throws Exception
    {
        sdk.stop();
    }

    private Instrumentation.ActivityResult buy(boolean deliver)
    {
        // The screen is opened with startActivityForResult, so its Intent and request code can be
        // read back from the shadow activity.
        assertTrue(IAP.BuyVirtualCurrency(sdk.activity, coins, callback));
        ShadowActivity.IntentForResult screen = shadowOf(sdk.activity).getNextStartedActivityForResult();
        // While setPaid(true) has not been called, this is RESULT_CANCELED with null data.
        Instrumentation.ActivityResult result = InAppBillingService.purchaseScreenResult(screen.intent);
        // With deliver false, the purchase stays owned by the stub and the SDK never sees the
        // result.
        if (deliver)
            IAP.onActivityResult(screen.requestCode, result.getResultCode(), result.getResultData());
        return result;
    }

    private void awaitCredit(final String line)
    {
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds() throws Exception
            {
                // The new user starts at 0 and coins100 credits 100. A second credit would give
                // 200, so this check also proves the purchase was credited only once.
                return sdk.heard(line) && InAppBillingService.getPurchases().isEmpty()
                        && sdk.server.users.get(Renbedor.getRenbedorUserID()).getInt("UserMainCurrencyBalance") == 100
                        && IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency) == 100;
            }
        });
    }

    @Test
    public void unpaidFailsPaidIsVerifiedAndCreditedOnce() throws Exception
    {
        // The harness reset the stub to unpaid, so this first purchase is cancelled. idle delivers
        // the failure callback.
        buy(true);
        SdkHarness.idle();
        assertTrue(sdk.heard("failed PURCHASE_FAILED"));
        InAppBillingService.setPaid(true);
        // Keeps the purchase JSON so it can be sent again below.
        String order = buy(true).getResultData().getStringExtra("INAPP_PURCHASE_DATA");
        awaitCredit("bought coins100");
        try
        {
            // Sends the same order again, bypassing the purchase screen. The server must refuse
            // it, and the second awaitCredit confirms the balance stayed at 100.
            LiIapDoActions.PurchaseVirtualCurrency(coins, order, "", "again", 0);
            fail();
        }
        catch (LiErrorHandler e)
        {
            assertEquals(LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED, e.getErrorType());
        }
        awaitCredit("bought coins100");
    }

    @Test
    public void offlinePurchaseIsRefused()
    {
        LiCoreManager.isOnline = false;
        // Refused before any screen opens. The failure callback has already run when the call
        // returns, with no idle needed.
        assertFalse(IAP.BuyVirtualCurrency(sdk.activity, coins, callback));
        assertTrue(sdk.heard("failed COMMUNICATION_ERROR"));
        assertNull(shadowOf(sdk.activity).getNextStartedActivityForResult());
    }

    @Test
    public void purchaseLeftPendingIsCreditedOnceAtTheNextStartUp() throws Exception
    {
        InAppBillingService.setPaid(true);
        // The paid purchase stays owned and unreported when the process is replaced.
        buy(false);
        sdk.newProcess();
        sdk.start();
        // newProcess set the purchase callback to null, so this waits on "iap finished" and the
        // balances instead. The pending purchase must be credited during start-up.
        awaitCredit("iap finished");
        sdk.restart();
        // A second start-up finds nothing left to credit, and the balance stays at 100.
        awaitCredit("iap finished");
    }

    @Test
    public void disposedHelperStartsNoPurchase()
    {
        IAP.dispose();
        // After dispose, BuyVirtualCurrency returns false and no purchase screen is started.
        assertFalse(IAP.BuyVirtualCurrency(sdk.activity, coins, callback));
        assertNull(shadowOf(sdk.activity).getNextStartedActivityForResult());
    }
}
