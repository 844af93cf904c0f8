/*
 * Stores cached objects in Redis through a sharded Jedis pool built once when the class loads,
 * keeping each named cache as one Redis hash whose fields are keys and whose values are fastjson
 * strings. getInstance keeps one instance per name in a process-wide synchronized map and also
 * adds the name to a Redis set listing all cache names. Every Redis operation borrows a connection
 * and logs and swallows any exception, so its result stays at its initial value. It returns the
 * connection in finally. Static helpers walk the local map to list, describe or clear caches.
 */
package ins.framework.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import ins.framework.cache.info.CacheManagerInfo;
import ins.framework.cache.redis.JedisPoolFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import redis.clients.jedis.ShardedJedis;
import redis.clients.util.Pool;

/**
 * redis 实现的cache
 */
public class RedisCacheManager implements CacheService
{

    private final static Logger LOGGER = LoggerFactory.getLogger( RedisCacheManager.class );

    /**
     * Shared by every instance; when creation failed it stays null, so each pool.getResource call
     * throws a NullPointerException that the surrounding method catches and logs.
     */
    public static Pool<ShardedJedis> pool = null;

    /**
     * 所有已创建的cache实例
     */
    private static Map<String, RedisCacheManager> allCacheMap = Collections
                    .synchronizedMap( new HashMap<String, RedisCacheManager>( 0 ) );

    /**
     * cache名称
     */
    private String cacheName;

    /**
     * 所有的cache放到key=AllCacheManager中，方便管理
     */
    private static final String ALL_CACHE_MANAGER = "AllCacheManager";

    /**
     * Runs once at class load; a failure is logged and leaves pool null instead of failing class
     * initialisation, so the class still loads.
     */
    static
    {
        try
        {
            pool = JedisPoolFactory.createJedisPool();
        }
        catch( Exception e )
        {
            LOGGER.error( "Can't create the Redis pool, the cache is not usable.", e );
            pool = null;
        }
    }

    /**
     * Private so instances come only from getInstance, which keeps one per name.
     */
    private RedisCacheManager( String cacheName )
    {
        this.cacheName = cacheName;
    }

    public static RedisCacheManager getInstance( String cacheManagerName )
    {

        // Fast path: a name already in the map returns its instance without touching Redis, so the
        // Redis name set is written only on this process's first request for that name.
        RedisCacheManager cacheManager = allCacheMap.get( cacheManagerName );
        if( null != cacheManager )
        {
            return cacheManager;
        }
        else
        {
            // Registered locally before any Redis call, so the new instance is still returned when
            // Redis is unavailable.
            cacheManager = new RedisCacheManager( cacheManagerName );
            allCacheMap.put( cacheManagerName, cacheManager );
        }

        ShardedJedis jedis = null;
        try
        {
            jedis = pool.getResource();
            Set<String> keys = jedis.smembers( ALL_CACHE_MANAGER );
            // SADD ignores members already present, so both branches end with the name in the set;
            // the membership check only avoids a redundant write and changes the log line.
            if( keys.isEmpty() )
            {
                LOGGER.debug( "Can't find {},Create one with cache[{}].", ALL_CACHE_MANAGER, cacheManagerName );
                jedis.sadd( ALL_CACHE_MANAGER, cacheManagerName );
            }
            else
            {
                LOGGER.debug( "Find {} with {} items.", ALL_CACHE_MANAGER, keys.size() );
                if( keys.contains( cacheManagerName ) == false )
                {
                    LOGGER.debug( "Add cache[{}] into {}.", cacheManagerName, ALL_CACHE_MANAGER );
                    jedis.sadd( ALL_CACHE_MANAGER, cacheManagerName );
                }
            }
        }
        catch( Exception e )
        {
            LOGGER.warn( "{}", e );
        }
        finally
        {
            if( null != jedis )
            {
                jedis.close();
            }
        }

        return cacheManager;
    }

    /**
     * 获取所有的cache name
     * 
     * @return String[]
     */
    public String[] getAllCacheManagerName()
    {
        return RedisCacheManager.getAllCacheManagerNameStatic();
    }

    /**
     * 获取所有的cache name
     * 
     * @return String[]
     */
    public static String[] getAllCacheManagerNameStatic()
    {
        // Names come from the local map, not from the ALL_CACHE_MANAGER set in Redis, and their
        // order follows HashMap iteration.
        String[] nameArray = new String[allCacheMap.size()];
        allCacheMap.keySet().toArray( nameArray );
        return nameArray;
    }

