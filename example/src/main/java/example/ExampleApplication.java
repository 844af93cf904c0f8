/*
 * Spring Boot demo that runs three checks in order once the context is up. It calls the cached
 * service and prints the region's keys. It then stores and reads values in a named Redis cache.
 * Last, it registers the cache monitor as an MBean and calls two of its operations through the
 * platform MBean server.
 */
package example;

import ins.framework.cache.CacheHolder;
import ins.framework.cache.CacheManagerMonitor;
import ins.framework.cache.RedisCacheManager;
import ins.framework.cache.info.CacheManagerInfo;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Shows each job of the library: Spring caching with its key generator, a Redis cache, the JMX monitor.
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {

    @Autowired
    private Books books;

    @Autowired
    private CacheHolder cacheHolder;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void run(String... args) throws Exception {
        books.title(7);
        // Same argument as the line above, so this call is served from the region and prints
        // nothing.
        books.title(7);
        // Shares the region with title, but the key includes the method name, so it adds a second
        // key rather than reusing title's.
        books.author(7);
        Map<?, ?> region = (Map<?, ?>) cacheHolder.get(Books.REGION).getNativeCache();
        System.out.println("keys in region " + Books.REGION + ": " + region.keySet());

        RedisCacheManager cache = RedisCacheManager.getInstance("example");
        cache.putCache("greeting", "hello");
        cache.putCache("answer", 42);
        // A key that was never put reads back as null.
        System.out.println("redis cache example: greeting=" + cache.getCache("greeting") + ", answer="
                + cache.getCache("answer") + ", missing=" + cache.getCache("missing"));

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("ins.framework.cache:type=CacheManagerMonitor");
        // Registering a second monitor under this fixed name in the same JVM throws, so this
        // method can run only once per JVM.
        server.registerMBean(new CacheManagerMonitor(), name);
        String[] signature = {String.class.getName()};
        String[] names = (String[]) server.invoke(name, "getAllCacheManagerName", new Object[] {"example"}, signature);
        CacheManagerInfo info = (CacheManagerInfo) server.invoke(name, "getCacheManagerInfo", new Object[] {"example"}, signature);
        System.out.println("JMX getAllCacheManagerName: " + Arrays.toString(names));
        System.out.println("JMX getCacheManagerInfo(example): name=" + info.getCacheName() + ", class="
                + info.getCacheImplClass() + ", size=" + info.getSize());
    }
}
