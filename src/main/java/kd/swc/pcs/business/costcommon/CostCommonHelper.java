package kd.swc.pcs.business.costcommon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostCustomCreateEntryHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

/**
 * Lookups shared by the cost modules: the cost source type of a bill, the dimensions of a cost
 * structure, the segment stores that keep a cost row's dimension values with the base data behind
 * them, and the payroll tasks with the cost adapter (the HR cost dimension scheme) each task's
 * payroll group is matched with.
 */
public final class CostCommonHelper {

    /** The cost structure (dimension scheme) entity. */
    public static final String COST_STRU = "lcs_coststru";
    /** The segment store: one cost row's dimension values, as segment1..segment30. */
    public static final String COST_SEG_STORE = "pcs_costsegstore";
    private static final String CAL_PAYROLL_TASK = "hsas_calpayrolltask";

    /**
     * Forms missing from this map give a null source type.
     */
    private static final Map<String, Long> BILL_SOURCE_TYPES = new HashMap<>(16);

    static {
        BILL_SOURCE_TYPES.put("pcs_costdeptcfg", SWCCostConstants.COST_TYPE_DEPT);
        BILL_SOURCE_TYPES.put("pcs_costpostcfg", SWCCostConstants.COST_TYPE_POST);
        BILL_SOURCE_TYPES.put("pcs_costempcfg", SWCCostConstants.COST_TYPE_EMP);
        BILL_SOURCE_TYPES.put("pcs_costitemcfg", SWCCostConstants.COST_TYPE_ITEM);
        BILL_SOURCE_TYPES.put("pcs_costgroupcfg", SWCCostConstants.COST_TYPE_PAYROLLGRP);
        BILL_SOURCE_TYPES.put("pcs_costjobcfg", SWCCostConstants.COST_TYPE_JOB);
        BILL_SOURCE_TYPES.put("pcs_costsalaryfilecfg", SWCCostConstants.COST_TYPE_SALARYFILE);
        BILL_SOURCE_TYPES.put("pcs_costsalaryitemcfg", SWCCostConstants.COST_TYPE_SALARYFILEITEM);
    }

    private CostCommonHelper() {
    }

    /** The cost source type (cost business object) of a cost-setting bill, or null for another form. */
    public static Long getCostCfgTypeIdByFormId(String formId) {
        return BILL_SOURCE_TYPES.get(formId);
    }

    /** The dimension rows of a cost structure in their sequence; empty when there is none. */
    public static DynamicObjectCollection getCostStruDimById(long costStruId) {
        DynamicObjectCollection dimensions = new DynamicObjectCollection();
        DynamicObject costStru = new SWCDataServiceHelper(COST_STRU).queryOne(costStruId);
        // A structure not in the store gives an empty collection, not null.
        if (costStru == null) {
            return dimensions;
        }
        // Sorting happens on this new collection by ascending "seq", so the structure's own entry
        // order is left as stored.
        dimensions.addAll(costStru.getDynamicObjectCollection("dimensionentry"));
        dimensions.sort(Comparator.comparingLong(row -> row.getLong("seq")));
        return dimensions;
    }

    /** The segment stores by id. */
    public static Map<Long, DynamicObject> getCostSegStoreIdMap(List<Long> segStoreIds) {
        Map<Long, DynamicObject> segStores = new HashMap<>(segStoreIds.size());
        // An empty list returns at once with no query.
        if (segStoreIds.isEmpty()) {
            return segStores;
        }
        QFilter filter = new QFilter("id", "in", segStoreIds);
        // All fields are loaded because segments are read later by a computed key.
        for (DynamicObject segStore : new SWCDataServiceHelper(COST_SEG_STORE).query("*", new QFilter[] {filter})) {
            segStores.put(segStore.getLong("id"), segStore);
        }
        return segStores;
    }

    /**
     * The base data to load to show the segment stores: entity number -> the ids the stores hold
     * in the segments of the base-data dimensions.
     */
    public static Map<String, List<Long>> getConstNeedQueryDbMap(Map<Long, DynamicObject> segStores,
            DynamicObjectCollection dimensionEntries) {
        Map<String, List<Long>> needQuery = new LinkedHashMap<>(dimensionEntries.size());
        for (DynamicObject dimensionEntry : dimensionEntries) {
            DynamicObject dimension = dimensionEntry.getDynamicObject("costdimension");
            // Only base-data dimensions need their ids looked up; other kinds are skipped.
            if (!CostCfgHelper.isBaseDataDimension(dimension)) {
                continue;
            }
            // For example, storage number "3" gives key "segment3".
            String segmentKey = "segment" + dimensionEntry.getString("storageset.number");
            // Dimensions on the same entity share one list. Ids are not de-duplicated.
            List<Long> ids = needQuery.computeIfAbsent(CostCfgHelper.getFormNumber(dimension), k -> new ArrayList<>(16));
            for (DynamicObject segStore : segStores.values()) {
                // Empty segments are skipped. Whatever getIdVal extracts must be digits, or
                // Long.valueOf throws.
                String value = segStore.getString(segmentKey);
                if (value != null && !value.isEmpty()) {
                    ids.add(Long.valueOf(CostSetUpHelper.getIdVal(value)));
                }
            }
        }
        return needQuery;
    }

