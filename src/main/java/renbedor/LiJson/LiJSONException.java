package renbedor.LiJson;

import org.json.JSONException;

/**
 * The checked exception of the Renbedor JSON classes.
 */
public class LiJSONException extends JSONException
{
    public LiJSONException(String message)
    {
        super(message);
    }
}
