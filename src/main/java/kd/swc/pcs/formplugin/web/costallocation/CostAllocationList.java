/*
 * List plugin for cost allocation structures. It sorts the rows, narrows the options in filter
 * columns and F7 pickers, and turns two hyperlink columns into opening the structure result list
 * or the payroll task. It also starts the generate operations. Generation runs in order:
 * beforeDoOperation checks permission and opens the scheme dialog. closedCallBack then stores what
 * the dialog returned, and dealGenerateScheme checks each task's cost adapter, caches the mapping
 * under "calTaskCostAdapterIdRlsMap" and calls preGenerateSetUp. When the progress dialog closes,
 * the list opens records or results and then refreshes.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/***
 * 成本分摊结构列表插件
 *
 */
public class CostAllocationList extends SWCDataBaseList {


    /**
     * 查询语句的处理
     *
     * @param args 事件参数
     */
    @Override
    public void setFilter(SetFilterEvent args) {
        // The base filter runs first so its conditions are kept. The order set next puts the most
        // recently modified rows first, breaks ties by creation time, then sorts by task number
        // ascending.
        super.setFilter(args);
        //按照最近更新时间，创建时间，核算任务编号排序
        args.setOrderBy("modifytime desc,createtime desc,caltask.number asc");
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Only the payroll group and payroll scene columns are narrowed. Their options are limited
        // to the orgs in the permission set for the cost allocation entity; all other columns keep
        // the base behaviour.
        switch (fieldName) {
            case "caltask.payrollgroup.id":
            case "caltask.payrollgroup.name":
            case "caltask.payrollscene.id":
            case "caltask.payrollscene.name":
                //设置业务单元为科算组的数据权限
                Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem(
                        "1ANC8T4UC434", "pcs_costallocation",
                        "47150e89000000ac");
                // A null permission set adds no org filter, so this step leaves the column
                // unrestricted. Any non-null set, even an empty one, is added as an "in" condition
                // on org.id.
                if (payRollCalSet != null) {
                    QFilter qFilter = new QFilter("org.id", "in", payRollCalSet);
                    filters.add(qFilter);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 过滤列表F7的条件
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // Task fields use the helper's task filter, adapter fields get the cost adapter filter for
        // this entity, and payroll group and scene fields get the same org permission filter as
        // the filter column.
        switch (fieldName) {
            case "caltask.id":
            case "caltask.name":
            case "caltask.number":
                QFilter taskFilter = CostAllocationHelper.getTaskFilter();
                filters.add(taskFilter);
                break;
            case "costadapter.id":
            case "costadapter.name":
                CostItemMapService service = new CostItemMapService();
                service.addCostAdapterFilter(filters, "pcs_costallocation");
                break;
            case "caltask.payrollgroup.id":
            case "caltask.payrollgroup.name":
            case "caltask.payrollscene.id":
            case "caltask.payrollscene.name":
                //设置业务单元为科算组的数据权限
                Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem(
                        "1ANC8T4UC434", "pcs_costallocation",
                        "47150e89000000ac");
                if (payRollCalSet != null) {
                    QFilter qFilter = new QFilter("org.id", "in", payRollCalSet);
                    filters.add(qFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击字段值事件的监听(点击那个字段超链接)
     *
     * @param args 事件参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // A list opened for lookup leaves hyperlink clicks to the default handling, so selecting a
        // row does not open other pages.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.equals("caltask_name", fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The key of the selected row is cast straight to Long. It is the cost allocation id
            // that clickNameHyperLink uses to find its task.
            Long costAllocationPkId = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            clickNameHyperLink(costAllocationPkId);
            // Cancelling stops the platform's default hyperlink action, so only the custom page
            // opens.
            args.setCancel(true);
        } else if (SWCStringUtils.equals("viewdetail", fieldName)) {
            clickViewImageHyperLink();
            args.setCancel(true);
        }
    }

    /**
     * 点击名称字段的超链接事件
     */
    private void clickNameHyperLink(Long costAllocationPkId) {
        // The helper returns one object that carries both caltask.id and hrorg.id for this
        // allocation. Both are passed on to the result list as custom params.
        DynamicObject calTaskObj = CostAllocationHelper.getCalTaskId(costAllocationPkId);
        long calTaskId = calTaskObj.getLong("caltask.id");
        long hrOrgId = calTaskObj.getLong("hrorg.id");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setCaption(ResManager.loadKDString("成本分摊结构", "CostAllocationList_4", "swc-pcs-formplugin", new Object[0]));
        showParameter.setBillFormId("pcs_costsetuprst");
        // The page id appends the allocation id to this list's page id. Each allocation therefore
        // gets its own tab: for page "P" and id 42 the id is "P42", and clicking row 42 again
        // reuses that id.
        showParameter.setPageId(this.getView().getPageId() + costAllocationPkId);
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("hrOrgId", hrOrgId);
        showParameter.setCustomParam("costAllocationPkId", costAllocationPkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 点击查看那一列的超链接事件
     */
    private void clickViewImageHyperLink() {
        IListView listView = (IListView) this.getView();
        // The focus row key is converted through its string form, so any numeric key type ends up
        // as a Long.
        Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));

        DynamicObject calTaskObj = CostAllocationHelper.getCalTaskId(pkId);
        long calTaskId = calTaskObj.getLong("caltask.id");
        // The payroll task can be gone even though the allocation row still refers to it. In that
        // case an error notification is shown instead of opening an empty form.
        boolean taskExists = SWCShowFormServiceHelper.isExists(calTaskId, "hsas_calpayrolltask");
        if (!taskExists) {
            String errorTips = ResManager.loadKDString("数据已不存在。",
                    "CostAllocationList_0", "swc-pcs-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }

        openCalPayRollTask(calTaskId);

    }

    /**
     * 打开核算任务单据界面
     */
    private void openCalPayRollTask(long calTaskId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("hsas_calpayrolltask");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(calTaskId);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 处理重复确认逻辑
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // The "confirm" option defaults to false. When it is true, both branches are skipped and
        // this method does nothing for the operation.
        boolean isConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm",
                String.valueOf(false)));

        if (!isConfirm) {
            switch (opKey) {
                case "generatecostallocation":
                    // 生成成本分摊结构
                    //鉴权
                    long userId = RequestContext.get().getCurrUserId();

                    // Without the permission, only a notification is shown, and the method returns
                    // before the scheme dialog opens.
                    boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_costallocation",
                            "1NG6ISYFC0SM");
                    if (!hasPerm) {
                        this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。",
                                "CostAllocationList_5", "swc-pcs-formplugin", new Object[0]));
                        return;
                    }

                    CostAllocationHelper.openCostGenerateScheme(this.getView(), this.getClass().getName());
                    break;
                case "generatecostrecord":
                    // 生成成本记录
                    openCostRecord("");
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 打开成本记录列表
     *
     * @param costAllocationRecordIds 成本分摊记录id的字符串，没有则为""
     */
    private void openCostRecord(String costAllocationRecordIds) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("pcs_costrecord");
        showParameter.setCustomParam("recordids", costAllocationRecordIds);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        // The record list is always limited to recordtype "0", whether or not record ids are
        // passed.
        QFilter qFilter = new QFilter("recordtype", "in", "0");
        listFilterParameter.setFilter(qFilter);
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * 弹出界面关闭回调事件
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actId) {
            case "pcs_costgeneratescheme":
                // 生成成本分摊
                if (returnData == null) {
                    return;
                }
                // This runs before dealGenerateScheme, which reads its input back from the page
                // cache.
                CostAllocationHelper.setCostInfoToCache(e, this.getView());
                dealGenerateScheme();
                break;
            case "pcs_costallocationprog":
                // 成本分摊进度
                if (returnData instanceof Map<?, ?>) {
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    String operationKey = String.valueOf(returnDataMap.get("operationkey"));
                    if ("viewrecord".equals(operationKey)) {
                        String costAllocationRecordIds = String.valueOf(
                                returnDataMap.get("costallocationrecordids"));
                        openCostRecord(costAllocationRecordIds);
                    } else if ("viewresult".equals(operationKey)) {
                        String costAllocationId = String.valueOf(
                                returnDataMap.get("costallocationid"));
                        // The id arrives as an untyped object and is parsed through its string
                        // form, then reused by the same handler as the name hyperlink.
                        clickNameHyperLink(Long.valueOf(costAllocationId));
                    }
                }
                // Every close of the progress dialog refreshes the list, so newly generated
                // structures appear.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 处理生成方案
     */
    private void dealGenerateScheme() {
        //检查核算任务对应的科算组是否有对应的人力成本维度，没有则提示
        IFormView view = this.getView();
        String calTaskFileRlsMapStr = view.getPageCache().get("calTaskFileRlsMap");
        Map<Long, List<Long>> calTaskFileRlsMap = JSON.parseObject(calTaskFileRlsMapStr, Map.class);
        Map<Long, Long> calTaskCostAdapterIdRlsMap = new HashMap<>(16);
        // One batch query fetches the adapter for all tasks at once, keyed by task id.
        Map<Long, Long> calTaskAdaptionIdMap = CostCommonHelper.queryCostAdapterIdByCalTaskIds(
                calTaskFileRlsMap.keySet());
        for (Long calTaskId : calTaskFileRlsMap.keySet()) {
            Long costAdapterId = calTaskAdaptionIdMap.get(calTaskId);
            // The first task with no adapter stops the whole generation. Nothing is cached and
            // preGenerateSetUp is not called; for example, if task A has an adapter and task B has
            // none, an error is shown and neither task goes on.
            if (costAdapterId == null) {
                String message = ResManager.loadKDString(
                        "无法生成分摊结构，因为“核算任务”所属“薪资核算组”没有匹配的“人力成本维度方案”。",
                        "CostAllocationList_1", "swc-pcs-formplugin", new Object[0]);
                this.getView().showErrorNotification(message);
                return;
            }
            calTaskCostAdapterIdRlsMap.put(calTaskId, costAdapterId);
        }

        // The mapping is written only after every task has an adapter. It is stored as JSON, for
        // example {101:7,102:7}, in the page cache for the later setup steps.
        view.getPageCache().put("calTaskCostAdapterIdRlsMap", JSON.toJSONString(calTaskCostAdapterIdRlsMap));
        //检查并设置生单参数
        CostAllocationHelper.preGenerateSetUp(view, this.getClass().getName());
    }


}
