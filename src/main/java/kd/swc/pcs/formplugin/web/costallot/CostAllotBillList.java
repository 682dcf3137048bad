/*
 * Runs the cost allocation bill list. It limits rows to the orgs the user may see and loads row
 * data through CostAllotBillProvider. When CostCfgHelper.isOpenFinance() is false, it hides the
 * finance columns, the finance filters and the submit button. Filter searches write the chosen
 * field and value into the page cache, and filterContainerInit reads them back as defaults, along
 * with bill numbers and org ids passed in the show parameter. Revoking takes two steps:
 * beforeDoOperation cancels donothing_unsubmit and fires deletevoucher when selected bills have
 * vouchers, and afterDoOperation then unaudits, resets the financing status, reports errors and
 * refreshes.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costallotbill.service.CostAllotBillExportService;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * Of the overrides, setFilter, beforeCreateListDataProvider, beforeBindData and
 * beforeCreateListColumns do not call super; the others call it before their own steps.
 */
public class CostAllotBillList extends SWCAdminOrgPermList {
    private static final Log LOGGER = LogFactory.getLog(CostAllotBillList.class);

    @Override
    public void setFilter(SetFilterEvent args) {
        // Asks which orgs this user may use on pcs_allotbill; the code arguments are passed
        // through as given.
        HasPermOrgResult permOrgs =
            SWCPermissionServiceHelper.getPermOrgs("38", "1ANC8T4UC434",
                "pcs_allotbill", "47150e89000000ac");
        // A null result means this method adds no filter at all.
        if (permOrgs != null) {
            // With all-org permission no org filter is added.
            if (permOrgs.hasAllOrgPerm()) {
                LOGGER.info("CostAllotBillList hava all org perm ");
                return;
            } else {
                List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                // The in-filter limits rows to bills whose org id is in the permitted list, and it
                // is appended to the event's filter list.
                QFilter qFilter = new QFilter("org", "in", hasPermOrgs);
                if (hasPermOrgs != null) {
                    LOGGER.info("CostAllotBillList hava org perm:{}", SerializationUtils.toJsonString(hasPermOrgs));
                }
                args.getQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        CostItemMapService service = new CostItemMapService();
        // Only the cost adapter field, whether selected by id or by name, gets its F7 choices
        // narrowed by CostItemMapService for pcs_allotbill; other fields keep the base filters.
        switch (fieldName) {
            case "costadapter.id":
            case "costadapter.name":
                service.addCostAdapterFilter(filters, "pcs_allotbill");
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every list page loads through CostAllotBillProvider, which fills the finaccountstatus
        // column from voucher status.
        args.setListDataProvider(new CostAllotBillProvider());
    }

    @Override
    public void beforeBindData(EventObject e) {
        boolean financeFlag = CostCfgHelper.isOpenFinance();
        // The submit button is visible only while the finance switch is on; the switch is queried
        // on each bind.
        getView().setVisible(financeFlag, "submit");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        boolean financeFlag = CostCfgHelper.isOpenFinance();
        // With finance off, the two finance status columns are dropped before the grid is built;
        // filterContainerInit removes the same two fields from the filter panel, so the two lists
        // must be kept in step.
        if (!financeFlag) {
            List<IListColumn> cols = args.getListColumns();
            cols.removeIf(col -> SWCStringUtils.equals("financingstatus", col.getListFieldKey())
                || SWCStringUtils.equals("finaccountstatus", col.getListFieldKey()));
        }
    }
    
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DataEntityPropertyCollection properties =e.getRowData().getDataEntityType().getProperties();
        // Rows whose entity type has no property collection keep the base packaging.
        if (null == properties) {
            return;
        }      
        // Precision defaults to 2 decimals and is replaced by the cost adapter currency's
        // amtprecision when the row has a costadapter property; for example, amtprecision 0 passes
        // scale 0 for amountsum.
        int assuCurPrecision = 2;
        if(properties.containsKey("costadapter")) {
            assuCurPrecision=e.getRowData().getInt("costadapter.currency.amtprecision");
        }
        CostAllotDetailHelper.setGridScaleField(e, "amountsum", "costadapter.currency",assuCurPrecision);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            // 本地提交
            case "submit":
                // 执行审核操作
                OperationResult opResult = args.getOperationResult();
                // Audit runs straight after submit, on only the ids that submitted successfully.
                List<Object> successPkIds = opResult.getSuccessPkIds();
                OperationServiceHelper.executeOperate("audit", getEntityId(), successPkIds.toArray(), null);
                break;
            // 刷新操作
            case "refresh":
                // delVoucher and unSubmitAllotBill invoke refresh when they finish.
                getView().updateView();
                break;
            case "audit":
            case "unaudit":
            	LOGGER.info("afterDoOperation GO IN UNAUDIT");
                OperationResult result = args.getOperationResult();
                // The framework's result message for audit and unaudit is hidden, so the chained
                // audit after submit and the unaudit during revoke add no extra prompt.
                result.setShowMessage(false);
                break;
            // 查看分摊明细
            case "donothing_checkallotdetail":
                // The detail view is opened by the bill numbers of the selected rows.
                List<String> billNoList = getBillNoList();
                CostAllotBillHelper.showAllotDetailList(billNoList, getView());
                break;
            case "deletevoucher":
            	LOGGER.info("afterDoOperation GO IN DELETEVOUCHER");
            	// Unaudit and the status reset run only when voucher deletion reports success;
            	// otherwise this branch does nothing.
            	if(args.getOperationResult().isSuccess()) {
                	getView().invokeOperation("unaudit");
                	// 删除所有分摊单关联的凭证
                    delVoucher(args);
            	}
            	break;
            case "donothing_unsubmit":
            	LOGGER.info("afterDoOperation GO IN DONOTHING_UNSUBMIT");
            	// This case is reached only when no selected bill had a voucher, because
            	// beforeDoOperation otherwise cancels donothing_unsubmit and runs deletevoucher;
            	// so only unaudit and the status reset are needed here.
            	getView().invokeOperation("unaudit");
                // 撤销所有关联凭证已提交至财务的分摊单
                unSubmitAllotBill(args);
            	break;
            //导出
            case "donothing_export":
                OperationResult operationResult = args.getOperationResult();
                // A null result ends the handler without exporting.
                if (operationResult == null) {
                    return;
                }
                CostAllotBillExportService costAllotBillExportService = new CostAllotBillExportService();
                // The export service receives only the view; no ids from the operation result are
                // passed to it.
                costAllotBillExportService.doExport(getView());
                break;
            default:
                break;
        }
    }

    /**
     * 获取实体id
     */
    protected String getEntityId() {
        // The list's bill form id names the entity that the audit after submit runs on.
        ListShowParameter listParameter = (ListShowParameter)getView().getFormShowParameter();
        return listParameter.getBillFormId();
    }

    /**
     * 撤销所有关联凭证已提交至财务的分摊单
     *
     * @param args 操作完成事件参数
     */
    private void unSubmitAllotBill(AfterDoOperationEventArgs args) {
        // Only the ids for which unsubmit succeeded are reset to the pending-submit financing
        // status.
        OperationResult unSubmitOperateResult = args.getOperationResult();
        List<Object> unSubmitSuccessPkIds = unSubmitOperateResult.getSuccessPkIds();
        // 修改分摊单-开始-财务系统状态：待提交
        CostAllotBillHelper.updateFinancingStatus(unSubmitSuccessPkIds);
        // 刷新页面呈现最终效果
        getView().invokeOperation("refresh");
    }

    /**
     * 删除所有分摊单关联的凭证并修改分摊单-开始-财务系统状态：待提交
     *
     * @param args 操作完成事件参数
     */
    private void delVoucher(AfterDoOperationEventArgs args) {
        // 获取用户选中的所有分摊单明细子分录行id
        List<Long> entryPkList = getEntrySelectRowIds();
        // 成功操作的分摊单id
        List<Long> allotBillPkIds = null;
        // Maps each selected row's id, as a string, to its bill number. In this method the
        // selected row keys serve as bill ids and are matched against voucherIdMap values and
        // against deletevoucher success ids.
        Map<String, String> billNoRelMap = getBillNoRel();

        // 根据用户选中的所有分摊单明细子分录行id来查找该分摊单上面关联的凭证id，值是分摊单id
        Map<String, Long> voucherIdMap = CostAllotBillHelper.getVoucherIdRefAllotIdMap(entryPkList, getView());
        // The next step drops bills that still have a voucher id in the map; for example,
        // selection [1,2,3] with map values [2] leaves [1,3]. Such a bill comes back only if
        // deletevoucher lists it as a success.
        LOGGER.info("delVoucher voucherIdMap:{}", voucherIdMap);
        // 去除已经删除完毕的凭证对应的分摊单
        entryPkList.removeAll(voucherIdMap.values());
        LOGGER.info("delVoucher entryPkList1:{}", entryPkList);

        // 去除已经撤销完毕的分摊单
        List<Long> unSubmitFinancePkIdList = CostAllotBillHelper.getUnSubmitFinancePkIds(entryPkList);
        // Bills never submitted to finance leave the success side and each gets an error message,
        // so they count as failures.
        entryPkList.removeAll(unSubmitFinancePkIdList);
        // Initial capacity is 4/3 of the unsubmitted count in integer arithmetic; for example, 3
        // ids give 4 and 1 id gives 1.
        int errorMsgListSize = unSubmitFinancePkIdList.size() * 4 / 3;
        List<String> errorMsgList = Lists.newArrayListWithExpectedSize(errorMsgListSize);
        for (Long unSubmitFinancePkId : unSubmitFinancePkIdList) {
            // {0}：分配单未提交财务，不能撤销。
            String errorMsg = ResManager.loadKDString("{0}：分配单未提交财务，不能撤销。", "CostAllotBillList_7", "swc-pcs-formplugin",
                billNoRelMap.get(String.valueOf(unSubmitFinancePkId)));
            errorMsgList.add(errorMsg);
        }

        // 删除凭证操作成功的分摊单id
        OperationResult delVoucherOperateResult = args.getOperationResult();
        List<Object> delVoucherSuccessPkIds = delVoucherOperateResult.getSuccessPkIds();
        LOGGER.info("delVoucher delVoucherOperateResult delVoucherSuccessPkIds:{}", delVoucherSuccessPkIds);
        // Success ids arrive as Objects and are converted through their string form to Long, so
        // they match entryPkList; bills whose vouchers were just deleted are then added back so
        // their status is reset too.
        if (delVoucherSuccessPkIds.size() > 0) {
            allotBillPkIds = new ArrayList<>(delVoucherSuccessPkIds.size());
            for (Object pk : delVoucherSuccessPkIds) {
                allotBillPkIds.add(Long.valueOf(String.valueOf(pk)));
            }
            // 已经被删除的凭证对应的分摊单也要修改相应的状态
            entryPkList.addAll(allotBillPkIds);
            LOGGER.info("delVoucher entryPkList2:{}", entryPkList);
        }

        // 凭证删除的错误消息
        packageErrorMsgList(billNoRelMap, voucherIdMap, errorMsgList, delVoucherOperateResult);
        // The operation's own message is hidden because the combined report below replaces it.
        delVoucherOperateResult.setShowMessage(false);

        // 修改分摊单-开始-财务系统状态：待提交
        CostAllotBillHelper.updateFinancingStatus(entryPkList);
        // 清空清除凭证时暂存的[分摊单与凭证id的对应关系]
        CostAllotBillHelper.clearVoucherIdMap(getView());

        // 对错误提示消息的展现处理
        int errorSize = errorMsgList.size();
        // updateFinancingStatus above runs on entryPkList only, so failed bills keep their status.
        // Success is entryPkList's final size; for example, 2 reset bills and 1 error give a total
        // of 3, a success count of 2 and a failure count of 1.
        int successSize = entryPkList.size();
        int total = successSize + errorSize;

        // With no errors, no message is shown before the refresh.
        if (errorSize > 0) {
            // A single failed item shows its message directly as a notification instead of the
            // result form.
            if (total == 1) {
                // 操作失败的时候 操作失败明细会获取不到操作数量
                getView().showErrorNotification(errorMsgList.get(0));
            } else {
                // 共{0}条数据，成功{1}条，失败{2}条。
                String message = ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条。", "CostAllotBillList_1", "swc-pcs-formplugin",
                    total, successSize, errorSize);
                // 操作结果
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("撤销", "CostAllotBillList_2", "swc-pcs-formplugin"), message, errorMsgList);
                getView().showForm(parameters);
            }
        }
        // Refresh is invoked in every case, so the list shows the new statuses.
        getView().invokeOperation("refresh");
    }

    /**
     * 凭证删除的错误消息
     */
    private void packageErrorMsgList(Map<String, String> billNoRelMap, Map<String, Long> voucherIdMap, List<String> errorMsgList,
        OperationResult delVoucherOperateResult) {
        // Walks every error of every validation result. Each error's pk value is taken as a
        // voucher id and traced to a bill through voucherIdMap and then billNoRelMap.
        List<ValidateResult> validateErrors = delVoucherOperateResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : validateErrors) {
            List<OperateErrorInfo> errorInfoList = validateResult.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : errorInfoList) {
                String errorMsg = errorInfo.getMessage();
                String voucherId = String.valueOf(errorInfo.getPkValue());
                Long allotBillId = voucherIdMap.get(voucherId);
                // When the voucher is not in voucherIdMap, allotBillId is null and the lookup uses
                // the text "null"; if no bill number is found, the message is added without a
                // prefix.
                String allotBillNo = billNoRelMap.get(String.valueOf(allotBillId));
                // Locale.ROOT keeps the prefix independent of the server locale; for example, bill
                // number AB01 gives "AB01：" before the message.
                if (StringUtils.isNotEmpty(allotBillNo)) {
                    // %s：
                    errorMsgList.add(String.format(Locale.ROOT, "%s：", allotBillNo) + errorMsg);
                } else {
                    errorMsgList.add(errorMsg);
                }
            }
        }
    }

    /**
     * 获取用户选中的所有分摊单编码列表
     *
     * @return billNoList 分摊单编码列表
     */
    private List<String> getBillNoList() {
        // Collects bill numbers in the order of the selected-row collection; an empty selection
        // gives an empty list.
        List<String> billNoList = new ArrayList<>();
        IListView view = (IListView)getView();
        // 在单据列表界面中，获取用户选中的所有分摊单编码列表
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            billNoList.add(selectedRow.getBillNo());
        }
        return billNoList;
    }

    /**
     * 获取用户选中的所有分摊单明细子分录行id
     */
    private List<Long> getEntrySelectRowIds() {
        List<Long> entryPkList = new ArrayList<>();
        IListView view = (IListView)getView();
        // 在单据列表界面中，获取用户选中的所有分摊单明细子分录行id
        ListSelectedRowCollection selectedRowColl = view.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRowColl) {
            // Keys are converted through their string form, so a non-numeric key throws
            // NumberFormatException.
            entryPkList.add(Long.valueOf(String.valueOf(selectedRow.getPrimaryKeyValue())));
        }
        return entryPkList;
    }

    /**
     * 获取[分摊单id与分摊单号的对应关系]
     */
    private Map<String, String> getBillNoRel() {
        IListView view = (IListView)getView();
        // 在单据列表界面中，获取用户选中的所有分摊单
        ListSelectedRowCollection selectedRowColl = view.getSelectedRows();
        // The map is sized to the selection; a duplicate key keeps the last bill number.
        Map<String, String> billNoRelMap = new HashMap<>(selectedRowColl.size());
        for (ListSelectedRow selectedRow : selectedRowColl) {
            // Keys and values are both stored as strings, so lookups must use String.valueOf of
            // the id, as delVoucher and packageErrorMsgList do.
            billNoRelMap.put(String.valueOf(selectedRow.getPrimaryKeyValue()), String.valueOf(selectedRow.getBillNo()));
        }
        return billNoRelMap;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumnsList = args.getCommonFilterColumns();
        boolean financeFlag = CostCfgHelper.isOpenFinance();
        // With finance off, the two finance status fields are removed from both the common and the
        // scheme filter lists, matching the columns dropped in beforeCreateListColumns.
        if (!financeFlag) {
            commonFilterColumnsList.removeIf(col -> SWCStringUtils.equals("financingstatus", col.getFieldName())
                || SWCStringUtils.equals("finaccountstatus", col.getFieldName()));
            List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
            schemeFilterColumns.removeIf(col -> SWCStringUtils.equals("financingstatus", col.getFieldName())
                || SWCStringUtils.equals("finaccountstatus", col.getFieldName()));
        }
        // 过滤条件缓存与默认值
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // filterContainerSearchClick sets flag to "true" once a search with a common filter has
        // run on this page.
        String flag = pageCache.get("flag", String.class);
        for (FilterColumn commonFilterColumn : commonFilterColumnsList) {
            String fieldName = commonFilterColumn.getFieldName();
            // 从缓存获取默认过滤条件
            String value = pageCache.get(fieldName, String.class);
            // 设置默认值，不为空的情况
            if (value != null && !value.isEmpty()) {
                // Values cached by filterContainerSearchClick become the field defaults, restoring
                // the last search when the container is rebuilt.
                commonFilterColumn.setDefaultValues(new Object[]{value});
            }
            //如果查询条件用户给过""值，默认清空原值
            if("org.name".equals(fieldName)&&StringUtils.isEmpty(value)&&StringUtils.isNotEmpty(flag)) {
                // For org.name, once a search has happened but the cached value is empty, the
                // default becomes an empty string, so the earlier org choice is not kept.
                commonFilterColumn.setDefaultValues(new Object[] {""});
            }
        }
        // 来源页面传递分摊单号作为过滤条件
        List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
        if (fastFilterColumnsList != null && !fastFilterColumnsList.isEmpty()) {
            // 获取来源单页面传递过来的分摊单号过滤值
            ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
            for (FilterColumn fastFilterColumn : fastFilterColumnsList) {
                String fieldName = fastFilterColumn.getFieldName();
                // Bill numbers passed by the opening page as allotBillNo become the billno
                // fast-filter defaults, so the list opens narrowed to those bills.
                if ("billno".equals(fieldName)) {
                    List<Object> allotBillNoList = formShowParameter.getCustomParam("allotBillNo");
                    if (allotBillNoList != null && !allotBillNoList.isEmpty()) {
                        fastFilterColumn.setDefaultValues(allotBillNoList);
                    }
                }

            }
        }
        // 来源页面传递分配组织
        ListShowParameter formShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // This runs after the cache step, so org ids passed as orgidList override any cached
        // org.name default.
        commonFilterColumnsList.forEach(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "org.name")) {
                List<Object> allotorgList = formShowParameter.getCustomParam("orgidList");
                if (allotorgList != null && !allotorgList.isEmpty()) {
                    filterColumn.setDefaultValues(allotorgList);
                }
            }
        });
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Only the first field and first value of the current common filter are cached. Id field
        // names are mapped to their name fields because filterContainerInit looks up the cache by
        // common column names such as org.name.
        if (!CollectionUtils.isEmpty(currentCommonFilter)) {
            // Expects FieldName and Value entries that each hold at least one element.
            String fieldName = (String)currentCommonFilter.get("FieldName").get(0);
            if ("org.id".equals(fieldName)) {
                fieldName = "org.name";
            }
            if ("costadapter.id".equals(fieldName)) {
                fieldName = "costadapter.name";
            }
            String value = (String)currentCommonFilter.get("Value").get(0);
            SWCPageCache pageCache = new SWCPageCache(getView());
            pageCache.put(fieldName, value);
            // The flag tells filterContainerInit that a search has happened, which enables
            // clearing org.name there.
            pageCache.put("flag", "true");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            // 撤销
            case "donothing_unsubmit":
                List<Long> entryPkList = getEntrySelectRowIds();
                // 清空清除凭证时暂存的[分摊单与凭证id的对应关系]
                CostAllotBillHelper.clearVoucherIdMap(getView());
                // The stored map is cleared just before this lookup, so it reflects only the
                // current selection; delVoucher clears it again when it finishes.
                Map<String, Long> voucherIdRefAllotIdMap = CostAllotBillHelper.getVoucherIdRefAllotIdMap(entryPkList, getView());
                // 判断是否存在已经生成了凭证的单据
                if (!voucherIdRefAllotIdMap.isEmpty()) {
                    // Any voucher cancels revoke and runs deletevoucher instead, and the
                    // deletevoucher branch of afterDoOperation then unaudits and resets statuses;
                    // with no vouchers, donothing_unsubmit proceeds.
                    args.setCancel(true);
                    // 触发删除凭证操作
                    getView().invokeOperation("deletevoucher");
                }
                break;
            // 生成分摊单
            case "donothing_createallotbill":
                // Opens pcs_allotbillcreate modally with a close callback keyed
                // pcs_allotbillcreate; the operation itself is not cancelled.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("pcs_allotbillcreate");
                CloseCallBack closeCallBack = new CloseCallBack(this, "pcs_allotbillcreate");
                showParameter.setCloseCallBack(closeCallBack);
                getView().showForm(showParameter);

                break;
            default:
                break;
        }
    }

}
