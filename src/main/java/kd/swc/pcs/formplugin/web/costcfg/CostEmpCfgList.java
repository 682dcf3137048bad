/*
 * List plugin for personal cost settings. setFilter limits the rows to the employee source type,
 * and the filter container's person pickers are narrowed by the current user's data permission
 * rules. The new operation is handed to CostCfgHelper with this class name. A closed callback with
 * action id pcs_costempcfg opens the setting form for the returned data with source key person.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 个人薪酬成本设置
 */
public class CostEmpCfgList extends SWCDataBaseList {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // Only the three source person fields get the permission filters; other fields keep what
        // the base class set.
        switch (fieldName) {
            case "source.id":
            case "source.person.name":
            case "source.person.number":
                addPersonF7Filter(filters);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();

        if ("donothing_new".equals(operateKey)) {
            CostCfgHelper.clickCostCfgAdd(this.getView(), CostEmpCfgList.class.getName());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Added after the base filters, so every list query also requires the employee source
        // type.
        filters.add(new QFilter("sourcetype", QCP.equals, SWCCostConstants.COST_TYPE_EMP));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actId = e.getActionId();
        if ("pcs_costempcfg".equals(actId)) {
            Object returnData = e.getReturnData();
            String empName = ResManager.loadKDString("人员薪酬成本设置", "CostEmpCfgList_1", "swc-pcs-formplugin", new Object[0]);
            // The returned data is passed with the form id, a localized title and source key
            // person.
            CostCfgHelper.openCostCfgByType(returnData, "pcs_costempcfg", empName, this.getView(), "person");
        }
    }

    /**
     * 增加人员F7过滤条件
     *
     * @param filters 过滤条件
     */
    private void addPersonF7Filter( List<QFilter> filters) {
        // Data rules for the employee property and the source property are read for the same user,
        // app and form. The employee rule goes to isNeedAddPersonF7Filter as it is, while the
        // source rule is applied only when one exists.
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter empBaseDataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434", "pcs_costempcfg", "employee", "47150e89000000ac");
        CostCfgHelper.isNeedAddPersonF7Filter(filters, empBaseDataFilter);
        QFilter sourceBaseDataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434", "pcs_costempcfg", "source", "47150e89000000ac");
        if (sourceBaseDataFilter != null) {
            CostCfgHelper.addPersonF7IdFilter(filters, sourceBaseDataFilter);
        }
    }
}
