/*
 * A JSONArray whose parsing constructor and getJSONObject report failures as LiJSONException and
 * return LiJSONObject elements.
 */
package renbedor.LiJson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Renbedor JSON array over Android's org.json, throwing LiJSONException.
 */
public class LiJSONArray extends JSONArray
{
    public LiJSONArray()
    {
        super();
    }

    public LiJSONArray(String json) throws LiJSONException
    {
        super();
        try
        {
            // Parsed into a temporary array and copied element by element, so parse errors can be
            // rethrown as LiJSONException.
            JSONArray parsed = new JSONArray(json);
            for (int i = 0; i < parsed.length(); i++)
            {
                put(parsed.get(i));
            }
        }
        catch (JSONException e)
        {
            throw new LiJSONException(e.getMessage());
        }
    }

    @Override
    public LiJSONObject getJSONObject(int index) throws LiJSONException
    {
        try
        {
            // The element is rebuilt from its text, so the result is a copy. A string element
            // holding object text such as {"a":1} parses too, while a bad index or a non-object
            // element throws.
            return new LiJSONObject(super.get(index).toString());
        }
        catch (JSONException e)
        {
            throw new LiJSONException(e.getMessage());
        }
    }
}
