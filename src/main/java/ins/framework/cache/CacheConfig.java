package ins.framework.cache;

import java.lang.reflect.Method;

import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;

/**
 * 캐시 크리 기본 설정
 *
 * 서로 다른 클래스나 메소드가 동일한 매개변수로 같은 cache key를 만들지 않도록
 * CachingConfigurerSupport의 key 생성을 오버라이딩 하여
 * target class의 full name, method 이름, 매개변수로 cache key를 생성함.
 */
@EnableCaching
@PropertySource("classpath:/cache-default.properties")
public class CacheConfig extends CachingConfigurerSupport {

	/**
	 * Initial capacity only; longer keys make the builder grow.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 128;
	
	@Bean
    public KeyGenerator keyGenerator() {
        return CacheConfig::generateKey;
    }

    /**
     * Example: target Foo in package p, method find, params (1, null) gives "p.Foo.find.1.null";
     * no params gives "p.Foo.find".
     */
    private static Object generateKey(Object target, Method method, Object... params) {
        StringBuilder sb = new StringBuilder(DEFAULT_BUFFER_SIZE);
        sb.append(target.getClass().getName());
        sb.append('.');
        sb.append(method.getName());
   
        for (Object param : params) {
            sb.append('.');
            // Each param is rendered by its toString, so params need a stable toString.
            sb.append(String.valueOf(param));
        }

        return sb.toString();
    }
}
