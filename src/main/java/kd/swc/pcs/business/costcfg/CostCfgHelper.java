package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * Shared logic of the cost-setting bills: opening the add dialog and the new bill from a list,
 * prefilling a new bill, and the lookups' filters.
 */
public final class CostCfgHelper {

    /** The add dialog that every cost-setting list opens. */
    public static final String COST_CFG_ADD_FORM = "pcs_costcfgadd";

    /** The cost source type of each cost-setting bill; all bills share one data set. */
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

    private CostCfgHelper() {
    }

    /**
     * Opens the add dialog from a cost-setting list. The list's closedCallBack hears the dialog
     * under its own bill form id.
     */
    public static void clickCostCfgAdd(IFormView listView, String pluginClassName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(COST_CFG_ADD_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(pluginClassName, ((IListView) listView).getBillFormId()));
        listView.showForm(parameter);
    }

    /**
     * Opens a new cost setting of the bill with what the add dialog chose: every returned id as a
     * custom param, and the chosen source as "sourceid". Nothing opens when the dialog was closed
     * without OK.
     */
    public static void openCostCfgByType(Object returnData, String billFormId, String caption, IFormView listView,
            String sourceKey) {
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<?, ?> chosen = (Map<?, ?>) returnData;
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(billFormId);
        parameter.setCaption(caption);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        for (Map.Entry<?, ?> entry : chosen.entrySet()) {
            parameter.setCustomParam(String.valueOf(entry.getKey()), entry.getValue());
        }
        parameter.setCustomParam("sourceid", chosen.get(sourceKey));
        listView.showForm(parameter);
    }

    /** Prefills a new cost setting with its source type and what the add dialog chose. */
    public static void setCostCfgInfo(IFormView view, Long costType) {
        FormShowParameter parameter = view.getFormShowParameter();
        view.getModel().setValue("sourcetype", costType);
        view.getModel().setValue("source", parameter.getCustomParam("sourceid"));
        view.getModel().setValue("costadapter", parameter.getCustomParam("costadaption"));
        view.getModel().setValue("coststru", parameter.getCustomParam("coststruid"));
        view.getModel().setValue("createorg", parameter.getCustomParam("orgid"));
    }

    /**
     * The sources already configured on the bill for the cost adaption. The salary-file-item bill
     * gives none: its sources are excluded per salary file by the add dialog itself.
     */
    public static List<Long> getCostCfgTypeIds(String billFormId, long costAdaptionId) {
        List<Long> sourceIds = new ArrayList<>(16);
        Long sourceType = BILL_SOURCE_TYPES.get(billFormId);
        if (sourceType == null || SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceType)) {
            return sourceIds;
        }
        QFilter filter = new QFilter("sourcetype", "=", sourceType);
        filter.and(new QFilter("costadapter", "=", costAdaptionId));
        for (DynamicObject costCfg : new SWCDataServiceHelper(billFormId).query("id,source", new QFilter[] {filter})) {
            sourceIds.add(costCfg.getLong("source.id"));
        }
        return sourceIds;
    }

    /** Keeps the cost adaptions whose cost structure belongs to one of the orgs. */
    public static void addCostStruFilter(BeforeF7SelectEvent event, IFormView view, List<Long> orgIds) {
        event.addCustomQFilter(new QFilter("coststru.createorg.id", "in", orgIds));
    }

    /** The user's data rule on the bill's property and the adaptions the org may use. */
    public static void addCostAdaptionBaseDataBuFilter(BeforeF7SelectEvent event, String entityNumber, String propKey,
            long orgId) {
        QFilter ruleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                "1ANC8T4UC434", entityNumber, propKey, "47156aff000000ac");
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        addBaseDataAndBuFilter(event, ruleFilter, SWCPermissionServiceHelper.getBaseDataFilter("lcs_costadaption", orgIds, true));
    }

    /** Adds each filter that is not null. */
    public static void addBaseDataAndBuFilter(BeforeF7SelectEvent event, QFilter ruleFilter, QFilter buFilter) {
        if (ruleFilter != null) {
            event.addCustomQFilter(ruleFilter);
        }
        if (buFilter != null) {
            event.addCustomQFilter(buFilter);
        }
    }

    /**
     * The dimension dialog (pcs_showdimension), modal, with its input as custom param "paramData":
     * "returnData" (dimension id -> value), "costStruId" and, for a read-only view, "isShow".
     */
    public static FormShowParameter getDimensionFormShowParameter(JSONObject paramData) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_showdimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("paramData", paramData);
        return parameter;
    }

    /** Whether allotment bills go to finance (vouchers): the system parameter "openfinance". */
    public static boolean isOpenFinance() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getParameter("pcs", "openfinance")));
    }
}
