/* Stands in for the host platform: public parameters, kept in memory. */
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

    public static Object loadPublicParameterFromCache(String key) {
        return PARAMETERS.get(key);
    }

    public static void setPublicParameter(String key, Object value) {
        PARAMETERS.put(key, value);
    }
}
