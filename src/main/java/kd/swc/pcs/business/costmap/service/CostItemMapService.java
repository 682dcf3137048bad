package kd.swc.pcs.business.costmap.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * Payroll-to-cost mappings and the lookups around salary items and cost items: the mapping
 * objects, the dependent-field confirmations of the mapping forms, the salary items already
 * mapped, and the filters of the list filter panels.
 */
public class CostItemMapService {

    private static final String APP_ID = "1ANC8T4UC434";
    private static final String PERM_VIEW = "47150e89000000ac";
    private static final String SALARY_ITEM = "hsbs_salaryitem";
    private static final String COST_ITEM = "lcs_costitem";
    /** The mapping objects: one row per kind of mapped object, its number the object's entity. */
    private static final String COST_MAP_OBJ = "pcs_costmapobj";
    private static final String CAL_MAP = "pcs_costpayrollcalmap";
    private static final String GROUP_MAP = "pcs_costpayrollgroupmap";
    /** The data type of the amount salary items, the only ones that carry cost. */
    private static final long DATA_TYPE_AMOUNT = 1020L;
    /** The page-cache key of a picked value waiting for the user's confirmation. */
    private static final String NEW_VALUE = "newValue";
    /** The operations after which the list the form was opened from shows stale rows. */
    private static final Set<String> REFRESH_OPERATIONS = new HashSet<>(Arrays.asList("save", "submit", "unsubmit",
        "audit", "unaudit", "delete", "enable", "disable", "confirmchange"));
    /** The field a lookup's pick clears, by the lookup's field (its close callback's action id). */
    private static final Map<String, String> PICK_DEPENDENTS = new HashMap<>(4);
    /** The captions of the mapping fields, for the confirmation. */
    private static final Map<String, String> CAPTIONS = new HashMap<>(8);

    static {
        PICK_DEPENDENTS.put("hrorg", "costitem");
        PICK_DEPENDENTS.put("source", "salaryitem");
        CAPTIONS.put("payrollcal", ResManager.loadKDString("算发薪管理组织", "CostItemMapService_1", "swc-pcs-business"));
        CAPTIONS.put("hrorg", ResManager.loadKDString("HR管理组织", "CostItemMapService_2", "swc-pcs-business"));
        CAPTIONS.put("source", ResManager.loadKDString("薪资核算组", "CostItemMapService_3", "swc-pcs-business"));
        CAPTIONS.put("salaryitem", ResManager.loadKDString("薪酬项目", "CostItemMapService_4", "swc-pcs-business"));
        CAPTIONS.put("costitem", ResManager.loadKDString("成本项目", "CostItemMapService_5", "swc-pcs-business"));
    }

    /** The mapping object of the mapped entity (salary item or payroll group); 0 when missing. */
    public long getCostMapObjId(String mapObjEntity) {
        // If several mapping objects share the number, the first one returned is used.
        DynamicObject[] mapObjs = new SWCDataServiceHelper(COST_MAP_OBJ).query("id",
            new QFilter[] {new QFilter("number", "=", mapObjEntity)});
        return mapObjs.length == 0 ? 0L : mapObjs[0].getLong("id");
    }

    /**
     * A mapping's organisation (or group) changed. Cleared, it clears the dependent field too.
     * Changed from one value to another while the dependent field holds a value, the old value
     * stays until the user confirms: the new one waits in the page cache under "newValue" and the
     * answer comes back under the changed field's name. Forms that call this for several
     * dependent fields of one change ask once: the first call puts the old value back.
     */
    public void orgChange(PropertyChangedArgs e, String dependentField, IFormView view) {
        String changedField = e.getProperty().getName();
        ChangeData change = e.getChangeSet()[0];
        IDataModel model = view.getModel();
        long newId = idOf(change.getNewValue());
        // This returns when the model no longer holds the new value, because an earlier call for
        // another dependent field has already put the old one back. That is what makes one change
        // ask only once. It also returns when the dependent field is empty, since there is nothing
        // to lose.
        if (idOf(model.getValue(changedField)) != newId || model.getValue(dependentField) == null) {
            return;
        }
        // A cleared field clears its dependent at once, without asking.
        if (newId == 0L) {
            model.setValue(dependentField, null);
            return;
        }
        // Setting a first value replaces nothing, so there is nothing to confirm.
        if (idOf(change.getOldValue()) == 0L) {
            return;
        }
        new SWCPageCache(view).put(NEW_VALUE, newId);
        // Init mode keeps the restore from raising another property change, which would re-enter
        // this method.
        model.beginInit();
        model.setValue(changedField, change.getOldValue());
        model.endInit();
        // A value set in init mode is not pushed to the client on its own.
        view.updateView(changedField);
        // Without a plug-in class the answer goes to the form's own plug-in, under the changed
        // field's name as action id.
        view.showConfirm(confirmMessage(changedField, dependentField), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(changedField));
    }

