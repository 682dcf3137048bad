package kd.swc.pcs.business.costallot.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Cost allotment lookups.
 */
public final class CostAllotHelper {

    private CostAllotHelper() {
    }

    /**
     * The salary items of the task's calculation rule that take part in cost allocation, by id in
     * the rule's order. Empty, never null, when there are none.
     */
    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(long calTaskId) {
        Map<Long, DynamicObject> salaryItems = new LinkedHashMap<>(16);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,calrule",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        DynamicObject calRule = task == null ? null : task.getDynamicObject("calrule");
        if (calRule == null) {
            return salaryItems;
        }
        for (DynamicObject row : calRule.getDynamicObjectCollection("salaryitem")) {
            DynamicObject salaryItem = row.getDynamicObject("fbasedataid");
            if (salaryItem != null && salaryItem.getBoolean("iscostallocation")) {
                salaryItems.put(salaryItem.getLong("id"), salaryItem);
            }
        }
        return salaryItems;
    }
}
