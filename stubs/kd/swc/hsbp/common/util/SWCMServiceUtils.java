// Stand-in for the vendor library's SWCMServiceUtils: calls of other applications' micro-services.
// The one named here, the org-structure query of the admin orgs, answers from the store's admin
// orgs (haos_adminorghr with parentorg); other services are not there.
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.report.AdminOrgHelper;

public final class SWCMServiceUtils {

    private SWCMServiceUtils() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        if ("haos".equals(appId) && "IHAOSBatchAdminOrgStructQueryService".equals(serviceName)
            && "adminOrgStructQuery".equals(methodName)) {
            return adminOrgStructQuery(args);
        }
        throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName + " is not in the stand-in");
    }

    /** Admin org id (text) -> its structure: "structnumber", "longnumber", "parentid". */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> adminOrgStructQuery(Object[] args) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (Long orgId : (List<Long>) args[0]) {
            Map<String, Object> org = AdminOrgHelper.getAdminOrgDataMap(orgId);
            if (org.isEmpty()) {
                continue;
            }
            Map<String, Object> struct = new HashMap<>(4);
            struct.put("structnumber", org.get("number"));
            struct.put("longnumber", org.get("longnumber"));
            struct.put("parentid", org.get("parentid"));
            result.put(String.valueOf(orgId), struct);
        }
        return result;
    }
}
