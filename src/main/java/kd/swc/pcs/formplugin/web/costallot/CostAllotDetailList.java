/*
 * Drives the cost-allocation detail list: it shapes columns and filter fields, fills default
 * filter values, formats amounts by currency precision, and routes toolbar operations, hyperlinks
 * and popup callbacks to forms for allocation bills, dimension values, adjustment records and
 * calculation reports. Whether the parent is a list whose bill form is "pcs_allottask" and a
 * "costAllocationPkId" custom parameter is present decides which columns, filters and buttons
 * show. The same test decides whether a mutex on that task is taken in createNewData and released
 * in pageRelease. Generating details is a chain: the generate operation opens a scheme popup, and
 * its close callback checks permissions, writes the task id, strategy and salary file into the
 * page cache, then hands off to AllotDetailHelper. The page cache also remembers that the fixed
 * columns were already set.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * <p>【生成成本分摊明细】列表插件</p>
 */
public class CostAllotDetailList extends SWCDataBaseList{

    // 参数用于标识列表列数据是否固定
    private static final String PARAM_ISFIXED = "param_isfixed";
    // 查看分摊单按钮
    private static final String VIEWALLOTBILL_BTN = "viewallotbill";
    // 查询分摊单
    private static final String VIEW_ALLOTBILL="donothing_viewallotbill";
    // 【删除】按钮
    private static final String DELETE="donothing_delete";
    // 【核算任务】
    private static final String KEY_CALTASK_NAME = "caltask.name";
    // 分摊单号
    private static final String KEY_ALLOTBILL = "allotbillno";
    // 分摊单状态
    private static final String KEY_ALLOTBILLSTATUS = "allotbillstatus";
    // 所属组织字段
    private static final String CALTABLE_ORG_NAME = "caltable.org.name";
    // 【成本调整】按钮
    private static final String DONOTHING_COSTADJUSTMENT = "donothing_costadjustment";
    // 【查看调整记录】按钮
    private static final String DONOTHING_ADJUSTMENTHIS = "donothing_adjustmenthis";
    // 【生成分摊明细】按钮
    private static final String TBLGENERATECOSTDETAIL_BTN = "tblgeneratecostdetail";
    // 薪资核算任务字段-薪资核算组
    private static final String PAYROLLGROUP_CONDITION = "caltask.payrollgroup.name";
    // 薪资核算任务字段-所属组织
    private static final String ORG_CONDITION = "caltask.org.name";
    // 雇员字段-任职经历组织
    private static final String PERSONORG_NAME = "personorg.name";
    // 核算对象字段-核算适配规则
    private static final String COSTADAPTER_NAME = "costadapter.name";
    // 核算项目对象
    private static final String COSTSETUPCONSTVAL = "costsetupconstval";
    // 薪资核算任务字段-薪资核算任务
    private static final String CALTASK_NAME = "caltask.name";
    // 薪资核算任务字段-开始日期
    private static final String STARTDATE = "startdate";
    // 薪资核算任务字段-结束日期
    private static final String ENDDATE = "enddate";
    // 薪资核算任务字段-发薪日期
    private static final String PAYDATE = "paydate";
    // 薪资核算任务字段-汇率日期
    private static final String EXRATEDATE = "exratedate";

