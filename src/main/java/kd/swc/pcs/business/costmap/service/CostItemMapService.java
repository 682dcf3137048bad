package kd.swc.pcs.business.costmap.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Filters of the lookups on the cost mappings and cost settings.
 */
public class CostItemMapService {

    private static final String APP_ID = "1ANC8T4UC434";
    private static final String PERM_VIEW = "47150e89000000ac";

    /** The cost adaptions the user may see on the bill: its data rule and the permitted orgs. */
    public void addCostAdapterFilter(List<QFilter> filters, String billFormId) {
        addBaseDataFilter(filters, billFormId, "costadapter", "lcs_costadaption");
    }

    /** The cost structures the user may see on the bill: its data rule and the permitted orgs. */
    public void addCostStruFilter(List<QFilter> filters, String billFormId) {
        addBaseDataFilter(filters, billFormId, "coststru", "lcs_coststru");
    }

    private void addBaseDataFilter(List<QFilter> filters, String billFormId, String propKey, String entityNumber) {
        QFilter rule = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), APP_ID,
                billFormId, propKey, PERM_VIEW);
        if (rule != null) {
            filters.add(rule);
        }
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("38", APP_ID, billFormId, PERM_VIEW);
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filters.add(SWCPermissionServiceHelper.getBaseDataFilter(entityNumber, permOrgs.getHasPermOrgs(), true));
        }
    }
}