    /**
     * 清理所有cache
     */
    public static void clearAllCacheManagerStatic()
    {
        String[] cacheNameArray = new String[allCacheMap.size()];
        allCacheMap.keySet().toArray( cacheNameArray );
        for( int i = 0; i < cacheNameArray.length; i++ )
        {
            LOGGER.debug( "Clear cacheManager {}", cacheNameArray[i] );
            // Each name is already in the map, so getInstance takes its fast path, and clearCache
            // with no arguments deletes that cache's whole hash.
            RedisCacheManager.getInstance( cacheNameArray[i] ).clearCache();
        }
    }

    /**
     * 清理所有cache
     */
    public void clearAllCacheManager()
    {
        RedisCacheManager.clearAllCacheManagerStatic();
    }

    @Override
    public Object getCache(String key) {
        Object result = null;
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            // The field is generateCacheKey(key), which for a single argument is just the key
            // text, so "user1" is stored and read as "user1".
            result = JSON.parse(jedis.hget(cacheName, generateCacheKey(key)));
            LOGGER.debug("Retrieve data key={},value={}", key, result);
        }
        catch (Exception e) {
            LOGGER.warn("{}", e);
        }
        finally {
            if (null != jedis) {
                jedis.close();
            }
        }

        return result;
    }

    /**
     * WriteClassName embeds the type name in the JSON, and the null-handling flags write null
     * fields as null, empty lists, zero, false or empty strings instead of omitting them.
     */
    private static SerializerFeature[] FEATURES = {SerializerFeature.WriteClassName,SerializerFeature.WriteMapNullValue,
        SerializerFeature.WriteNullListAsEmpty,SerializerFeature.WriteNullNumberAsZero,SerializerFeature.WriteNullBooleanAsFalse,
        SerializerFeature.WriteNullStringAsEmpty};

    @Override
    public void putCache(String key, Object value) {
        ShardedJedis jedis = null;
        try {
            jedis = pool.getResource();
            // Overwrites any existing field with the same key, using the same key mapping that
            // getCache reads with.
            jedis.hset(cacheName, generateCacheKey(key), JSON.toJSONString(value,FEATURES));
            LOGGER.debug("Put cache key={},value={}", key, value);
        }
        catch (Exception e) {
            LOGGER.warn("{}", e);
        }
        finally {
            if (null != jedis) {
                jedis.close();
            }
        }
    }

    /**
     * 清理当前cache；有参数时只清理以该参数生成的key为前缀的项
     */
    @Override
    public void clearCache( Object... keyArguments )
    {
        ShardedJedis jedis = null;
        try
        {
            jedis = pool.getResource();
            // With no arguments the whole hash is deleted; deleted is the number of Redis keys
            // removed (0 or 1), not the number of fields.
            if( null == keyArguments || keyArguments.length == 0 )
            {
                long deleted = jedis.del( cacheName );
                LOGGER.warn( "Clear 1 cache[{}] with {} item(s).", cacheName, deleted );
            }
            else
            {
                Set<String> keys = jedis.hkeys( cacheName );
                // The prefix uses the same colon-joined form as generateCacheKey, so arguments
                // ("user", 7) give "user:7", and any field starting with that text, including
                // "user:70", is removed.
                String keyPrefix = generateKey( keyArguments );
                int size = 0;
                for( String key : keys )
                {
                    if( key.startsWith( keyPrefix ) )
                    {
                        // Fields are removed one HDEL at a time while iterating the set HKEYS
                        // returned before the loop.
                        jedis.hdel( cacheName, key );
                        size++;
                    }
                }
                LOGGER.warn( "Clear cache[{}] with {} item(s).prefix is [{}]", cacheName, size, keyPrefix );
            }
        }
        catch( Exception e )
        {
            LOGGER.warn( "{}", e );
        }
        finally
        {
            if( null != jedis )
            {
                jedis.close();
            }
        }

    }

    public boolean containsKey( String key )
    {
        boolean result = false;
        ShardedJedis jedis = null;
        try
        {
            jedis = pool.getResource();
            // Checks the raw field name without generateCacheKey; for a single string argument
            // both give the same text.
            result = jedis.hexists( cacheName, key );
        }
        catch( Exception e )
        {
            LOGGER.warn( "{}", e );
        }
        finally
        {
            if( null != jedis )
            {
                jedis.close();
            }
        }
        return result;
    }

    public boolean containsValue( String value )
    {
        if( value == null )
        {
            return false;
        }
        boolean result = false;
        ShardedJedis jedis = null;
        try
        {
            jedis = pool.getResource();
            List<String> vals = jedis.hvals( cacheName );
            for( String val : vals )
            {
                // Each stored JSON string is parsed back and compared with equals against the
                // given String, so a match needs a parsed result equal to that string; the scan
                // stops at the first match.
                if( value.equals( JSON.parse(val)) )
                {
                    result = true;
                    break;
                }
            }
        }
        catch( Exception e )
        {
            LOGGER.warn( "{}", e );
        }
        finally
        {
            if( null != jedis )
            {
                jedis.close();
            }
        }
        return result;
    }

    public String generateCacheKey( Object... arguments )
    {
        // Spring's Assert.isTrue throws IllegalArgumentException, so null or empty arguments are
        // rejected before generateKey runs.
        Assert.isTrue( arguments != null );
        Assert.isTrue( arguments.length > 0 );

        return generateKey( arguments );
    }

    /**
     * Joins the arguments' string forms with colons, e.g. ("a", 1, null) becomes "a:1:null". With
     * no arguments the final index is -1 and it throws, so every caller passes a non-empty array.
     */
    private String generateKey( Object... arguments )
    {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < arguments.length - 1; i++ )
        {
            sb.append( arguments[i] ).append( ":" );
        }
        sb.append( arguments[arguments.length - 1] );
        return sb.toString();
    }

    @Override
    public CacheManagerInfo getCacheManagerInfo( String cacheManagerName )
    {
        return getCacheManagerInfoStatic( cacheManagerName );
    }

    /**
     * 获取cache信息
     */
    public static CacheManagerInfo getCacheManagerInfoStatic( String cacheManagerName )
    {
        // Returns null for names never requested in this process, so the getInstance call below
        // only reuses an existing instance.
        if( allCacheMap.containsKey( cacheManagerName ) == false )
        {
            return null;
        }

        RedisCacheManager cache = RedisCacheManager.getInstance( cacheManagerName );
        CacheManagerInfo info = new CacheManagerInfo();
        info.setCacheName( cacheManagerName );
        info.setCacheType( 1 );
        info.setCacheImplClass( RedisCacheManager.class.getName() );
        // Only the HLEN field count is measured; it fills both size and memory-store size, disk
        // size is 0, and the statistic fields below are set to -1.
        int size = cache.size();
        info.setSize( size );
        info.setMemoryStoreSize( size );

        info.setDiskStoreSize( 0 );
        info.setStatisticsAccuracy( -1 );

        info.setCacheHits( -1 );
        info.setOnDiskHits( -1 );
        info.setInMemoryHits( -1 );
        info.setCacheMisses( -1 );

        info.setAverageGetTime( -1 );

        info.setEvictionCount( -1 );

        return info;

    }

    /**
     * 清理指定cache
     */
    public void clearCacheManager( String cacheManagerName )
    {
        // Only names already in the local map are cleared; unknown names are ignored, not
        // registered.
        if( allCacheMap.containsKey( cacheManagerName ) )
        {
            RedisCacheManager.getInstance( cacheManagerName ).clearCache();
        }
    }

    public int size()
    {
        int totalSize = 0;
        ShardedJedis jedis = null;
        try
        {
            jedis = pool.getResource();
            // HLEN returns the field count as a Long; on any failure totalSize stays 0, the same
            // result as an empty cache.
            totalSize = jedis.hlen( cacheName ).intValue();
        }
        catch( Exception e )
        {
            LOGGER.warn( "{}", e );
        }
        finally
        {
            if( null != jedis )
            {
                jedis.close();
            }
        }
        LOGGER.debug( "Cache[{}] has {} items.", cacheName, totalSize );
        return totalSize;
    }

    public Object[] getKeys()
    {
        // Starts as an empty array so a failure returns no keys instead of null; the keys returned
        // are the stored field names.
        Object[] keyArray = new Object[0];
        ShardedJedis jedis = null;
        try
        {
            jedis = pool.getResource();
            Set<String> keys = jedis.hkeys( cacheName );

            keyArray = new Object[keys.size()];

            int index = 0;
            for( String key : keys )
            {
                keyArray[index++] = key;
            }
        }
        catch( Exception e )
        {
            LOGGER.warn( "{}", e );
        }
        finally
        {
            if( null != jedis )
            {
                jedis.close();
            }
        }

        return keyArray;
    }

    public void remove( String key )
    {
        ShardedJedis jedis = null;
        try
        {
            jedis = pool.getResource();
            // Uses the same key mapping as putCache, so remove(k) deletes the field that
            // putCache(k, v) wrote.
            jedis.hdel( cacheName, generateCacheKey( key ) );
        }
        catch( Exception e )
        {
            LOGGER.warn( "{}", e );
        }
        finally
        {
            if( null != jedis )
            {
                jedis.close();
            }
        }
    }

}
