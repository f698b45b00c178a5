package renbedor.kit.IAP;

import android.app.Activity;
import android.content.Intent;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiPurchase;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.List;

/**
 * Wrapper class for IAP & Virtual goods/currency management.
 * Delegates to the functions of {@link LiIAPmanager}
 */
public class IAP {
    
    /**
     * Currency kinds passed to the manager. id fixes each kind's number (0 for None, 1 for
     * MainCurrency, 2 for SencondaryCurrency), so reordering the constants does not change it.
     */
    public enum LiCurrency {
        None(0),
        MainCurrency(1),
        SencondaryCurrency(2);
        public final int id;
        
        LiCurrency(int id) {
            
            this.id = id;
        }
    }

    /**
     * Selects which goods the list calls return. It is passed unchanged to LiIAPmanager, which
     * does the filtering.
     */
    public enum GetVirtualGoodKind {
        ALL,
        HasInventory,
        NoInventory;
    }



    /**
     * Wrapper for {@link LiIAPmanager#onActivityResult( int, int, Intent)}
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult( int requestCode,
                                         int resultCode,
                                         Intent data) {

        // Forwards the Activity result unchanged to the manager; nothing is checked here.
        LiIAPmanager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wrapper for {@link LiIAPmanager#LoadIAPLocaly()}
     *
     * @throws LiErrorHandler
     */
    public static void reloadIAPLocaly() throws LiErrorHandler{

        LiIAPmanager.LoadIAPLocaly();
    }

    /**
     * Wrapper for {@link LiIAPmanager#InitStore()}
     *
     * @throws LiErrorHandler
     */
    public static void refreshStore() throws LiErrorHandler{

        // Calls InitStore directly, whereas LiIAPmanagerInterface.InitStore goes through
        // GetIapManagerAndInitStore.
        LiIAPmanager.InitStore();
    }

    /**
     * Wrapper for {@link LiIAPmanager#GetCurrentUserInventory()}
     *
     * @throws LiErrorHandler
     */
    public static void refreshInventory() throws LiErrorHandler{

        // Maps to GetCurrentUserInventory; any LiErrorHandler it throws reaches the caller.
        LiIAPmanager.GetCurrentUserInventory();
    }

    /**
     * Wrapper for {@link LiIAPmanager#ReloadVirtualGoodInventory()}
     */
    public static void reloadVirtualGoodInventory(){

        LiIAPmanager.ReloadVirtualGoodInventory();
    }

    /**
     * Wrapper for {@link LiIAPmanager#GetAllVirtualGoods(GetVirtualGoodKind)}
     * @param kind
     * @return List<VirtualGood>
     */
    public static List<VirtualGood> GetAllVirtualGoods(GetVirtualGoodKind kind){

        return LiIAPmanager.GetAllVirtualGoods(kind);
    }

     /**
     * Returns the virtual good with the given id, falling back to the virtual good deals
     *
     * @param id
     * @return VirtualGood
     */
    public static VirtualGood GetVirtualGoodById(String id){

        // virtualGoodKeyMap holds positions in the ALL list, not goods, so it must be rebuilt
        // whenever that list changes order. A stale position returns the wrong good or throws
        // IndexOutOfBoundsException.
        Integer index = LiIAPmanager.virtualGoodKeyMap.get(id);

        // A null index means the id is not a regular good, so the deals map is tried. Its result,
        // possibly null, is returned as is.
        if(index != null){
            return LiIAPmanager.GetAllVirtualGoods(GetVirtualGoodKind.ALL).get(index);
        }
        else
            return LiIAPmanager.virtualGoodDealsKeyMap.get(id);

    }

    /**
     * Returns the virtual good deal with the given id
     *
     * @param id
     * @return VirtualGood
     */
    public static VirtualGood GetVirtualGoodDealById(String id){

        // Looks only in the deals map, so regular goods with this id are not found here.
        return LiIAPmanager.virtualGoodDealsKeyMap.get(id);

    }

     /**
     * Returns the virtual currency deal with the given id
     *
     * @param id
     * @return VirtualCurrency
     */
    public static VirtualCurrency GetVirtualCurrencyDealById(String id){

        return LiIAPmanager.virtualCurrencyDealsKeyMap.get(id);

    }


    /**
     * Returns the virtual currency with the given id
     *
     * @param id
     * @return VirtualCurrency
     */
    public static VirtualCurrency GetVirtualCurrencyById(String id){

        // Looks only in the regular currency map. Currency deals are reached through
        // GetVirtualCurrencyDealById.
        return LiIAPmanager.virtualCurrencyKeyToObjectMap.get(id);

    }
    

    /**
     * Returns all virtual good categories
     */
    public static List<VirtualGoodCategory> GetAllVirtualGoodsCategory(){

        // Returns the manager's own list reference, so changes the caller makes to it are seen by
        // the manager.
        return LiIAPmanager.virtualGoodCategoryList;
    }

