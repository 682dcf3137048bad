/*
 * Runs the list of cost allocation tasks. It sorts the list and limits filter pickers to the
 * payroll organizations the user may see. A click on a task name opens its allocation detail list.
 * The "generatecostdetail" operation opens a generation popup, and the "generatecostrecord"
 * operation opens the calculation report list. closedCallBack handles two popups. The scheme popup
 * either opens the "pcs_costallocation" list or writes to the page cache and starts generation
 * through dealCostAllotDetails. The progress popup opens reports or details and then refreshes the
 * list. The page cache key "caltaskids" is written twice: first with the raw ids from the popup,
 * then with only the permitted ids.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * 成本分摊
 */
public class CostAllotTaskList extends SWCDataBaseList {
    /**
     * Used only inside dealCostAllotDetails, to trace the start of generation and a missing
     * permission.
     */
    private static final Log LOGGER = LogFactory.getLog(CostAllotBillList.class);

    /**
     * 历史任务类型
     */
    private static final String TASK_TYPE_HIS = "2";

    /**
     * The parent's filter is kept and only the order is set. Rows sort by latest modification
     * first, then by creation time descending; rows tied on both sort by task number ascending.
     */
    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        args.setOrderBy("modifytime desc,createtime desc,caltask.number asc");
    }

    @Override
    public void beforeBindData(EventObject arg) {
        // The button is shown or hidden on every bind from the global cost switch.
        // beforeDoOperation checks the same switch again at run time.
        getView().setVisible(CostHelper.isEnableCost(), new String[] { "generatecostdetail" });
    }

    /**
     * 过滤器F7
     *
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Only the payroll group and payroll scene columns are narrowed here. Every other column
        // keeps the parent's filter.
        switch (fieldName) {
            // 薪酬核算组织
            case "caltask.payrollgroup.id":
            case "caltask.payrollgroup.name":
            case "caltask.payrollscene.id":
            case "caltask.payrollscene.name":
                // The permission item arguments match those in filterContainerBeforeF7Select and
                // addCalTaskFilter, so all three pickers narrow to the same organization set. When
                // the helper returns null, no organization filter is added.
                Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem(
                    "1ANC8T4UC434", "pcs_allottask",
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
     * 过滤下拉框（f7下拉框）
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // The task fields use addCalTaskFilter, which adds status and task type limits as well as
        // the organization limit. The adapter fields delegate to CostItemMapService with this
        // list's entity key. The group and scene fields repeat the organization filter from
        // filterColumnSetFilter.
        switch (fieldName) {
            // 成本分摊任务
            case "caltask.id":
            case "caltask.name":
            case "caltask.number":
                addCalTaskFilter(filters);
                break;
            // 成本适配器
            case "costadapter.id":
            case "costadapter.name":
                CostItemMapService service = new CostItemMapService();
                service.addCostAdapterFilter(filters, "pcs_allottask");
                break;
            // 薪酬核算组织
            case "caltask.payrollgroup.id":
            case "caltask.payrollgroup.name":
            case "caltask.payrollscene.id":
            case "caltask.payrollscene.name":
                Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem(
                    "1ANC8T4UC434", "pcs_allottask",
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
     * 超链接事件
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // When the list is opened to pick rows, the method returns before the cancel below, so the
        // platform's own link handling still runs.
        if (listShowParameter.isLookUp()) {
            return;
        }
        // 获取列标识
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 跳转到成本分摊明细过滤到指定成本分摊任务的数据
        if (SWCStringUtils.equals("caltask_name", fieldName)) {
            BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
            // The row's key is the allocation task record id, not the payroll calculation task id.
            // clickNameHyperLink looks up the calculation task from it.
            Long costAllocationPkId = (Long)billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            clickNameHyperLink(costAllocationPkId);
            // Cancelling stops the platform from also opening the clicked record, so only the
            // detail list appears.
            args.setCancel(true);
        }
    }

    /**
     * 处理超链接点击事件
     * @param costAllotPkId
     */
    private void clickNameHyperLink(Long costAllotPkId) {
        // The lookup by record id can come back empty when the row was removed after the list was
        // loaded. In that case only an error notification is shown.
        DynamicObject calTaskObj = CostAllotHelper.getCostAllotCalTaskId(costAllotPkId);
        if (SWCObjectUtils.isEmpty(calTaskObj)) {
            getView().showErrorNotification(
                ResManager.loadKDString("数据已不存在，请刷新页面。", "CostAllotTaskList_5", "swc-pcs-formplugin",
                    new Object[0]));
            return;
        }
        long calTaskId = calTaskObj.getLong("caltask.id");
        String calTaskName = calTaskObj.getString("caltask.name");
        // Filters the detail list to the one calculation task of the clicked row.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        ListShowParameter showParameter = new ListShowParameter();
        //设置过滤条件
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        // Names of more than 15 characters are cut to 15 and get "..." appended. A 20-character
        // name becomes 18 characters; an exactly 15-character name stays whole. The cut name goes
        // into both the caption and the calTaskName parameter.
        if (calTaskName.length() > 15) {
            calTaskName = calTaskName.substring(0, 15) + "...";
        }
        showParameter.setCaption(ResManager.loadKDString("成本分摊明细 - {0}", "CostAllotTaskList_0", "swc-pcs-formplugin", calTaskName));
        showParameter.setBillFormId("pcs_allotdetail");
        // 设置pageId，pageid不同则session中的listfilterparameter不一样
        showParameter.setPageId(getView().getPageId() + costAllotPkId);
        // 设置成本分摊任务id以及成本任务名称 此为个性化显示有关
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("calTaskName", calTaskName);
        showParameter.setCustomParam("costAllocationPkId", costAllotPkId);
        // The detail list opens in a new main tab rather than a popup.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 显示表单
        getView().showForm(showParameter);
    }

    /**
     * Multi-record form, used when the progress popup returns "viewresult". Unlike the
     * single-record form, it sets no list filter and no caption. The ids travel only as custom
     * params, under the keys "calTaskIds", "caltaskName" and "costAllocationPkIds".
     */
    private void clickNameHyperLink(Collection<Long> costAllotPkIds) {
        DynamicObject[] calTaskObjs = CostAllotHelper.getCostAllotCalTaskIds(costAllotPkIds);
        // An empty or missing lookup result ends with the same error as the single-record form.
        if (SWCObjectUtils.isEmpty(calTaskObjs)) {
            getView().showErrorNotification(
                ResManager.loadKDString("数据已不存在，请刷新页面。", "CostAllotTaskList_5", "swc-pcs-formplugin",
                    new Object[0]));
            return;
        }
        // Both lists are filled in array order, so position i in the ids and position i in the
        // names describe the same task.
        List<Long> calTaskIds = Lists.newArrayListWithExpectedSize(calTaskObjs.length);
        List<String> calTaskNames = Lists.newArrayListWithExpectedSize(calTaskObjs.length);
        for (DynamicObject calTaskObj: calTaskObjs) {
            calTaskIds.add(calTaskObj.getLong("caltask.id"));
            calTaskNames.add(calTaskObj.getString("caltask.name"));
        }
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setBillFormId("pcs_allotdetail");
        // 设置pageId，pageid不同则session中的listfilterparameter不一样
        showParameter.setPageId(getView().getPageId() + UUID.randomUUID().toString());
        // 设置成本分摊任务id以及成本任务名称 此为个性化显示有关
        showParameter.setCustomParam("calTaskIds", calTaskIds);
        showParameter.setCustomParam("caltaskName", calTaskNames);
        showParameter.setCustomParam("costAllocationPkIds", costAllotPkIds);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 显示表单
        getView().showForm(showParameter);
    }

    /**
     * 操作之前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        // A missing "confirm" option defaults to "false". Boolean.parseBoolean treats anything
        // other than "true", in any letter case, as false. When it is true, the method returns
        // before either operation is handled.
        boolean isConfirm =
            Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        if (isConfirm) {
            return;
        }
        switch (opKey) {
            case "generatecostdetail":
                // The switch is read again at run time. When it is off, the operation is cancelled
                // and an error is shown.
                boolean enableCost = CostHelper.isEnableCost();
                if (!enableCost) {
                    args.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("成本开关未开启。",
                        "CostAllotTaskList_1", "swc-pcs-formplugin", new Object[0]));
                    return;
                }
                // Passes this plugin's class name together with the view when opening the
                // generation scheme.
                CostAllotDetailHelper.openCostTaskGenerateScheme(getView(), this.getClass().getName());
                break;
            case "generatecostrecord":
                // Opens the report list with an empty id list, so "recordids" is sent as an empty
                // JSON array. The operation itself is not cancelled.
                this.openCostRecord(Lists.newArrayList());
                break;
            default:
                break;
        }
    }

    /**
     * The record ids are serialized to a JSON string under "recordids". A default filter limits
     * the list to allocation record types.
     */
    private void openCostRecord(List<Long> costAllotDetailRecordId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("pcs_costrecord");
        showParameter.setCustomParam("recordids", SerializationUtils.toJsonString(costAllotDetailRecordId));
        showParameter.setCaption(ResManager.loadKDString("成本分摊计算报告", "CostAllotTaskList_4", "swc-pcs-formplugin", new Object[0]));
        // 设置默认过滤条件
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        QFilter qFilter = new QFilter("recordtype", "in", AllotDetailHelper.RECORD_TYPE_ALLOT);
        listFilterParameter.setFilter(qFilter);
        showParameter.setListFilterParameter(listFilterParameter);
        getView().showForm(showParameter);
    }

    /**
     * 弹窗回调事件
     *
     * @param args
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        // 点击确定后，打开成本分摊明细单据列表
        String actId = args.getActionId();
        Object returnData = args.getReturnData();
        switch (actId) {
            case "pcs_costallottaskscheme":
                // No return data from the scheme popup means there is nothing to open or generate.
                if (returnData == null) {
                    return;
                }
                Map<String, Object> map = (Map<String, Object>)returnData;
                // Only the presence of "isChange" matters; its value is never read. In that case
                // the "pcs_costallocation" list opens instead of starting generation, and the
                // method returns.
                if (map.containsKey("isChange")) {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("pcs_costallocation");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    List<?> setUpdateTaskIds = (List<?>)map.get("setUpdateTaskIds");
                    if (setUpdateTaskIds != null) {
                        List<Long> taskIdLongs = Lists.newArrayListWithExpectedSize(setUpdateTaskIds.size());
                        // Each element is converted to Long through ObjectConverter, whatever type
                        // it arrives as. Returned task ids 101 and 102 give the filter caltask.id
                        // in (101, 102). Without "setUpdateTaskIds", the list opens unfiltered.
                        setUpdateTaskIds.forEach(ele -> taskIdLongs.add(ObjectConverter.convert(ele, Long.class, false)));
                        showParameter.getListFilterParameter().setFilter(
                            new QFilter("caltask.id", "in", taskIdLongs));
                    }
                    getView().showForm(showParameter);
                    return;
                }
                IPageCache pageCache = this.getView().getPageCache();
                // String.valueOf on a missing key stores the text "null" rather than leaving the
                // entry out.
                pageCache.put("salaryfilenumber", String.valueOf(map.get("calpersoncount")));
                // Null or empty ids skip both the cache write and generation. Otherwise the raw
                // ids are cached here, and dealCostAllotDetails later overwrites them with the
                // permitted subset.
                Collection<Long> calTaskIds = (Collection<Long>)map.get("caltaskids");
                if (CollectionUtils.isNotEmpty(calTaskIds)) {
                    pageCache.put("caltaskids", SerializationUtils.toJsonString(calTaskIds));
                    this.dealCostAllotDetails(calTaskIds);
                }
                break;
            case "pcs_costallotdetailprog":
                // Return data that is not a map skips both branches, but the refresh below still
                // runs.
                if (returnData instanceof Map) {
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    // A missing "operationkey" becomes the text "null", which matches neither
                    // branch.
                    String operationKey = String.valueOf(returnDataMap.get("operationkey"));
                    if ("viewrecord".equals(operationKey)) {
                        List<Long> costAllotDetailRecordIds;
                        costAllotDetailRecordIds = (List<Long>)returnDataMap.get("costallotdetailrecordids");
                        this.openCostRecord(costAllotDetailRecordIds);
                    } else if ("viewresult".equals(operationKey)) {
                        List<Long> costAllotDetailIds = (List<Long>)returnDataMap.get("costAllotDetailId");
                        // The ids are read from the "costAllotDetailId" entry and passed as
                        // allocation record ids to the multi-record clickNameHyperLink.
                        clickNameHyperLink(costAllotDetailIds);
                    }
                }
                // 重新检索表单
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Checks permission in two stages before generating. First the current user must hold the
     * operation permission on "pcs_allottask"; then each task is checked by CostAllotHelper.
     * Either failure shows an error and leaves the raw ids from closedCallBack in the page cache.
     */
    private void dealCostAllotDetails(Collection<?> calTaskIds) {
        LOGGER.info("costallotconfirmCallBack begin 1-1");
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434",
            "pcs_allottask", "0=KX5+RE6N4W");
        if (!hasPerm) {
            LOGGER.info("generatecostdetail no perm");
            getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "CostAllotTaskList_2",
                "swc-pcs-formplugin", new Object[0]));
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        List<Long> calTaskIdsLong = Lists.newArrayListWithExpectedSize(calTaskIds.size());
        // Converts each element to Long, because the ids arrive as an untyped collection from the
        // popup's return map.
        calTaskIds.forEach(ele -> calTaskIdsLong.add(ObjectConverter.convert(ele, Long.class, false)));
        // Only the keys of the returned map are used, as the permitted task ids; the record values
        // are not read here. A null or empty map stops generation.
        Map<Long, DynamicObject> taskDys = CostAllotHelper.checkGenerateAllotPerm(calTaskIdsLong);
        // 剔除没有权限的核算记录
        if (taskDys == null || taskDys.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("权限内无可生成分摊明细的核算记录。",
                "CostAllotTaskList_7", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        // Overwrites the raw ids. For requested ids 1, 2 and 3 where only 1 and 3 pass, the cache
        // then holds 1 and 3. This is written before the helper call, so it is already in place
        // when generation starts.
        pageCache.put("caltaskids", SerializationUtils.toJsonString(taskDys.keySet()));
        AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
        allotDetailHelper.dealCostAllotDeatail(this.getView(), this.getClass().getName(), "1", "");
    }

    /**
     * 添加算薪任务过滤
     * @param filters
     */
    private void addCalTaskFilter(List<QFilter> filters) {
        // Combines three conditions: the permitted organization set, when it is not null; task
        // states other than CREATE, UNCAL, DISUSED and CALPROCESSING; and any task type except the
        // historical type.
        Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem(
            "1ANC8T4UC434", "pcs_allottask",
            "47150e89000000ac");
        if (payRollCalSet != null) {
            QFilter payRollCalFilter = new QFilter("org.id", "in", payRollCalSet);
            filters.add(payRollCalFilter);
        }
        filters.add(new QFilter("taskstatus", "not in",
            new String[] {CalPayrollTaskStateEnum.CREATE.getCode(), CalPayrollTaskStateEnum.UNCAL.getCode(),
                CalPayrollTaskStateEnum.DISUSED.getCode(), CalPayrollTaskStateEnum.CALPROCESSING.getCode()}));
        filters.add(new QFilter("tasktype", "!=", TASK_TYPE_HIS));
    }
}
