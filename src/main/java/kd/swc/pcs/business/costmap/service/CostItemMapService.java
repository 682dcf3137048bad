package kd.swc.pcs.business.costmap.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Payroll-to-cost mappings and the lookups around salary items and cost items: the mapping
 * objects, the dependent-field confirmations of the mapping forms, the salary items already
 * mapped, and the filters of the list filter panels.
 */
public class CostItemMapService {

    private static final String APP_ID = "1ANC8T4UC434";
    private static final String PERM_VIEW = "47150e89000000ac";
    private static final String SALARY_ITEM = "hsbs_salaryitem";
    /** The data type of the amount salary items, the only ones that carry cost. */
    private static final long DATA_TYPE_AMOUNT = 1020L;

    /**
     * Keeps the salary items of the payroll organisations in which the user holds the view
     * permission of the entity.
     */
    public void addSalaryItemCalFilter(List<QFilter> filters, String entityNumber) {
        Set<Long> payrollCalIds = SWCPermissionServiceHelper.getPayrollCalSetByPermItem(APP_ID, entityNumber, PERM_VIEW);
        filters.add(SWCPermissionServiceHelper.getBaseDataFilter(SALARY_ITEM, new ArrayList<>(payrollCalIds), true));
    }

    /**
     * Keeps the amount salary items (the ones a setting or mapping can hold) of the payroll
     * organisations in which the user holds the view permission of the entity.
     */
    public void addSalaryItemFilter(List<QFilter> filters, String entityNumber) {
        addSalaryItemCalFilter(filters, entityNumber);
        filters.add(new QFilter("datatype.id", "=", DATA_TYPE_AMOUNT));
    }
}
