package renbedor.kit.Social;

import renbedor.LiCore.communication.LiRequestConst;

/**
 * Callbacks of logout and of the profile requests.
 */
public class LiInitializerCallbacks
{
    public interface LiCallBackLogout
    {
        void onLogout(LiRequestConst.RequestAction logout);
    }

    public interface GetProfileCallBack extends LiRequestConst.RequestCallback
    {
        void onComplete();
    }
}
