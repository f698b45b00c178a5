/*
 * Declares the listener that LiObjRequest calls with the action and server data on a CONFLICT
 * answer.
 */
package renbedor.LiCore.communication;

import renbedor.LiJson.LiJSONObject;

/**
 * Observers of the server's answers.
 */
public class LiCallback
{
    public interface LiCallbackConflict
    {
        void onConflict(LiRequestConst.RequestAction action, LiJSONObject serverData);
    }
}
