/*
 * Runs a popup where a user redistributes one cost allotment detail's assumed amount over entry
 * rows, either by amount or by percent. On creation it loads the detail, fills header fields and
 * page-cache keys, rebuilds the rows and shows either the amount or the percent column. Editing a
 * row's amount or percent recomputes that row's real assumed and calculation amounts from the
 * header totals. Changing the adjustment way asks for confirmation and either rebuilds the rows or
 * restores the old way from the page cache. The save operation is cancelled when permission,
 * concurrent-adjustment or entry checks fail; otherwise the helper saves, the parent refreshes and
 * the popup closes, while the dimension-edit operation opens a dimension form whose close callback
 * writes the chosen values back.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 成本调整
 */
public class CostAdjustmentEdit extends SWCDataBaseEdit implements ClickListener {

    private static final Log LOGGER = LogFactory.getLog(CostAdjustmentEdit.class);
    /**
     * Serves three roles: the field key, the confirm callback id and the page-cache key that holds
     * the previous adjustment way.
     */
    private static final String KEY_ADJUSTMENTWAY = "adjustmentway";
    private static final String DONOTHING_SAVE = "donothing_save";
    private static final String DONOTHING_COSTEDIT = "donothing_costedit";
    /**
     * Dividing a percent by this always has a finite decimal result, so the exact divide calls
     * below do not throw; compareTo ignores scale, so a sum of 100 matches it.
     */
    private static final BigDecimal BIGDECIMAL_HUNDRED = new BigDecimal("100.00");
    private static final String KEY_AMOUNT = "amount";
    private static final String KEY_PERCENT = "percent";

