package kd.swc.pcs.business.costcommon;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostCustomCreateEntryHelper;

/**
 * Lookups shared by the cost module: the dimensions of a cost structure and the cost adaption
 * (HR cost dimension scheme) a payroll task is allocated by.
 */
public final class CostCommonHelper {

    /** The cost structure (dimension scheme) entity. */
    public static final String COST_STRU = "lcs_coststru";

    private CostCommonHelper() {
    }

    /** The dimension rows of a cost structure in their sequence; empty when there is none. */
    public static DynamicObjectCollection getCostStruDimById(long costStruId) {
        DynamicObjectCollection dimensions = new DynamicObjectCollection();
        DynamicObject costStru = new SWCDataServiceHelper(COST_STRU).queryOne(costStruId);
        if (costStru == null) {
            return dimensions;
        }
        dimensions.addAll(costStru.getDynamicObjectCollection("dimensionentry"));
        dimensions.sort(Comparator.comparingLong(row -> row.getLong("seq")));
        return dimensions;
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
            if (dimension != null) {
                fieldSegments.put(CostCustomCreateEntryHelper.getFieldKey(dimension), entry.getString("storageset.number"));
            }
        }
        return fieldSegments;
    }

    /**
     * The cost adaption of the payroll task: the one its payroll group is allocated by, or null
     * when the group has none.
     */
    public static Long queryCostAdapterIdByCalTaskId(Long calTaskId) {
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        if (calTask == null) {
            return null;
        }
        long costAdapterId = calTask.getLong("payrollgroup.costadapter.id");
        return costAdapterId == 0L ? null : costAdapterId;
    }
}