    /** Loads the base data: entity number -> (id as text -> object). */
    public static Map<String, HashMap<String, DynamicObject>> getBaseDataValueMap(Map<String, List<Long>> needQuery) {
        Map<String, HashMap<String, DynamicObject>> values = new HashMap<>(needQuery.size());
        for (Map.Entry<String, List<Long>> entry : needQuery.entrySet()) {
            // Every entity gets a map, empty when it has no ids, and no query runs for it.
            HashMap<String, DynamicObject> byId = new HashMap<>(entry.getValue().size());
            if (!entry.getValue().isEmpty()) {
                QFilter filter = new QFilter("id", "in", entry.getValue());
                for (DynamicObject obj : new SWCDataServiceHelper(entry.getKey()).query("id,number,name", new QFilter[] {filter})) {
                    // Keyed by the id as text.
                    byId.put(obj.getString("id"), obj);
                }
            }
            values.put(entry.getKey(), byId);
        }
        return values;
    }

    /**
     * The dimension-backed fields of the customisation entry: field key (as the entry builds it,
     * e.g. "basedata601") -> the number of the storage segment that keeps the dimension's value.
     * Fields absent from it are fixed columns.
     */
    public static Map<String, String> queryCostStruMap(long costStruId) {
        Map<String, String> fieldSegments = new LinkedHashMap<>(16);
        for (DynamicObject entry : getCostStruDimById(costStruId)) {
            DynamicObject dimension = entry.getDynamicObject("costdimension");
            // Rows without a dimension are skipped. Two dimensions with the same field key leave
            // the last segment number.
            if (dimension != null) {
                fieldSegments.put(CostCustomCreateEntryHelper.getFieldKey(dimension),
                    entry.getString("storageset.number"));
            }
        }
        return fieldSegments;
    }

    /**
     * The cost adapter of each task, through the task's payroll group. Tasks whose group has no
     * adapter are left out of the map.
     */
    public static Map<Long, Long> queryCostAdapterIdByCalTaskIds(Set<Long> calTaskIds) {
        Map<Long, Long> adapterIds = new HashMap<>(16);
        // Null or empty input returns at once with no query.
        if (calTaskIds == null || calTaskIds.isEmpty()) {
            return adapterIds;
        }
        List<Long> ids = new ArrayList<>(calTaskIds.size());
        calTaskIds.forEach(id -> ids.add(Long.valueOf(String.valueOf(id))));
        DynamicObject[] tasks = new SWCDataServiceHelper(CAL_PAYROLL_TASK).query("id,payrollgroup.costadapter.id",
            new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject task : tasks) {
            long adapterId = task.getLong("payrollgroup.costadapter.id");
            // An adapter id of 0 means the payroll group has none. Such tasks are left out, so a
            // lookup for them gives null.
            if (adapterId != 0L) {
                adapterIds.put(task.getLong("id"), adapterId);
            }
        }
        return adapterIds;
    }

    /** The cost adapter of the task's payroll group, or null when it has none. */
    public static Long queryCostAdapterIdByCalTaskId(Long calTaskId) {
        Set<Long> ids = new HashSet<>(1);
        ids.add(calTaskId);
        // Null also when the task is not in the store.
        return queryCostAdapterIdByCalTaskIds(ids).get(calTaskId);
    }

    /** The payroll tasks (id, number, name) by id. */
    public static Map<Long, DynamicObject> getCalPayrollTask(Set<Long> calTaskIds) {
        Map<Long, DynamicObject> tasks = new LinkedHashMap<>(16);
        DynamicObject[] rows = new SWCDataServiceHelper(CAL_PAYROLL_TASK).query("id,number,name",
            new QFilter[] {new QFilter("id", "in", calTaskIds)});
        for (DynamicObject row : rows) {
            // Keyed by task id, in the order the store returns them.
            tasks.put(row.getLong("id"), row);
        }
        return tasks;
    }
}
