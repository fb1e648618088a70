/* Stands in for the host platform. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNotBlank(String value) {
        return !kd.bos.util.StringUtils.isBlank(value);
    }
}
