// Stand-in for the vendor library's CostHelper: whether payroll cost is switched on, read from the
// run's data (a standin_param row named "enablecost" with value true).
package kd.swc.hsbp.business.cost;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class CostHelper {

    private CostHelper() {
    }

    public static boolean isEnableCost() {
        for (DynamicObject param : Store.query("standin_param", Collections.singletonList(new QFilter("name", "=", "enablecost")))) {
            return param.getBoolean("value");
        }
        return false;
    }
}
