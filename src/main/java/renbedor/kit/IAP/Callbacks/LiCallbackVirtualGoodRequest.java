/*
 * Delivers the result of an action on a VirtualGood to a subclass. The post methods queue
 * onActionFinisedSuccessfully or onActionFailed on a handler, so the subclass sees the result on
 * that handler's thread.
 */
package renbedor.kit.IAP.Callbacks;

import android.os.Handler;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.LiIAPmanagerInterface;

import com.renbedor.VirtualGood.VirtualGood;

public abstract class LiCallbackVirtualGoodRequest {

    private final Handler mHandler = LiIAPmanagerInterface.getHandler();

    public abstract void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood good);
    public abstract void onActionFailed(IAP.LiIapAction action, VirtualGood good, LiErrorHandler error);


    public void postActionFailed(final IAP.LiIapAction liIapAction,
                                 final VirtualGood item,
                                 final LiErrorHandler errors) {
        // post returns at once; the failure reaches onActionFailed later, when the handler's
        // thread runs the queued Runnable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFailed(liIapAction, item, errors);
            }
        });
    }

    public void postActionFinisedSuccessfully(final IAP.LiIapAction liIapAction,
                                              final VirtualGood item) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onActionFinisedSuccessfully(liIapAction, item);
            }
        });
    }
}
