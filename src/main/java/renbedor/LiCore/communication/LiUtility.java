/*
 * Turns on every StrictMode check for the calling thread and the whole VM, logging each violation
 * instead of crashing.
 */
package renbedor.LiCore.communication;

import android.os.StrictMode;

/**
 * Development helpers.
 */
public class LiUtility
{
    public static void turnOnStrictMode()
    {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }
}
