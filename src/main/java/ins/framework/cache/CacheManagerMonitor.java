/*
 * Implements the cache monitor operations by handing each call to RedisCacheManager's static
 * registry of named caches: listing cache names, describing one cache, and clearing one cache's
 * contents.
 */
package ins.framework.cache;

import ins.framework.cache.info.CacheManagerInfo;

public class CacheManagerMonitor implements CacheManagerMonitorMBean
{
    public void clearCacheManager( String cacheManagerName )
    {
        RedisCacheManager.getInstance( cacheManagerName ).clearCacheManager( cacheManagerName );
    }

    public String[] getAllCacheManagerName( String cacheManagerName )
    {
        return RedisCacheManager.getAllCacheManagerNameStatic();
    }

    public CacheManagerInfo getCacheManagerInfo( String cacheManagerName )
    {
        return RedisCacheManager.getCacheManagerInfoStatic( cacheManagerName );
    }

}
