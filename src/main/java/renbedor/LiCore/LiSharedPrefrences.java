/*
 * Reads and writes SharedPreferences files of the Renbedor context. After each write the file gets
 * a signature computed from its key-sorted content. The default file comes from
 * LiRequestConst.getPrefsName, or a file name is given. verifySignSharedPref recomputes the
 * signature and wipes a file whose content no longer matches. The getters return null, false or 0
 * for an absent key. getMapValueFromSharedPref hides the signature entry from callers.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.SharedPreferences;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * SharedPreferences of the Renbedor context. Every write signs the file, so a file changed outside the SDK is found
 * by verifySignSharedPref.
 */
public class LiSharedPrefrences
{
    private static final String SIGNATURE = "LiSignature";

    private SharedPreferences getPrefs(String fileName)
    {
        return LiCoreManager.cont.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getStringValueFromSharedPref(String key)
    {
        return getPrefs(LiRequestConst.getPrefsName()).getString(key, null);
    }

    public boolean getBoolValueFromSharedPref(String key)
    {
        return getPrefs(LiRequestConst.getPrefsName()).getBoolean(key, false);
    }

    public long getLongValueFromSharedPref(String key)
    {
        return getPrefs(LiRequestConst.getPrefsName()).getLong(key, 0);
    }

    public void putStringValueToSharedPref(String key, String value)
    {
        putStringValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    /**
     * synchronized on this object, so the value commit and the re-signing are not interleaved with
     * another write made through this object.
     */
    public synchronized void putStringValueToSharedPref(String key, String value, String fileName)
    {
        SharedPreferences prefs = getPrefs(fileName);
        prefs.edit().putString(key, value).commit();
        // The signature is written in a second commit after the value's own.
        sign(prefs);
    }

    public void putMapValueToSharedPref(LiJSONObject map)
    {
        putMapValueToSharedPref(map, LiRequestConst.getPrefsName());
    }

    public synchronized void putMapValueToSharedPref(LiJSONObject map, String fileName)
    {
        SharedPreferences prefs = getPrefs(fileName);
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = map.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = map.opt(key);
            // Chooses the typed put by the value's class. Other numbers become floats, e.g. a
            // Double 2.5 is stored as 2.5f, and any other value is stored as its String.valueOf
            // text.
            if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer) value);
            else if (value instanceof Long)
                editor.putLong(key, (Long) value);
            else if (value instanceof Number)
                editor.putFloat(key, ((Number) value).floatValue());
            else
                editor.putString(key, String.valueOf(value));
        }
        editor.commit();
        // Re-signed once after all keys are committed, instead of once per key.
        sign(prefs);
    }

    public Map<String, ?> getMapValueFromSharedPref(String fileName)
    {
        // The copy means removing the signature does not change the stored file.
        Map<String, Object> map = new TreeMap<String, Object>(getPrefs(fileName).getAll());
        map.remove(SIGNATURE);
        return map;
    }

    /**
     * @return false when the file's signature doesn't match its content; the file is then cleared
     */
    public synchronized boolean verifySignSharedPref(String fileName)
    {
        SharedPreferences prefs = getPrefs(fileName);
        Map<String, Object> content = new TreeMap<String, Object>(prefs.getAll());
        Object signature = content.remove(SIGNATURE);
        // A file with no content and no signature, such as one never written, counts as valid.
        if (content.isEmpty() && signature == null)
            return true;
        // A recomputed signature that differs from the stored one, or a missing stored signature,
        // fails the check.
        if (getSignature(content).equals(signature))
            return true;
        // A mismatching file is cleared entirely, signature included.
        prefs.edit().clear().commit();
        return false;
    }

    private void sign(SharedPreferences prefs)
    {
        // The TreeMap passes keys to the signature in sorted order, and the old signature is
        // removed so it does not sign itself.
        Map<String, Object> content = new TreeMap<String, Object>(prefs.getAll());
        content.remove(SIGNATURE);
        prefs.edit().putString(SIGNATURE, getSignature(content)).commit();
    }

    private String getSignature(Map<String, Object> content)
    {
        // LiCoreManager.GetSignature computes the signature from the content as a JSON object.
        return LiCoreManager.GetSignature(new LiJSONObject(content));
    }
}
