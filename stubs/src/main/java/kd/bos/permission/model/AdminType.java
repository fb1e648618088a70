/* Stands in for the host platform: the administrator, whose string is the administrator's user id. */
package kd.bos.permission.model;

public enum AdminType {
    Administrator(1L);

    private final long userId;

    AdminType(long userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return String.valueOf(userId);
    }
}
