package kd.swc.pcs.business.costmap.service;

import java.util.List;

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
}
