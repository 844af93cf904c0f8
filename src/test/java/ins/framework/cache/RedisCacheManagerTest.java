/*
 * Integration tests of the Redis-backed named cache against a live Redis. They check that values
 * keep their type across a round trip and that size and keys are scoped to one cache name. They
 * also check clearing by prefix, by name and across all names, recovery after Redis drops its
 * clients, and that the JMX monitor lists, describes and clears caches.
 */
package ins.framework.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ins.framework.cache.info.CacheManagerInfo;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Needs Redis on 127.0.0.1:6379, as redis.properties says (.ci/run starts it).
 */
class RedisCacheManagerTest
{
    /**
     * Parameter types for MBeanServer.invoke, matching the single String argument of each monitor
     * operation.
     */
    private static final String[] SIGNATURE = { String.class.getName() };

    @Test
    void namedCacheKeepsWhatIsPut()
    {
        RedisCacheManager cache = RedisCacheManager.getInstance( "test-named" );
        // Redis keeps data between runs, so the cache is emptied first to make the size and key
        // checks exact.
        cache.clearCache();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put( "a", 1 );
        cache.putCache( "s", "text" );
        cache.putCache( "n", 42 );
        cache.putCache( "m", map );

        assertEquals( "text", cache.getCache( "s" ) );
        // Values come back with their original type, so the Integer 42 and the map compare equal
        // to what was put.
        assertEquals( 42, cache.getCache( "n" ) );
        assertEquals( map, cache.getCache( "m" ) );
        assertNull( cache.getCache( "missing" ) );
        assertTrue( cache.containsKey( "s" ) );
        assertTrue( cache.containsValue( "text" ) );
        assertFalse( cache.containsValue( "other" ) );
        // Other caches share the same Redis, so 3 shows that size counts only this cache name's
        // entries.
        assertEquals( 3, cache.size() );
        assertEquals( new HashSet<Object>( Arrays.asList( "s", "n", "m" ) ), new HashSet<Object>( Arrays.asList( cache.getKeys() ) ) );

        cache.remove( "s" );
        assertFalse( cache.containsKey( "s" ) );
        assertEquals( 2, cache.size() );
    }

    @Test
    void clearingDropsAllOrOnlyThePrefixedKeys()
    {
        RedisCacheManager cache = RedisCacheManager.getInstance( "test-clear" );
        RedisCacheManager other = RedisCacheManager.getInstance( "test-clear-other" );
        cache.clearCache();
        cache.putCache( "user:1", "a" );
        cache.putCache( "user:2", "b" );
        cache.putCache( "order:1", "c" );

        // Removes user:1 and user:2 because both start with the key made from user, and leaves
        // order:1.
        cache.clearCache( "user" );
        assertArrayEquals( new Object[] { "order:1" }, cache.getKeys() );
        cache.clearCache();
        assertEquals( 0, cache.size() );

        cache.putCache( "k", "v" );
        other.putCache( "k", "v" );
        // Called on one instance but empties every named cache, so the other instance is also left
        // at 0.
        cache.clearAllCacheManager();
        assertEquals( 0, cache.size() );
        assertEquals( 0, other.size() );
    }

    @Test
    void cacheWorksAgainAfterRedisDropsItsConnections()
    {
        RedisCacheManager cache = RedisCacheManager.getInstance( "test-reconnect" );
        cache.putCache( "k", "before" );
        Jedis admin = new Jedis( "127.0.0.1", 6379 );
        for( String client : admin.clientList().split( "\n" ) )
        {
            // The admin connection itself shows up with cmd=client, so it is skipped and stays
            // usable for the kills.
            if( client.contains( "cmd=client" ) == false )
            {
                admin.clientKill( client.replaceAll( ".* addr=(\\S+) .*", "$1" ) );
            }
        }
        admin.close();

        // Not asserted, but it must not throw, since this may be the first use of a connection
        // Redis has closed.
        cache.putCache( "k", "on the dropped connection" );
        cache.putCache( "k", "after" );
        assertEquals( "after", cache.getCache( "k" ) );
    }

    @Test
    void monitorNamesTheCachesAndTellsTheirSize() throws Exception
    {
        RedisCacheManager cache = RedisCacheManager.getInstance( "test-monitor" );
        cache.clearCache();
        cache.putCache( "a", 1 );
        cache.putCache( "b", 2 );

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName( "ins.framework.cache:type=CacheManagerMonitor" );
        server.registerMBean( new CacheManagerMonitor(), name );
        try
        {
            String[] names = (String[]) server.invoke( name, "getAllCacheManagerName", new Object[] { "test-monitor" }, SIGNATURE );
            assertTrue( Arrays.asList( names ).contains( "test-monitor" ) );

            CacheManagerInfo info = (CacheManagerInfo) server.invoke( name, "getCacheManagerInfo", new Object[] { "test-monitor" }, SIGNATURE );
            assertEquals( "test-monitor", info.getCacheName() );
            assertEquals( RedisCacheManager.class.getName(), info.getCacheImplClass() );
            assertEquals( 2, info.getSize() );
            assertNull( server.invoke( name, "getCacheManagerInfo", new Object[] { "test-unknown" }, SIGNATURE ) );

            server.invoke( name, "clearCacheManager", new Object[] { "test-monitor" }, SIGNATURE );
            assertEquals( 0, cache.size() );
        }
        finally
        {
            // Unregistered even on failure, so a later registration of this fixed name in the same
            // JVM does not fail.
            server.unregisterMBean( name );
        }
    }
}
