package kd.swc.pcs.business.costmap.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Filters of the cost lists' filter panels.
 */
public class CostItemMapService {

    /** The cost adapters of the orgs in which the user may query the list's bill. */
    public void addCostAdapterFilter(List<QFilter> filters, String entityNumber) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("", "1ANC8T4UC434", entityNumber,
            "47150e89000000ac");
        if (!permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("createorg.id", "in", permOrgs.getHasPermOrgs()));
        }
    }

    /** The salary items the user's data rule on the bill's salary item allows. */
    public void addSalaryItemFilter(List<QFilter> filters, String entityNumber) {
        addDataRule(filters, entityNumber, "salaryitem");
    }

    /** The cost items the user's data rule on the bill's cost item allows. */
    public void addCostItemFilter(List<QFilter> filters, String entityNumber) {
        addDataRule(filters, entityNumber, "costitem");
    }

    private static void addDataRule(List<QFilter> filters, String entityNumber, String propKey) {
        QFilter rule = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "1ANC8T4UC434",
            entityNumber, propKey, "47150e89000000ac");
        if (rule != null) {
            filters.add(rule);
        }
    }
}