    /**
     * A lookup whose pick the form handles itself (HR org, payroll group) closed. The pick goes into
     * the field at once unless it replaces a value whose dependent field is filled; then it waits
     * under "newValue" for the user's confirmation, which the form's plug-in of the class hears.
     */
    public void costMapCloseCallBack(ClosedCallBackEvent e, IFormView view, String pluginClassName) {
        String field = e.getActionId();
        Object returnData = e.getReturnData();
        // Unknown action ids, cancelled lookups and empty selections change nothing.
        if (!PICK_DEPENDENTS.containsKey(field) || !(returnData instanceof ListSelectedRowCollection)
            || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        // Only the first selected row is taken.
        long newId = idOf(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
        IDataModel model = view.getModel();
        long oldId = idOf(model.getValue(field));
        // Picking the current value again does nothing.
        if (newId == oldId) {
            return;
        }
        String dependentField = PICK_DEPENDENTS.get(field);
        // With no old value, or an empty dependent field, the pick applies directly because
        // nothing would be cleared.
        if (oldId == 0L || model.getValue(dependentField) == null) {
            model.setValue(field, newId);
            return;
        }
        // The field keeps its old value until the answer arrives. The listener's action id is the
        // field's name.
        new SWCPageCache(view).put(NEW_VALUE, newId);
        view.showConfirm(confirmMessage(field, dependentField), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(field, pluginClassName));
    }

    /** After an operation that changed data, the list the form was opened from reloads. */
    public void updateParentView(AfterDoOperationEventArgs args, IFormView view) {
        // Only the listed operations refresh the list, and only when they succeed.
        if (!REFRESH_OPERATIONS.contains(args.getOperateKey()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        IFormView parent = view.getParentView();
        // Parents that are not lists, or no parent at all, are left alone.
        if (parent instanceof IListView) {
            ((IListView) parent).refresh();
        }
    }

    /**
     * The salary items already mapped for the payroll organisation (and the HR organisation once it
     * is chosen), the record being edited aside.
     */
    public Set<Long> getCalDBExistSalaryItemIdList(long hrOrgId, long payrollCalOrgId, long recordId, String mapObjEntity) {
        QFilter filter = new QFilter("mapobj", "=", getCostMapObjId(mapObjEntity));
        filter.and(new QFilter("payrollcal", "=", payrollCalOrgId));
        // An HR organisation id of 0 means none is chosen yet, so mappings of every HR
        // organisation count.
        if (hrOrgId != 0L) {
            filter.and(new QFilter("hrorg", "=", hrOrgId));
        }
        return getMappedSalaryItemIds(CAL_MAP, filter, recordId);
    }

    /**
     * The salary items already mapped for the payroll group of the payroll organisation (and the
     * HR organisation once it is chosen), the record being edited aside.
     */
    public Set<Long> getGroupDBExistSalaryItemIdList(long hrOrgId, long payrollCalOrgId, long payrollGroupId,
            long recordId, String mapObjEntity) {
        QFilter filter = new QFilter("mapobj", "=", getCostMapObjId(mapObjEntity));
        filter.and(new QFilter("payrollcal", "=", payrollCalOrgId));
        filter.and(new QFilter("source", "=", payrollGroupId));
        // An HR organisation id of 0 means none is chosen yet, so mappings of every HR
        // organisation count.
        if (hrOrgId != 0L) {
            filter.and(new QFilter("hrorg", "=", hrOrgId));
        }
        return getMappedSalaryItemIds(GROUP_MAP, filter, recordId);
    }

    /**
     * Keeps the payroll organisations in which the user holds the view permission of the entity; a
     * grant on all orgs (a null set) adds no filter.
     */
    public void addOrgPermFilter(List<QFilter> filters, String entityNumber, String propKey) {
        Set<Long> payrollCalIds = SWCPermissionServiceHelper.getPayrollCalSetByPermItem(APP_ID, entityNumber, PERM_VIEW);
        // An empty set is not null, so it still adds its filter.
        if (payrollCalIds != null) {
            filters.add(new QFilter(propKey, "in", payrollCalIds));
        }
    }

    /**
     * Keeps the salary items of the payroll organisations in which the user holds the view
     * permission of the entity; a grant on all orgs (a null set) adds no filter.
     */
    public void addSalaryItemCalFilter(List<QFilter> filters, String entityNumber) {
        Set<Long> payrollCalIds = SWCPermissionServiceHelper.getPayrollCalSetByPermItem(APP_ID, entityNumber, PERM_VIEW);
        if (payrollCalIds != null) {
            filters.add(SWCPermissionServiceHelper.getBaseDataFilter(SALARY_ITEM, new ArrayList<>(payrollCalIds), true));
        }
    }

    /**
     * Keeps the amount salary items (the ones a setting or mapping can hold) of the payroll
     * organisations in which the user holds the view permission of the entity.
     */
    public void addSalaryItemFilter(List<QFilter> filters, String entityNumber) {
        addSalaryItemCalFilter(filters, entityNumber);
        // This narrows the permission filter added just above, and the two must hold together.
        filters.add(new QFilter("datatype.id", "=", DATA_TYPE_AMOUNT));
    }

    /** Keeps the cost items of the organisations in which the user holds the view permission of the entity. */
    public void addCostItemFilter(List<QFilter> filters, String entityNumber) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("38", APP_ID, entityNumber, PERM_VIEW);
        if (!permOrgs.hasAllOrgPerm()) {
            filters.add(SWCPermissionServiceHelper.getBaseDataFilter(COST_ITEM, permOrgs.getHasPermOrgs(), true));
        }
    }

    /** The cost adaptions the user may see on the bill: its data rule and the permitted orgs. */
    public void addCostAdapterFilter(List<QFilter> filters, String billFormId) {
        // The data rule is read for the "costadapter" property of the bill form.
        addBaseDataFilter(filters, billFormId, "costadapter", "lcs_costadaption");
    }

    /** The cost structures the user may see on the bill: its data rule and the permitted orgs. */
    public void addCostStruFilter(List<QFilter> filters, String billFormId) {
        addBaseDataFilter(filters, billFormId, "coststru", CostCommonHelper.COST_STRU);
    }

    private void addBaseDataFilter(List<QFilter> filters, String billFormId, String propKey, String entityNumber) {
        QFilter rule = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), APP_ID,
                billFormId, propKey, PERM_VIEW);
        // A bill without a data rule still gets the organisation filter below.
        if (rule != null) {
            filters.add(rule);
        }
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("38", APP_ID, billFormId, PERM_VIEW);
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filters.add(SWCPermissionServiceHelper.getBaseDataFilter(entityNumber, permOrgs.getHasPermOrgs(), true));
        }
    }

    private static Set<Long> getMappedSalaryItemIds(String mapEntity, QFilter filter, long recordId) {
        Set<Long> salaryItemIds = new HashSet<>(16);
        for (DynamicObject map : new SWCDataServiceHelper(mapEntity).query("id,boid,salaryitem", new QFilter[] {filter})) {
            // A record id of 0 (a new record) excludes nothing. Otherwise a row matching either
            // its id or its boid is the record itself and does not count against it.
            boolean current = recordId != 0L && (map.getLong("id") == recordId || map.getLong("boid") == recordId);
            if (!current) {
                salaryItemIds.add(map.getLong("salaryitem.id"));
            }
        }
        return salaryItemIds;
    }

    private static String confirmMessage(String changedField, String dependentField) {
        // {0} and {1} take the captions; a field without a caption shows null.
        return ResManager.loadKDString("修改“{0}”将清空“{1}”，是否继续？", "CostItemMapService_6", "swc-pcs-business",
            CAPTIONS.get(changedField), CAPTIONS.get(dependentField));
    }

    /**
     * Null, text and any other type give 0, which callers treat as "no value".
     */
    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
