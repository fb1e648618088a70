/*
 * Stands in for the host platform: opens a form from the classpath, creates its plug-ins and
 * drives them with commands typed one a line on standard input.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.privacy.impl.PrivacyStatementServiceImpl;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class HostRunner {
    private final JSONObject form;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private FormView view;

    private HostRunner(JSONObject form) {
        this.form = form;
    }

    public static void main(String[] args) throws Exception {
        InputStream in = HostRunner.class.getClassLoader().getResourceAsStream(args[0] + ".json");
        if (in == null) {
            throw new IllegalArgumentException("no form " + args[0] + " on the classpath");
        }
        HostRunner host = new HostRunner(JSON.parseObject(read(in)));
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            if (!line.trim().isEmpty()) {
                try {
                    host.run(line.trim());
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
        }
    }

    private void run(String line) throws Exception {
        String command = line.split("\\s+")[0];
        String[] w = line.split("\\s+", "event".equals(command) ? 4 : 6);
        switch (command) {
            case "login":
                RequestContext.set(w[1], w[2], Long.parseLong(w[3]));
                if (w.length > 4) {
                    DynamicObject user = new DynamicObject();
                    user.set("username", w[4]);
                    user.set("name", w.length > 5 ? w[5] : "");
                    UserServiceHelper.addUser(Long.parseLong(w[3]), user);
                }
                break;
            case "param":
                SystemParamServiceHelper.setPublicParameter(w[1], w[2]);
                break;
            case "notice":
                DispatchServiceHelper.invokeBizService("bd", "gbs", "UpgradeNotificationMservice", "publish", Long.parseLong(w[1]), w.length > 2 ? w[2] : null);
                break;
            case "open":
                open(w.length > 1 ? w[1] : null);
                break;
            case "tab":
                for (Control control : view.getControls().values()) {
                    if (control instanceof Tab) {
                        ((Tab) control).select(w[1]);
                    }
                }
                break;
            case "event":
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.customEvent(new CustomEventArgs(w[1], w[2], w.length > 3 ? w[3] : null));
                }
                break;
            case "sign":
            case "cancel":
                FormShowParameter shown = view.takeShownForm();
                if (shown == null) {
                    System.out.println("no form is open");
                    break;
                }
                Map<String, Object> returnData = null;
                // The return data is fixed here. A sign line records every statement id shown for
                // the current tenant and returns success "true", and a cancel returns null,
                // whereas on the platform the closed form decides what it hands back.
                if ("sign".equals(command)) {
                    List<?> ids = (List<?>) shown.getCustomParam("privacyIds");
                    new PrivacyStatementServiceImpl().sign(ids.stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()));
                    returnData = Collections.singletonMap("success", "true");
                }
                CloseCallBack callBack = shown.getCloseCallBack();
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
                break;
            default:
                System.out.println("unknown command: " + command);
        }
    }

    /** Opens the form afresh: a new view, new controls and new plug-ins. */
    private void open(String code) throws Exception {
        Map<String, Control> controls = new HashMap<>();
        JSONObject controlTypes = form.getJSONObject("controls");
        for (String key : controlTypes.keySet()) {
            JSONObject control = controlTypes.getJSONObject(key);
            String type = control.getString("type");
            controls.put(key, "Tab".equals(type) ? new Tab(key, control.getJSONArray("pages").toJavaList(String.class))
                    : "IFrame".equals(type) ? new IFrame(key)
                    : "CustomControl".equals(type) ? new CustomControl(key) : new Control(key));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(form.getString("formId"));
        parameter.setCustomParam("code", code);
        view = new FormView(controls, parameter);
        plugins.clear();
        for (String className : form.getJSONArray("plugins").toJavaList(String.class)) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).newInstance();
            plugin.setView(view);
            plugins.add(plugin);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(view));
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(view));
        }
        // Queued callbacks are answered once, after every plug-in's afterBindData, each name going
        // to every plug-in in queue order. A callback that a plug-in adds while answering stays
        // queued and is not answered, unlike on the platform.
        for (String name : view.takeClientCallBacks()) {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.clientCallBack(new ClientCallBackEvent(name));
            }
        }
    }

    private static String read(InputStream in) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}