    /**
     * Wrapper for {@link LiIAPmanager#getVirtualGoodByCategory(VirtualGoodCategory, GetVirtualGoodKind)}
     *
     * @param category
     * @param kind
     * @return List<VirtualGood>
     * @throws LiErrorHandler
     */
    public static List<VirtualGood> GetVirtualGoodByCategory(VirtualGoodCategory category, GetVirtualGoodKind kind) throws LiErrorHandler{

        return LiIAPmanager.getVirtualGoodByCategory(category, kind);
    }

    /**
     * Returns all virtual currencies
     */
    public static List<VirtualCurrency> GetAllVirtualCurrency(){

        // Returns the manager's own unfiltered list reference. GetAllVirtualCurrencyByKind gives
        // one kind.
        return LiIAPmanager.virtualCurrencyList;
    }

    /**
     * Wrapper for {@link LiIAPmanager#GetAllVirtualCurrency(LiCurrency)}
     *
     * @param kind
     */
    public static List<VirtualCurrency> GetAllVirtualCurrencyByKind(final LiCurrency kind){

        return LiIAPmanager.GetAllVirtualCurrency(kind);
    }

    /**
     * Wrapper for {@link LiIAPmanager#BuyVirtualCurrency(Activity, VirtualCurrency, LiCallbackIAPPurchase)}
     *
     * @param activity
     * @param currency
     * @param callback
     */
    public static boolean BuyVirtualCurrency(final Activity activity, VirtualCurrency currency, final LiCallbackIAPPurchase callback){

        boolean returnValue = false;

        // Google Play purchases need a connection, so when offline the manager is never called and
        // false is returned.
        if(LiCoreManager.isOnline){

            returnValue = LiIAPmanager.BuyVirtualCurrency(activity, currency, callback);
        }
        else{
            // The callback may be null. When present, it gets COMMUNICATION_ERROR synchronously on
            // the calling thread, not through postActionFailed.
            if (callback != null) {
                callback.onActionFailed(LiIapAction.BUY_VIRTUAL_CURRENCY, currency,
                        new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR
                                , "Can't perform IAP from Google Play in offline mode"));
            }
        }

