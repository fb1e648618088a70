/* Stands in for the host platform: a client widget that is sent data. */
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        System.out.println(key + " setData " + JSON.toJSONString(data));
    }
}
