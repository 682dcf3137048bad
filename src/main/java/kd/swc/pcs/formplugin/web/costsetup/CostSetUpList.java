/*
 * Drives a list of cost setup rows for one calculation task and one cost allocation, whose ids
 * come from the form's custom parameters "calTaskId" and "costAllocationPkId". When new data is
 * created, it checks a data mutex on the cost allocation. If another holder exists, it sets the
 * page cache flag "isLock" and disables generate, delete and an operation column; otherwise it
 * takes the mutex. pageRelease later frees that mutex, but only when the current user holds it.
 * Hyperlink clicks, after-operation handlers and close callbacks open related forms and pass their
 * returned data to helper classes. packageData reads the "isLock" flag to lock the customize item
 * in each row.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcustomize.service.CostSetUpExportService;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * @Description  人力成本-分摊结构表单列表插件
 */
public class CostSetUpList extends SWCDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(CostSetUpList.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    public static final String SWC_PCS_FORMPLUGIN = "swc-pcs-formplugin";

    @Override
    public void setFilter(SetFilterEvent args) {
        // 调用基类方法
        super.setFilter(args);
        // Setting the order after the base call keeps rows sorted by salary file id and then by
        // salary item id, both ascending.
        args.setOrderBy("salaryfile.id asc,salaryitem.id asc");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 获取更新QFilter的引用，  该方法的filters参数与args.getQfilters()方法返回对象是相同的  是一个引用地址
        List<QFilter> filters = args.getQfilters();
        // The id and name variants of each field get the same extra condition. The service appends
        // to the shared list in place, so nothing has to be set back on args. All other fields
        // pass through unchanged.
        switch (fieldName) {
            case "costitem.id":
            case "costitem.name":
                CostItemMapService costItemMapService = new CostItemMapService();
                costItemMapService.addCostItemFilter(filters, "pcs_costsetuprst");
                break;
            case "salaryitem.id":
            case "salaryitem.name":
                CostItemMapService service = new CostItemMapService();
                service.addSalaryItemFilter(filters, "pcs_costsetuprst");
                break;
            default:
                break;
        }
    }

    /**
     * The edit lock on the cost allocation is checked each time the model creates its new data.
     * The page must have been opened with "costAllocationPkId" as a custom parameter.
     */
    public void createNewData(BizDataEventArgs e) {
        checkExclusion();
    }

    private void checkExclusion() {
        // 判断是否有其他用户正在编辑当前成本分摊结构
        Long costAllocationPkId = this.getView().getFormShowParameter().getCustomParam("costAllocationPkId");
        // The DataMutex is used only to read lock info and is closed by try-with-resources; taking
        // the lock goes through MutexHelper instead. The key is the cost allocation id in the
        // "donothing" group of pcs_costallocation. This is the same key and group that pageRelease
        // uses, so the two methods must change together.
        try (DataMutex dataMutex = DataMutex.create()) {
            // 通过核心层提供的方法，获取互斥信息（若不一致，则不允许修改）
            String groupId = MutexHelper.getMutexGroupId("pcs_costallocation", "donothing");
            Map<String, String> mutex = dataMutex.getLockInfo(costAllocationPkId.toString(), groupId, "pcs_costallocation");
            // The holder's id is not compared with the current user here. Any existing lock,
            // including one this user took on another page, puts the page into read-only mode.
            if (null != mutex && !mutex.isEmpty()) {
                // 不允许操作，“禁用” 生成、删除、操作列 操作按钮
                // 获取互斥用户ID（并转换为名称）
                String userId = mutex.get("userid");
                String userName = CostSetUpHelper.getUserNameById(userId);
                String errorMsg;
                // When the holder's id does not resolve to a user name, a message without a name
                // is shown.
                if (SWCStringUtils.isEmpty(userName)) {
                    errorMsg = ResManager.loadKDString("有用户正在编辑此成本分摊结构，仅允许查看，不允许修改。", "CostSetUpList_11", SWC_PCS_FORMPLUGIN, new Object[0]);
                } else {
                    errorMsg = ResManager.loadKDString("{0}正在编辑此成本分摊结构，仅允许查看，不允许修改。", "CostSetUpList_12", SWC_PCS_FORMPLUGIN, new Object[] {userName});
                }
                // packageData reads this flag while rendering each row to lock the customize
                // operation item.
                this.getPageCache().put("isLock", "1");
                this.getView().showErrorNotification(errorMsg);
                this.getView().setEnable(Boolean.FALSE, "generatecostsetup", "delete", "listoperationcolumnap3");
            } else {
                // 为空，加互斥（当前用户可编辑）
                MutexHelper.require("pcs_costallocation", costAllocationPkId, "donothing", new StringBuilder());
            }
        } catch (IOException e) {
            // The error is logged and shown as a notification, not rethrown.
            LOGGER.error("CostSetUpList checkExclusion error", e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Cancelling stops the default hyperlink handling for every field, so clicking a field not
     * matched below does nothing. The existence check catches rows deleted since the list was
     * loaded.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = clickEvent.getCurrentRow();
        Long costSetUpId = (Long) currentRow.getPrimaryKeyValue();
        boolean isExist = CostSetUpHelper.isExistSetUp(costSetUpId);
        if (!isExist) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CostSetUpList_1", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        // Key of the clicked entry row inside the cost setup; only the dimension case uses it.
        Long entryPrimaryKeyValue = (Long) currentRow.getEntryPrimaryKeyValue();
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "caltask_name":
                // The task comes from the page's custom parameter, not from the clicked row.
                Long calTaskId = this.getView().getFormShowParameter().getCustomParam("calTaskId");
                FormShowParameter calTaskShowParameter = CostSetUpHelper.getCalTableListForm(this.getView().getPageId(), calTaskId);
                this.getView().showForm(calTaskShowParameter);
                break;
            case "aotucostsetupconstval":
                // 获取成本分摊结构分录实体Id
                openCostDimensionPage(entryPrimaryKeyValue, costSetUpId);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // Generation needs a cost adapter found from the calculation task. Without one, it
            // stops with an error before anything is cached. The adapter id is cached alone and
            // also in a one-entry map from task id to adapter id, serialized with fastjson.
            case "donothing_generatecostsetup":
                IFormView view = this.getView();
                Long calTaskId = view.getFormShowParameter().getCustomParam("calTaskId");
                Long costAdapterId = CostCommonHelper.queryCostAdapterIdByCalTaskId(calTaskId);
                LOGGER.info("costAdapterId is {}", costAdapterId);
                if (costAdapterId == null) {
                    view.showErrorNotification(ResManager.loadKDString("无法生成分摊结构，因为“核算任务”所属“薪资核算组”没有匹配的“人力成本维度方案”。", "CostSetUpList_13", SWC_PCS_FORMPLUGIN, new Object[0]));
                    return;
                }
                this.getView().getPageCache().put("costAdapterId", costAdapterId.toString());
                // 将核算任务与成本适配ID关系以map的形式缓存
                Map<Long, Long> calTaskCostAdapterIdRlsMap = new HashMap<>(16);
                calTaskCostAdapterIdRlsMap.put(calTaskId, costAdapterId);
                this.getView().getPageCache().put("calTaskCostAdapterIdRlsMap", JSON.toJSONString(calTaskCostAdapterIdRlsMap));
                CostAllocationHelper.openCostGenerateScheme(this.getView(), this.getClass().getName());
                break;
            case "costsetupcustomize":
                openViewByFormId(this.getView(), "pcs_costcustomizescheme");
                break;
            case "costsetupmodify":
                openCostSetUpHistory();
                break;
            case "donothing_calculatechain":
                openViewByFormId(this.getView(), "pcs_calculatechain");
                break;
            case "donothing_viewreport":
                // 查看分摊日志
                openCostRecord("");
                break;
            case "donothing_export":
                // Export runs only when the operation produced a result.
                OperationResult operationResult = args.getOperationResult();
                if (operationResult == null) {
                    return;
                }
                CostSetUpExportService costSetUpExportService = new CostSetUpExportService();
                costSetUpExportService.doExport(this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actId = event.getActionId();
        Object returnData = event.getReturnData();
        // A null return means the child form closed without data, so nothing happens, not even the
        // refresh for the progress form.
        if (returnData == null) {
            return;
        }
        switch (actId) {
            case "pcs_costcustomizescheme":
                CostSetUpHelper.saveCostUpCustomizeInfo(event, this.getView());
                break;
            // The order matters: the parameters must be in the page cache before preGenerateSetUp
            // runs.
            case "pcs_costgeneratescheme":
                // 保存成本分摊参数信息至页面缓存（方便后续生成分摊结构使用）
                CostAllocationHelper.setCostInfoToCache(event, this.getView());
                // 生成分摊结构
                CostAllocationHelper.preGenerateSetUp(this.getView(), this.getClass().getName());
                break;
            // Records open only for a Map return whose "operationkey" is "viewrecord". Every
            // non-null return refreshes the list.
            case "pcs_costallocationprog":
                if (returnData instanceof Map) {
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    // String.valueOf turns a missing key into the text "null", which fails the
                    // equals check.
                    String operationkey = String.valueOf(returnDataMap.get("operationkey"));
                    if ("viewrecord".equals(operationkey)) {
                        // The record ids are passed on as a single string; a missing key arrives
                        // as "null".
                        String costAllocationRecordId = String.valueOf(returnDataMap.get("costallocationrecordids"));

                        openCostRecord(costAllocationRecordId);
                    }
                }
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Uses the same key and group as checkExclusion. Comparing the holder's id as text with
        // the current user id keeps a read-only page from freeing another user's lock.
        try (DataMutex dataMutex = DataMutex.create()) {
            // 在页面关闭时，释放互斥
            Long costAllocationPkId = this.getView().getFormShowParameter().getCustomParam("costAllocationPkId");
            String groupId = MutexHelper.getMutexGroupId("pcs_costallocation", "donothing");
            Map<String, String> mutex = dataMutex.getLockInfo(costAllocationPkId.toString(), groupId, "pcs_costallocation");
            if (null != mutex && !mutex.isEmpty()) {
                String userId = mutex.get("userid");
                Long currentUserId = RequestContext.get().getCurrUserId();
                // 与当前用户一致的才释放互斥
                if (SWCStringUtils.equals(userId, String.valueOf(currentUserId))) {
                    MutexHelper.release("pcs_costallocation", "donothing", costAllocationPkId.toString());
                }
            }
        } catch (IOException exception) {
            // A failure to release is only logged.
            LOGGER.error("CostSetUpList pageRelease error", exception);
        }
    }


    /**
     * Resolves the clicked entry to a constant record and then to its cost structure. Both lookups
     * end silently on null. It then maps each dimension id to the value in the constant's segment
     * field named by that dimension's storage set number; for example, storage number 3 reads
     * field "segment3".
     */
    private void openCostDimensionPage(Long entryPrimaryKeyValue, Long costSetUpId) {
        Long constId = CostSetUpHelper.getEntryInfoByEntryPkId(entryPrimaryKeyValue, costSetUpId);
        DynamicObject costSetUpConstObj = CostSetUpHelper.querySetUpConstObjById(constId);
        if (costSetUpConstObj == null){
            return;
        }
        Long costStruId = costSetUpConstObj.getLong("coststru.id");
        DynamicObject costStruObj = CostAllocationHelper.queryCostStruObjById(costStruId);
        if (costStruObj == null) {
            return;
        }
        DynamicObjectCollection dimensionEntry = costStruObj.getDynamicObjectCollection("dimensionentry");
        // A repeated dimension id keeps only the last storage number.
        Map<String, String> dimensionRefSegmentIndexMap = new HashMap<>(dimensionEntry.size());
        dimensionEntry.forEach(entry ->
                dimensionRefSegmentIndexMap.put(
                        entry.getString("costdimension.id"),
                        entry.getString("storageset.number")
                )
        );

        Map<String, String> dimensionValMap = new HashMap<>(dimensionEntry.size());

        for (Map.Entry<String, String> entry : dimensionRefSegmentIndexMap.entrySet()) {
            dimensionValMap.put(entry.getKey(),
                    CostSetUpHelper.getIdVal(costSetUpConstObj.getString("segment" + entry.getValue()))
            );
        }
        JSONObject paramJSONObject = new JSONObject();
        paramJSONObject.put("returnData", dimensionValMap);
        paramJSONObject.put("costStruId", costStruId);
        paramJSONObject.put("isShow", Boolean.TRUE);

        FormShowParameter parameter = CostCfgHelper.getDimensionFormShowParameter(paramJSONObject);
        // closedCallBack has no case for "pcs_showdimension", so closing the dimension form
        // changes nothing on this list.
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_showdimension"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the cost record list in a new main tab, filtered to the page's calculation task and
     * record type "0". The record id string goes separately as the "recordids" custom parameter;
     * the view report operation passes an empty string.
     */
    private void openCostRecord(String costAllocationRecordId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("pcs_costrecord");
        showParameter.setCustomParam("recordids", costAllocationRecordId);
        Long calTaskId = this.getView().getFormShowParameter().getCustomParam("calTaskId");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        // The "in" operator with one string value matches only record type "0".
        QFilter qFilter = new QFilter("recordtype", "in", "0");
        filter.and(qFilter);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);

        this.getView().showForm(showParameter);
    }

    /**
     * Shared by the customize scheme and calculation chain operations. The form id doubles as the
     * close-callback action id, which is how closedCallBack recognises "pcs_costcustomizescheme".
     * The cast requires the plugin to run on a list view.
     */
    private void openViewByFormId(IFormView view, String formId) {
        // 是否存在有效数据
        IListView listView = (IListView) view;
        ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
        // 当前选中行ID为空，不符合条件
        Object costSetUpIdObj = currentSelectedRowInfo.getPrimaryKeyValue();
        if (null == costSetUpIdObj) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "CostSetUpList_7", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        // The key is converted through its text to a Long, so any key whose text is numeric is
        // accepted.
        boolean isExist = CostSetUpHelper.isExistSetUp(Long.valueOf(String.valueOf(costSetUpIdObj)));
        if (!isExist) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CostSetUpList_8", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        show.getOpenStyle().setShowType(ShowType.Modal);
        // 成本分摊结构ID
        show.setCustomParam("costsetupid", String.valueOf(costSetUpIdObj));
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        show.setCloseCallBack(closeCallBack);
        this.getView().showForm(show);
    }

    /**
     * Repeats the selection and existence checks of openViewByFormId, then queries history rows by
     * setup id first. An empty history gives a tip instead of an empty dialog.
     */
    private void openCostSetUpHistory() {
        // 是否存在有效数据
        IListView listView = (IListView) getView();
        ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
        // 当前选中行ID为空，不符合条件
        Object costSetUpIdObj = currentSelectedRowInfo.getPrimaryKeyValue();
        if (null == costSetUpIdObj) {
            getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "CostSetUpList_7", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        boolean isExist = CostSetUpHelper.isExistSetUp(Long.valueOf(String.valueOf(costSetUpIdObj)));
        if (!isExist) {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                    "CostSetUpList_8", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        SWCDataServiceHelper costSetupRstHisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");
        // The same filter is reused for the dialog list, so it shows exactly the rows counted
        // below.
        QFilter filter = new QFilter("costsetuprst", "=", Long.valueOf(String.valueOf(costSetUpIdObj)));
        DynamicObject[] ids = costSetupRstHisHelper.query("id", new QFilter[] {filter});
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("该成本分摊结构暂无修改历史记录。",
                    "CostSetUpList_10", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("pcs_costsetuprsthisshow");
        listShowParameter.setBillFormId("pcs_costsetuprsthis");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCaption(ResManager.loadKDString("修改记录", "CostSetUpList_9", SWC_PCS_FORMPLUGIN, new Object[0]));
        listShowParameter.setLookUp(false);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        listShowParameter.setListFilterParameter(listFilterParameter);
        getView().showForm(listShowParameter);
    }

    /**
     * Runs as cells are rendered and adjusts only operation column cells, before the base
     * packaging.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                // A row with "isdefined" false loses its modify item, while a row with true keeps
                // it. Because of the else-if, a modify item never reaches the customize check.
                if ("costsetupmodify".equalsIgnoreCase(operationColItem.getOperationKey()) && !e.getRowData().getBoolean("isdefined")) {
                    // 非自定义的，隐藏“修改”操作列单元
                    operationColItem.setVisible(false);
                } else if ("costsetupcustomize".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    // 判断成本分摊结构是否被占用，若被占用“自定义”操作按钮 锁定
                    String isLock = this.getPageCache().get("isLock");
                    if ("1".equals(isLock)) {
                        operationColItem.setLocked(true);
                    }
                }
            }
        }
        super.packageData(e);
    }

}
