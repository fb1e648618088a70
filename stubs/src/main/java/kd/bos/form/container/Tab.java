/* Stands in for the host platform: a tab container with its pages. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<String> pages;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public Tab(String key, List<String> pages) {
        super(key);
        this.pages = pages;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Makes the page active; the client then reports the selection of one of its pages. */
    public void activeTab(String tabKey) {
        System.out.println(key + " activeTab " + tabKey);
        if (pages.contains(tabKey)) {
            select(tabKey);
        }
    }

    /** What a click on the page tabKey raises. */
    public void select(String tabKey) {
        for (TabSelectListener listener : listeners) {
            listener.tabSelected(new TabSelectEvent(tabKey));
        }
    }
}
