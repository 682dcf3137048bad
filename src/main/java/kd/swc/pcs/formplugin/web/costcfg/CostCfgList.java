/*
 * Extends the cost-configuration list. Filter-panel lookups on cost adapter and cost structure are
 * narrowed by the list's bill form id. A submit or audit that is not yet confirmed is cancelled
 * and invoked again with confirm set. After the donothing_export_list and donothing_import
 * operations it runs export or opens the import start page. That page's close callback refreshes
 * the list when the import reports success.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.service.CostCfgExportService;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * 人力成本设置列表页面插件
 */
public class CostCfgList extends SWCDataBaseList {

    /**
     * Operation key that afterDoOperation answers by opening the import window.
     */
    private static final String OP_IMPORT_DATA    = "donothing_import";

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        IListView listView = (IListView) getView();
        String parentBillFormId = listView.getBillFormId();
        CostItemMapService service = new CostItemMapService();

        switch (fieldName) {
            // The id and name filter fields of a reference get the same restriction, keyed by the
            // list's bill form id.
            case "costadapter.id"  :
            case "costadapter.name":
                service.addCostAdapterFilter(filters, parentBillFormId);
                break;
            case "coststru.id":
            case "coststru.name":
            case "coststru.alldimensionname":
                service.addCostStruFilter(filters, parentBillFormId);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // confirm defaults to false, so a submit or audit started by the user arrives unconfirmed.
        boolean isConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));

        // The first pass is cancelled and the same key is invoked again with confirm set to true.
        // The second pass then fails isNeedCancel and runs normally, which prevents an endless
        // loop.
        if (isNeedCancel(opKey, isConfirm)) {
            args.setCancel(true);
            invokeSaveOperation(opKey);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "donothing_export_list":
                CostCfgExportService costCfgExportService = new CostCfgExportService();
                costCfgExportService.doExport(this.getView());
                break;
            case OP_IMPORT_DATA:
                this.openImportWindow();
                break;
            default:
        }
    }


    private void openImportWindow() {
        IListView listView = (IListView) this.getView();
        String costCfgName = listView.getFormShowParameter().getCaption();
        FormShowParameter importShowParameter = new FormShowParameter();
        // entityid tells the import page which list entity to import; the callback id set below is
        // the one closedCallBack checks.
        importShowParameter.setCustomParam("entityid", ((IListView)this.getView()).getBillFormId());
        importShowParameter.setFormId("pcs_costcfgimportstart");
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        importShowParameter.setCaption(ResManager.loadKDString("{0}成本设置导入起始页", "CostCfgList_1", "swc-pcs-formplugin", costCfgName));
        importShowParameter.setCloseCallBack(new CloseCallBack(this, "pcs_costcfgimportstart"));
        this.getView().showForm(importShowParameter);
    }


    private void invokeSaveOperation(String opKey) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("confirm", String.valueOf(true));
        option.setVariableValue("bill_list", String.valueOf(true));
        this.getView().invokeOperation(opKey, option);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // A close without return data refreshes nothing and shows no message.
        if (ObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        if ("pcs_costcfgimportstart".equals(actId)) {
            @SuppressWarnings("unchecked")
            Map<String, String> returnData = (Map<String, String>) returnDataObj;
            String isSuccess = returnData.get("issuccess");
            // issuccess is compared with the string "true"; any other value leaves the list
            // unchanged and silent.
            if ("true".equals(isSuccess)) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "CostCfgList_2", "swc-pcs-formplugin", new Object[0]));
            }
        }
    }

    private boolean isNeedCancel(String opKey, boolean isConfirm) {
        // Only submit and audit are intercepted, and only while unconfirmed; every other operation
        // runs unchanged.
        return !isConfirm && ("submit".equals(opKey) || "audit".equals(opKey));
    }


}
