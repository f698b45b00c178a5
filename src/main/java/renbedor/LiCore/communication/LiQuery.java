package renbedor.LiCore.communication;

/**
 * The query of a request: its filter.
 */
public class LiQuery
{
    LiFilters filter;

    public void setFilter(LiFilters filter)
    {
        this.filter = filter;
    }
}
