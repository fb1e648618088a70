/* Stands in for the host platform: each user's own parameters per form, kept in memory
 * in the current account, as a user belongs to one account. */
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class UserParamterServiceHelper {
    private static final Map<String, Map<String, String>> STORES = new ConcurrentHashMap<>();

    public static String getUserCustParameter(long userId, String formId, String key) {
        return store(userId).get(formId + "." + key);
    }

    public static void saveUserCustParameter(long userId, String formId, String key, String value) {
        store(userId).put(formId + "." + key, value);
    }

    private static Map<String, String> store(long userId) {
        return STORES.computeIfAbsent(RequestContext.get().getAccountId() + "/" + userId, id -> new ConcurrentHashMap<>());
    }
}
