/*
 * Drives a cost allocation bill form. After data loads it enables or disables the description,
 * submit, save and voucher-deletion controls by financing status. Before binding it shows
 * financing and voucher status labels only when CostCfgHelper reports finance as open, copies the
 * adapter currency, sets the QR code and rounds amounts to that currency's precision. Withdrawing
 * runs as a chain: beforeDoOperation either invokes unaudit directly or cancels and invokes
 * deletevoucher, and afterDoOperation then unaudits, updates financing status and refreshes.
 * Clicking an entry's set-up value opens a dimension view built from that set-up's storage
 * segments.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCNumberGenerater;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costallotbill.service.CostAllotBillExportService;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

/* *
 *
 * @Description 单据控制：维护分配单信息
 **/
public class CostAllotBillFieldControlEdit extends SWCDataBaseEdit implements HyperLinkClickListener {

    /**
     * Keys of toolbar items, fields and operations used below; a FINANCING_STATUS of "A" is
     * treated throughout as not yet submitted to finance.
     */
    private static final String BAR_SAVE = "bar_save";
    private static final String FINANCING_STATUS = "financingstatus";
    private static final String FINANCING_IMG = "financingimg";
    private static final String FINANCING_LBL = "financinglbl";
    private static final String ACCOUNT_IMG = "accountimg";
    private static final String ACCOUNT_LBL = "accountlbl";
    private static final String DELETEVOUCHER = "deletevoucher";
    private static final String SUBMITVOUCHER = "submit";
    private static final String DESCRIPTION = "description";
    private static final String BAR_SUBMIT = "bar_submit";

