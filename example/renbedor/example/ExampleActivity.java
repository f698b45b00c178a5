/*
 * Runs an app Activity against the Renbedor SDK and records each outcome as a text line in said.
 * onCreate starts the SDK with two callbacks. Only when start-up completes does useStore run. It
 * lists the store, gives currency, buys and uses a good, reads the balances and asks Google Play
 * for a currency pack. The purchase screen's answer returns through onActivityResult. The
 * lifecycle methods pass every stage on to Renbedor.
 */
package renbedor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.IAP;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's Activity that uses the Renbedor SDK: start-up, the store, currency, goods and a Google Play purchase.
 */
public class ExampleActivity extends Activity
{
    /**
     * Written from SDK callbacks and read by the host. Both sides take this list's own lock, so a
     * line is never added while the host is iterating.
     */
    public final List<String> said = new ArrayList<String>();

    private void say(String line)
    {
        synchronized (said)
        {
            said.add(line);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The first callback reports the SDK start-up and the second the store's loading; each
        // reports success or failure separately.
        Renbedor.initializeRenbedor(this, "example-application-key", new LiObjRequest.LiCallbackInitialize()
        {
            public void onFailure(LiErrorHandler error)
            {
                say("start-up failed: " + error.getErrorType() + " " + error.getMessage());
            }

            public void onCompleteInitialize()
            {
                say("started, user " + Renbedor.getRenbedorUserID() + ", device " + Renbedor.getDeviceUID());
                // The store is used only from here, so no store call is made before start-up has
                // succeeded.
                useStore();
            }
        }, new LiCallbackIAPInitialize()
        {
            public void errorReceiver(String key, LiErrorHandler error)
            {
                say("store failed: " + key + " " + error.getMessage());
            }

            public void onFinishedInit()
            {
                say("store loaded");
            }
        });
    }

    private void useStore()
    {
        for (VirtualCurrency currency : IAP.GetAllVirtualCurrency())
            say("currency " + currency.VirtualCurrencyName + ": " + currency.VirtualCurrencyCredit + " for " + currency.VirtualCurrencyPrice);
        // The first good of this list is the one bought and used below, so the store must hold at
        // least one good or get(0) throws.
        List<VirtualGood> goods = IAP.GetAllVirtualGoods(IAP.GetVirtualGoodKind.ALL);
        for (VirtualGood good : goods)
            say("good " + good.VirtualGoodName + ": " + good.VirtualGoodMainCurrencyPrice + " main coins");

        // One callback object serves every currency request; the action value in each report tells
        // the requests apart.
        LiCallbackVirtualCurrencyRequest currencyCallback = new LiCallbackVirtualCurrencyRequest()
        {
            public void onActionFinisedSuccessfully(IAP.LiIapAction action, int coins, IAP.LiCurrency kind)
            {
                say(action + " " + coins + " " + kind + " done");
            }

            public void onActionFailed(IAP.LiIapAction action, int coins, IAP.LiCurrency kind, LiErrorHandler error)
            {
                say(action + " " + coins + " " + kind + " failed: " + error.getMessage());
            }
        };
        LiCallbackVirtualGoodRequest goodCallback = new LiCallbackVirtualGoodRequest()
        {
            public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood good)
            {
                say(action + " " + good.VirtualGoodName + " done, inventory " + good.VirtualGoodUserInventory);
            }

            public void onActionFailed(IAP.LiIapAction action, VirtualGood good, LiErrorHandler error)
            {
                say(action + " " + good.VirtualGoodName + " failed: " + error.getMessage());
            }
        };
        // Gives 500 main coins, buys two of the first good with main currency, then uses one of
        // them; each result arrives through the matching callback.
        IAP.GiveVirtualCurrency(500, IAP.LiCurrency.MainCurrency, currencyCallback);
        VirtualGood good = goods.get(0);
        IAP.BuyVirtualGoods(good, 2, IAP.LiCurrency.MainCurrency, goodCallback);
        IAP.UseVirtualGoods(good, 1, goodCallback);
        say("balance main " + IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency) + ", secondary "
                + IAP.getUserCurrencyBalance(IAP.LiCurrency.SencondaryCurrency));
        for (VirtualGood owned : IAP.GetAllVirtualGoods(IAP.GetVirtualGoodKind.HasInventory))
            say("inventory " + owned.VirtualGoodName + ": " + owned.VirtualGoodUserInventory);

        // Takes the first currency pack of the store, which again requires the list to be
        // non-empty.
        VirtualCurrency pack = IAP.GetAllVirtualCurrency().get(0);
        // The returned flag only says whether the Google Play request was made; the purchase
        // outcome arrives later through this callback.
        boolean asked = IAP.BuyVirtualCurrency(this, pack, new LiCallbackIAPPurchase()
        {
            public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualCurrency currency)
            {
                say("Google Play purchase of " + currency.VirtualCurrencyName + " credited");
            }

            public void onActionFailed(IAP.LiIapAction action, VirtualCurrency currency, LiErrorHandler error)
            {
                say("Google Play purchase not made: " + error.getErrorType());
            }
        });
        say("asked Google Play for " + pack.VirtualCurrencyName + ": " + asked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase screen's result is handed to both IAP and Renbedor, so the Google Play flow
        // started in useStore can finish and credit the pack.
        IAP.onActivityResult(requestCode, resultCode, data);
        Renbedor.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Renbedor is told after the framework on start and resume, and before it on pause, stop
        // and destroy.
        Renbedor.onStart(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Renbedor.onResume(this);
    }

    @Override
    protected void onPause()
    {
        Renbedor.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Renbedor.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Renbedor.onDestroy();
        super.onDestroy();
    }
}
