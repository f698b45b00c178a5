package renbedor.kit.IAP.Callbacks;

import renbedor.LiCore.LiErrorHandler;

/**
 * use this abstract in order to receive IAP initialization results
 */
public abstract class LiCallbackIAPInitialize {

    /**
     * will be called when an error is received
     * @param key
     * @param error
     */
    public abstract void errorReceiver(String key, LiErrorHandler error);

    /**
     * Success counterpart to errorReceiver; it carries no result data.
     */
    public abstract void onFinishedInit();
}
