package renbedor.LiCore.communication;

import java.util.Collections;

import renbedor.LiJson.LiJSONObject;

/**
 * A filter sent with a request in the "filter" field.
 */
public class LiFilters
{
    LiJSONObject filter;

    public static LiFilters getFilterForProfileRequest(String userId)
    {
        LiFilters filters = new LiFilters();
        filters.filter = new LiJSONObject(Collections.singletonMap("ProfileDataUserID", userId));
        return filters;
    }
}
