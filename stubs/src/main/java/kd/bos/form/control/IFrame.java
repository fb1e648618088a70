/* Stands in for the host platform: an embedded page. */
package kd.bos.form.control;

public class IFrame extends Control {
    public IFrame(String key) {
        super(key);
    }

    public void setSrc(String url) {
        System.out.println(key + " setSrc " + url);
    }
}
