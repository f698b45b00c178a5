/*
 * Returns one device id per install through a callback. The first call reads ANDROID_ID, replaces
 * it with a random UUID when it is null or equals the listed value, and saves it; later calls
 * return the saved value.
 */
package renbedor.LiCore.Udid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Keeps one device id across runs: ANDROID_ID where usable, else a random one.
 */
public class OpenUDID_manager
{
    public interface RenbedorUdid
    {
        void onReceivedUDID(String udid);
    }

    private static final String PREFS = "openudid";

    public static void sync(Context context, RenbedorUdid callback)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String udid = prefs.getString(PREFS, null);
        if (udid == null)
        {
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (udid == null || "9774d56d682e549c".equals(udid))
                udid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is saved before the callback runs.
            prefs.edit().putString(PREFS, udid).commit();
        }
        callback.onReceivedUDID(udid);
    }
}
