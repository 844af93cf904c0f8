/*
 * Builds a sharded Redis pool whose shards are the master addresses Sentinel reports. The
 * constructor asks the sentinels about each master name in turn and makes shard info with the same
 * timeout. It passes that list to the parent pool, so addresses are looked up only once, at
 * construction.
 */
package ins.framework.cache.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisException;

/**
 * ShardedJedis 连接池：每个master的当前地址向sentinel询问，再在这些master上分片
 */
public class ShardedJedisSentinelPool extends ShardedJedisPool {

    private final static Logger LOGGER = LoggerFactory.getLogger(ShardedJedisSentinelPool.class);

    /**
     * @param masters master名称
     * @param sentinels sentinel地址，每个为 host:port
     * @param poolConfig 连接池配置
     * @param timeout 连接超时(毫秒)
     */
    public ShardedJedisSentinelPool(List<String> masters, Set<String> sentinels, GenericObjectPoolConfig poolConfig,
                    int timeout) {
        super(poolConfig, getMasterShards(masters, sentinels, timeout));
    }

    /**
     * 每个master的当前地址向sentinel询问
     * @return 分片信息列表
     */
    private static List<JedisShardInfo> getMasterShards(List<String> masters, Set<String> sentinels, int timeout) {
        List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
        for (String master : masters) {
            List<String> address = getMasterAddress(master, sentinels, timeout);
            // Index 0 of the reply is the host and index 1 the port; shards keep the order of the
            // masters list.
            shards.add(new JedisShardInfo(address.get(0), Integer.parseInt(address.get(1)), timeout));
        }
        return shards;
    }

    /**
     * 向sentinel逐个询问master的地址
     * @return [host, port]
     */
    private static List<String> getMasterAddress(String master, Set<String> sentinels, int timeout) {
        for (String sentinel : sentinels) {
            String[] hostPort = sentinel.split(":");
            Jedis jedis = null;
            try {
                // A malformed entry without a port, or with a non-numeric port, throws here and is
                // logged like an unreachable sentinel.
                jedis = new Jedis(hostPort[0], Integer.parseInt(hostPort[1]), timeout);
                List<String> address = jedis.sentinelGetMasterAddrByName(master);
                // A null or incomplete reply means this sentinel does not know the master, so the
                // next one is asked.
                if (address != null && address.size() == 2) {
                    return address;
                }
            } catch (Exception e) {
                LOGGER.warn("Sentinel {} can't tell master {}: {}", sentinel, master, e.toString());
            } finally {
                if (null != jedis) {
                    // Runs on the return path too, so each probe connection is closed whether or
                    // not it answered.
                    jedis.close();
                }
            }
        }
        throw new JedisException("No sentinel knows master " + master);
    }
}