    @Override
    public void afterLoadData(EventObject e) {
        // Control enablement depends only on the loaded financing status, so it is set once the
        // data is in the model.
        setDescriptionDisable();
        Date createTime = this.getModel().getDataEntity().getDate("createtime");
        if (createTime != null) {
            // Copying createtime into the display field marks the model as changed, so the next
            // line resets the flag and the form does not treat the copy as a user edit.
            this.getModel().setValue("showcreatetime", createTime);
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 确定是否设置面板可见
        boolean financeFlag = CostCfgHelper.isOpenFinance();
        // The status labels and the voucher status query run only when finance is open; otherwise
        // the panel, submit button and trace-voucher item are hidden by the next call.
        if (financeFlag) {
            setStatusImgAndLabel();
            setVoucherStatus();
        }
        this.getView().setVisible(financeFlag, "flexpanelap4", BAR_SUBMIT, "tracevoucher");
        // The currency comes through the bill's costadapter, and assucurrency mirrors it for
        // display.
        long currencyId = this.getView().getModel().getDataEntity().getLong("costadapter.currency.id");
        this.getView().getModel().setValue("assucurrency", currencyId);
        setBarCode();
        setAmtPrecision();
        UpdateTabNameHelper.updateTabName(getView(), "billno");
    }

    /**
     * 按币别精度格式化合计金额与分录金额
     */
    private void setAmtPrecision() {
        DynamicObject allotBillObj = this.getModel().getDataEntity();
        DynamicObjectCollection dynamicObjectColl = allotBillObj.getDynamicObjectCollection("entryentity");
        // The currency's amount precision is the scale applied to the header total and to every
        // entry row.
        int assuCurPrecision = this.getModel().getDataEntity().getInt("costadapter.currency.amtprecision");
        BigDecimal amountSum = allotBillObj.getBigDecimal("amountsum");
        // Example: precision 2 and amountsum 12.345 give 12.35 under HALF_UP; toPlainString keeps
        // the written value free of exponent notation.
        BigDecimal assuAmt = amountSum.setScale(assuCurPrecision, BigDecimal.ROUND_HALF_UP);
        allotBillObj.set("amountsum", assuAmt.toPlainString());
        for (DynamicObject dynamicObject : dynamicObjectColl) {
            BigDecimal assuAmount = dynamicObject.getBigDecimal("assuamount");
            BigDecimal assuAmountFormat = assuAmount.setScale(assuCurPrecision, BigDecimal.ROUND_HALF_UP);
            dynamicObject.set("assuamount", assuAmountFormat.toPlainString());
        }
        // Rewriting the amounts marks the model as changed, so the flag is cleared to keep the
        // bill from looking edited.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        // The withdraw is refused for an unsubmitted bill; otherwise the voucher count picks
        // between a direct unaudit and the voucher-deletion chain.
        if ("donothing_unsubmit".equals(opKey)) {
            String financingStatus = this.getView().getModel().getDataEntity().getString(FINANCING_STATUS);
            // 如果未提交财务，不允许撤销
            if ("A".equals(financingStatus)) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("分配单未提交财务，无法撤销。", "CostAllotBillFieldControlEdit_0", "swc-pcs-formplugin", new Object[0]));
                return;
            }
            int voucherCount = CostAllotBillHelper.queryVoucherCount(getPkId());
            // Unaudit is invoked here only when no vouchers exist; with vouchers present the
            // withdraw itself is cancelled and unaudit runs from the voucher deletion result in
            // afterDoOperation.
            if (voucherCount == 0) {
                this.getView().invokeOperation("unaudit");
            }
            //存在凭证，需要执行删除凭证
            if (voucherCount > 0) {
                args.setCancel(true);
                this.getView().invokeOperation(DELETEVOUCHER);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for clicks on the main toolbar items.
        addItemClickListeners("tbmain");

        //分录维度值超链接事件
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Entry hyperlink clicks are routed to hyperLinkClick on this plugin.
        entryGrid.addHyperClickListener(this);
    }

    /* *
     *
     * @Description 打开维度值查看页面
     * @param constId 分录费用项id
     **/
    private void openCostDimensionPage(long constId) {

        // A missing set-up or cost structure ends the method quietly, so a stale id opens nothing.
        DynamicObject costSetUpConstObj = CostSetUpHelper.querySetUpConstObjById(constId);
        if (costSetUpConstObj == null) {
            return;
        }

        //获取核算维度对象
        Long costStruId = costSetUpConstObj.getLong("coststru.id");
        DynamicObject costStruObj = CostAllocationHelper.queryCostStruObjById(costStruId);
        if (costStruObj == null) {
            return;
        }

        // 提取维度值id
        DynamicObjectCollection dimensionEntry = costStruObj.getDynamicObjectCollection("dimensionentry");

        // 维度id与存储段序号的对应关系
        Map<String, String> dimensionRefSegmentIndexMap = new HashMap<>(dimensionEntry.size());
        // Each dimension row maps its dimension id to the number of the storage segment holding
        // its value; if a dimension id repeats, the last row's segment wins.
        dimensionEntry.forEach(entry -> {
            dimensionRefSegmentIndexMap.put(entry.getString("costdimension.id"), entry.getString("storageset.number"));
        });

        // 按存储段取出各维度值
        Map<String, String> dimensionValMap = new HashMap<>(dimensionEntry.size());
        for (Map.Entry<String, String> entry : dimensionRefSegmentIndexMap.entrySet()) {
            // Example: a dimension stored in segment number 3 reads the set-up field "segment3"
            // and passes it through CostSetUpHelper.getIdVal to get its value.
            dimensionValMap.put(entry.getKey(), CostSetUpHelper.getIdVal(costSetUpConstObj.getString("segment" + entry.getValue())));
        }

        // 封装数据
        JSONObject paramJSONObject = new JSONObject();
        // The dimension form receives the dimension-to-value map, the structure id and the isShow
        // flag through this JSON.
        paramJSONObject.put("returnData", dimensionValMap);
        paramJSONObject.put("costStruId", costStruId);
        paramJSONObject.put("isShow", Boolean.TRUE);

        FormShowParameter parameter = CostCfgHelper.getDimensionFormShowParameter(paramJSONObject);
        // The dimension form closes back to this plugin under the key pcs_showdimension.
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_showdimension"));
        this.getView().showForm(parameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        //定位到当前行索引
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity").get(currentRowIndex);
        // Only the set-up value column opens a page; other hyperlink fields are ignored.
        switch (fieldName) {
            case "costsetupconstval":
                long costSetUpConstId = dynamicObject.getLong("costsetupconst.id");
                openCostDimensionPage(costSetUpConstId);
                break;
            default:
                break;
        }
    }

    /**
     * Status "A" makes description, submit and save editable and disables voucher deletion; any
     * other value, null included, reverses all four.
     */
    private void setDescriptionDisable() {
        IDataModel dataModel = this.getModel();
        String financingStatus = (String) dataModel.getValue(FINANCING_STATUS);
        if ("A".equals(financingStatus)) {
            this.getView().setEnable(Boolean.TRUE, DESCRIPTION);
            this.getView().setEnable(Boolean.TRUE, BAR_SUBMIT);
            this.getView().setEnable(Boolean.FALSE, DELETEVOUCHER);
            this.getView().setEnable(Boolean.TRUE, BAR_SAVE);
        } else {
            this.getView().setEnable(Boolean.FALSE, DESCRIPTION);
            this.getView().setEnable(Boolean.FALSE, BAR_SUBMIT);
            this.getView().setEnable(Boolean.TRUE, DELETEVOUCHER);
            this.getView().setEnable(Boolean.FALSE, BAR_SAVE);
        }
    }

    private void setBarCode() {
        String barCode = (String) this.getModel().getValue("barcode");
        // With no stored bar code, a new number is generated for the FTFP rule for display only;
        // it is not written back to the model.
        if (SWCStringUtils.isEmpty(barCode)) {
            barCode = SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "FTFP");
        }
        QRCode qrCode = this.getView().getControl("qrcodeap");
        qrCode.setUrl(barCode);
    }

    /**
     * 设置财务单据状态
     */
    private void setStatusImgAndLabel() {
        IDataModel dataModel = this.getModel();
        String financingStatus = (String) dataModel.getValue(FINANCING_STATUS);
        setStatusImg(financingStatus);
    }

    /**
     * 设置凭证状态
     */
    private void setVoucherStatus() {
        // 根据分配单FID，查询凭证状态
        Long fid = getPkId();
        // The helper takes a list of ids and returns statuses keyed by the id as a string, so the
        // single id is wrapped here and looked up with String.valueOf.
        List<Long> idList = new ArrayList<Long>(1);
        idList.add(fid);
        Map<String, String> voucherStatusMap = CostAllotBillHelper.getVoucherStatus(idList);
        // Stays empty when the map is null or empty, which makes setVoucherWithStatus show its
        // default label.
        String voucherStatus = "";
        if (voucherStatusMap != null && !voucherStatusMap.isEmpty()) {
            voucherStatus = voucherStatusMap.get(String.valueOf(fid));
        }
        setVoucherWithStatus(voucherStatus);
    }

    private void setVoucherWithStatus(String statusValue) {
        // The null check is needed because a switch on a null String throws NullPointerException.
        if (SWCStringUtils.isEmpty(statusValue)) {
            statusValue = "";
        }
        // 按凭证状态只显示对应的标签
        switch (statusValue) {
            // Each known status shows exactly one of the six labels and hides the other five; note
            // that "A" maps to label 5 and "D" to label 6.
            case "E":
                this.getView().setVisible(Boolean.TRUE, "submitlabelap1");
                this.getView().setVisible(Boolean.FALSE, "submitlabelap2", "submitlabelap3", "submitlabelap4"
                        , "submitlabelap5", "submitlabelap6");
                break;
            case "C":
                this.getView().setVisible(Boolean.TRUE, "submitlabelap2");
                this.getView().setVisible(Boolean.FALSE, "submitlabelap1", "submitlabelap3", "submitlabelap4"
                        , "submitlabelap5", "submitlabelap6");
                break;
            case "B":
                this.getView().setVisible(Boolean.TRUE, "submitlabelap3");
                this.getView().setVisible(Boolean.FALSE, "submitlabelap1", "submitlabelap2", "submitlabelap4"
                        , "submitlabelap5", "submitlabelap6");
                break;
            case "A":
                this.getView().setVisible(Boolean.TRUE, "submitlabelap5");
                this.getView().setVisible(Boolean.FALSE, "submitlabelap1", "submitlabelap2", "submitlabelap3"
                        , "submitlabelap4", "submitlabelap6");
                break;
            case "D":
                this.getView().setVisible(Boolean.TRUE, "submitlabelap6");
                this.getView().setVisible(Boolean.FALSE, "submitlabelap1", "submitlabelap2", "submitlabelap3"
                        , "submitlabelap4", "submitlabelap5");
                break;
            default:
                // Empty or unrecognised statuses show label 4.
                this.getView().setVisible(Boolean.TRUE, "submitlabelap4");
                this.getView().setVisible(Boolean.FALSE, "submitlabelap1", "submitlabelap2", "submitlabelap3"
                        , "submitlabelap5", "submitlabelap6");
                break;
        }
    }

    /**
     * 获取FID
     */
    private Long getPkId() {
        IDataModel model = this.getView().getModel();
        return (Long) model.getValue("id");
    }

    /**
     * 获取单号
     */
    private String getBillNo() {
        IDataModel model = this.getView().getModel();
        return (String) model.getValue("billno");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            // The chain continues only when at least one voucher was deleted: unaudit, then
            // financing status update, then refresh so the form shows the new state.
            case DELETEVOUCHER:
                // 判断是否存在
                List<Object> pkIds = operationResult.getSuccessPkIds();
                if (pkIds != null && pkIds.size() > 0) {
                    //反审核分配单
                    this.getView().invokeOperation("unaudit");
                    //更新财务状态
                    CostAllotBillHelper.updateFinancingStatus(getPkId());
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "donothing_unsubmit":
                //更新财务状态并刷新
                CostAllotBillHelper.updateFinancingStatus(getPkId());
                getView().invokeOperation("refresh");
                break;
            case SUBMITVOUCHER:
                // After submit the bill is audited and then refreshed; no success check is made on
                // the submit result.
                this.getView().invokeOperation("audit");
                this.getView().invokeOperation("refresh");
                break;
            case "donothing_checkallotdetail":
                String billNo = getBillNo();
                // The detail list is shown for this one bill, wrapped as a single-element list.
                CostAllotBillHelper.showAllotDetailList(Collections.singletonList(billNo), this.getView());
                break;
            case "donothing_export":
                CostAllotBillExportService costAllotBillExportService = new CostAllotBillExportService();
                // Export works on the current view's bill.
                costAllotBillExportService.exportOneBill(this.getView());
                break;
            case "audit":
            case "unaudit":
                // 审核、反审核不提示
                OperationResult result = args.getOperationResult();
                result.setShowMessage(false);
                break;
            default:
                break;
        }
    }

    /**
     * @param statusValue 财务状态
     */
    private void setStatusImg(String statusValue) {
        // Only "A" and "B" change visibility; null or any other value leaves both labels as they
        // were.
        if (null != statusValue) {
            switch (statusValue) {
                // 未提交
                case "A":
                    this.getView().setVisible(Boolean.TRUE, "nosubmitlabelap");
                    this.getView().setVisible(Boolean.FALSE, "submitlabelap");
                    break;
                // 已提交
                case "B":
                    this.getView().setVisible(Boolean.TRUE, "submitlabelap");
                    this.getView().setVisible(Boolean.FALSE, "nosubmitlabelap");
                    break;
                default:
                    break;
            }
        }
    }
}
