/*
 * Spring service whose two lookups are cached in one shared region, so each prints its line only
 * when the value is actually computed.
 */
package example;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class Books {

    public static final String REGION = "books";

    @Cacheable(REGION)
    public String title(int id) {
        System.out.println("computing title " + id);
        return "Title " + id;
    }

    @Cacheable(REGION)
    public String author(int id) {
        System.out.println("computing author " + id);
        return "Author " + id;
    }
}
