/* Stands in for the host platform: a record of named fields. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
    private final Map<String, Object> fields = new HashMap<>();

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    public void set(String name, Object value) {
        fields.put(name, value);
    }
}
