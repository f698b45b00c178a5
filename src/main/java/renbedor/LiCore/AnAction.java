/*
 * Sends the analytics events not yet sent as one SEND_ANALYTICS request. When the device is
 * offline, or no such events are stored, nothing is sent.
 */
package renbedor.LiCore;

import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;

/**
 * Sends the analytics events stored by LiEventManager.
 */
public class AnAction
{
    public static void SendAnalytics()
    {
        if (!LiCoreManager.isOnline)
            return;
        LiObjRequest request = new LiObjRequest();
        try
        {
            // The events are fetched under this request's id, and that same id is released again
            // if building the request fails.
            LiJSONArray events = LiCoreManager.datasourceWriter.getUnSentEvents(request.requestID);
            if (events.length() == 0)
                return;
            request.setAction(LiRequestConst.RequestAction.SEND_ANALYTICS);
            request.setClassName("Event");
            // All events go as one JSON array string in a single asynchronous request.
            request.setStringParametersArray(events.toString());
            request.startASync();
        }
        catch (LiJSONException e)
        {
            // On a JSON failure the id is released before logging; the error is not passed to the
            // caller.
            LiCoreManager.datasourceWriter.releaseRequest(request.requestID);
            LiLogger.LogError("AnAction SendAnalytics", e.getMessage());
        }
    }
}
