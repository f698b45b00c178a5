/*
 * Wraps a position in a JSON object with boxed float "longitude" and "latitude" keys. A put
 * failure is logged, leaving the object partly filled.
 */
package renbedor.LiCore;

import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * A position as sent to the server.
 */
public class LiLocation extends LiJSONObject
{
    public LiLocation(float longitude, float latitude)
    {
        try
        {
            put("longitude", Float.valueOf(longitude));
            put("latitude", Float.valueOf(latitude));
        }
        catch (LiJSONException e)
        {
            LiLogger.LogError("LiLocation", e.getMessage());
        }
    }
}
