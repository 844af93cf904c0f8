/*
 * Standard MBean contract for the cache monitor: clear a cache manager, list manager names, and
 * read one manager's statistics.
 */
package ins.framework.cache;

import ins.framework.cache.info.CacheManagerInfo;

/**
 * CacheManagerMonitor 的 JMX MBean 接口
 */
public interface CacheManagerMonitorMBean
{
    void clearCacheManager( String cacheManagerName );

    String[] getAllCacheManagerName( String cacheManagerName );

    CacheManagerInfo getCacheManagerInfo( String cacheManagerName );
}
