package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * Lookups of the cost allotment details.
 */
public final class CostAllotDetailHelper {

    private CostAllotDetailHelper() {
    }

    /** The ids (as text) of the cost structure's dimensions that must be filled. */
    public static List<String> queryIsRequiredDimensionIdList(Long costStruId) {
        List<String> required = new ArrayList<>(16);
        if (costStruId == null) {
            return required;
        }
        for (DynamicObject entry : CostCommonHelper.getCostStruDimById(costStruId)) {
            if (entry.getBoolean("isrequired")) {
                required.add(entry.getString("costdimension.id"));
            }
        }
        return required;
    }
}
