package kd.swc.pcs.business.costcommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Lookups shared by the cost modules: the payroll tasks and the cost adapter (the HR cost dimension
 * scheme) each task's payroll group is matched with.
 */
public final class CostCommonHelper {

    private static final String CAL_PAYROLL_TASK = "hsas_calpayrolltask";

    private CostCommonHelper() {
    }

    /**
     * The cost adapter of each task, through the task's payroll group. Tasks whose group has no
     * adapter are left out of the map.
     */
    public static Map<Long, Long> queryCostAdapterIdByCalTaskIds(Set<Long> calTaskIds) {
        Map<Long, Long> adapterIds = new HashMap<>(16);
        if (calTaskIds == null || calTaskIds.isEmpty()) {
            return adapterIds;
        }
        List<Long> ids = new ArrayList<>(calTaskIds.size());
        calTaskIds.forEach(id -> ids.add(Long.valueOf(String.valueOf(id))));
        DynamicObject[] tasks = new SWCDataServiceHelper(CAL_PAYROLL_TASK).query("id,payrollgroup.costadapter.id",
            new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject task : tasks) {
            long adapterId = task.getLong("payrollgroup.costadapter.id");
            if (adapterId != 0L) {
                adapterIds.put(task.getLong("id"), adapterId);
            }
        }
        return adapterIds;
    }

    /** The cost adapter of the task's payroll group, or null when it has none. */
    public static Long queryCostAdapterIdByCalTaskId(Long calTaskId) {
        Set<Long> ids = new java.util.HashSet<>(1);
        ids.add(calTaskId);
        return queryCostAdapterIdByCalTaskIds(ids).get(calTaskId);
    }

    /** The payroll tasks (id, number, name) by id. */
    public static Map<Long, DynamicObject> getCalPayrollTask(Set<Long> calTaskIds) {
        Map<Long, DynamicObject> tasks = new LinkedHashMap<>(16);
        DynamicObject[] rows = new SWCDataServiceHelper(CAL_PAYROLL_TASK).query("id,number,name",
            new QFilter[] {new QFilter("id", "in", calTaskIds)});
        for (DynamicObject row : rows) {
            tasks.put(row.getLong("id"), row);
        }
        return tasks;
    }
}
