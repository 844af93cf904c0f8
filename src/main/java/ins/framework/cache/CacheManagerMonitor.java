package ins.framework.cache;

import ins.framework.cache.info.CacheManagerInfo;

public class CacheManagerMonitor implements CacheManagerMonitorMBean
{
    public void clearCacheManager( String cacheManagerName )
    {
        CacheManager.getInstance( cacheManagerName ).clearCacheManager( cacheManagerName );
    }

    public String[] getAllCacheManagerName( String cacheManagerName )
    {
        return CacheManager.getInstance( cacheManagerName ).getAllCacheManagerName();
    }

    public CacheManagerInfo getCacheManagerInfo( String cacheManagerName )
    {
        return CacheManager.getInstance( cacheManagerName ).getCacheManagerInfo( cacheManagerName );
    }

}
