/*
 * Robolectric tests of the store catalogue and of currency and goods actions, checked against both
 * the RenbedorServer and the SDK's SQLite tables. setUp starts the SDK and installs callbacks that
 * write "<action> <amount or good id>" on success and "<action> <error type>" on failure. db and
 * rows read the SDK database directly, and some tests edit it with SQL behind the SDK. awaitServer
 * polls until the server balances and inventory match and the IapAction table is empty, meaning
 * every queued action has been sent. awaitSword polls the loaded goods for the sword's price and
 * inventory.
 */
package renbedor.kit.IAP;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.SdkHarness;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;

import static org.junit.Assert.*;
import static renbedor.kit.IAP.IAP.GetVirtualGoodKind.*;
import static renbedor.kit.IAP.IAP.LiCurrency.*;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    private SdkHarness sdk;
    private LiCallbackVirtualCurrencyRequest coins;
    private LiCallbackVirtualGoodRequest goods;

    @Before
    public void setUp() throws Exception
    {
        sdk = new SdkHarness();
        sdk.start();
        coins = new LiCallbackVirtualCurrencyRequest()
        {
            public void onActionFinisedSuccessfully(IAP.LiIapAction action, int n, IAP.LiCurrency kind)
            {
                sdk.say(action + " " + n);
            }

            public void onActionFailed(IAP.LiIapAction action, int n, IAP.LiCurrency kind, LiErrorHandler error)
            {
                sdk.say(action + " " + error.getErrorType());
            }
        };
        goods = new LiCallbackVirtualGoodRequest()
        {
            public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood good)
            {
                sdk.say(action + " " + good.VirtualGoodID);
            }

            public void onActionFailed(IAP.LiIapAction action, VirtualGood good, LiErrorHandler error)
            {
                sdk.say(action + " " + error.getErrorType());
            }
        };
    }

    @After
    public void tearDown() throws Exception
    {
        sdk.stop();
    }

    private SQLiteDatabase db()
    {
        // Fetched again on every call. Direct SQL edits through it bypass the SDK's in-memory
        // objects.
        return LiCoreDBBuilder.getInstance(sdk.activity).getWritableDatabase();
    }

    private long rows(String table, String where)
    {
        return DatabaseUtils.queryNumEntries(db(), table, where);
    }

    private VirtualGood good(String id)
    {
        return IAP.GetVirtualGoodById(id);
    }

    /**
     * main and second are expected server balances. inventory is the exact JSON text of the server
     * inventory, key order included, or null to skip that check.
     */
    private void awaitServer(final int main, final int second, final String inventory)
    {
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds() throws Exception
            {
                String id = Renbedor.getRenbedorUserID();
                JSONObject u = sdk.server.users.get(id);
                // With "" +, a missing inventory becomes the text "null", which never equals an
                // expected JSON string.
                return u.getInt("UserMainCurrencyBalance") == main && u.getInt("UserSecondaryCurrencyBalance") == second
                        && (inventory == null || inventory.equals("" + sdk.server.inventories.get(id))) && rows("IapAction", null) == 0;
            }
        });
    }

    private void awaitSword(final int price, final int inventory)
    {
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                // If no sword is loaded, this returns false and await keeps polling.
                for (VirtualGood sword : IAP.GetAllVirtualGoods(ALL))
                {
                    if (sword.VirtualGoodID.equals("sword"))
                        return sword.VirtualGoodMainCurrencyPrice == price && sword.VirtualGoodUserInventory == inventory;
                }
                return false;
            }
        });
    }

    @Test
    public void storeIsFetchedSignedLoadedAndVerified() throws Exception
    {
        assertTrue(sdk.heard("iap finished"));
        // Four VirtualGood rows carry an IapHash.
        assertEquals(4, rows("VirtualGood", "IapHash IS NOT NULL"));
        // Price and credit are changed in the database only, leaving each row's stored hash
        // unchanged.
        db().execSQL("UPDATE VirtualGood SET VirtualGoodMainCurrencyPrice=1 WHERE _id='sword'");
        db().execSQL("UPDATE VirtualCurrency SET VirtualCurrencyCredit=9999 WHERE _id='coins100'");
        // After the local reload, both edited items are gone from memory. The currency count falls
        // from 3 to 2, and the sword row and the GET_STORE row are deleted.
        IAP.reloadIAPLocaly();
        assertNull(good("sword"));
        assertNull(IAP.GetVirtualCurrencyById("coins100"));
        assertEquals(2, IAP.GetAllVirtualCurrency().size());
        assertEquals(0, rows("VirtualGood", "_id='sword'") + rows("Gets", "_id='GET_STORE'"));
        // The test expects the first good in the server store to be the sword. awaitSword(60, 0)
        // confirms that the refresh brought it back at the new price with no inventory.
        sdk.server.store.getJSONArray("VirtualGood").getJSONObject(0).put("VirtualGoodMainCurrencyPrice", 60);
        IAP.refreshStore();
        awaitSword(60, 0);
        // The inventory is edited directly and shows up after reloadVirtualGoodInventory. Unlike
        // the price edit, it is not dropped.
        db().execSQL("UPDATE VirtualGood SET VirtualGoodUserInventory=3 WHERE _id='sword'");
        IAP.reloadVirtualGoodInventory();
        assertEquals(3, good("sword").VirtualGoodUserInventory);
    }

    @Test
    public void catalogueListsAndFindsItems() throws Exception
    {
        // Three currencies: two use the main currency, one of them coins100, and one is gems10 on
        // the secondary currency.
        assertEquals(3, IAP.GetAllVirtualCurrency().size());
        assertEquals(2, IAP.GetAllVirtualCurrencyByKind(MainCurrency).size());
        assertEquals("gems10", IAP.GetAllVirtualCurrencyByKind(SencondaryCurrency).get(0).VirtualCurrencyID);
        assertEquals(100, IAP.GetVirtualCurrencyById("coins100").VirtualCurrencyCredit);
        assertEquals(1000, IAP.GetVirtualCurrencyDealById("coinsDeal").VirtualCurrencyCredit);
        assertEquals(3, IAP.GetAllVirtualGoods(ALL).size());
        assertTrue(good("potionDeal").VirtualGoodIsDeal);
        assertEquals("potionDeal", IAP.GetVirtualGoodDealById("potionDeal").VirtualGoodID);
        // Checked with no await, so the local inventory must change before GiveVirtualGoods
        // returns. Sword then has inventory and the other two goods do not.
        IAP.GiveVirtualGoods(good("sword"), 1, goods);
        assertEquals(1, IAP.GetAllVirtualGoods(HasInventory).size());
        assertEquals(2, IAP.GetAllVirtualGoods(NoInventory).size());
        assertEquals(2, IAP.GetAllVirtualGoodsCategory().size());
        VirtualGoodCategory weapons = good("sword").VirtualGoodMainCategory;
        // The sword's category holds the sword and the shield. Each kind filter returns just one
        // of them.
        assertEquals(2, IAP.GetVirtualGoodByCategory(weapons, ALL).size());
        assertEquals("shield", IAP.GetVirtualGoodByCategory(weapons, NoInventory).get(0).VirtualGoodID);
        assertEquals("sword", IAP.GetVirtualGoodByCategory(weapons, HasInventory).get(0).VirtualGoodID);
        try
        {
            // A null category throws LiErrorHandler right away instead of reporting through a
            // callback.
            IAP.GetVirtualGoodByCategory(null, ALL);
            fail();
        }
        catch (LiErrorHandler e)
        {
            assertEquals(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, e.getErrorType());
        }
    }

    @Test
    public void currencyIsGivenUsedAndReported()
    {
        IAP.setLiCallbackIAPBalanceChanged(new LiCallbackIAPBalanceChanged()
        {
            public void onBalanceChanged(IAP.LiCurrency kind, int amount)
            {
                sdk.say(kind + "=" + amount);
            }
        });
        // The server should reach main 100 and secondary 5. Using 30 then leaves 70, and the
        // listener should have logged all three balance changes.
        assertTrue(IAP.GiveVirtualCurrency(100, MainCurrency, coins));
        assertTrue(IAP.GiveVirtualCurrency(5, SencondaryCurrency, coins));
        awaitServer(100, 5, null);
        assertTrue(IAP.UseVirtualCurrency(30, MainCurrency, coins));
        awaitServer(70, 5, null);
        assertTrue(sdk.said.containsAll(Arrays.asList("USE_VIRTUAL_CURRENCY 30", "MainCurrency=100", "SencondaryCurrency=5", "MainCurrency=70")));
        assertEquals(70, IAP.getUserCurrencyBalance(MainCurrency));
        assertEquals(5, IAP.getUserCurrencyBalance(SencondaryCurrency));
    }

    @Test
    public void goodsAreBoughtUsedAndGivenAndPersist() throws Exception
    {
        IAP.GiveVirtualCurrency(200, MainCurrency, coins);
        IAP.GiveVirtualCurrency(10, SencondaryCurrency, coins);
        awaitServer(200, 10, null);
        // 2 swords take 100 of the 200 main, so a sword costs 50. 2 shields take 6 of the 10
        // secondary, so a shield costs 3.
        assertTrue(IAP.BuyVirtualGoods(good("sword"), 2, MainCurrency, goods));
        assertTrue(IAP.BuyVirtualGoods(good("shield"), 2, SencondaryCurrency, goods));
        awaitServer(100, 4, "{\"sword\":2,\"shield\":2}");
        // Using 1 sword leaves 1 and giving 3 shields makes 5. The restart must load these counts
        // and the balances from storage.
        assertTrue(IAP.UseVirtualGoods(good("sword"), 1, goods));
        assertTrue(IAP.GiveVirtualGoods(good("shield"), 3, goods));
        awaitServer(100, 4, "{\"sword\":1,\"shield\":5}");
        assertEquals(100, IAP.getUserCurrencyBalance(MainCurrency));
        sdk.restart();
        assertEquals(1, good("sword").VirtualGoodUserInventory);
        assertEquals(5, good("shield").VirtualGoodUserInventory);
        assertEquals(4, IAP.getUserCurrencyBalance(SencondaryCurrency));
    }

    @Test
    public void refreshKeepsTheInventoryOfDealsStillInTheStore() throws Exception
    {
        IAP.GiveVirtualCurrency(10, MainCurrency, coins);
        final VirtualGood deal = IAP.GetVirtualGoodDealById("potionDeal");
        // The deal costs 5 main, so buying 2 takes the balance from 10 to 0.
        assertTrue(IAP.BuyVirtualGoods(deal, 2, MainCurrency, goods));
        awaitServer(0, 0, "{\"potionDeal\":2}");
        IAP.refreshStore();
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                VirtualGood stored = IAP.GetVirtualGoodDealById("potionDeal");
                // Checked by identity: the refresh builds a new object, yet it keeps the bought
                // inventory of 2.
                return stored != deal && stored != null && stored.VirtualGoodUserInventory == 2;
            }
        });
        // The test expects the fourth good in the server store to be potionDeal. After the next
        // refresh it must be gone from memory and from the database.
        sdk.server.store.getJSONArray("VirtualGood").remove(3);
        IAP.refreshStore();
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return IAP.GetVirtualGoodDealById("potionDeal") == null && rows("VirtualGood", "_id='potionDeal'") == 0;
            }
        });
    }

    @Test
    public void refreshInventoryTakesServerInventory() throws Exception
    {
        IAP.GiveVirtualGoods(good("potion"), 2, goods);
        awaitServer(0, 0, "{\"potion\":2}");
        // Replaces the user's inventory on the server with just 4 swords.
        sdk.server.inventories.put(Renbedor.getRenbedorUserID(), new JSONObject().put("sword", 4));
        IAP.refreshInventory();
        awaitSword(50, 4);
        // Goods missing from the server inventory are set to 0, so exactly one row still has
        // inventory.
        assertEquals(0, good("potion").VirtualGoodUserInventory);
        assertEquals(1, rows("VirtualGood", "VirtualGoodUserInventory > 0"));
    }

    @Test
    public void sendActionsSendsStoredButNotAlteredActions() throws Exception
    {
        // While offline, both actions stay in IapAction with a null requestID.
        LiCoreManager.isOnline = false;
        assertTrue(IAP.GiveVirtualCurrency(40, MainCurrency, coins));
        assertTrue(IAP.GiveVirtualGoods(good("potion"), 2, goods));
        SdkHarness.await(new SdkHarness.Condition()
        {
            public boolean holds()
            {
                return rows("IapAction", "requestID IS NULL") == 2;
            }
        });
        LiCoreManager.isOnline = true;
        // Only the currency action is altered, and only in the database.
        db().execSQL("UPDATE IapAction SET IapActionAmount=5000 WHERE IapActionType='GIVE_CURRENCY'");
        IAP.sendActions(true);
        // Ending at main 0 with potion 2 and an empty IapAction table means the altered action was
        // dropped and only the unaltered one reached the server.
        awaitServer(0, 0, "{\"potion\":2}");
    }

    @Test
    public void refusedActionsChangeNothing() throws Exception
    {
        IAP.GiveVirtualCurrency(50, MainCurrency, coins);
        awaitServer(50, 0, null);
        // From a balance of 50: using 51 is too much; -5 is invalid input; 2 swords at 50 each
        // cost 100; the secondary balance is 0; and no sword is owned. Each call must return
        // false.
        assertFalse(IAP.UseVirtualCurrency(51, MainCurrency, coins));
        assertFalse(IAP.GiveVirtualCurrency(-5, MainCurrency, coins));
        assertFalse(IAP.BuyVirtualGoods(good("sword"), 2, MainCurrency, goods));
        assertFalse(IAP.BuyVirtualGoods(good("sword"), 1, SencondaryCurrency, goods));
        assertFalse(IAP.UseVirtualGoods(good("sword"), 1, goods));
        // idle delivers the failure callbacks before the log is checked.
        SdkHarness.idle();
        assertTrue(sdk.said.containsAll(Arrays.asList("USE_VIRTUAL_CURRENCY NOT_ENOUGH_BALANCE", "GIVE_VIRTUAL_CURRENCY INPUT_VALUES_ERROR",
                "BUY_VIRTUAL_GOOD NOT_ENOUGH_BALANCE", "USE_VIRTUAL_GOOD NOT_ENOUGH_INVENTORY")));
        // Neither local state nor the server state has changed after the refusals.
        assertEquals(50, IAP.getUserCurrencyBalance(MainCurrency));
        assertEquals(0, good("sword").VirtualGoodUserInventory);
        awaitServer(50, 0, null);
    }
}