        // false when offline; when online, whatever the manager returns.
        return returnValue;
    }

    /**
     * Wrapper for {@link #BuyVirtualCurrency(Activity, VirtualCurrency, LiCallbackIAPPurchase)}
     *
     * @param activity
     * @param currency
     */
    @Deprecated
    public static boolean BuyVirtualCurrency(final Activity activity, VirtualCurrency currency){

        boolean returnValue = false;

        // When offline, this overload returns false without any report, since it has no callback
        // to notify.
        if(LiCoreManager.isOnline){

            // The called overload checks isOnline again before reaching the manager.
            returnValue = BuyVirtualCurrency(activity, currency, null);
        }

        return returnValue;
    }

    /**
     * Wrapper for {@link LiIAPmanager#queryInventoryAsync(LiIabHelper.QueryInventoryFinishedListener)}
     *
     * @param listener
     */
    public static void queryInventoryAsync(final LiIabHelper.QueryInventoryFinishedListener listener){

        LiIAPmanager.queryInventoryAsync(listener);
    }

    /**
     * Wrapper for {@link LiIAPmanager#consumeAsync(renbedor.kit.IAP.billing.Utils.LiPurchase,renbedor.kit.IAP.billing.Utils.LiIabHelper.OnConsumeFinishedListener)}
     *
     * @param purchase
     * @param listener
     */
    public static void consumeAsync(LiPurchase purchase, final LiIabHelper.OnConsumeFinishedListener listener){

        LiIAPmanager.consumeAsync(purchase, listener);
    }

    /**
     * Wrapper for {@link LiIAPmanager#UseVirtualGoods(VirtualGood, int, LiCallbackVirtualGoodRequest)}
     *
     * @param virtualGood
     * @param amount
     * @param callback
     */
    public static synchronized boolean UseVirtualGoods(VirtualGood virtualGood, int amount, final LiCallbackVirtualGoodRequest callback) {

        // All static synchronized methods here lock IAP.class, so Use, Buy and Give calls through
        // this class run one at a time. Direct calls to LiIAPmanager skip this lock.
        return LiIAPmanager.UseVirtualGoods(virtualGood, amount, callback);
    }

    /**
     * Wrapper for {@link #UseVirtualGoods(VirtualGood, int, LiCallbackVirtualGoodRequest)}
     *
     * @param virtualGood
     * @param amount
     */
    @Deprecated
    public static synchronized boolean UseVirtualGoods(VirtualGood virtualGood, int amount) {

        // Re-enters the same IAP.class lock, which Java allows. The outcome is reported only
        // through the return value.
        return UseVirtualGoods(virtualGood, amount, null);
    }

    /**
     * Wrapper for {@link LiIAPmanager#BuyVirtualGoods(VirtualGood, int, LiCurrency, LiCallbackVirtualGoodRequest)}
     *
     * @param virtualGood
     * @param amount
     * @param kind
     * @param callback
     */
    public static synchronized boolean BuyVirtualGoods(VirtualGood virtualGood, int amount, LiCurrency kind, final LiCallbackVirtualGoodRequest callback) {

        return LiIAPmanager.BuyVirtualGoods(virtualGood, amount, kind, callback);
    }


    /**
     * Wrapper for {@link #BuyVirtualGoods(VirtualGood, int, LiCurrency, LiCallbackVirtualGoodRequest)}
     *
     * @param virtualGood
     * @param amount
     * @param kind
     */
    @Deprecated
    public static synchronized boolean BuyVirtualGoods(VirtualGood virtualGood, int amount, LiCurrency kind) {

        return BuyVirtualGoods(virtualGood, amount, kind, null);
    }


    /**
     * Wrapper for {@link LiIAPmanager#GiveVirtualGoods(VirtualGood, int, LiCallbackVirtualGoodRequest)}
     *
     * @param virtualGood
     * @param amount
     * @param callback
     */
    public static synchronized boolean GiveVirtualGoods(VirtualGood virtualGood, int amount, final LiCallbackVirtualGoodRequest callback) {

        return LiIAPmanager.GiveVirtualGoods(virtualGood, amount, callback);
    }


    /**
     * Wrapper for {@link #GiveVirtualGoods(VirtualGood, int, LiCallbackVirtualGoodRequest)}
     *
     * @param virtualGood
     * @param amount
     */
    @Deprecated
    public static synchronized boolean GiveVirtualGoods(VirtualGood virtualGood, int amount) {

        return GiveVirtualGoods(virtualGood, amount, null);
    }


    /**
     * Wrapper for {@link LiIAPmanager#GiveVirtualCurrency(int, LiCurrency , LiCallbackVirtualCurrencyRequest)}
     *
     * @param amount
     * @param kind
     * @param callback
     */
    public static synchronized boolean GiveVirtualCurrency(int amount, LiCurrency kind, final LiCallbackVirtualCurrencyRequest callback) {

        return LiIAPmanager.GiveVirtualCurrency(amount, kind, callback);
    }


    /**
     * Wrapper for {@link #GiveVirtualCurrency(int, LiCurrency , LiCallbackVirtualCurrencyRequest)}
     *
     * @param amount
     * @param kind
     */
    @Deprecated
    public static synchronized boolean GiveVirtualCurrency(int amount, LiCurrency kind) {

        return GiveVirtualCurrency(amount, kind, null);
    }

    /**
     * Wrapper for {@link LiIAPmanager#UseVirtualCurrency(int, LiCurrency, LiCallbackVirtualCurrencyRequest)}
     *
     * @param amount
     * @param kind
     * @param callback
     */
    public static synchronized boolean UseVirtualCurrency(int amount, LiCurrency kind, final LiCallbackVirtualCurrencyRequest callback) {

        return LiIAPmanager.UseVirtualCurrency(amount, kind, callback);
    }

    /**
     * Wrapper for {@link #UseVirtualCurrency(int, LiCurrency, LiCallbackVirtualCurrencyRequest)}
     *
     * @param amount
     * @param kind
     */
    @Deprecated
    public static synchronized boolean UseVirtualCurrency(int amount, LiCurrency kind) {

        return UseVirtualCurrency(amount, kind, null);
    }

    /**
     * Wrapper for {@link LiIAPmanager#getUserCurrencyBalance(LiCurrency)}
     *
     * @param liCurrency
     */
    public static int getUserCurrencyBalance(LiCurrency liCurrency){

        return LiIAPmanager.getUserCurrencyBalance(liCurrency);
    }

     /**
     * Wrapper for {@link LiIAPmanager#handleFailedOnActivityResultRequests}
     */
    public static void handleFailedOnActivityResultRequests(){

        LiIAPmanager.handleFailedOnActivityResultRequests();
    }

    /**
     * Wrapper for {@link LiIAPmanager#setLiCallbackIAPBalanceChanged(LiCallbackIAPBalanceChanged)}
     * @param liCallbackIAPBalanceChanged
     */
    public static void setLiCallbackIAPBalanceChanged(final LiCallbackIAPBalanceChanged liCallbackIAPBalanceChanged){

        LiIAPmanager.setLiCallbackIAPBalanceChanged(liCallbackIAPBalanceChanged);
    }


    /**
     * Wrapper for {@link LiIAPmanager#dispose}, only when IAP is enabled
     */
    public static void dispose(){

        // When IAP is disabled this is a no-op, so callers need not check isIAPenabled first.
        if(LiCoreManager.isIAPenabled){

            LiIAPmanager.dispose();
        }
    }

    /**
     * Wrapper for {@link LiIAPmanager#sendActions(boolean)}
     *
     * @param sendSync
     * @throws LiErrorHandler
     */
    public static void sendActions(boolean sendSync) throws LiErrorHandler{

        // sendSync is passed through unchanged; the manager decides whether the send blocks.
        LiIAPmanager.sendActions(sendSync);
    }

    /**
     * Names the operation in callback results, so one callback instance can tell its buy, use and
     * give outcomes apart.
     */
    public enum LiIapAction{

        BUY_VIRTUAL_CURRENCY,
        USE_VIRTUAL_CURRENCY,
        GIVE_VIRTUAL_CURRENCY,

        BUY_VIRTUAL_GOOD,
        USE_VIRTUAL_GOOD,
        GIVE_VIRTUAL_GOOD;

    }
}
