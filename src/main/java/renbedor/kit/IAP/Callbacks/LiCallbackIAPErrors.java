package renbedor.kit.IAP.Callbacks;

import renbedor.LiCore.LiErrorHandler;
import renbedor.kit.IAP.IAP;

/**
 * use this abstract in order to receive IAP errors
 */
public abstract class LiCallbackIAPErrors {


    /**
     * Receives which action failed together with the error describing why.
     */
    public abstract void errorReceiver(IAP.LiIapAction action, LiErrorHandler error);



}
