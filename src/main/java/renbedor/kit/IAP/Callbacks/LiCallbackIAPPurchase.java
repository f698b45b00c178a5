/*
 * Reports the outcome of a virtual currency purchase to a subclass. Each post method wraps the
 * matching abstract callback in a Runnable and queues it on a handler, so the subclass code runs
 * on that handler's thread rather than on the caller's.
 */
package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.LiIAPmanagerInterface;

import com.renbedor.VirtualCurrency.VirtualCurrency;

public abstract class LiCallbackIAPPurchase {

    /**
     * Fetched once, when the callback is constructed, so LiIAPmanagerInterface must already be
     * able to supply the handler then; both post methods reuse it.
     */
    private final Handler mHandler = LiIAPmanagerInterface.getHandler();

    public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualCurrency currency);
    public abstract void onActionFailed(IAP.LiIapAction action, VirtualCurrency currency, LiErrorHandler error);


    public void postActionFailed(final IAP.LiIapAction liIapAction,
                                 final VirtualCurrency item,
                                 final LiErrorHandler errors) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFailed(liIapAction, item, errors);
            }
        });
    }

    public void postActionFinisedSuccessfully(final IAP.LiIapAction liIapAction,
                                              final VirtualCurrency item) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFinisedSuccessfully(liIapAction, item);
            }
        });
    }

}
