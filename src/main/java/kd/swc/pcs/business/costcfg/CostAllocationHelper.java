package kd.swc.pcs.business.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The cost structures (lcs_coststru) that cost allocation works with.
 */
public final class CostAllocationHelper {

    private CostAllocationHelper() {
    }

    /** The cost structure with its dimension entry (dimension and storage segment), or null. */
    public static DynamicObject queryCostStruObjById(Long costStruId) {
        DynamicObject[] structures = new SWCDataServiceHelper("lcs_coststru").query(
            "id,dimensionentry.costdimension,dimensionentry.storageset", new QFilter[] {new QFilter("id", "=", costStruId)});
        return structures.length == 0 ? null : structures[0];
    }
}
