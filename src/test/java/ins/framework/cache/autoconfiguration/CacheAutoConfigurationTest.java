/*
 * Starts an auto-configured context and checks the library's caching as an application gets it:
 * cached methods fill the named region, an own holder bean replaces the library's, and keys join
 * class, method and arguments.
 */
package ins.framework.cache.autoconfiguration;

import static org.assertj.core.api.Assertions.assertThat;

import ins.framework.cache.CacheHolder;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The library as an application gets it: auto-configured from META-INF/spring.factories.
 */
class CacheAutoConfigurationTest {

	private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Application.class);

	@Configuration
	@EnableAutoConfiguration
	static class Application {
		@Bean
		Books books() {
			return new Books();
		}
	}

	/**
	 * Registered through the bean method so Spring can wrap it for caching; calls counts only real
	 * executions.
	 */
	static class Books {
		private int calls;

		public int calls() {
			return calls;
		}

		@Cacheable("books")
		public String title(int id, String lang) {
			calls++;
			return "title " + id;
		}

		@Cacheable("books")
		public String author(int id, String lang) {
			calls++;
			return "author " + id;
		}
	}

	@Test
	void cacheableMethodsFillTheRegionThatTheHolderFinds() {
		runner.run(context -> {
			Books books = context.getBean(Books.class);
			books.title(1, "en");
			books.title(1, "en");
			books.author(1, "en");
			// The repeated title call is served from the cache, so only the first title call and
			// the author call run.
			assertThat(books.calls()).isEqualTo(2);

			Map<Object, Object> region = (Map<Object, Object>) context.getBean(CacheHolder.class).get("books").getNativeCache();
			// Both keys land in the same region, one per method, made of class, method and
			// arguments joined by dots.
			assertThat(region).containsOnlyKeys(Books.class.getName() + ".title.1.en", Books.class.getName() + ".author.1.en");
		});
	}

	@Test
	void backsOffForTheApplicationsOwnHolder() {
		CacheHolder own = new CacheHolder();
		// An application-supplied CacheHolder must be the one in the context, with none added by
		// the library.
		runner.withBean(CacheHolder.class, () -> own).run(context -> assertThat(context.getBean(CacheHolder.class)).isSameAs(own));
	}

	@Test
	void keysJoinClassMethodAndEachParam() {
		runner.run(context -> {
			KeyGenerator generator = context.getBean(KeyGenerator.class);
			Method title = Books.class.getMethod("title", int.class, String.class);
			assertThat(generator.generate(new Books(), title, 1, null, "en")).isEqualTo(Books.class.getName() + ".title.1.null.en");
			// Each argument adds a dot and its text, null as null; with no arguments the key ends
			// at the method name.
			assertThat(generator.generate(new Books(), title)).isEqualTo(Books.class.getName() + ".title");
		});
	}
}
