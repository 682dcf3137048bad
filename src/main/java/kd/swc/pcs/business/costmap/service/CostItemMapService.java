package kd.swc.pcs.business.costmap.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * The filters of cost adapters and cost items offered in the lists' filter panels.
 */
public class CostItemMapService {

    private static final String APP_ID = "1ANC8T4UC434";
    private static final String PERM_QUERY = "47150e89000000ac";

    /** The user's data rule on the entity's cost adapter. */
    public void addCostAdapterFilter(List<QFilter> filters, String entityId) {
        addRule(filters, entityId, "costadapter");
    }

    /** The user's data rule on the entity's cost item. */
    public void addCostItemFilter(List<QFilter> filters, String entityId) {
        addRule(filters, entityId, "costitem");
    }

    private static void addRule(List<QFilter> filters, String entityId, String propKey) {
        QFilter rule = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), APP_ID, entityId,
            propKey, PERM_QUERY);
        if (rule != null) {
            filters.add(rule);
        }
    }
}
