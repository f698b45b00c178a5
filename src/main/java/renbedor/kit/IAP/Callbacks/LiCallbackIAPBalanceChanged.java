/*
 * postPurchaseFinisedSuccessfully queues onBalanceChanged with the same kind and amount on the
 * handler fetched from LiIAPmanagerInterface.getHandler at each call, so the subclass runs on that
 * handler's thread.
 */
package renbedor.kit.IAP.Callbacks;

import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.LiIAPmanagerInterface;

public abstract class LiCallbackIAPBalanceChanged {

    public abstract void onBalanceChanged(IAP.LiCurrency kind, final int amount);

    public void postPurchaseFinisedSuccessfully(IAP.LiCurrency kind, final int amount) {
        LiIAPmanagerInterface.getHandler().post(new Runnable() {
            @Override
            public void run() {
                onBalanceChanged(kind,amount);
            }
        });
    }
}