    /**
     * initData must run before setEntryVal, because setEntryVal reads the costStructId page-cache
     * entry that initData writes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        //初始化视图数据
        DynamicObject costAllotDetail = initData();

        //创建明细行
        setEntryVal(costAllotDetail);

        //金额和百分比显示
        setAmountAndPercentDisplay();

        String allotBillStatus = costAllotDetail.getString("allotbillstatus");

        // The control key is used exactly as written; the control is visible only when the loaded
        // detail's allotbillstatus is "B".
        this.getView().setVisible("B".equals(allotBillStatus), "createallotbilll");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read, so each event is treated as a single-row edit.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();

        // These header totals are the sums that setEntryVal wrote from the detail's entries.
        BigDecimal assAmount = this.getModel().getDataEntity().getBigDecimal("assuamount");
        BigDecimal calAmount = this.getModel().getDataEntity().getBigDecimal("calamount");
        switch (propName) {
            case KEY_ADJUSTMENTWAY:
                // The new value is already in the model when this runs, so the old value is cached
                // here for confirmCallBack to restore on cancel.
                getView().showConfirm(ResManager.loadKDString("切换调整方式，表格信息将恢复初始状态，请确认是否切换。", "CostAdjustmentEdit_9", "swc-pcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(KEY_ADJUSTMENTWAY));
                getView().getPageCache().put(propName, String.valueOf(changeData.getOldValue()));
                break;
            // In amount mode the entered amount becomes realassamount, and calamount is scaled by
            // the row's share of the total: 50 of assuamount 200 with calamount 400 gives 0.25 ×
            // 400 = 100.
            case KEY_AMOUNT:
                BigDecimal amount = (BigDecimal) newValue;
                this.getModel().setValue("realassamount", amount);
                this.getModel().setValue("realcalamount", amount.divide(assAmount, 20, RoundingMode.HALF_UP).multiply(calAmount));
                break;
            case KEY_PERCENT:
                // The percent field is a decimal. For example, 25 with
                // assuamount 200.00 and precision 2 gives realassamount 50.00.
                BigDecimal percentBigVal = (BigDecimal) newValue;
                int amtPrecision = getView().getModel().getDataEntity().getInt("assucurrency.amtprecision");
                // The calculation currency id comes from the page cache that initData filled, and
                // its precision is loaded from bd_currency.
                int calAmtPrecision = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(getView().getPageCache().get("calcurrency")), "bd_currency").getInt("amtprecision");
                // Each amount is rounded half up to the precision of its own currency: the
                // assuming currency's for realassamount, the calculation currency's for realcalamount.
                this.getModel().setValue("realassamount", assAmount.multiply(percentBigVal.divide(BIGDECIMAL_HUNDRED)).setScale(amtPrecision, RoundingMode.HALF_UP));
                this.getModel().setValue("realcalamount", calAmount.multiply(percentBigVal.divide(BIGDECIMAL_HUNDRED)).setScale(calAmtPrecision, RoundingMode.HALF_UP));

                break;
            default:
                break;
        }

    }

    /**
     * validate returns true when a check fails, so its result goes straight to setCancel; only the
     * donothing_save operation is checked here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case DONOTHING_SAVE:
                args.setCancel(this.validate());
                break;
            default:
                break;
        }

    }

    /**
     * Dispatches donothing_save to save and donothing_costedit to the dimension editor.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case DONOTHING_SAVE:
                this.save();
                break;
            case DONOTHING_COSTEDIT:
                this.edit();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case KEY_ADJUSTMENTWAY:
                // Confirming reloads the detail and rebuilds every row, so any amounts or percents
                // the user already entered are lost.
                if(MessageBoxResult.Yes.equals(e.getResult())) {
                   //获取分摊明细
                    DynamicObject costAllotDetail = getAllotDetail();

                    //创建明细行
                    setEntryVal(costAllotDetail);

                    //金额和百分比显示
                    setAmountAndPercentDisplay();

                }else{
                    // 取消切换，恢复原调整方式
                    this.getModel().beginInit();
                    // Restoring inside beginInit/endInit keeps propertyChanged from firing and
                    // asking again, and updateView is needed because the init-mode change is not
                    // pushed to the control.
                    this.getModel().setValue(KEY_ADJUSTMENTWAY,this.getView().getPageCache().get(KEY_ADJUSTMENTWAY));
                    this.getModel().endInit();
                    this.getView().updateView(KEY_ADJUSTMENTWAY);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only the dimension form opened by edit is handled, under the action id given to its
     * CloseCallBack.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actId = closedCallBackEvent.getActionId();
        switch (actId){
            case "pcs_showdimension":
                dealDimensionCallBack(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Header fields are set inside init so that propertyChanged does not run for them, then the
     * keys that later methods depend on are written to the page cache.
     */
    private DynamicObject initData() {

        //获取分摊明细
        DynamicObject costAllotDetail = getAllotDetail();

        // 薪酬福利档案
        Long salaryFileId = costAllotDetail.getLong("salaryfile.id");
        // 成本适配器
        Long costAdapterId = costAllotDetail.getLong("costadapter.id");
        // 承担币别
        Long assCurrencyId = costAllotDetail.getLong("costadapter.currency.id");
        // 业务组织
        Long orgId = costAllotDetail.getLong("costadapter.org.id");
        // 创建组织
        Long createOrgId = costAllotDetail.getLong("costadapter.createorg.id");
        //初始化数据
        this.getModel().beginInit();
        this.getModel().setValue("allotdetail", this.getView().getFormShowParameter().getCustomParam("allotDetailId"));
        this.getModel().setValue("salaryfile", salaryFileId);
        this.getModel().setValue("costadapter", costAdapterId);
        this.getModel().setValue("assucurrency", assCurrencyId);
        // getLong yields 0 when the adapter has no business org, and in that case the adapter's
        // creation org is used instead.
        this.getModel().setValue("org", orgId == 0L ? createOrgId : orgId);
        this.getModel().endInit();
        //分摊明细信息
        this.getView().getPageCache().put("calcurrency", costAllotDetail.getString("calcur.id"));
        this.getView().getPageCache().put("assucurrency", String.valueOf(assCurrencyId));
        this.getView().getPageCache().put("costStructId", costAllotDetail.getString("costadapter.coststru.id"));
        this.getView().getPageCache().put("costAdapterId", costAdapterId.toString());
        // The time the popup opened, compared later with the detail's modify time to detect an
        // adjustment made elsewhere.
        this.getView().getPageCache().put("preAdjustmentTime", SWCDateTimeUtils.format(new Date()));

        return costAllotDetail;

    }


