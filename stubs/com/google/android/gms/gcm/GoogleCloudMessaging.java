// Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm): registration tokens, no network.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
    private static GoogleCloudMessaging instance;
    private String token;

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException
    {
        boolean valid = senderIds != null && senderIds.length > 0;
        for (int i = 0; valid && i < senderIds.length; i++)
            valid = senderIds[i] != null && !senderIds[i].isEmpty();
        if (!valid)
            throw new IOException("INVALID_SENDER");
        // This stub makes a random local UUID; real GCM gets the registration ID from Google's
        // servers.
        token = UUID.randomUUID().toString();
        return token;
    }

    public synchronized void unregister() throws IOException
    {
        token = null;
    }
}
