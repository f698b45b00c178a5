/*
 * Registers the device with Google Cloud Messaging under a sender id and hands the returned token
 * to SaveRegistrationIdAndSend from LiCoreManager. Unregistering sends an empty string through the
 * same path. Both use the shared context cont, and an IOException is logged, not rethrown.
 */
package renbedor.LiCore.Push;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;

/**
 * Push registration through GCM; the token is stored and sent to the server.
 */
public class LiPushManager extends LiCoreManager
{
    private static final String TAG = "LiPushManager";

    public static void RegisterToGCM(String senderId)
    {
        try
        {
            SaveRegistrationIdAndSend(GoogleCloudMessaging.getInstance(cont).register(senderId));
        }
        catch (IOException e)
        {
            LiLogger.LogError(TAG, e.getMessage());
        }
    }

    public static void UnRegisterToGCM()
    {
        try
        {
            GoogleCloudMessaging.getInstance(cont).unregister();
            SaveRegistrationIdAndSend("");
        }
        catch (IOException e)
        {
            LiLogger.LogError(TAG, e.getMessage());
        }
    }
}
