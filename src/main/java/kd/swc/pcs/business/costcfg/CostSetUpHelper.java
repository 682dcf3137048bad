package kd.swc.pcs.business.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The cost set-up results of payroll tasks and what they refer to.
 */
public final class CostSetUpHelper {

    private CostSetUpHelper() {
    }

    /** The user's name, or an empty text when the id names no user. */
    public static String getUserNameById(String userId) {
        if (userId == null || userId.isEmpty()) {
            return "";
        }
        DynamicObject user = new SWCDataServiceHelper("bos_user").queryOne("name", Long.valueOf(userId));
        return user == null || user.getString("name") == null ? "" : user.getString("name");
    }
}
