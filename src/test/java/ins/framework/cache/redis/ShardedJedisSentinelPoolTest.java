/*
 * Integration tests of the Sentinel-backed sharded pool. One writes twenty keys through the pool,
 * then checks directly on both masters that each key sits on exactly one of them and that neither
 * holds all. The other expects construction to fail for a master no sentinel knows.
 */
package ins.framework.cache.redis;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Needs a Sentinel on 127.0.0.1:26379 watching master1 (port 6379) and master2 (port 6380), as .ci/run starts them.
 */
class ShardedJedisSentinelPoolTest {

    private static final Set<String> SENTINELS = Collections.singleton("127.0.0.1:26379");

    @Test
    void keysLandOnTheMastersTheSentinelNames() {
        ShardedJedisSentinelPool pool = new ShardedJedisSentinelPool(Arrays.asList("master1", "master2"), SENTINELS,
                        new GenericObjectPoolConfig(), 60000);
        ShardedJedis jedis = pool.getResource();
        try {
            for (int i = 0; i < 20; i++) {
                jedis.set("sentinel-test:" + i, "v");
            }
        } finally {
            jedis.close();
            // The pool held only this one connection, so getting a resource again after close must
            // return the same object.
            assertSame(jedis, pool.getResource(), "close() gives the connection back to the pool");
            pool.destroy();
        }

        Jedis master1 = new Jedis("127.0.0.1", 6379);
        Jedis master2 = new Jedis("127.0.0.1", 6380);
        int onMaster1 = 0;
        for (int i = 0; i < 20; i++) {
            String key = "sentinel-test:" + i;
            // del returns 1 only if the key existed there, so it both finds the key and cleans up.
            boolean on1 = master1.del(key) == 1;
            boolean on2 = master2.del(key) == 1;
            assertTrue(on1 != on2, key);
            onMaster1 += on1 ? 1 : 0;
        }
        master1.close();
        master2.close();
        // A count strictly between 0 and 20 shows the keys were spread over both shards.
        assertTrue(onMaster1 > 0 && onMaster1 < 20);
    }

    @Test
    void aMasterNoSentinelKnowsIsAnError() {
        assertThrows(JedisException.class, () -> new ShardedJedisSentinelPool(Arrays.asList("master1", "unknown"),
                        SENTINELS, new GenericObjectPoolConfig(), 60000));
    }
}
