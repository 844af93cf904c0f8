/*
 * Serializable holder for one cache's name, implementation class, sizes, hit, miss and eviction
 * counts and average get time. A cache fills it through its setters and the monitor returns it
 * over JMX. The client rebuilds it by Java serialization, so every field must stay serializable.
 */
package ins.framework.cache.info;

import java.io.Serializable;

/**
 * cache的信息，由 CacheManagerMonitor 经 JMX 交给客户端；-1 表示不统计
 */
public class CacheManagerInfo implements Serializable
{
    /**
     * Kept fixed so a client holding the same class can still deserialize instances sent over JMX.
     */
    private static final long serialVersionUID = 1L;

    private String cacheName;
    private int cacheType;
    /**
     * Fully qualified class name of the cache implementation; the monitor test expects
     * RedisCacheManager's name here.
     */
    private String cacheImplClass;
    /**
     * Number of entries; the monitor test reads 2 after two puts into a freshly cleared cache.
     */
    private int size;
    /**
     * Numeric fields left unset stay at 0, not -1, so a 0 can mean either an empty count or a
     * value the cache never filled in.
     */
    private long memoryStoreSize;
    private long diskStoreSize;
    private int statisticsAccuracy;
    private long cacheHits;
    private long onDiskHits;
    private long inMemoryHits;
    private long cacheMisses;
    /**
     * Kept as float, unlike the long counters, so an average below one can still be reported.
     */
    private float averageGetTime;
    private long evictionCount;

    public String getCacheName()
    {
        return cacheName;
    }

    public void setCacheName( String cacheName )
    {
        this.cacheName = cacheName;
    }

    public int getCacheType()
    {
        return cacheType;
    }

    public void setCacheType( int cacheType )
    {
        this.cacheType = cacheType;
    }

    public String getCacheImplClass()
    {
        return cacheImplClass;
    }

    public void setCacheImplClass( String cacheImplClass )
    {
        this.cacheImplClass = cacheImplClass;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize( int size )
    {
        this.size = size;
    }

    public long getMemoryStoreSize()
    {
        return memoryStoreSize;
    }

    public void setMemoryStoreSize( long memoryStoreSize )
    {
        this.memoryStoreSize = memoryStoreSize;
    }

    public long getDiskStoreSize()
    {
        return diskStoreSize;
    }

    public void setDiskStoreSize( long diskStoreSize )
    {
        this.diskStoreSize = diskStoreSize;
    }

    public int getStatisticsAccuracy()
    {
        return statisticsAccuracy;
    }

    public void setStatisticsAccuracy( int statisticsAccuracy )
    {
        this.statisticsAccuracy = statisticsAccuracy;
    }

    public long getCacheHits()
    {
        return cacheHits;
    }

    public void setCacheHits( long cacheHits )
    {
        this.cacheHits = cacheHits;
    }

    public long getOnDiskHits()
    {
        return onDiskHits;
    }

    public void setOnDiskHits( long onDiskHits )
    {
        this.onDiskHits = onDiskHits;
    }

    public long getInMemoryHits()
    {
        return inMemoryHits;
    }

    public void setInMemoryHits( long inMemoryHits )
    {
        this.inMemoryHits = inMemoryHits;
    }

    public long getCacheMisses()
    {
        return cacheMisses;
    }

    public void setCacheMisses( long cacheMisses )
    {
        this.cacheMisses = cacheMisses;
    }

    public float getAverageGetTime()
    {
        return averageGetTime;
    }

    public void setAverageGetTime( float averageGetTime )
    {
        this.averageGetTime = averageGetTime;
    }

    public long getEvictionCount()
    {
        return evictionCount;
    }

    public void setEvictionCount( long evictionCount )
    {
        this.evictionCount = evictionCount;
    }
}
