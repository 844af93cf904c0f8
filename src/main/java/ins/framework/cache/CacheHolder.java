package ins.framework.cache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * Application context cache.
 *  Application context의 데이터 캐싱에 사용하는 클래스입니다.
 *  Spring boot application에 접체에 등록하는 시점에 같이 등록되어 사용할 수 있습니다.
 *  region 이름으로 CacheManager에서 캐시를 조회합니다.
 */
public class CacheHolder {

	/**
	 * Field injection, so an instance created outside the container has no manager.
	 */
	@Autowired
	private CacheManager cacheManager;
	
	public Cache get(String region) {
		return this.cacheManager.getCache(region);
	}
}
