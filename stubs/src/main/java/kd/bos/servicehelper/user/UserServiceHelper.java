/* Stands in for the host platform: the users' records, kept in memory. */
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {
    private static final Map<Long, DynamicObject> USERS = new ConcurrentHashMap<>();

    /** The user's record with the fields named, comma-separated; null for an unknown user. */
    public static DynamicObject getUserInfoByID(Long userId, String fields) {
        DynamicObject user = USERS.get(userId);
        if (user == null) {
            return null;
        }
        DynamicObject result = new DynamicObject();
        for (String field : fields.split(",")) {
            result.set(field, user.getString(field));
        }
        return result;
    }

    public static void addUser(long userId, DynamicObject user) {
        USERS.put(userId, user);
    }
}
