// Stand-in for the vendor library's AdminOrgHelper: an admin org's data from the store, with its
// long number (the numbers from the root down to it, joined by "!").
package kd.swc.hsbp.business.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class AdminOrgHelper {

    private AdminOrgHelper() {
    }

    /** id, number, name, parentid and longnumber of the org; empty when there is none. */
    public static Map<String, Object> getAdminOrgDataMap(long adminOrgId) {
        Map<String, Object> data = new HashMap<>(8);
        DynamicObject org = Store.load("haos_adminorghr", adminOrgId);
        if (org == null) {
            return data;
        }
        data.put("id", adminOrgId);
        data.put("number", org.getString("number"));
        data.put("name", org.getString("name"));
        data.put("parentid", org.getLong("parentorg.id"));
        StringBuilder longNumber = new StringBuilder(org.getString("number"));
        for (DynamicObject parent = org.getDynamicObject("parentorg"); parent != null; parent = parent.getDynamicObject("parentorg")) {
            longNumber.insert(0, parent.getString("number") + "!");
        }
        data.put("longnumber", longNumber.toString());
        return data;
    }
}
