/*
 * Reports whether a virtual currency request, identified by its action, coin count and currency
 * kind, succeeded or failed. Each post method passes its arguments unchanged to the matching
 * abstract method through a Runnable queued on the shared handler.
 */
package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.LiIAPmanagerInterface;

public abstract class LiCallbackVirtualCurrencyRequest {

    /**
     * Taken from LiIAPmanagerInterface at construction time and reused by both post methods, so
     * results posted from one instance run in posting order on that handler's thread.
     */
    private final Handler mHandler = LiIAPmanagerInterface.getHandler();

    public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, int coins, IAP.LiCurrency kind);
    public abstract void onActionFailed(IAP.LiIapAction action, int coins, IAP.LiCurrency kind, LiErrorHandler error);


    public void postActionFailed(final IAP.LiIapAction liIapAction,
                                 final int coins,
                                 final IAP.LiCurrency kind,
                                 final LiErrorHandler errors) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                 onActionFailed(liIapAction, coins, kind, errors);
            }
        });
    }

    public void postActionFinisedSuccessfully(final IAP.LiIapAction liIapAction,
                                              final int coins,
                                              final IAP.LiCurrency kind) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFinisedSuccessfully(liIapAction, coins, kind);
            }
        });
    }
}
