/* Stands in for the host platform: the upgrade notification service of another application, kept in memory. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class UpgradeNotificationMservice {
    /** Each notification's detail link, null where it has none. */
    private final Map<Long, String> links = new TreeMap<>();
    /** The fields recorded for a notification and a user, under "id/userId". */
    private final Map<String, Set<String>> statuses = new ConcurrentHashMap<>();

    public void publish(long id, String detailLink) {
        links.put(id, detailLink);
    }

    /** The notifications that the current user has neither closed nor confirmed. */
    public List<Long> initUpgradeNotification() {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> open = new ArrayList<>();
        for (Long id : links.keySet()) {
            Set<String> fields = status(id, userId);
            if (!fields.contains("closed") && !fields.contains("confirmed")) {
                open.add(id);
            }
        }
        System.out.println("initUpgradeNotification " + open);
        return open;
    }

    public String resetNotificationTplurl(long id) {
        return links.get(id);
    }

    public void updateNotificUserStatus(long id, long userId, String field) {
        if (field != null) {
            status(id, userId).add(field);
            System.out.println("updateNotificUserStatus " + id + " " + userId + " " + field);
        }
    }

    private Set<String> status(long id, long userId) {
        return statuses.computeIfAbsent(id + "/" + userId, k -> ConcurrentHashMap.newKeySet());
    }
}
