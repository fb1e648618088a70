/* Stands in for the host platform: the privacy statements a tenant must sign. */
package kd.bos.portal.privacy;

import java.util.List;
import java.util.Map;

public interface IPrivacyStatementService {
    Map<String, Object> checkNeedSignPrivacy(List<String> privacyTypes);
}
