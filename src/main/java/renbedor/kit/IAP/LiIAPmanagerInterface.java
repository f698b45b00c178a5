/*
 * Exposes LiIAPmanager's static lifecycle operations through one static facade, with each method
 * forwarding directly to LiIAPmanager. These cover creating, fetching and refreshing the instance,
 * loading IAP data, initializing the store and loading inventory.
 */
package renbedor.kit.IAP;

import android.os.Handler;

import renbedor.LiCore.LiErrorHandler;

public abstract class LiIAPmanagerInterface {

    public static void CreateInstance() throws LiErrorHandler {
        LiIAPmanager.CreateInstance();
    }
    public static LiIAPmanager GetInstance() throws LiErrorHandler {
        return LiIAPmanager.GetInstance();
    }

    public static void LoadIAPLocaly() throws LiErrorHandler {
        LiIAPmanager.LoadIAPLocaly();
    }


    /**
     * Forwards to GetIapManagerAndInitStore rather than to a plain InitStore; RefreshStore below
     * reuses this path.
     */
    public static void InitStore() throws LiErrorHandler {
        LiIAPmanager.GetIapManagerAndInitStore();
    }

    public static void RefreshInstance() throws LiErrorHandler {
        LiIAPmanager.RefreshInstance();
    }

    public static void GetCurrentUserInventory() throws LiErrorHandler {
        LiIAPmanager.GetCurrentUserInventory();
    }

    public static void ReloadVirtualGoodInventory(){
        LiIAPmanager.ReloadVirtualGoodInventory();
    }


    /**
     * Refreshes the store by initializing it again
     * @throws LiErrorHandler
     */
    protected static void RefreshStore() throws LiErrorHandler {

        InitStore();
    }

    /**
     * The callback classes fetch the handler they post their results to from here.
     */
    public static Handler getHandler(){
        return LiIAPmanager.getHandler();
    }

}
