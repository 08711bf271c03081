package oz.framework.db;

/**
 * A connection that a StoredPoolManager holds for one data module: the pool key and alias it came from,
 * and how many users of the data module hold it now (one when it is made); the manager gives it back to
 * its pool when the count falls to zero.
 */
public class StoredConnection
{
    private final String key;
    private final String alias;
    private final OZConnection connection;
    private int useCount = 1;

    public StoredConnection(StoredPoolManager manager, String key, String alias, OZConnection connection)
    {
        this.key = key;
        this.alias = alias;
        this.connection = connection;
    }

    public String getKey()
    {
        return key;
    }

    public String getAlias()
    {
        return alias;
    }

    public OZConnection getConnection()
    {
        return connection;
    }

    public synchronized int getUseCount()
    {
        return useCount;
    }

    public synchronized void increaseUseCount()
    {
        useCount++;
    }

    public synchronized void decreaseUseCount()
    {
        if(useCount > 0)
            useCount--;
    }
}
