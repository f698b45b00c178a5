/*
 * Forwards activity results to a Facebook CallbackManager held in a static field.
 */
package renbedor.kit.FaceBook;

import android.content.Intent;

import com.facebook.CallbackManager;

/**
 * Hands activity results to the Facebook SDK's callback manager.
 */
public class LiFBmanager
{
    public static CallbackManager callbackManager;

    public LiFBmanager()
    {
        // Each construction replaces the shared manager, and results that arrive before any
        // construction are dropped.
        callbackManager = CallbackManager.create();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
