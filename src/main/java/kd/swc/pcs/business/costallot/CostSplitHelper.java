package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * The split rules of allotment bills (pcs_splitbillrule): one rule per cost adapter, naming the
 * dimensions of the adapter's cost structure by whose values the details go into separate bills.
 */
public class CostSplitHelper {

    /** The split rule entity. */
    public static final String SPLIT_BILL_RULE = "pcs_splitbillrule";

    /** The audited split rule of the cost adapter, or null when it has none. */
    public static DynamicObject getSplitBillRuleByAdaptionId(long costAdapterId) {
        // Only a rule in status "C" (audited) is found. A rule that is saved but not audited gives
        // null here.
        QFilter filter = new QFilter("costadapter", "=", costAdapterId);
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] rules = new SWCDataServiceHelper(SPLIT_BILL_RULE).query("id,costadapter,costdimensionmul",
            new QFilter[] {filter});
        // When several rules match, the first row returned is used. No order is set on the query.
        return rules.length == 0 ? null : rules[0];
    }

    /** The cost adapters that some split rule already uses (a list the caller may add to). */
    public List<Long> getExistCostAdapterList() {
        // There is no status filter here, so a rule in any status marks its adapter as taken.
        DynamicObject[] rules = new SWCDataServiceHelper(SPLIT_BILL_RULE).query("id,costadapter", new QFilter[0]);
        List<Long> costAdapterIds = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            costAdapterIds.add(rule.getLong("costadapter.id"));
        }
        return costAdapterIds;
    }

    /** The dimensions of the cost structure, in the order of its dimension entry. */
    public List<Long> getCostDimensionByCostStruId(long costStruId) {
        List<Long> dimensionIds = new ArrayList<>(16);
        // Ids follow the order of the structure's dimension entry rows. Duplicates are kept.
        for (DynamicObject entry : CostCommonHelper.getCostStruDimById(costStruId)) {
            dimensionIds.add(entry.getLong("costdimension.id"));
        }
        return dimensionIds;
    }
}
