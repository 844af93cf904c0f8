/*
 * Registers caching support when CacheManager is on the classpath, ordered before Spring Boot's
 * own cache auto-configuration; it imports CacheConfig for key generation and default properties,
 * then adds a CacheHolder.
 */
package ins.framework.cache.autoconfiguration;

import ins.framework.cache.CacheConfig;
import ins.framework.cache.CacheHolder;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 서비스 운영에 필요한 캐쉬를 적재하고 유지하는 기능을 제공합니다.
 *
 */
@Configuration
@ConditionalOnClass({CacheManager.class})
@AutoConfigureBefore(value = org.springframework.boot.autoconfigure.cache.CacheAutoConfiguration.class)
@Import({CacheConfig.class})
public class CacheAutoConfiguration {

	// With no arguments the condition matches on the return type, so an application-defined
	// CacheHolder bean replaces this one.
	@Bean
	@ConditionalOnMissingBean
	CacheHolder cacheHolder() {
		// The container fills its autowired CacheManager afterwards.
		return new CacheHolder();
	}
}
