/*
 * A JSONObject whose parsing, getters and puts rethrow JSONException as LiJSONException, and whose
 * nested lookups return LiJSONObject or LiJSONArray. The String constructor parses through a plain
 * JSONObject into an ordered map. Every typed put funnels into put(String, Object), which returns
 * this for chaining.
 */
package renbedor.LiJson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The Renbedor JSON object over Android's org.json, throwing LiJSONException.
 */
public class LiJSONObject extends JSONObject
{
    public LiJSONObject()
    {
        super();
    }

    public LiJSONObject(Map<String, ?> map)
    {
        super(map);
    }

    public LiJSONObject(String json) throws LiJSONException
    {
        // The superclass call must come first, so parsing happens in a static helper that takes
        // the text and returns the map.
        super(parse(json));
    }

    private static Map<String, ?> parse(String json) throws LiJSONException
    {
        try
        {
            JSONObject parsed = new JSONObject(json);
            // LinkedHashMap keeps the keys in the order the parsed object yields them.
            Map<String, Object> map = new java.util.LinkedHashMap<String, Object>();
            java.util.Iterator<String> keys = parsed.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                map.put(key, parsed.get(key));
            }
            return map;
        }
        catch (JSONException e)
        {
            throw new LiJSONException(e.getMessage());
        }
    }

    @Override
    public LiJSONObject put(String name, Object value) throws LiJSONException
    {
        try
        {
            // org.json removes the key when value is null, and rejects a null name or a NaN or
            // infinite number with JSONException, which is rethrown here as LiJSONException.
            super.put(name, value);
            return this;
        }
        catch (JSONException e)
        {
            throw new LiJSONException(e.getMessage());
        }
    }

    @Override
    public LiJSONObject put(String name, boolean value) throws LiJSONException
    {
        // Boxing sends each primitive overload through put(String, Object), so all puts share its
        // checks and its return.
        return put(name, (Object) value);
    }

    @Override
    public LiJSONObject put(String name, int value) throws LiJSONException
    {
        return put(name, (Object) value);
    }

    @Override
    public LiJSONObject put(String name, long value) throws LiJSONException
    {
        return put(name, (Object) value);
    }

    @Override
    public LiJSONObject put(String name, double value) throws LiJSONException
    {
        return put(name, (Object) value);
    }

    @Override
    public Object get(String name) throws LiJSONException
    {
        try
        {
            return super.get(name);
        }
        catch (JSONException e)
        {
            throw new LiJSONException(e.getMessage());
        }
    }

    @Override
    public String getString(String name) throws LiJSONException
    {
        try
        {
            // org.json coerces non-string values to their text here; only a missing key throws.
            return super.getString(name);
        }
        catch (JSONException e)
        {
            throw new LiJSONException(e.getMessage());
        }
    }

    @Override
    public int getInt(String name) throws LiJSONException
    {
        try
        {
            // A numeric string such as "42" is accepted; a missing key or a non-numeric value
            // throws.
            return super.getInt(name);
        }
        catch (JSONException e)
        {
            throw new LiJSONException(e.getMessage());
        }
    }

    @Override
    public LiJSONObject getJSONObject(String name) throws LiJSONException
    {
        // The value is re-parsed from its text, so the result is a detached copy, and edits to it
        // do not reach this object.
        return new LiJSONObject(get(name).toString());
    }

    @Override
    public LiJSONArray getJSONArray(String name) throws LiJSONException
    {
        return new LiJSONArray(get(name).toString());
    }
}
