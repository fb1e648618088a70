/* Stands in for the host platform: an open form's view; each action prints one line. */
package kd.bos.form;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class FormView {
    private final Map<String, Control> controls;
    private final FormShowParameter showParameter;
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private FormShowParameter shownForm;

    public FormView(Map<String, Control> controls, FormShowParameter showParameter) {
        this.controls = controls;
        this.showParameter = showParameter;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /**
     * Client actions here only print a line to standard output; nothing is rendered on a client as
     * on the platform.
     */
    public void setVisible(Boolean visible, String... keys) {
        System.out.println("setVisible " + visible + " " + Arrays.toString(keys));
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        System.out.println(key + " updateControlMetadata " + JSON.toJSONString(metadata));
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public Map<String, String> getPageCache() {
        return pageCache;
    }

    public void showForm(FormShowParameter parameter) {
        shownForm = parameter;
        System.out.println("showForm " + parameter.getFormId() + " " + parameter.getOpenStyle().getShowType() + " " + JSON.toJSONString(parameter.getCustomParams()));
    }

    /** The form that showForm opened and that is not closed yet, or null. */
    public FormShowParameter takeShownForm() {
        FormShowParameter shown = shownForm;
        shownForm = null;
        return shown;
    }

    public void openUrl(String url) {
        System.out.println("openUrl " + url);
    }

    /**
     * The delay is ignored: HostRunner answers the callback right after loading, not once the
     * delay has passed.
     */
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
        System.out.println("addClientCallBack " + name + " " + milliseconds);
    }

    /** The client callbacks queued so far, which the caller answers; the queue is emptied. */
    public List<String> takeClientCallBacks() {
        List<String> names = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        return names;
    }
}
