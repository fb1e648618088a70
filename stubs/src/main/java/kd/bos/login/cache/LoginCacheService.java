/* Stands in for the host platform: one store for all instances, whose entries expire. */
package kd.bos.login.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class LoginCacheService {
    private static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    public void put(String key, String value, long timeout, TimeUnit unit) {
        ENTRIES.put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    /** The value kept for the key, or null once it has expired. */
    public String get(String key) {
        Object[] entry = ENTRIES.get(key);
        if (entry == null || (Long) entry[1] <= System.currentTimeMillis()) {
            ENTRIES.remove(key);
            return null;
        }
        return (String) entry[0];
    }
}
