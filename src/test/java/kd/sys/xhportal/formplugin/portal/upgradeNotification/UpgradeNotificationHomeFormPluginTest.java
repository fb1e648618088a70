/*
 * Checks the upgrade notification part of the home page. Each "notice <id> [url]" line publishes a
 * notification through the notification microservice, and each open prints the ones still open for
 * the user on an initUpgradeNotification line. The close, confirm and viewDetail events on
 * xh_base_notifi_center then record a status for the current user, which later runs read back.
 * Published notices and recorded statuses carry over between runs within a test.
 */
package kd.sys.xhportal.formplugin.portal.upgradeNotification;

import static kd.sys.xhportal.formplugin.portal.HomePage.count;
import static kd.sys.xhportal.formplugin.portal.HomePage.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Each test publishes notifications with ids of its own. */
public class UpgradeNotificationHomeFormPluginTest {
    /**
     * The greedy group runs to the last "]" of the list line; "." stops at the line's end. The ids
     * are split as a printed list, so an empty list "[]" gives one empty id.
     */
    private static List<String> listed(String out) {
        Matcher m = Pattern.compile("initUpgradeNotification \\[(.*)]").matcher(out);
        assertTrue(m.find());
        return Arrays.asList(m.group(1).split(", "));
    }

    @Test
    public void openListsTheOpenNotificationsAfterTheClientCallBack() throws Exception {
        String out = run("login u1 b1 2", "notice 41 http://localhost/n41", "open");
        // The host answers queued client callbacks only after every plug-in's afterBindData, so
        // the list comes after the callback line.
        assertTrue(out.indexOf("initUpgradeNotification") > out.indexOf("addClientCallBack xh_base_notifi_center 0"));
        assertTrue(listed(out).contains("41"));
    }

    @Test
    public void closedOrConfirmedNotificationsAreNoLongerListedForThatUser() throws Exception {
        String out = run("login u2 b2 2", "notice 42 http://localhost/n42", "notice 43", "open",
                "event xh_base_notifi_center close {\"id\":\"42\"}", "event xh_base_notifi_center confirm {\"id\":\"43\"}");
        assertTrue(out.contains("updateNotificUserStatus 42 2 closed") && out.contains("updateNotificUserStatus 43 2 confirmed") && !out.contains("openUrl"));
        List<String> listed = listed(run("login u2 b2 2", "open"));
        assertFalse(listed.contains("42") || listed.contains("43"));
        // Statuses are kept per user: user 3 still sees both notices that user 2 closed and
        // confirmed.
        assertTrue(listed(run("login u2 b2 3", "open")).containsAll(Arrays.asList("42", "43")));
    }

    @Test
    public void viewDetailOpensTheLinkThenRecordsTheView() throws Exception {
        String out = run("login u3 b3 2", "notice 44 http://localhost/n44", "notice 45", "open",
                "event xh_base_notifi_center viewDetail {\"id\":\"44\"}", "event xh_base_notifi_center viewDetail {\"id\":\"45\"}");
        // Notice 45 has no URL, so only 44 opens a link. The view is still recorded for 45.
        assertTrue(out.indexOf("updateNotificUserStatus 44 2 detailsviewed") > out.indexOf("openUrl http://localhost/n44"));
        assertEquals(1, count(out, "openUrl"));
        assertTrue(out.contains("updateNotificUserStatus 45 2 detailsviewed"));
    }

    @Test
    public void eventsWithoutAUsableIdRecordNothing() throws Exception {
        // The events carry no arguments, arguments without an id, and a non-numeric id. Only the
        // last makes Long parsing fail and log an error; none records a status.
        String out = run("login u4 b4 2", "open", "event xh_base_notifi_center close",
                "event xh_base_notifi_center close {\"name\":\"46\"}", "event xh_base_notifi_center close {\"id\":\"abc\"}");
        assertFalse(out.contains("updateNotificUserStatus"));
        assertEquals(1, count(out, "ERROR"));
        assertTrue(out.contains("ERROR UpgradeNotificationHomeFormPlugin: customEvent error: For input string: \"abc\""));
    }
}
