/*
 * Contract of a named cache: reading and storing values by string key, clearing entries, and
 * reporting statistics as CacheManagerInfo.
 */
package ins.framework.cache;

import ins.framework.cache.info.CacheManagerInfo;

/**
 * 命名cache的服务接口
 */
public interface CacheService
{
    Object getCache( String key );

    void putCache( String key, Object value );

    /**
     * 清理cache；有参数时只清理以该参数生成的key为前缀的项
     */
    void clearCache( Object... keyArguments );

    CacheManagerInfo getCacheManagerInfo( String cacheManagerName );
}
