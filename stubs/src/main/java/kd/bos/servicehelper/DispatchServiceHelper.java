/* Stands in for the host platform: calls a service of another application by its name and a method's name. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("UpgradeNotificationMservice", new UpgradeNotificationMservice());
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) throws Exception {
        // Only the service name selects the target here; cloud and app appear just in the error
        // message, whereas the platform routes by them.
        Object target = SERVICES.get(service);
        if (target == null) {
            throw new IllegalArgumentException("no service " + cloud + "." + app + "." + service);
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new IllegalArgumentException("no method " + method + " of " + service);
    }
}
