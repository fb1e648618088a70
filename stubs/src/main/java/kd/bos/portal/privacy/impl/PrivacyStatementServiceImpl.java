/* Stands in for the host platform: one statement per privacy type, signed for the whole tenant, kept in memory. */
package kd.bos.portal.privacy.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.portal.privacy.IPrivacyStatementService;

public class PrivacyStatementServiceImpl implements IPrivacyStatementService {
    /** The form on which a statement is signed. */
    public static final String SIGN_FORM_ID = "privacy_sign";
    private static final Map<String, Long> STATEMENT_IDS = new ConcurrentHashMap<>();
    private static final Map<String, Set<Long>> SIGNED = new ConcurrentHashMap<>();

    @Override
    public Map<String, Object> checkNeedSignPrivacy(List<String> privacyTypes) {
        List<Long> ids = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (String type : privacyTypes) {
            Long id = STATEMENT_IDS.computeIfAbsent(type, t -> STATEMENT_IDS.size() + 1L);
            if (!signed().contains(id)) {
                ids.add(id);
                types.add(type);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("needToSign", !ids.isEmpty());
        if (!ids.isEmpty()) {
            result.put("formId", SIGN_FORM_ID);
            result.put("privacyIdList", ids);
            result.put("privacyTypeList", types);
        }
        return result;
    }

    /** Records the current tenant's signature of the statements with these ids. */
    public void sign(Collection<Long> privacyIds) {
        signed().addAll(privacyIds);
    }

    private static Set<Long> signed() {
        return SIGNED.computeIfAbsent(RequestContext.get().getTenantId(), t -> ConcurrentHashMap.newKeySet());
    }
}
