package kd.swc.pcs.business.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * Lookups of the qualification groups of a salary-item cost setting: the groups are salary-item
 * cost settings themselves, whose "parentid" is the setting they belong to.
 */
public final class CostItemCfgQualityHelper {

    /** The salary-item cost-setting bill; its groups are rows of it. */
    public static final String COST_ITEM_CFG = "pcs_costitemcfg";

    /** The qualification group dimensions: each names the index of its group-value field. */
    public static final String QUALITY_DIM = "pcs_costqualitydim";

    private CostItemCfgQualityHelper() {
    }

    /**
     * The current versions of the qualification groups under a salary-item cost setting, in the
     * store's order. A record with no parent (0) has none.
     */
    public static DynamicObject[] selectCostItemCfgList(long parentId) {
        // 0 means no parent, so no query is run.
        if (parentId == 0L) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("parentid", "=", parentId);
        filter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_ITEM));
        // Only the current versions of the history-kept records are returned.
        BaseDataHisHelper.addHisCurrFilter(filter);
        return new SWCDataServiceHelper(COST_ITEM_CFG).query("id,parentid,qualityname,qualitynumber,qualitydim,qualitydim.index,groupvalue",
                new QFilter[] {filter});
    }

    /**
     * The index of a qualification group dimension: its group values are kept in the field
     * "basedataid" + index. 0 when the dimension is not found.
     */
    public static int getQualityGroupIndex(long qualityDimId) {
        DynamicObject[] dims = new SWCDataServiceHelper(QUALITY_DIM).query("id,index",
                new QFilter[] {new QFilter("id", "=", qualityDimId)});
        // An unknown id gives 0 rather than an error.
        return dims.length == 0 ? 0 : dims[0].getInt("index");
    }
}