    /**
     * Newest modified rows come first; rows sharing a modify time are then ordered by adjuststatus
     * descending.
     */
    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        // The order string is set after the base class has built its filter.
        args.setOrderBy("modifytime desc,adjuststatus desc");
    }

    // 加锁
    @Override
    public void createNewData(BizDataEventArgs args) {
        // Only a list opened from the allocation task with a task id takes the lock; the
        // stand-alone list creates no lock here and the base createNewData is not called.
        if (this.isCostAllotTaskView()) {
            this.checkExclusion();
        }
    }

    // 释放锁
    @Override
    public void pageRelease(EventObject e) {
        // The base release runs first, then the lock taken in checkExclusion is dropped.
        super.pageRelease(e);
        if (this.isCostAllotTaskView()) {
            Long costAllocationPkId = getView().getFormShowParameter().getCustomParam("costAllocationPkId");
            // Entity, operation key and task id string match those used by checkExclusion, so this
            // releases the same lock; the id is non-null because isCostAllotTaskView required it.
            MutexHelper.release("pcs_allottask", "donothing", costAllocationPkId.toString());
        }
    }

    // 分摊管理界面的明细列表界面返回为true
    private boolean isCostAllotTaskView() {
        // Unlike isAllotTask, this check does not ask CostHelper.isEnableCost, so locking follows
        // the parent form and task id alone. Any parent that is not a ListView gives false.
        IFormView parentView = getView().getParentView();
        boolean flag = false;
        if(parentView instanceof ListView){
            String billFormId = ((ListView) parentView).getBillFormId();
            flag = SWCStringUtils.equals("pcs_allottask", billFormId);
            // A matching parent form without the task id still counts as not opened from the
            // allocation task.
            flag = flag && getView().getFormShowParameter().getCustomParam("costAllocationPkId") != null;
        }
        return flag;
    }

    /**
     * 检查互斥锁
     */
    private void checkExclusion() {
        // The lock is keyed by the task id string within the mutex group for "pcs_allottask" and
        // "donothing". A non-empty lock map means someone already holds it: the page stays
        // view-only and the generate button is disabled. An empty or null map lets this page take
        // the lock.
        Long costAllocationPkId = getView().getFormShowParameter().getCustomParam("costAllocationPkId");
        if (costAllocationPkId == null) {
            return;
        }
        // try-with-resources closes the DataMutex handle after the lookup; only an IOException
        // from this block is swallowed.
        try (DataMutex dataMutex = DataMutex.create()) {
            // 获取互斥组
            String groupId = MutexHelper.getMutexGroupId("pcs_allottask", "donothing");
            // 锁[pcs_allottask]对应的成本分摊单据，若存在则不能编辑数据。
            Map<String, String> mutex = dataMutex.getLockInfo(costAllocationPkId.toString(), groupId,"pcs_allottask");
            if (null != mutex && !mutex.isEmpty()) {
                String userId = mutex.get("userid");
                String userName = CostSetUpHelper.getUserNameById(userId);
                String errorMsg;
                // When the holder's user id resolves to no name, the message without a placeholder
                // (CostAllotDetailList_4) is used; otherwise the name fills {0} in
                // CostAllotDetailList_5.
                if (SWCStringUtils.isEmpty(userName)) {
                    errorMsg = ResManager.loadKDString("有用户正在编辑此成本分摊明细，仅允许查看，不允许修改。", "CostAllotDetailList_4"
                            , "swc-pcs-formplugin", new Object[0]);
                } else {
                    errorMsg = ResManager.loadKDString("{0}正在编辑此成本分摊明细，仅允许查看，不允许修改。", "CostAllotDetailList_5"
                            , "swc-pcs-formplugin", new Object[]{userName});
                }
                this.getView().showErrorNotification(errorMsg);
                // Only the generate-detail button is disabled; other toolbar items keep their
                // state.
                this.getView().setEnable(Boolean.FALSE, new String[] {TBLGENERATECOSTDETAIL_BTN});
            } else {
                // No holder was found, so this page acquires the lock that pageRelease frees on
                // close.
                MutexHelper.require("pcs_allottask", costAllocationPkId, "donothing", new StringBuilder());
            }
        } catch (IOException e) {
            // 关闭互斥锁异常时忽略
        }
    }

    @Override
    public void beforeBindData(EventObject args) {
        // 当前页为分摊管理列表调用的显示按钮，是否显示是相反的
        getView().setVisible(isAllotTask(), TBLGENERATECOSTDETAIL_BTN);
        getView().setVisible(!isAllotTask(), VIEWALLOTBILL_BTN);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //拦截默认点击事件
        args.setCancel(true);

        String fieldName = args.getFieldName();
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key is cast straight to Long, so the list key must be a Long.
        Long pkId = (Long)billList.getFocusRowPkId();
        // 可以参照单据
        switch(fieldName) {
            case KEY_ALLOTBILL:
                // 查看单据详情
                Long allotBillId = CostAllotDetailHelper.queryAllotBillIdByAllotDetailId(pkId);
                openAllotBillPage(allotBillId);
                break;
            case COSTSETUPCONSTVAL:
                // 查看核算项目详情
                openCostDimensionPage(pkId);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 选单界面不删除列字段，方便后续使用
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // In lookup (selection) mode every column is kept, so fields are still there for whoever
        // reads the selection.
        if (listShowParameter.isLookUp()) {
            return;
        }
        // 是否从薪酬成本分摊任务过来
        Boolean isAllotTask = isAllotTask();
        // In the allocation-task view these nine task, organization, adapter and date columns are
        // removed. This runs on every column build, before the fixed-column guard below.
        if (isAllotTask) {
            List<IListColumn> cols = args.getListColumns();
            // 删除列表中任务相关列
            cols.removeIf(col -> SWCStringUtils.equals(ORG_CONDITION, col.getListFieldKey())
                    || SWCStringUtils.equals(PERSONORG_NAME, col.getListFieldKey())
                    || SWCStringUtils.equals(COSTADAPTER_NAME, col.getListFieldKey())
                    || SWCStringUtils.equals(CALTASK_NAME, col.getListFieldKey())
                    || SWCStringUtils.equals(STARTDATE, col.getListFieldKey())
                    || SWCStringUtils.equals(ENDDATE, col.getListFieldKey())
                    || SWCStringUtils.equals(PAYDATE, col.getListFieldKey())
                    || SWCStringUtils.equals(EXRATEDATE, col.getListFieldKey())
                    || SWCStringUtils.equals(PAYROLLGROUP_CONDITION, col.getListFieldKey())
            );
        }
        // 固定列
        List<String> allotDetailFixFieldList = new ArrayList<>(3);
        // The three column keys to pin; a key with no matching column is simply skipped.
        allotDetailFixFieldList.add("onholdstatus");
        allotDetailFixFieldList.add("salaryfile.number");
        allotDetailFixFieldList.add("person.name");
        // 列固定标识缓存
        IPageCache pageCache = getView().getPageCache();
        String isFixed = pageCache.get(PARAM_ISFIXED);
        // The cache flag makes pinning happen once per page; later rebuilds in the same page skip
        // it.
        if (SWCStringUtils.isNotEmpty(isFixed)) {
            // 只允许固定一次
            return;
        }
        List<IListColumn> columns = args.getListColumns().stream()
                .filter(column -> allotDetailFixFieldList.contains(column.getListFieldKey()))
                .collect(Collectors.toList());
        // Columns are pinned in place; the filter only picks them and does not reorder the list.
        columns.forEach(column -> column.setFixed(true));
        // The flag is stored as the string "true"; any non-empty value stops later pinning.
        pageCache.put(PARAM_ISFIXED, Boolean.TRUE.toString());
    }

    /**
     * 核算项目维度
     */
    private void openCostDimensionPage(Long pkId) {
        // coststru-成本分摊维度，costsetupconst-核算项目，
        String queryProperties = "coststru.costdimension,coststru.storageset,costsetupconst";
        // Loads only the dimension structure and accounting-item reference for the detail; a
        // missing detail, item object or structure ends the method without any message.
        DynamicObject costAllotDetail = CostAllotDetailHelper.queryCostAllotByPkId(queryProperties, pkId);
        if (costAllotDetail == null) {
            return;
        }
        // 核算项目
        long costSetupConstId = costAllotDetail.getLong("costsetupconst.id");
        DynamicObject costSetUpConstObj = CostAllotDetailHelper.querySetUpConstObjById(costSetupConstId);
        if (costSetUpConstObj == null) {
            return;
        }
        // 核算项目维度
        DynamicObject costStruObj = costAllotDetail.getDynamicObject("coststru");
        if (costStruObj == null) {
            return;
        }
        // 维度分录
        DynamicObjectCollection dimensionEntry = costStruObj.getDynamicObjectCollection("dimensionentry");
        // key-成本维度id，value-存储段号
        Map<String, String> dimensionRefSegmentIndexMap = new HashMap<>(dimensionEntry.size());
        // Builds dimension id to storage segment number from the structure's entries. If two
        // entries share a dimension id, the later one wins.
        dimensionEntry.forEach(dimensionRow ->
                dimensionRefSegmentIndexMap.put(dimensionRow.getString("costdimension.id"),
                        dimensionRow.getString("storageset.number")));
        // 维度值，key-成本维度id
        Map<String, String> dimensionValMap = new HashMap<>(dimensionEntry.size());
        // Each dimension's value is read from the item object's field named "segment" plus its
        // segment number. Example: dimension id "101" mapped to segment "3" reads field
        // "segment3", passes it through getIdVal and stores the result under "101".
        for (Map.Entry<String, String> entry : dimensionRefSegmentIndexMap.entrySet()) {
            dimensionValMap.put(entry.getKey(),
                    CostAllotDetailHelper.getIdVal(costSetUpConstObj.getString("segment" + entry.getValue())));
        }
        // 打开维度弹框窗口
        JSONObject paramJSONObject = new JSONObject();
        // returnData carries the dimension values already held, keyed by dimension id, for the
        // popup to show.
        paramJSONObject.put("returnData", dimensionValMap);
        // 核算项目维度
        paramJSONObject.put("costStruId", costStruObj.getLong("id"));
        // isShow is passed as true together with the structure id to build the popup's show
        // parameter.
        paramJSONObject.put("isShow", Boolean.TRUE);
        FormShowParameter parameter = CostAllotDetailHelper.getDimensionFormShowParameter(paramJSONObject);
        // The popup closes back to this plugin under action id "pcs_showdimension"; closedCallBack
        // has no case for it, so it falls to the default branch.
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_showdimension"));
        getView().showForm(parameter);
    }

    @Override
    public void packageData(PackageDataEvent args) {
        // Runs for each cell being packaged. The base formatting is done first, then the
        // operation-column visibility and amount precision below.
        super.packageData(args);
        DataEntityPropertyCollection properties = args.getRowData().getDataEntityType().getProperties();
        // With no property collection there is nothing to inspect, so the cell keeps the base
        // formatting.
        if (properties == null) {
            return;
        }
        //是否调整:boolean
        String isAdjustmentStr = args.getRowData().getString("isadjustment");
        // The flag is read as a boolean only when its string form is non-empty; an empty value
        // leaves it false.
        boolean isAdjustment = false;
        if (SWCStringUtils.isNotEmpty(isAdjustmentStr)) {
            isAdjustment = args.getRowData().getBoolean("isadjustment");
        }
        // For the operation column every item is shown only on adjusted rows and hidden on others;
        // amount precision does not apply to that column.
        if (args.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (ArrayList<OperationColItem>)args.getFormatValue();
            for (OperationColItem oci:operationColItems) {
                oci.setVisible(isAdjustment);
            }
            return;
        }
        // Both precisions default to 2 decimals when the row has no entry currency property or the
        // currency is null.
        int calCurrencyAmtPrecision = 2;
        int assuCurrencyAmtPrecision = 2;
        // 获取核算币字段
        if (properties.containsKey("pcs_allotdetailentry.calcurrency")) {
            DynamicObject calCurrency = args.getRowData().getDynamicObject("pcs_allotdetailentry.calcurrency");
            if (calCurrency != null) {
                // 核算金额精度
                calCurrencyAmtPrecision = calCurrency.getInt("amtprecision");
            }
        }
        // 获取假设币字段
        if (properties.containsKey("pcs_allotdetailentry.assucurrency")) {
            DynamicObject assuCurrency = args.getRowData().getDynamicObject("pcs_allotdetailentry.assucurrency");
            if (assuCurrency != null) {
                assuCurrencyAmtPrecision = assuCurrency.getInt("amtprecision");
            }
        }
        // 设置成本字段、核算币字段、金额精度
        CostAllotDetailHelper.setGridScaleField(args, "pcs_allotdetailentry.calamount", "pcs_allotdetailentry.calcurrency", calCurrencyAmtPrecision);
        CostAllotDetailHelper.setGridScaleField(args, "pcs_allotdetailentry.assuamount", "pcs_allotdetailentry.assucurrency", assuCurrencyAmtPrecision);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation is not cancelled here, so each popup opens and the operation then
        // continues as usual.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch(opKey) {
            case "generatecostdetail":
                // 生成成本分摊明细
                CostAllotDetailHelper.openCostTaskGenerateScheme(getView(), this.getClass().getName());
                break;
            case "generatecostrecord":
                // 生成成本分摊计算报告
                openCostRecord("");
                break;
            default:break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // These actions run after the operation itself has finished.
        String operateKey = args.getOperateKey();
        switch(operateKey) {
            // 查看分摊单
            case VIEW_ALLOTBILL:
                // Opens the bill list for the selected rows, or the full bill list when nothing is
                // selected.
                openAllotBillPage();
                break;
            case DELETE:
                 // After delete the list refreshes so removed rows disappear.
                 getView().invokeOperation("refresh");
                 break;
            // 成本调整
            case DONOTHING_COSTADJUSTMENT:
                // Requires exactly one distinct selected detail before the adjustment popup opens.
                preCostAdjustment();
                break;
            case DONOTHING_ADJUSTMENTHIS:
                openCostAdjustmentRecord();
                break;
            default:break;
        }
    }

    // 打开成本调整记录单据界面
    private void openCostAdjustmentRecord() {
        IListView listView = (IListView) getView();
        // The focused row, not the selection, decides whose history opens. The history shows the
        // detail itself plus every record whose parentid is that detail; with no focused row there
        // is none.
        Object focusRowPkId = listView.getFocusRowPkId();
        // Going through String.valueOf lets a key of any numeric type become a Long.
        Long allotDetail = focusRowPkId == null ? null : Long.valueOf(String.valueOf(focusRowPkId));
        if (allotDetail == null || !CostAllotDetailHelper.isExistsAdjustment(allotDetail)) {
            getView()
                    .showErrorNotification(ResManager.loadKDString("该行数据无调整记录。",
                            "CostAllotDetailList_3", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The id condition is OR-ed with the parentid condition so the detail itself shows
        // alongside its children.
        QFilter qFilter = new QFilter("parentid", "=", allotDetail);
        qFilter.or(new QFilter("id", "=", allotDetail));
        listFilterParameter.setFilter(qFilter);
        // 打开成本调整界面
        showParameter.setBillFormId("pcs_adjustmentrecord");
        showParameter.setListFilterParameter(listFilterParameter);
        // The page id joins this page's id with the detail id, so each detail gets its own tab and
        // reopening the same detail reuses its page id.
        showParameter.setPageId(String.join("", getView().getPageId(), allotDetail.toString()));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    // 调整前
    private void preCostAdjustment() {
        ListSelectedRowCollection selectedAllotDetails = getSelectedRows();
        // Primary keys are cast to Long; a row whose key is not a Long would throw here.
        Set<Long> allotDetailIdSet = new HashSet<>(selectedAllotDetails.size());
        for (ListSelectedRow listSelectedRow : selectedAllotDetails) {
            allotDetailIdSet.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        // Duplicate keys collapse in the set, so only distinct details count; exactly one is allowed.
        if (allotDetailIdSet.size() != 1) {
            getView()
                    .showErrorNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                            "CostAllotDetailList_2", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        // 打开元数据界面
        FormShowParameter show = new FormShowParameter();
        show.setFormId("pcs_costadjustment");
        // Modal, so the user finishes the adjustment before going back to the list; no close
        // callback is registered.
        show.getOpenStyle().setShowType(ShowType.Modal);
        // 传递分摊明细id
        Long allotDetailId = (Long)getSelectedRows().getPrimaryKeyValues()[0];
        show.setCustomParam("allotDetailId", allotDetailId);
        getView().showForm(show);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Without common filter columns the method stops, so neither fast-filter defaults nor
        // field removal happen.
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (commonFilterColumnList == null) {
            return;
        }
        // 根据fieldName给过滤条件设置默认值
        ListShowParameter formShowParameter = setCommonFilterDefaultValues(commonFilterColumnList);

        // 设置快速过滤条件值
        List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
        if (fastFilterColumnsList == null) {
            return;
        }
        // Field removal for the allocation-task view runs only when fast filter columns exist and
        // are non-empty.
        if (!fastFilterColumnsList.isEmpty()) {
            setFastFilterDefaultValue(formShowParameter, fastFilterColumnsList);
            // 对于从分摊管理界面进入的明细界面，移除不可见字段
            this.removeFilter(args);
        }
    }

    // 移除分摊管理界面中不可见的字段
    private void removeFilter(FilterContainerInitArgs args) {
        // Nothing is removed unless the list was opened from the allocation task with cost
        // enabled.
        Boolean isAllotTask = isAllotTask();
        if (isAllotTask) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            // Removal goes through the iterator so the list is not changed while looping over it.
            Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
            while (iterator.hasNext()) {
                FilterColumn next = iterator.next();
                String fieldName = next.getFieldName();
                // 不显示薪酬组、所属组织字段
                if (SWCStringUtils.equals(PAYROLLGROUP_CONDITION, fieldName) || SWCStringUtils.equals(ORG_CONDITION, fieldName)) {
                    iterator.remove();
                }
            }

            // The scheme filter list is pruned the same way, matching the nine columns removed in
            // beforeCreateListColumns.
            List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
            Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
            while (schemeIterator.hasNext()) {
                FilterColumn next = schemeIterator.next();
                String fieldName = next.getFieldName();
                // 分摊管理生成的成本分摊明细
                if (SWCStringUtils.equals(PAYROLLGROUP_CONDITION, fieldName) || SWCStringUtils.equals(ORG_CONDITION, fieldName)
                        || SWCStringUtils.equals(PERSONORG_NAME, fieldName)
                        || SWCStringUtils.equals(COSTADAPTER_NAME, fieldName)
                        || SWCStringUtils.equals(CALTASK_NAME, fieldName)
                        || SWCStringUtils.equals(STARTDATE, fieldName)
                        || SWCStringUtils.equals(ENDDATE, fieldName)
                        || SWCStringUtils.equals(PAYDATE, fieldName)
                        || SWCStringUtils.equals(EXRATEDATE, fieldName)) {
                    schemeIterator.remove();
                }
            }
        }
    }
    
    /**
     * Only the calculation-task name and allocation bill number fast filters get defaults; a
     * missing or empty custom parameter leaves that filter untouched.
     */
    private void setFastFilterDefaultValue(ListShowParameter formShowParameter, List<FilterColumn> fastFilterColumnsList) {
        for (FilterColumn fastFilterColumn : fastFilterColumnsList) {
            String fieldName = fastFilterColumn.getFieldName();
            switch(fieldName) {
                case KEY_CALTASK_NAME:
                    // The "caltaskName" custom parameter is read as a list of strings.
                    List<String> calTaskNameList = formShowParameter.getCustomParam("caltaskName");
                    if (!SWCListUtils.isEmpty(calTaskNameList)) {
                        List<Object> defaultValues = new ArrayList<>();
                        // The names are copied into a List<Object> because setDefaultValues takes
                        // objects.
                        defaultValues.addAll(calTaskNameList);
                        fastFilterColumn.setDefaultValues(defaultValues);
                    }
                    break;
                case KEY_ALLOTBILL:
                    // 设置分摊单 默认值
                    List<Object> billNoList = formShowParameter.getCustomParam("allotBillNo");
                    if (billNoList == null || billNoList.isEmpty()) {
                        break;
                    }
                    // The bill numbers go in as passed, without copying.
                    fastFilterColumn.setDefaultValues(billNoList);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the list show parameter so the caller can read further custom parameters from it.
     */
    private ListShowParameter setCommonFilterDefaultValues(List<FilterColumn> commonFilterColumnList) {
        // 设置内部默认值
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // 是否从分摊单列表界面过来
        String allotBillStatus = formShowParameter.getCustomParam("allotbillStatus");
        for (FilterColumn listFilter : commonFilterColumnList) {
            // Each common filter column is cast to CommonFilterColumn; another column type would
            // fail the cast.
            CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
            String fieldName = commFilter.getFieldName();
            // Only two fields are changed; every other common filter keeps its configured default.
            switch (fieldName) {
                // 设置分摊单状态，从分摊单列表点击生成分摊明细进入，分摊单状态为空，此条件不能过滤
                case KEY_ALLOTBILLSTATUS:
                    // The status default is changed only when the caller passed "allotbill" as
                    // allotbillStatus; otherwise it stays as configured.
                    if ("allotbill".equals(allotBillStatus)) {
                        commFilter.setDefaultValues(new Object[]{""});
                    }
                    break;
                // 所属组织-清空默认值
                case CALTABLE_ORG_NAME:
                    // The organization default is always overwritten, whatever the caller passed.
                    commFilter.setDefaultValues(new Object[]{""});
                    break;
                default:
                    break;
            }
        }
        return formShowParameter;
    }

    /**
     * 查询关联分摊单
     */
    private void openAllotBillPage() {
        // With no selection no filter is set and the organization set stays empty, so the bill
        // list opens unfiltered.
        IListView view = (IListView) getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        ListShowParameter showParameter = new ListShowParameter();
        // 所属经营组织id集合
        Set<String> allotorgList = new HashSet<>(16);
        if (!selectedRows.isEmpty()) {
            List<Long> allotDetailIdList = new ArrayList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                allotDetailIdList.add((Long)selectedRow.getPrimaryKeyValue());
            }

            // Finds the records linked to the selected details; an empty result means none of them
            // has a bill yet, and nothing opens.
            DynamicObject[] costAllotDetailObjArr = CostAllotBillHelper.getCostAllotBillByAllotDetaiIdList(allotDetailIdList);
            if (costAllotDetailObjArr.length < 1) {
                getView()
                        .showErrorNotification(ResManager.loadKDString("没有记录生成分配单，无法查看。",
                                "CostAllotDetailList_0", "swc-pcs-formplugin", new Object[0]));
                return;
            }
            Set<Long> allotbillIdList = new HashSet<>(costAllotDetailObjArr.length);
            for (DynamicObject costAllotDetail : costAllotDetailObjArr) {
                // Several details sharing one bill add its id only once.
                allotbillIdList.add(costAllotDetail.getLong("allotbill"));
                allotorgList.add(costAllotDetail.getString("personorg.id"));
            }

            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", allotbillIdList));
            // 设置排序
            showParameter.setListFilterParameter(new ListFilterParameter(filters, "createtime desc"));
        }
        // Opens as a generic list ("bos_list") over the allocation bill form in a new main tab.
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("pcs_allotbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置所属经营组织范围值
        showParameter.setCustomParam("orgidList", allotorgList);
        // 打开元数据界面
        getView().showForm(showParameter);
    }

    /**
     * 分摊单号列打开分摊单详情
     * @param allotBillId 分摊单id
     */
    private void openAllotBillPage(Long allotBillId) {
        // A null id means the hyperlinked detail has no bill id; the user is told and the list
        // refreshed to show current data.
        if (allotBillId == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在。",
                    "CostAllotDetailList_1", "swc-pcs-formplugin", new Object[0]));
            getView().invokeOperation("refresh");
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("pcs_allotbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill opens on its own record in a new main tab.
        showParameter.setPkId(allotBillId);
        getView().showForm(showParameter);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // The base filtering runs first; the cases below only add conditions to the same filter
        // list.
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "company.name":
                // Company choices exclude organizations whose admin org type standard number is
                // "1040_S".
                QFilter companyFilter = new QFilter("orgtype.adminorgtypestd.number", "!="
                        , "1040_S");
                filters.add(companyFilter);
                break;
            case "caltask.payrollgroup.id":
            case "caltask.payrollgroup.name":
            case "caltask.payrollscene.id":
            case "caltask.payrollscene.name":
                // Payroll group and scene filters are limited to the organizations the permission
                // helper returns for this list; a null result adds no organization condition.
                Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434", "pcs_allotdetail", "47150e89000000ac");
                if (payRollCalSet != null) {
                    QFilter qFilter = new QFilter("org.id", "in", payRollCalSet);
                    filters.add(qFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Narrows the F7 selection list for certain filter fields by editing the filter list in
        // place.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        QFilter qfilter;
        Iterator<QFilter> iterator;
        switch (fieldName) {
            case "company.id":
            case "company.name":
                QFilter companyFilter = new QFilter("orgtype.adminorgtypestd.number", "!="
                        , "1040_S");
                filters.add(companyFilter);
                break;
            case "caltask.id":
            case "caltask.name":
                // For the task field every status condition is dropped, so tasks in any status can
                // be picked.
                iterator = filters.iterator();
                while (iterator.hasNext()) {
                    qfilter = iterator.next();
                    // 清除过滤条件中类似于status=‘C’的条件
                    if (SWCStringUtils.equals(qfilter.getProperty(), "status")) {
                        iterator.remove();
                    }
                }
                break;
            case "persongroup.id":
            case "persongroup.name":
                // Person groups are limited to the ids the permission helper returns for app
                // number "hsas".
                Set<Long> groupsByApp = SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas");
                QFilter empGroupFilter = new QFilter("id", "in", groupsByApp);
                filters.add(empGroupFilter);
                break;
            case "salaryfile.id":
            case "salaryfile.number":
                // Status conditions are cleared first so the one added below is the only status
                // condition.
                iterator = filters.iterator();
                while (iterator.hasNext()) {
                    qfilter = iterator.next();
                    // 清除过滤条件中类似于status=‘C’的条件
                    if (SWCStringUtils.equals(qfilter.getProperty(), "status")) {
                        iterator.remove();
                    }
                }
                // Salary files can be picked only when their status is C or D.
                filters.add(new QFilter("status", "in", new String[] {"C", "D"}));
                break;
            case "costitem.id":
            case "costitem.name":
                CostItemMapService costItemMapService = new CostItemMapService();
                // The cost-item and adapter conditions come from CostItemMapService for the
                // "pcs_allotdetail" entity.
                costItemMapService.addCostItemFilter(filters, "pcs_allotdetail");
                break;
            case "costadapter.id":
            case "costadapter.name":
                CostItemMapService service = new CostItemMapService();
                service.addCostAdapterFilter(filters, "pcs_allotdetail");
                break;
            case "caltask.payrollgroup.id":
            case "caltask.payrollgroup.name":
            case "caltask.payrollscene.id":
            case "caltask.payrollscene.name":
                // Same permission limit as in filterColumnSetFilter, applied to the F7 lists for
                // payroll group and scene.
                Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434", "pcs_allotdetail",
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
     * 是否从薪酬成本分摊任务进入明细列表
     */
    private boolean isAllotTask() {
        // Differs from isCostAllotTaskView in also requiring CostHelper.isEnableCost, so column,
        // filter and button changes happen only when cost is enabled.
        IFormView parentView = getView().getParentView();
        boolean flag = Boolean.FALSE;
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            flag = SWCStringUtils.equals("pcs_allottask", billFormId);
            if(flag) {
                // The cost-enabled check and task-id check run only when the parent form matches.
                flag = CostHelper.isEnableCost() && getView().getFormShowParameter().getCustomParam("costAllocationPkId") != null;
            }
        }
        return flag;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each case is selected by the action id given when the popup was opened.
        String actId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actId) {
            // 核算任务生成成本分摊明细回调
            case "pcs_costallottaskscheme":
                // A scheme popup closed without data, such as by cancelling, does nothing.
                if(returnData == null) {
                    return;
                }
                Map<String,Object> map = (Map<String, Object>)returnData;
                // 如果返回的数据中含有isChange，打开成本分摊列表
                if(map.containsKey("isChange")) {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("pcs_costallocation");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showParameter);
                    return;
                }
                // The task id is converted to Long; null or 0 stops generation without a message.
                Long calTaskId = ObjectConverter.convert(map.get("caltaskid"),Long.class,true);
                if(calTaskId == null || calTaskId == 0L) {
                    return;
                }
                // 生成策略
                String strategy = (String)map.get("generatestrategy");
                // 生成策略为2时选中的薪资档案
                String salaryFile = "";
                // Only strategy "2" reads the chosen salary file; other strategies pass an empty
                // string. Example: {caltaskid: "123", generatestrategy: "1"} calls
                // dealCostAllotDetails(123, "1", "").
                if(SWCStringUtils.equals("2", strategy)){
                    Object salaryFileInMap = map.get("salaryfile");
                    if(salaryFileInMap != null) {
                       salaryFile = salaryFileInMap.toString();
                    }
                }
                // 生成成本分摊明细，验证、详细校验
                dealCostAllotDetails(calTaskId, strategy, salaryFile);
                break;
                // 成本核算-生成计算进展弹框回调
            case "pcs_costallotdetailprog":
                // Non-map return data skips the report check, but the list is refreshed in every
                // case.
                if(returnData instanceof Map){
                    Map<String,Object> returnDataMap = (Map<String,Object>) returnData;
                    String operationkey = String.valueOf(returnDataMap.get("operationkey"));
                    // Only the "viewrecord" key opens the report, filtered by the returned record
                    // ids string.
                    if("viewrecord".equals(operationkey)){
                        //查看计算报告
                        String costAllotDetailRecordId = String.valueOf(returnDataMap.get("costallotdetailrecordids"));
                        openCostRecord(costAllotDetailRecordId);
                    }
                }
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    private void dealCostAllotDetails(Long calTaskId, String strategy, String salaryFile) {
        // Both checks must pass before anything is cached or generated; each failure shows its own
        // notification and stops.
        long userId = RequestContext.get().getCurrUserId();
        // 判断是否有生成成本明细权限
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_allotdetail", "0=KX5+RE6N4W");
        if (!hasPerm) {
            getView()
                    .showErrorNotification(ResManager.loadKDString("没有操作权限。",
                            "CostAllotDetailList_8", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        // 是否有生成成本明细权限的核算记录
        if (!CostAllotHelper.checkGenerateAllotPerm(calTaskId)) {
            getView()
                    .showErrorNotification(ResManager.loadKDString("权限内无可生成分摊明细的核算记录。",
                            "CostAllotDetailList_9", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        IPageCache pageCache = getView().getPageCache();
        // The task id is cached both as a one-element JSON array and as plain text, along with the
        // strategy.
        pageCache.put("caltaskids", SerializationUtils.toJsonString(Lists.newArrayList(calTaskId)));
        pageCache.put("generatestrategy", strategy);
        pageCache.put("caltaskid", calTaskId + "");
        if("2".equals(strategy)){
            // The salary file is cached only for strategy "2", matching the callback's choice.
            getView().getPageCache().put("salaryfile",salaryFile);
        }
        AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
        // Generation is handed off together with this view and this class name.
        allotDetailHelper.dealCostAllotDeatail(getView(), this.getClass().getName(), strategy, salaryFile);
    }

    private void openCostRecord(String costAllotDetailRecordId) {
        // Opens the calculation report list in a new main tab with a fixed caption.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("pcs_costrecord");
        // Record ids are passed as given, including an empty string when called from the toolbar.
        showParameter.setCustomParam("recordids", costAllotDetailRecordId);
        // 显示用的标题
        showParameter.setCaption(ResManager.loadKDString("成本分摊计算报告", "CostAllotDetailList_6", "swc-pcs-formplugin", new Object[0]));
        // Reports are always limited to allocation record types.
        QFilter filter = new QFilter("recordtype", "in", AllotDetailHelper.RECORD_TYPE_ALLOT);
        // A single calTaskId parameter wins; the calTaskIds list is used only when it is absent.
        Long calTaskId = getView().getFormShowParameter().getCustomParam("calTaskId");
        if (calTaskId != null) {
            filter.and(new QFilter("caltask.id", "=", calTaskId));
        } else {
            List<Object> calTaskIds = getView().getFormShowParameter().getCustomParam("calTaskIds");
            if(!SWCBaseUtils.isEmpty(calTaskIds)){
                // Each element is converted to Long so mixed numeric or string ids all match
                // caltask.id.
                List<Long> calTaskIdsLong = calTaskIds.stream().map(ele -> ObjectConverter.convert(ele, Long.class, true)).collect(Collectors.toList());
                filter.and(new QFilter("caltask.id", "in", calTaskIdsLong));
            }
        }
        // The filter is set on the parameter's existing filter object, which is then set back on
        // the show parameter.
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        getView().showForm(showParameter);
    }
}