    /**
     * 校验数据
     *
     * @return 校验不通过时返回true
     */
    private boolean validate() {

        // 权限控制
        // 成本调整 : 2C8K67=V=7H6
        return this.checkPerm() || this.isAdjustment() || validateEntry();

    }

    /**
     * Called first by validate; because validate joins the checks with ||, the later checks run
     * only when this one passes. Returns true after showing an error when the user lacks the
     * permission or, with org-scoped permission, lacks the form's org.
     */
    private boolean checkPerm() {

        //检查是否拥有成本调整权限
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_allotdetail", "2C8K67=V=7H6");
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "CostAdjustmentEdit_7", "swc-pcs-formplugin", new Object[0]));
            return true;
        } else {
            //检查是否拥有成本调整权限，对象组织范围
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("38", "1ANC8T4UC434", "pcs_allotdetail", "2C8K67=V=7H6");
            // A null result or permission for all orgs skips the org-scope check.
            if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                LOGGER.info("CostAdjustmentEdit checkPerm getPermOrgs :{}", hasPermOrgs);
                // The org was set by initData, from the adapter's business org or its creation
                // org.
                long orgId = getModel().getDataEntity().getLong("org.id");
                if (!hasPermOrgs.contains(orgId)) {
                    getView().showErrorNotification(ResManager.loadKDString("没有操作权限。",
                            "CostAdjustmentEdit_7", "swc-pcs-formplugin", new Object[0]));
                    return true;
                }
            }
        }
        return false;

    }


    /**
     * Returns true and shows a notification on the first problem it finds: no rows, a row without
     * dimension text, a zero value in the active column, or totals that do not match.
     */
    private boolean validateEntry() {

        // 成本调整
        DynamicObjectCollection allotDetailPageEntry = this.getModel().getEntryEntity("allotdetailent");
        if (allotDetailPageEntry == null || allotDetailPageEntry.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入“成本调整”。", "CostAdjustmentEdit_4", "swc-pcs-formplugin", new Object[0]));
            return true;
        }

        BigDecimal sumPercent = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        String adjustmentWay = getModel().getDataEntity().getString(KEY_ADJUSTMENTWAY);
        // "1" marks percent mode, the same rule setAmountAndPercentDisplay uses to show the
        // percent column.
        boolean isShow = "1".equals(adjustmentWay);
        for (DynamicObject allotDetailEntObj : allotDetailPageEntry) {

            // 成本调整页面录入的金额
            BigDecimal pageAmount = allotDetailEntObj.getBigDecimal("amount");
            // 成本调整页面录入的百分比
            BigDecimal pagePercent = allotDetailEntObj.getBigDecimal("percent");
            // Sums are added before the row checks, but an early return on a bad row means the
            // sums are only compared once every row has passed.
            sumAmount = sumAmount.add(pageAmount);
            sumPercent = sumPercent.add(pagePercent);
            // 维度值是否为空
            String costSetUpConstVal = allotDetailEntObj.getString("costsetupconstval");
            if (SWCStringUtils.isEmpty(costSetUpConstVal)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“人力成本维度组合值”。", "CostAdjustmentEdit_3", "swc-pcs-formplugin", new Object[0]));
                return true;
            }

            // 金额是否为空
            if (!isShow && pageAmount.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“金额”。", "CostAdjustmentEdit_5", "swc-pcs-formplugin", new Object[0]));
                return true;
            }
            // 百分比是否为空
            if (isShow && pagePercent.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“百分比”。", "CostAdjustmentEdit_6", "swc-pcs-formplugin", new Object[0]));
                return true;
            }
        }

        // Percent rows 30 and 70 sum to 100 and pass; in amount mode rows 50 and 150 match
        // assuamount 200 and pass, while 50 and 140 fail.
        BigDecimal assAmount = this.getModel().getDataEntity().getBigDecimal("assuamount");
        boolean isPercent = "1".equals(adjustmentWay);
        boolean flag = isNeedShowMessage(sumPercent, sumAmount, assAmount, isPercent);
        if (flag) {
            this.getView().showErrorNotification(ResManager.loadKDString("调整后的百分比总和不为100%，或金额总额不等于原始承担金额。", "CostAdjustmentEdit_1", "swc-pcs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Only the total for the active mode is compared; the other total is ignored.
     */
    private boolean isNeedShowMessage(BigDecimal sumPercent, BigDecimal sumAmount, BigDecimal assAmount, boolean isPercent) {
        return (isPercent && sumPercent.compareTo(BIGDECIMAL_HUNDRED) != 0)
                || (!isPercent && sumAmount.compareTo(assAmount) != 0);
    }

    /**
     * Blocks the save when the detail is flagged as adjusted and was modified after this popup
     * opened.
     */
    private boolean isAdjustment() {

        // 检查分摊明细是否已被调整
        Long allotDetailId = this.getView().getFormShowParameter().getCustomParam("allotDetailId");
        DynamicObject allotDetail = CostAllotDetailHelper.queryCostAllotByPkId(allotDetailId);
        boolean isAdjustment = allotDetail.getBoolean("isadjustment");
        Date modifyTime = allotDetail.getDate("modifytime");

        Date enterTime = null;
        // If parsing fails, enterTime stays null and the check below lets the save go ahead.
        try {
            enterTime = SWCDateTimeUtils.parseDate(this.getView().getPageCache().get("preAdjustmentTime"));
        } catch (ParseException e) {
            LOGGER.error("enterTime  exchange error...{}", e.getMessage());
        }
        // For example, a popup opened at 10:00 on a detail that was adjusted and modified at 10:05
        // is rejected.
        if (isAdjustment && modifyTime != null && enterTime != null && modifyTime.after(enterTime)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前分摊明细已被调整，请关闭调整弹窗后重试。", "CostAdjustmentEdit_2", "swc-pcs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Only Map return data is applied: the dimension display text is read from the page cache, and
     * the returned map is stored as JSON in setupconstval.
     */
    private void dealDimensionCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            JSONObject returnDataJson = new JSONObject(map);
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String costSetUpConstVal = pageCache.get("dimensionNameValCache", String.class);
            getModel().setValue("costsetupconstval", costSetUpConstVal);
            getModel().setValue("setupconstval", returnDataJson);
        }
    }

    /**
     * The parent is refreshed and the action is sent to it before the popup closes.
     */
    private void save() {

        CostAllotDetailHelper.doSaveCostAdjustment(this.getView());
        this.getView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    /**
     * The current setupconstval JSON and the cached cost structure id are passed to the dimension
     * form, and its close comes back through closedCallBack.
     */
    private void edit() {

        JSONObject paramJSONObject = new JSONObject();
        JSONObject setUpConstVal = JSONObject.parseObject((String) this.getModel().getValue("setupconstval"));
        paramJSONObject.put("returnData", setUpConstVal);
        paramJSONObject.put("costStruId", Long.valueOf(this.getView().getPageCache().get("costStructId")));

        // 转换对象
        FormShowParameter parameter = CostCfgHelper.getDimensionFormShowParameter(paramJSONObject);
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_showdimension"));
        this.getView().showForm(parameter);
    }

    private void setEntryVal(DynamicObject costAllotDetail) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("allotdetailent");
        model.beginInit();
        // Field order must match each addRow array: costitem, costsetupconstval, amount,
        // realassamount, realcalamount, setupconstval.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("costitem", new Object[0]);
        setter.addField("costsetupconstval", new Object[0]);
        setter.addField("amount", new Object[0]);
        setter.addField("realassamount", new Object[0]);
        setter.addField("realcalamount", new Object[0]);
        setter.addField("setupconstval", new Object[0]);
        DynamicObjectCollection allotDetailEnt = costAllotDetail.getDynamicObjectCollection("pcs_allotdetailentry");
        String costSetupConstVal = costAllotDetail.getString("costsetupconstval");

        BigDecimal totalAssAmount = BigDecimal.ZERO;
        BigDecimal totalCalAmount = BigDecimal.ZERO;

        // 成本维度值映射
        Long costStructId = Long.valueOf(this.getView().getPageCache().get("costStructId"));
        //key-costDimensionId value-StorageSetNumber
        Map<Long, String> costDimensionIdRefStorageSetNumberMap = CostAllotDetailHelper.getCostDimensionIdRefStorageSetNumberMap(costStructId);
        DynamicObject costSetUpConst = costAllotDetail.getDynamicObject("costsetupconst");
        if (costSetUpConst == null) {
            // Leaving early means the entry rows stay deleted and assuamount and calamount are not
            // refreshed; the model leaves its init first, so later changes fire their events.
            model.endInit();
            return;
        }
        JSONObject setUpConstJson = new JSONObject();
        // Maps each cost dimension id to the detail's value in field "segment" plus its storage
        // set number, so a number "3" reads segment3; every row gets this same JSON.
        costDimensionIdRefStorageSetNumberMap.forEach((costDimensionId, num) -> {
            String costSetUpConstVal = costSetUpConst.getString(String.join("", "segment",num));
            setUpConstJson.put(costDimensionId.toString(), costSetUpConstVal);
        });

        for (DynamicObject allotDetailEntObj : allotDetailEnt) {
            Long costItemId = allotDetailEntObj.getLong("costitem.id");
            BigDecimal assAmount = allotDetailEntObj.getBigDecimal("assuamount");
            BigDecimal calAmount = allotDetailEntObj.getBigDecimal("calamount");
            // Dividing assAmount by itself yields 1 scaled to 20 places, so realCalAmount equals
            // calAmount; a row with zero assuamount takes calAmount as it is.
            BigDecimal realCalAmount = assAmount.signum() == 0 ? calAmount : (assAmount.divide(assAmount, 20, RoundingMode.HALF_UP)).multiply(calAmount);

            totalAssAmount = totalAssAmount.add(assAmount);
            totalCalAmount = totalCalAmount.add(calAmount);
            // The detail's assuamount fills both amount and realassamount, so each row starts
            // unchanged.
            setter.addRow(new Object[]{costItemId, costSetupConstVal, assAmount, assAmount, realCalAmount, setUpConstJson.toString()});
        }

        model.batchCreateNewEntryRow("allotdetailent", setter);
        model.endInit();
        // The header totals are set after endInit, so propertyChanged fires for them but falls to
        // the default branch.
        this.getView().updateView("allotdetailent");
        this.getModel().setValue("assuamount", totalAssAmount);
        this.getModel().setValue("calamount", totalCalAmount);


    }

    /**
     * The property list decides which fields the loaded detail carries, and initData and
     * setEntryVal read from it.
     */
    private DynamicObject getAllotDetail() {

        //须与成本调整弹窗明细表所需字段和属性一致
        String queryProperties = "salaryfile,costadapter,costsetupconst,costsetupconstval,costitem,assuamount,calamount,allotbillstatus,calcur";
        Long allotDetailId = this.getView().getFormShowParameter().getCustomParam("allotDetailId");
        return CostAllotDetailHelper.queryCostAllotByPkId(queryProperties, allotDetailId);

    }

    /**
     * In percent mode ("1") the percent column is shown and required while amount is hidden and
     * optional; in any other mode the reverse holds.
     */
    private void setAmountAndPercentDisplay() {

        String adjustmentWay = getModel().getDataEntity().getString(KEY_ADJUSTMENTWAY);
        boolean isShow = "1".equals(adjustmentWay);
        this.getView().setVisible(!isShow, KEY_AMOUNT);
        AmountEdit amountEdit = this.getControl(KEY_AMOUNT);
        amountEdit.setMustInput(!isShow);
        DecimalEdit percentEdit = this.getControl(KEY_PERCENT);
        percentEdit.setMustInput(isShow);
        this.getView().setVisible(isShow, KEY_PERCENT);
    }

}
