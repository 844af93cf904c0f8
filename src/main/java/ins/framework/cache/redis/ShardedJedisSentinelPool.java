package ins.framework.cache.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.Pool;

/**
 * ShardedJedis 连接池：每个master的当前地址向sentinel询问，再在这些master上分片
 */
public class ShardedJedisSentinelPool extends Pool<ShardedJedis> {

    private final static Logger LOGGER = LoggerFactory.getLogger(ShardedJedisSentinelPool.class);

    /**
     * @param masters master名称
     * @param sentinels sentinel地址，每个为 host:port
     * @param poolConfig 连接池配置
     * @param timeout 连接超时(毫秒)
     */
    public ShardedJedisSentinelPool(List<String> masters, Set<String> sentinels, GenericObjectPoolConfig poolConfig,
                    int timeout) {
        final List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
        for (String master : masters) {
            List<String> address = getMasterAddress(master, sentinels, timeout);
            shards.add(new JedisShardInfo(address.get(0), Integer.parseInt(address.get(1)), timeout));
        }
        initPool(poolConfig, new BasePooledObjectFactory<ShardedJedis>() {
            @Override
            public ShardedJedis create() {
                return new ShardedJedis(shards);
            }

            @Override
            public PooledObject<ShardedJedis> wrap(ShardedJedis jedis) {
                return new DefaultPooledObject<ShardedJedis>(jedis);
            }

            @Override
            public void destroyObject(PooledObject<ShardedJedis> p) {
                p.getObject().disconnect();
            }

            @Override
            public boolean validateObject(PooledObject<ShardedJedis> p) {
                try {
                    for (Jedis jedis : p.getObject().getAllShards()) {
                        if (!"PONG".equals(jedis.ping())) {
                            return false;
                        }
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Override
    public ShardedJedis getResource() {
        ShardedJedis jedis = super.getResource();
        jedis.setDataSource(this); // close() 据此归还连接，断开的连接则丢弃
        return jedis;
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
                jedis = new Jedis(hostPort[0], Integer.parseInt(hostPort[1]), timeout);
                List<String> address = jedis.sentinelGetMasterAddrByName(master);
                if (address != null && address.size() == 2) {
                    return address;
                }
            } catch (Exception e) {
                LOGGER.warn("Sentinel {} can't tell master {}: {}", sentinel, master, e.toString());
            } finally {
                if (null != jedis) {
                    jedis.close();
                }
            }
        }
        throw new JedisException("No sentinel knows master " + master);
    }
}
