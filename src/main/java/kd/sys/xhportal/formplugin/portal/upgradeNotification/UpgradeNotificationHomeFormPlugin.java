/*
 * Runs the upgrade-notification widget on a form. After data binding it queues a client callback,
 * and when that callback returns it asks UpgradeNotificationMservice to initialize notifications.
 * Custom events from the same key record the user's action on one notification. Failures are
 * logged and never rethrown.
 */
package kd.sys.xhportal.formplugin.portal.upgradeNotification;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 升级消息
 */

public class UpgradeNotificationHomeFormPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(UpgradeNotificationHomeFormPlugin.class);
    /**
     * Used both as the callback name and as the custom event key, so both handlers match the same
     * control.
     */
    public static final String XH_BASE_NOTIFI_CENTER = "xh_base_notifi_center";
    /**
     * opname和参数名对应
     */
    private static final Map<String, String> OPERATION_MAP = new HashMap<String, String>() {
        {
            put("close", "closed"); // 关闭消息
            put("confirm", "confirmed"); // 确认消息
            put("viewDetail", "detailsviewed"); // 查看详情
        }
    };

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 页面加载时，初始化升级通知内容
        this.getView().addClientCallBack(XH_BASE_NOTIFI_CENTER, 0);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        super.clientCallBack(e);
        if (XH_BASE_NOTIFI_CENTER.equals(name)) {
            try {
                // 初始化升级通知
                DispatchServiceHelper.invokeBizService("bd", "gbs", "UpgradeNotificationMservice", "initUpgradeNotification");
            } catch (Exception ex) {
                log.error("setIconProperty error", ex);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        try {
            String key = e.getKey();
            String name = e.getEventName();
            if (XH_BASE_NOTIFI_CENTER.equals(key)) {
                // Maps an event name to the status field, e.g. "confirm" gives "confirmed"; a name
                // not in the map gives null.
                String opField = OPERATION_MAP.get(name);
                JSONObject map = SerializationUtils.fromJsonString(e.getEventArgs(), JSONObject.class);
                // Null or missing event args leave the id blank, so no service call is made.
                String idStr = map == null ? null : map.getString("id");
                long id = 0;
                if (StringUtils.isNotBlank(idStr)) {
                    // For example "123" becomes 123L; a non-numeric id throws, and the catch below
                    // logs it.
                    id = Long.parseLong(idStr);
                    if ("viewDetail".equals(name)) {
                        // The detail link is fetched and opened before the status update, and only
                        // when it is not blank.
                        String detailLink = (String) DispatchServiceHelper.invokeBizService("bd", "gbs", "UpgradeNotificationMservice", "resetNotificationTplurl", new Object[]{id});
                        if (StringUtils.isNotBlank(detailLink)) {
                            this.getView().openUrl(detailLink);
                        }
                    }
                    // Runs for every event with an id, recording the current user against the
                    // mapped field.
                    DispatchServiceHelper.invokeBizService("bd", "gbs", "UpgradeNotificationMservice", "updateNotificUserStatus", new Object[]{id, RequestContext.get().getCurrUserId(), opField});
                }
            }
        } catch (Exception ex) {
            log.error("customEvent error", ex);
        }
    }
}
