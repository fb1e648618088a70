/* Stands in for the host platform: who the current request is for. */
package kd.bos.context;

public class RequestContext {
    public enum Lang {
        zh_CN
    }

    private static RequestContext current;
    private final String tenantId;
    private final String accountId;
    private final long currUserId;

    private RequestContext(String tenantId, String accountId, long currUserId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Makes the given user of the tenant's account the current one. */
    public static void set(String tenantId, String accountId, long currUserId) {
        current = new RequestContext(tenantId, accountId, currUserId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
