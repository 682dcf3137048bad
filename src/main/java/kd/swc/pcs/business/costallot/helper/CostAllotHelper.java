package kd.swc.pcs.business.costallot.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

/**
 * The allotment tasks of payroll tasks, who may generate their details, and the salary items of a
 * task that take part in cost allocation.
 */
public final class CostAllotHelper {

    /** The app of the module's permissions. */
    public static final String APP_ID = "1ANC8T4UC434";
    /** Permission item: generate allotment details. */
    public static final String PERM_GENERATE = "0=KX5+RE6N4W";

    /**
     * Static helpers only; no instances.
     */
    private CostAllotHelper() {
    }

    /** Whether the user may generate details of the payroll task: its org is among the permitted ones. */
    public static boolean checkGenerateAllotPerm(Long calTaskId) {
        // True only when this one task passes both the data rule and the org check.
        return !checkGenerateAllotPerm(Collections.singletonList(calTaskId)).isEmpty();
    }

    /**
     * The payroll tasks whose details the user may generate (task id -> task), in the given order:
     * those of an org the user holds the generate permission in, within the user's data rule on
     * the detail's task.
     */
    public static Map<Long, DynamicObject> checkGenerateAllotPerm(List<Long> calTaskIds) {
        Map<Long, DynamicObject> permitted = new LinkedHashMap<>();
        // Orgs where the user holds PERM_GENERATE on the detail entity in APP_ID.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("38", APP_ID, CostAllotDetailHelper.ALLOT_DETAIL, PERM_GENERATE);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", calTaskIds));
        // The data rule applies to the "caltask" property. Null means no rule restricts the tasks.
        QFilter rule = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), APP_ID,
            CostAllotDetailHelper.ALLOT_DETAIL, "caltask", PERM_GENERATE);
        if (rule != null) {
            filters.add(rule);
        }
        Map<Long, DynamicObject> tasks = new LinkedHashMap<>();
        // Tasks outside the data rule are not returned, so they drop out below.
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").query("id,name,org", filters.toArray(new QFilter[0]))) {
            tasks.put(task.getLong("id"), task);
        }
        // Walking the input list keeps the caller's order. Duplicate ids give one entry.
        for (Long calTaskId : calTaskIds) {
            DynamicObject task = tasks.get(calTaskId);
            // All-org permission passes every task; otherwise the task's org must be among the
            // permitted ones.
            if (task != null && (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(task.getLong("org.id")))) {
                permitted.put(calTaskId, task);
            }
        }
        return permitted;
    }

    /** The cost set-up results of the payroll task for the salary files. */
    public static DynamicObject[] queryCostSetUpArr(Long calTaskId, List<Long> salaryFileIds) {
        QFilter filter = new QFilter("caltask", "=", calTaskId).and(new QFilter("salaryfile", "in", salaryFileIds));
        return new SWCDataServiceHelper(CostSetUpHelper.SET_UP).query("id,salaryfile,salaryitem,costitem,costadapter", new QFilter[] {filter});
    }

    /** The allotment task with its payroll task, or null when it no longer exists. */
    public static DynamicObject getCostAllotCalTaskId(Long allotTaskPk) {
        return new SWCDataServiceHelper("pcs_allottask").queryOne("caltask.id,caltask.name", allotTaskPk);
    }

    /** The allotment tasks with their payroll tasks; those that no longer exist are left out. */
    public static DynamicObject[] getCostAllotCalTaskIds(Collection<Long> allotTaskPks) {
        return new SWCDataServiceHelper("pcs_allottask").query("caltask.id,caltask.name",
            new QFilter[] {new QFilter("id", "in", allotTaskPks)});
    }

    /**
     * The salary items of the task's calculation rule that take part in cost allocation, by id in
     * the rule's order. Empty, never null, when there are none.
     */
    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(long calTaskId) {
        Map<Long, DynamicObject> salaryItems = new LinkedHashMap<>(16);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,calrule",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        // A missing task or calculation rule gives the empty map.
        DynamicObject calRule = task == null ? null : task.getDynamicObject("calrule");
        if (calRule == null) {
            return salaryItems;
        }
        for (DynamicObject row : calRule.getDynamicObjectCollection("salaryitem")) {
            DynamicObject salaryItem = row.getDynamicObject("fbasedataid");
            // Rows with empty base data, or items not flagged iscostallocation, are skipped. A
            // repeated item keeps its first position.
            if (salaryItem != null && salaryItem.getBoolean("iscostallocation")) {
                salaryItems.put(salaryItem.getLong("id"), salaryItem);
            }
        }
        return salaryItems;
    }
}
