/*
 * Builds a Redis connection pool of ShardedJedis from the redis resource bundle, which is loaded
 * once when the class initializes. createJedisPool reads the on/off flag and the run mode. It then
 * either pairs host and port lists into shards for a sharded pool, or collects master names and
 * sentinel addresses for a sentinel pool. getConfig supplies the pool limits to both and writes
 * the loaded values back into the shared static defaults.
 */
package ins.framework.cache.redis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.util.Pool;

/**
 * Redis 连接池工厂类
 */
public class JedisPoolFactory {
    // 资源文件变量，方便从中获取值
    private final static ResourceBundle resources = ResourceBundle.getBundle("redis");

    // 连接池默认配置
    private static int DEFAULT_MAX_ACTIVE = 60;// 控制一个pool可分配多少个jedis实例（即maxTotal），如果pool已经分配了maxActive个jedis实例，则此时pool的状态为exhausted
    private static int DEFAULT_MAXIDLE = 30;// 控制一个pool最多有多少个状态为idle(空闲的）的jedis实例
    private static int DEFAULT_MAXWAIT = 100;// getResoure时最大的等待时间(毫秒)，如果超过等待时间，则直接抛出JedisConnectionException
    private static boolean DEFAULT_TESTONBORROW = false;// 在borrow一个jedis实例时，是否提前进行validate操作；如果为true,则得到的jedis实例均是可用的
    private static String DEFAULT_REDIS_FLAG = "off";// 是否将redis加入系统， on/off

    /**
     * 设置连接池配置
     * @return 连接池配置
     */

    private static GenericObjectPoolConfig getConfig() {

        // 从配置文件中加载相关的redis配置
        try {
            // Keys are parsed in order, so if one is missing or malformed, the keys before it keep
            // their new values and the rest keep their previous ones. The static fields stay
            // overwritten for later calls.
            DEFAULT_MAX_ACTIVE = Integer.parseInt(resources.getString("redis.pool.maxActive"));
            DEFAULT_MAXIDLE = Integer.parseInt(resources.getString("redis.pool.maxIdle"));
            DEFAULT_MAXWAIT = Integer.parseInt(resources.getString("redis.pool.maxWait"));
            DEFAULT_TESTONBORROW = Boolean.valueOf(resources.getString("redis.pool.testOnBorrow"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        config.setMaxTotal(DEFAULT_MAX_ACTIVE);
        config.setMaxIdle(DEFAULT_MAXIDLE);
        config.setMaxWaitMillis(DEFAULT_MAXWAIT);
        config.setTestOnBorrow(DEFAULT_TESTONBORROW);
        return config;
    }

    /**
     * 获取redis的server，包括ip，port信息
     * @return server分片信息列表
     */
    private static List<JedisShardInfo> getShardInfoList() {
        List<JedisShardInfo> shardInfoList = new ArrayList<JedisShardInfo>();
        String host = resources.getString("redis.master.host");
        String port = resources.getString("redis.master.port");
        String[] hostArr = host.split("/"); // 规定：每个ip或port之间用 / 隔开
        String[] portArr = port.split("/");
        // Hosts and ports pair by index: host "h1/h2" with port "6379/6380" gives shards h1:6379
        // and h2:6380, each with a 60000 ms timeout. A port list shorter than the host list throws
        // ArrayIndexOutOfBoundsException, and extra ports are ignored.
        for (int i=0;i<hostArr.length;i++){
            shardInfoList.add(new JedisShardInfo(hostArr[i].trim(), Integer.parseInt(portArr[i].trim()),60000));
        }

        return shardInfoList;
    }

    /**
     * 获取master的name列表
     * @return master名称列表
     */
    private static  List<String> getMasterNameList(){
        List<String> masterList=new ArrayList<String>();

        String name = resources.getString("redis.master.name");
        String[] nameArr = name.split("/"); //规定：每个master之间用 / 隔开
        for (int i=0;i< nameArr.length;i++){
            masterList.add(nameArr[i].trim());
        }
        return masterList;
    }

    /**
     * 获取sentinel的ip， port信息
     * @return sentinel地址集合
     */
    private static  Set<String> getSentinelAddressList(){
        // The HashSet drops repeated addresses and does not keep the configured order.
        Set<String> sentinelList=new HashSet<String>();

        String address = resources.getString("redis.sentinel.address");
        String[] addressArr = address.split("/"); // 规定：每个sentinel的ip，port之间用 / 隔开
        for (int i=0;i<addressArr.length;i++){
            sentinelList.add(addressArr[i].trim()); // 去掉首尾的空白
        }

        return sentinelList;
    }

    /**
     * 创建JedisPool
     * @return 连接池，redis未开启或运行模式未知时为null
     */
    public static Pool<ShardedJedis> createJedisPool() {
        Pool<ShardedJedis> pool=null;

        try {
            // A missing key only prints the trace and leaves the flag at its last value, initially
            // off, so no pool is created.
            DEFAULT_REDIS_FLAG=resources.getString("redis").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // 当redis开启情况下，才进行实例化。
        if ("on".equals(DEFAULT_REDIS_FLAG)){

            // This key is read outside any try, so a missing redis.runMode throws
            // MissingResourceException to the caller.
            String runMode = resources.getString("redis.runMode").trim(); // redis运行模式

            if ("1".equals(runMode)) { // 单机模式或者 shard pool模式创建

                List<JedisShardInfo> shardList = getShardInfoList();
				pool=new ShardedJedisPool(getConfig(), shardList);

            } else if ("2".equals(runMode)) {// 集群模式创建
                List<String> masterList = getMasterNameList();
                Set<String> sentinelList = getSentinelAddressList();

                pool=new ShardedJedisSentinelPool(masterList, sentinelList, getConfig(), 60000);
			}
        }

        // Null when the flag is not on or the run mode is neither 1 nor 2, so callers must check
        // it before use.
        return pool;
    }
}
