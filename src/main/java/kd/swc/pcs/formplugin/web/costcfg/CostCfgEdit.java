/*
 * Backs the edit form for a cost setting record, where each entry row ties a set of chosen cost
 * dimension values to a percentage. Lifecycle hooks prepare the form: they lock the proportion
 * cell, show the cost panel only when dimensions exist, and fill each row's display text from its
 * segment store. New-row and edit operations open a dimension picker; its close callback writes
 * the result into a new or existing row, linked through page-cache keys written just before the
 * picker opens. Save, submit and change-confirm first pass split, entry and 100% checks. A total
 * below 100% stops for user confirmation and then re-invokes the operation with a "confirm" option
 * set.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @Description 成本设置表单编辑页面插件
 */
public class CostCfgEdit extends SWCDataBaseEdit {

    private static final Log logger = LogFactory.getLog(CostCfgEdit.class);

    // 表单标识
    private static final String KEY_HIDEKEYANDVALUE = "hidekeyandvalue";
    /**
     * Hidden field on the priority/fallback entry that keeps the picker's returned dimension JSON;
     * the cost entry uses KEY_HIDEKEYANDVALUE for the same purpose.
     */
    private static final String KEY_HIDETYPEKEYANDVALUE = "hidetypekeyandvalue";
    /**
     * Reference field on a cost entry row pointing to its segment store record, whose
     * segment1..segment30 values rebuild the selection when the hidden JSON is empty.
     */
    private static final String KEY_COSTSEGSTORE = "costsegstore";
    private static final String KEY_COSTTYPESEGSTORE = "costtypesegstore";
    /**
     * Page-cache key naming which entry the open picker edits; written by editCostStruCfg and read
     * back in dealDimensionCallBack.
     */
    private static final String KEY_OPERATEENTRYENTITY = "operateentryentity";
    /**
     * Page-cache key; true when the picker was opened to add a row, false when it edits the
     * focused row, deciding the branch in setCostEntryInfo.
     */
    private static final String KEY_ISNEWENTRY = "isNewEntry";

    /**
     * Adds item-click listeners for the cost entry toolbar and the type entry toolbar on top of
     * the base registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap","advcontoolbaraptype");
    }

    /**
     * A new record and a loaded record get the same setup: enable state and panel visibility
     * first, then display text for existing rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initCostCfgForm();
        setCostCfgStruValue();
    }

    @Override
    public void afterLoadData(EventObject e) {
        initCostCfgForm();
        setCostCfgStruValue();
    }

    /**
     * Routes operations by key: save, submit and the change confirmations run checkData, and the
     * two new-entry keys open the dimension picker instead of adding a row directly.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey){
            case "save":
                // Only save checks permissions here; if that passes, control falls through (no
                // break) into the submit case so save also runs checkData.
                boolean checkPermFlag = checkPermBeforeDoSave(args, opKey);
                if (!checkPermFlag){
                    return;
                }
            case "submit":
            case "confirmchange":
            case "donothing_confirmchange":
                checkData(args, formOperate, opKey);
                break;
            case "newcalcostentry":
                addCostCfgEntryTool(args);
                break;
            case "newcosttypeentry":
                addCostTypeEntryTool(args);
                break;
            default:
                break;
        }
    }


    /**
     * After the base handling, a successful save or submit refreshes the parent list, and the two
     * edit keys reopen the picker with the focused row's current values.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch(operateKey){
            case "save":
            case "submit":
                updateList();
                break;
            case "cost_edit":
                editCostStruCfg("costcfgentryentity",KEY_HIDEKEYANDVALUE,KEY_COSTSEGSTORE,Boolean.TRUE);
                break;
            case "costtype_edit":
                editCostStruCfg("costcfgtypeentryentity",KEY_HIDETYPEKEYANDVALUE,KEY_COSTTYPESEGSTORE,Boolean.TRUE);
                break;
            default:
                break;
        }
        // Runs after every operation, whatever its key, so enable state and panel visibility are
        // recomputed, for example after a save changes row data.
        initCostCfgForm();
    }

    /**
     * Only the dimension picker's close (action id pcs_showdimension) is handled; other close
     * events are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actId = closedCallBackEvent.getActionId();
        switch (actId) {
            case "pcs_showdimension":
                dealDimensionCallBack(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the "total below 100%" prompt: on Yes it reads the operation key cached by
     * checkProportion, re-checks permission and re-invokes the operation with the confirm flag so
     * the prompt is not shown again.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId) {
                case "costcfgproportionconfirm":
                    SWCPageCache swcPageCache = new SWCPageCache(getView());
                    String operaKey = swcPageCache.get("operakey", String.class);
                    //检查保存权限
                    if (!checkPerm(operaKey)){
                        return;
                    }

                    // 重新调起提交操作
                    if(SWCStringUtils.isNotEmpty(operaKey)) {
                        invokeSaveOperation(operaKey);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 保存/提交/变更确认操作的公共校验
     * @param args
     */
    private void checkData(BeforeDoOperationEventArgs args, FormOperate formOperate, String opKey) {
        // When the split rule fails, isAllowedSplit has already shown its message, so the
        // operation is only cancelled.
        boolean flag = isAllowedSplit();
        if (flag) {
            // The "confirm" option is set only by invokeSaveOperation; a re-invoked operation
            // therefore skips checkProportion, and an ordinary one (default "false") runs it.
            boolean isConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(Boolean.FALSE)));
            if (!args.isCancel() && !isConfirm) {
                // 校验是否需要提示，如100%提示等等
                checkProportion(args, opKey);
            }
        } else {
            args.setCancel(true);
        }
    }

    /**
     * 保存/新增保存操作前先检查保存权限
     * @param args 前事件参数
     * @param opKey opKey 操作标识
     * @return true 前端程序可以继续走； false 程序需要end
     */
    private boolean checkPermBeforeDoSave(BeforeDoOperationEventArgs args, String opKey){
        // For keys other than save the method returns true without any check.
        if("save".equals(opKey)){
            // 取消数据权限下，不能操作
            FormShowParameter parentViewParameter = SessionManager.getCurrent().getFormShowParameter(getView().getFormShowParameter().getParentPageId());
            if (!args.isCancel() && parentViewParameter != null &&parentViewParameter.isCancelDataRight()){
                getView().showConfirm(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。","CostCfgEdit_19","swc-pcs-formplugin",new Object[0]), MessageBoxOptions.OK);
                args.setCancel(true);
                return false;
            }
            // Cancels the save when checkPerm finds the record's creating org outside the user's
            // permitted orgs; checkPerm shows its own error.
            if (!checkPerm(opKey)){
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }




    /**
     * Picks a permission item by operation key; for save it uses a different item depending on
     * whether the record has an id (0 means not yet saved). Other keys keep the initial item.
     */
    private boolean checkPerm(String operaKey) {
        String permItemId="47156aff000000ac";
        switch (operaKey){
            case "save":
                DynamicObject dataEntity = getView().getModel().getDataEntity();
                long id = dataEntity.getLong("id");
                if (id == 0L){//根据id判新增/修改权限
                    permItemId = "47156aff000000ac";//新增
                }else{
                    permItemId = "4715a0df000000ac";//修改
                }
                break;
            case "submit":
                permItemId = "804f6478000000ac";//提交
                break;
            default:
                break;
        }
        String entityId = getView().getEntityId();
        // A null result, or one granting all orgs, lets the operation through; otherwise the
        // record's createorg id must be in the permitted list.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("38", "1ANC8T4UC434",entityId, permItemId);
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()){
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            logger.info("CostCfgEdit checkPerm getPermOrgs :{}",hasPermOrgs);
            long orgId =getModel().getDataEntity().getLong("createorg.id");//当前业务单元
            if (!hasPermOrgs.contains(orgId)) {
                getView().showErrorNotification(ResManager.loadKDString("没有操作权限。","CostCfgEdit_12","swc-pcs-formplugin",new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * 按单据类型校验成本设置分录是否已填写
     * @param costCfgDy
     * @return
     */
    private boolean validateCostCfgEntryInfo(DynamicObject costCfgDy) {
        // Dispatches on the data entity type name: item and department configs have their own
        // checks; any other type only requires at least one cost entry row.
        String name = costCfgDy.getDataEntityType().getName();
        if("pcs_costitemcfg".equals(name)){
            return validateCostItemCfgEntryInfo();
        }
        if("pcs_costdeptcfg".equals(name)) {
            return validateCostDeptCfgEntryInfo();
        }
        DynamicObjectCollection costCfgEntryDy = getModel().getEntryEntity("costcfgentryentity");
        if (costCfgEntryDy.isEmpty()){
            // 请填写下“成本设置”
            getView().showTipNotification(ResManager.loadKDString("请填写“成本设置”。", "CostCfgEdit_11", "swc-pcs-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * The item config needs at least one row in either entry; rows in the cost entry are checked
     * first with label type "1", then priority rows with type "2".
     */
    private boolean validateCostItemCfgEntryInfo(){
        DynamicObjectCollection costCfgEntryDy = getModel().getEntryEntity("costcfgentryentity");
        DynamicObjectCollection costCfgTypeEntryDy = getModel().getEntryEntity("costcfgtypeentryentity");
        // Both entries empty is the only case rejected here; one empty entry passes, because
        // validatorEntryInfo does nothing on an empty collection.
        if (costCfgEntryDy.isEmpty() && costCfgTypeEntryDy.isEmpty()){
            // 请填写下“成本设置”或“优先成本设置”
            getView().showTipNotification(ResManager.loadKDString("请填写“成本设置”或“优先成本设置”。", "CostCfgEdit_3", "swc-pcs-formplugin", new Object[0]));
            return false;
        }
        boolean costCfgFlag = validatorEntryInfo(costCfgEntryDy, "calcostproportion", "coststrucfgvalue",
                "1");
        if (!costCfgFlag) {
            return false;
        }
        return validatorEntryInfo(costCfgTypeEntryDy, "costcfgtypeproportion", "coststrutypecfgvalue",
                "2");
    }

    /**
     * Same shape as the item check, but the type entry is labelled as the fallback setting (type
     * "3") in messages.
     */
    private boolean validateCostDeptCfgEntryInfo(){

        DynamicObjectCollection costCfgEntryDy = getModel().getEntryEntity("costcfgentryentity");
        DynamicObjectCollection costCfgTypeEntryDy = getModel().getEntryEntity("costcfgtypeentryentity");
        if (costCfgEntryDy.isEmpty() && costCfgTypeEntryDy.isEmpty()){
            // 请填写下“成本设置”或“兜底成本设置”
            getView().showTipNotification(ResManager.loadKDString("请填写“成本设置”或“兜底成本设置”。", "CostCfgEdit_4", "swc-pcs-formplugin", new Object[0]));
            return false;
        }
        // For the department config, the cost entry rows are validated first, then the fallback row.
        boolean costCfgFlag = validatorEntryInfo(costCfgEntryDy, "calcostproportion", "coststrucfgvalue","1");
        if (!costCfgFlag) {
            return false;
        }
        return validatorEntryInfo(costCfgTypeEntryDy, "costcfgtypeproportion", "coststrutypecfgvalue", "3");
    }

    /**
     * 1.成本维度组合值不为空，如果为空提示"请填写{0}第{1}行:“成本维度组合值”。"。
     * 2.比例值不为0，如果为0提示"请填写{0}第{1}行:“百分比(%)”。"。
     * 3.校验枚举，根据成本类型展示不同的提示信息
     * @param costCfgTypeEntryDy
     * @return
     */
    private boolean validatorEntryInfo(DynamicObjectCollection costCfgTypeEntryDy, String proportionKey,
                                       String valueKey, String entryEntityType) {
        // Label for messages: "1", "2" and "3" pick the three entry names; any other code leaves
        // the label empty, but validation still runs.
        String entryEntityName = "";
        switch (entryEntityType) {
            case "1":
                // 成本设置
                entryEntityName = ResManager.loadKDString("“成本设置”", "CostCfgEdit_5", "swc-pcs-formplugin", new Object[0]);
                break;
            case "2":
                // 优先成本设置
                entryEntityName = ResManager.loadKDString("“优先成本设置”", "CostCfgEdit_6", "swc-pcs-formplugin", new Object[0]);
                break;
            case "3":
                // 兜底成本设置
                entryEntityName = ResManager.loadKDString("“兜底成本设置”", "CostCfgEdit_7", "swc-pcs-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        String errorInfo = "";
        // Walks rows in order and returns false at the first bad one, showing a 1-based row
        // number; e.g. if the third row has no dimension value, the message names row 3 (i = 2,
        // i+1 = 3).
        for (int i = 0; i < costCfgTypeEntryDy.size(); i++) {
            DynamicObject costCfgEntryDy = costCfgTypeEntryDy.get(i);
            BigDecimal costCfgTypeProportion = costCfgEntryDy.getBigDecimal(proportionKey);
            String costStruTypeCfgValue = costCfgEntryDy.getString(valueKey);
            // An empty dimension value is reported before the percentage, so a row with neither
            // shows only the dimension message.
            if(costStruTypeCfgValue.isEmpty()){
                // 成本维度组合值
                errorInfo = ResManager.loadKDString("请填写{0}第{1}行:“成本维度组合值”。", "CostCfgEdit_8", "swc-pcs-formplugin", new Object[]{entryEntityName,i+1});
                getView().showTipNotification(errorInfo);
                return false;
            }else{
                // Zero is compared by compareTo, so 0, 0.00 and 0.0000 are all treated as missing.
                if(BigDecimal.ZERO.compareTo(costCfgTypeProportion) == 0){
                    // 百分比(%)
                    errorInfo = ResManager.loadKDString("请填写{0}第{1}行:“百分比(%)”。", "CostCfgEdit_10", "swc-pcs-formplugin", new Object[]{entryEntityName,i+1});
                    getView().showTipNotification(errorInfo);
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 根据成本结构下可用的成本维度设置成本设置面板的可见性，无可用维度时不显示
     */
    private void initCostCfgForm() {
        //设置表体可录入状态
        this.setCostCfgEntryEnable();

        // On a history page the revise button is hidden.
        boolean hisPage = BaseDataHisHelper.isHisPage(getView());
        if (hisPage) {
            getView().setVisible(Boolean.FALSE, "bar_revise");
        }

        /*
        * 动态化成本分拆栏目/维度的可见性
        * */
        String billName = getModel().getDataEntityType().getName();
        // The cost type id comes from the form id, so each bill type resolves its own set of
        // dimensions.
        Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billName);
        long costStruId = getView().getModel().getDataEntity().getLong("coststru.id");
        // A record without a cost structure, such as a new one, falls back to the "coststruid"
        // custom parameter passed by the page that opened the form.
        if (costStruId == 0){
            Object costStruIdObj = getView().getFormShowParameter().getCustomParam("coststruid");
            if (costStruIdObj != null){
                costStruId = Long.parseLong(String.valueOf(costStruIdObj));
            }
        }

        // Only dimensions for the "COST" type decide the advcalcostcfg panel's visibility; with
        // none the panel is hidden.
        List<DynamicObject> sortedDimensionList = CostCfgHelper.getSortedDimensionList(costStruId, costTypeId, "COST");
        if (SWCListUtils.isEmpty(sortedDimensionList)) {
            getView().setVisible(Boolean.FALSE, "advcalcostcfg");
        } else {
            getView().setVisible(Boolean.TRUE, "advcalcostcfg");
        }
    }



    /**
     * Runs only on an unconfirmed save/submit: validates the entries, then sums the cost entry
     * percentages and compares the total with 100.
     */
    private void checkProportion(BeforeDoOperationEventArgs args, String opKey) {
        // 校验是否需要提示，如100%提示等等
        BigDecimal costCfgTotal = BigDecimal.ZERO;
        // 校验成本设置分录是否已填写
        boolean validateFlag = this.validateCostCfgEntryInfo(getModel().getDataEntity());
        if (validateFlag){
            DynamicObjectCollection costCfgEntryColl = getModel().getEntryEntity("costcfgentryentity");
            // A zero percentage cancels at once with that row's 1-based number; otherwise the row
            // is added to the total. Only the cost entry counts, never the type entry.
            for (int i = 0; i < costCfgEntryColl.size(); i++) {
                BigDecimal calCostProportion = costCfgEntryColl.get(i).getBigDecimal("calcostproportion");
                if(BigDecimal.ZERO.compareTo(calCostProportion) == 0){
                    args.setCancel(true);
                    // 请填写“成本设置”第%行:“百分比(%)”。
                    String errorInfo = ResManager.loadKDString("请填写“成本设置”第{0}行:“百分比(%)”。", "CostCfgEdit_16", "swc-pcs-formplugin", new Object[]{i+1});
                    getView().showTipNotification(errorInfo);
                    return;
                }else{
                    costCfgTotal = costCfgTotal.add(calCostProportion);
                }
            }

            // Example: rows of 60 and 30 give 90, below 100, so the user is asked to confirm;
            // exactly 100 lets the operation go on; 60 and 50 give 110, which is rejected.
            if (costCfgTotal.compareTo(new BigDecimal(100)) < 0){
                String billName = getModel().getDataEntityType().getName();
                Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billName);
                long costStruId = getView().getModel().getDataEntity().getLong("coststru.id");
                // If the record has a structure but that structure has no COST dimensions, no
                // prompt is shown: the operation is re-invoked with the confirm flag and the
                // current one is cancelled.
                if (costStruId != 0) {
                    // 无可用成本维度时不再提示，直接重新调起操作
                    List<DynamicObject> sortedDimensionList =
                            CostCfgHelper.getSortedDimensionList(costStruId, costTypeId, "COST");
                    if (SWCListUtils.isEmpty(sortedDimensionList)) {
                        invokeSaveOperation(opKey);
                        args.setCancel(Boolean.TRUE);
                        return;
                    }
                }
                // The current operation is always cancelled before the prompt; a later Yes in
                // confirmCallBack starts it again from the cached key.
                args.setCancel(Boolean.TRUE);
                //成本设置百分比总和小于100%，请确认是否继续？
                FormOperate formOperate = (FormOperate)args.getSource();
                Map<String, String> variables = formOperate.getOption().getVariables();

                // 缓存操作标识和操作变量，便于确认后重新调起操作
                SWCPageCache swcPageCache = new SWCPageCache(getView());
                // confirmCallBack reads "operakey" from this cache, so this key name must match
                // there.
                swcPageCache.put("operakey", opKey);
                swcPageCache.put("variables", variables);
                getView().showConfirm(ResManager.loadKDString("成本设置百分比总和小于100%，请确认是否继续？","CostCfgEdit_2","swc-pcs-formplugin",new Object[0])
                        ,MessageBoxOptions.OKCancel, new ConfirmCallBackListener("costcfgproportionconfirm"));
            }else if (costCfgTotal.compareTo(new BigDecimal(100)) > 0){
                // Over 100% is a hard error; there is no confirm path.
                args.setCancel(true);
                // 成本设置百分比大于100%，请更正后重新保存。
                getView().showErrorNotification(ResManager.loadKDString("成本设置百分比大于100%，请更正后重新保存。","CostCfgEdit_17","swc-pcs-formplugin",new Object[0]));
            }
        } else {
            // validateCostCfgEntryInfo has already shown its tip, so the operation is only
            // cancelled here.
            args.setCancel(true);
        }
    }

    /**
     * 重新调起提交操作
     * @param opKey
     */
    private void invokeSaveOperation(String opKey) {
        // Sets "confirm" to "true" so checkData skips checkProportion on the re-invoked operation,
        // which stops the prompt from looping.
        OperateOption option = OperateOption.create();
        option.setVariableValue("confirm","true");
        // 标识已经显示过提示窗信息
        getView().getPageCache().put("confirmShow","1");
        getView().invokeOperation(opKey, option);
    }

    /**
     * Sends a refresh operation to the parent page, if one exists, then pushes this view's pending
     * actions to it so the refresh is applied.
     */
    private void updateList() {
        IFormView parentView = getView().getParentView();
        // 更新父界面
        if (parentView == null){
            return;
        }

        parentView.invokeOperation("refresh");

        getView().sendFormAction(parentView);
    }

    /**
     * When splitting is not allowed and there is exactly one cost row at exactly 100, that row's
     * percentage cell is made read-only; any other count or value leaves it editable.
     */
    private void setCostCfgEntryEnable() {
        DynamicObject costCfgDy = getModel().getDataEntity();
        boolean isAllowedSplit = costCfgDy.getBoolean("sourcetype.isallowedsplit");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("costcfgentryentity");
        if (!isAllowedSplit && entryEntity.size() == 1) {
            DynamicObject dynamicObject = entryEntity.get(0);
            BigDecimal costCfgBigDecimal = dynamicObject.getBigDecimal("calcostproportion");
            BigDecimal hundred =  new BigDecimal(100);
            if(costCfgBigDecimal.compareTo(hundred) == 0){
                getView().setEnable(Boolean.FALSE, 0, "calcostproportion");
            }
        }
    }

    /**
     * Opens the dimension picker for one entry. When isNeedQueryFlag is true (edit), the focused
     * row's existing selection is passed in as returnData; when false (new row), returnData is
     * null.
     */
    private void editCostStruCfg(String operateEntryEntity,String keyAndValue,String costSegStoreKey,boolean isNeedQueryFlag) {
        // 成本分拆表 costadapter.coststru 字段
        long costStruId = getModel().getDataEntity().getLong("costadapter.coststru.id");
        String billName = getModel().getDataEntityType().getName();
        String costType = this.getCostType(operateEntryEntity, billName);
        Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billName);
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, costTypeId, costType);
        // No dimensions for this structure and cost type means the picker is not opened and only a
        // tip is shown.
        if(CollectionUtils.isEmpty(dimensionObjList)){
            getView().showTipNotification(ResManager.loadKDString("无可用维度。","CostCfgEdit_9","swc-pcs-formplugin",new Object[0]));
            return;
        }

        JSONObject pageCacheData = null;
        if(isNeedQueryFlag){
            pageCacheData = getSegStoreInfo(costStruId, operateEntryEntity, keyAndValue, costSegStoreKey);
        }
        JSONObject paramJSONObject = new JSONObject();
        paramJSONObject.put("returnData", pageCacheData);
        paramJSONObject.put("costStruId", costStruId);
        paramJSONObject.put("costBizObjId", costTypeId);
        paramJSONObject.put("costType", costType);
        DynamicObject source = getModel().getDataEntity().getDynamicObject("source");
        // An empty entity name is sent when the record has no source object.
        paramJSONObject.put("entityName", source == null ? "" : source.getDataEntityType().getName());
        paramJSONObject.put("sourceId", getModel().getDataEntity().getLong("source.id"));
        FormShowParameter parameter = CostCfgHelper.getDimensionFormShowParameter(paramJSONObject);
        parameter.setCloseCallBack(new CloseCallBack(this,"pcs_showdimension"));
        getView().showForm(parameter);

        // Entry key and new-row flag are cached after the picker is shown; dealDimensionCallBack
        // reads them when it closes.
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.put(KEY_OPERATEENTRYENTITY,operateEntryEntity);
        pageCache.put(KEY_ISNEWENTRY,!isNeedQueryFlag);
    }

    /**
     * The cost entry always maps to "COST"; the type entry maps to "PRIORITY" for the item config,
     * "DEFAULT" for the department config and "COST" for any other bill.
     */
    private String getCostType(String operateEntryEntity, String billName) {
        String costType;
        if("costcfgentryentity".equals(operateEntryEntity)){
            costType = "COST";
        }else{
            if(SWCStringUtils.equals("pcs_costitemcfg",billName)){
                costType = "PRIORITY";
            }else if(SWCStringUtils.equals("pcs_costdeptcfg",billName)){
                costType = "DEFAULT";
            }else{
                costType = "COST";
            }
        }
        return costType;
    }

    /**
     * 获取当前焦点行已选的维度值：优先取隐藏字段中缓存的值，否则按成本收集表的分段值组装。
     * @param costStruId
     * @param operateEntryEntity
     * @param keyAndValue
     * @param costSegStoreKey
     * @return
     */
    private JSONObject getSegStoreInfo(long costStruId, String operateEntryEntity,String keyAndValue,String costSegStoreKey) {
        // Reads the client's focus row for the entry; -1 means no row is focused, so the picker
        // opens empty.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        int focusRow = proxy.getEntryState(operateEntryEntity).getFocusRow();
        if(focusRow == -1){
            return null;
        }
        SWCPageCache pageCache = new SWCPageCache(getView());
        DynamicObject costCfgEntry = getModel().getEntryEntity(operateEntryEntity).get(focusRow);
        String jsonStr = costCfgEntry.getString(keyAndValue);
        // Saved JSON in the hidden field takes precedence over the segment store, and is also
        // cached as returnData.
        if(!jsonStr.isEmpty()){
            JSONObject parseObject = JSONObject.parseObject(jsonStr);
            pageCache.put("returnData",parseObject);
            return parseObject;
        }
        DynamicObject costSegStoreDy = costCfgEntry.getDynamicObject(costSegStoreKey);
        if(costSegStoreDy == null){
            return null;
        }
        // Without hidden JSON, the selection is rebuilt from the row's segment store using the
        // structure's map from segment position to dimension id.
        Map<String, Long> baseDataPropMap = CostCfgHelper.getBaseDatapropMap(costStruId);
        Map<String, Object> returnDataMap = setReturnDataMap(costSegStoreDy, baseDataPropMap);
        JSONObject returnDataJson = new JSONObject(returnDataMap);
        pageCache.put("returnData",returnDataJson);
        return returnDataJson;
    }

    /**
     * Maps dimension id (as a string) to segment value for segment1..segment30; e.g. if segment3
     * is "X" and the map has "3"→1001, the result holds "1001"→"X". Null segments and positions
     * without a mapped dimension are skipped.
     */
    private Map<String, Object> setReturnDataMap(DynamicObject costSegStoreDy, Map<String, Long> baseDataPropMap) {
        Map<String, Object> returnDataMap = new HashMap<>(16);
        for (int i = 1; i <= 30; i++) {
            String propertyName = "segment" + i;
            String segmentValue = costSegStoreDy.getString(propertyName);
            if(segmentValue == null){
                continue;
            }
            Long costDimensionId = baseDataPropMap.get(Integer.toString(i));
            if(costDimensionId == null){
                continue;
            }
            returnDataMap.put(String.valueOf(costDimensionId),segmentValue);
        }
        return returnDataMap;
    }

    /**
     * 编辑成本维度弹窗返回数据处理
     * @param closedCallBackEvent
     */
    private void dealDimensionCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only a Map result is applied; a null return (picker closed without selecting) leaves the
        // form unchanged.
        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData instanceof Map){
            Map<String,Object> returnMap = (Map<String,Object>)returnData;
            JSONObject returnDataJson = new JSONObject(returnMap);
            SWCPageCache pageCache = new SWCPageCache(getView());
            pageCache.put("returnData",returnDataJson);

            String entryEntityKey = pageCache.get(KEY_OPERATEENTRYENTITY, String.class);
            // The row is written first, so setCostEntryEnable can then force and lock row 0's
            // percentage on the updated data.
            setCostEntryInfo(returnDataJson, pageCache, entryEntityKey);
            setCostEntryEnable(entryEntityKey);
        }
    }

    /**
     * Applies only when the source type does not allow splitting: on the cost entry, row 0 is set
     * to 100 and locked; on the type entry, only row 0's calcostproportion cell is locked.
     */
    private void setCostEntryEnable(String entryEntity) {
        boolean isAllowedSplit = getModel().getDataEntity().getBoolean("sourcetype.isallowedsplit");
        if(!isAllowedSplit){
            DynamicObjectCollection entryCollection = getView().getModel().getEntryEntity(entryEntity);
            if(SWCStringUtils.equals(entryEntity,"costcfgentryentity")){
                //不支持成本分拆下，成本设置的百分比是不能录入的
                entryCollection.get(0).set("calcostproportion",new BigDecimal(100));
            }
            getView().setEnable(Boolean.FALSE,0, "calcostproportion");
            getView().updateView(entryEntity);
        }
    }

    /**
     * return data设置对应字段
     * @param returnDataJson
     * @param pageCache
     * @param entryEntity
     */
    private void setCostEntryInfo(JSONObject returnDataJson, SWCPageCache pageCache, String entryEntity) {
        // Picks the visible value field and hidden JSON field to match the entry, so both entries
        // share this code.
        boolean flag = SWCStringUtils.equals(entryEntity, "costcfgentryentity");
        String valueKey = flag?"coststrucfgvalue":"coststrutypecfgvalue";
        String hideValueKey = flag?KEY_HIDEKEYANDVALUE:KEY_HIDETYPEKEYANDVALUE;
        int currentRowIndex = getModel().getEntryCurrentRowIndex(entryEntity);
        getModel().getEntryEntity(entryEntity);
        // The display text is read from the page cache under dimensionNameValCache; this method
        // does not build it.
        String dimensionNameVal = pageCache.get("dimensionNameValCache", String.class);
        Boolean isNewEntryFlag = pageCache.get(KEY_ISNEWENTRY, Boolean.class);
        // A new-row pick appends one row holding the display text and JSON in a single batch,
        // inside beginInit/endInit, and then refreshes the entry.
        if (isNewEntryFlag) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField(valueKey);
            vs.addField(hideValueKey);
            vs.addRow(new Object[] { dimensionNameVal, returnDataJson });

            AbstractFormDataModel model = (AbstractFormDataModel)getView().getModel();
            model.beginInit();
            model.batchCreateNewEntryRow(entryEntity, vs);
            model.endInit();
            getView().updateView(entryEntity);
        } else {
            // An edit pick overwrites both fields on the current row and refreshes only that row.
            getModel().getEntryEntity(entryEntity).get(currentRowIndex).set(valueKey, dimensionNameVal);
            getModel().getEntryEntity(entryEntity).get(currentRowIndex).set(hideValueKey, returnDataJson);
            getView().updateView(entryEntity, currentRowIndex);
        }
    }

    /**
     * Item and department configs allow at most one row in the type entry; a second attempt is
     * cancelled with a tip. Other bill types have no limit here.
     */
    private void addCostTypeEntryTool(BeforeDoOperationEventArgs e) {
        DynamicObjectCollection costCfgTypeEntryColl = getModel().getEntryEntity("costcfgtypeentryentity");
        // 新增一行前校验：兜底/优先成本设置不得超过一行
        String name = getModel().getDataEntity().getDataEntityType().getName();
        if ("pcs_costdeptcfg".equals(name)) {
            // 兜底成本设置只允许有一行
            if (costCfgTypeEntryColl.size() >= 1) {
                // 「只允许设置一个兜底成本设置」
                getView().showTipNotification(ResManager.loadKDString("只允许设置一个兜底成本设置。", "CostCfgEdit_20", "swc-pcs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        } else if("pcs_costitemcfg".equals(name)){
            // 优先成本设置只允许有一行
            if (costCfgTypeEntryColl.size() >= 1) {
                // 「只允许设置一个优先成本设置」
                getView().showTipNotification(ResManager.loadKDString("只允许设置一个优先成本设置。", "CostCfgEdit_23", "swc-pcs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }

        // Opens the picker in add mode (no existing values); the row is created only when the
        // picker returns.
        editCostStruCfg("costcfgtypeentryentity", KEY_HIDETYPEKEYANDVALUE, KEY_COSTTYPESEGSTORE, Boolean.FALSE);
    }

    /**
     * When splitting is not allowed and a cost row already exists, a tip is shown and the picker
     * is not opened; otherwise the picker opens in add mode.
     */
    private void addCostCfgEntryTool(BeforeDoOperationEventArgs e) {
        DynamicObject costCfgDy = getModel().getDataEntity();
        boolean isAllowedSplit = costCfgDy.getBoolean("sourcetype.isallowedsplit");
        //不支持成本分拆，只能有一行成本设置
        DynamicObjectCollection costCfgEntryColl = getModel().getEntryEntity("costcfgentryentity");
        if (!isAllowedSplit && costCfgEntryColl.size() >= 1) {
            String sourceTypeName = costCfgDy.getString("sourcetype.name");
            //{0}不支持成本分拆，请调整设置后重新保存。
            getView().showTipNotification(ResManager.loadKDString("{0}不支持成本分拆，请调整设置后重新保存。", "CostCfgEdit_1", "swc-pcs-formplugin", new Object[] {sourceTypeName}));
        } else {
            editCostStruCfg("costcfgentryentity", KEY_HIDEKEYANDVALUE, KEY_COSTSEGSTORE, Boolean.FALSE);
        }
    }

    /**
     * Builds display text for cost entry rows; the type entry is filled only for item and
     * department configs.
     */
    private void setCostCfgStruValue() {
        this.setCostCfgValueByType("costcfgentryentity");
        String billName = getModel().getDataEntityType().getName();
        if("pcs_costitemcfg".equals(billName) || "pcs_costdeptcfg".equals(billName)){
            this.setCostCfgValueByType("costcfgtypeentryentity");
        }
    }

    /**
     * Builds the dimension display text for every row in one pass: the structure's dimensions are
     * filtered to those shown for this cost type, then all rows' segment stores and the base data
     * they reference are loaded in bulk, then each row's value field is set.
     */
    private void setCostCfgValueByType(String entityKey) {
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity(entityKey);
        // An empty entry returns before any lookup.
        if (CollectionUtils.isEmpty(entryEntity)){
            return;
        }
        String billName = getModel().getDataEntityType().getName();
        Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billName);
        String costType = this.getCostType(entityKey, billName);
        long costStruId = getModel().getDataEntity().getLong("costadapter.coststru.id");
        //获取成本分拆表的维度表体，按序组装维度
        DynamicObjectCollection dimensionEntryColl = CostCommonHelper.getCostStruDimById(costStruId);
        //分录查询成本分拆表栏目可见的维度,按照序号顺序
        DynamicObjectCollection needShowDimensionEntryColl = CostCfgHelper.getNeedShowDimensionColl(costTypeId,costType,dimensionEntryColl);
        List<Long> segmentStoreIds = CostCfgHelper.getSegmentStoreIds(entityKey, getView());
        Map<Long, DynamicObject> constEntryIdMap = CostCommonHelper.getCostSegStoreIdMap(segmentStoreIds);
        Map<String, List<Long>> constQueryResultMap = CostCommonHelper.getConstNeedQueryDbMap(constEntryIdMap, needShowDimensionEntryColl);
        Map<String, HashMap<String, DynamicObject>> baseDataValueMap = CostCommonHelper.getBaseDataValueMap(constQueryResultMap);
        String segmentKey = "costcfgentryentity".equals(entityKey)?KEY_COSTSEGSTORE:KEY_COSTTYPESEGSTORE;
        String costStruCfgValueKey = "costcfgentryentity".equals(entityKey)?"coststrucfgvalue":"coststrutypecfgvalue";
        for (DynamicObject costCfgEntry : entryEntity) {
            //成本收集表字段
            DynamicObject costSegStoreDy = costCfgEntry.getDynamicObject(segmentKey);
            // Rows without a segment store keep their current display value.
            if (costSegStoreDy == null){
                continue;
            }
            CostCfgHelper.setCostCfgValue(needShowDimensionEntryColl, baseDataValueMap, costCfgEntry, costSegStoreDy, costStruCfgValueKey);
        }
    }


    /**
     * Enforces the no-split rule on the cost entry. Example: one row at 80 fails with a "must be
     * 100%" tip; two rows fail with an "adjust settings" tip; zero rows pass, leaving emptiness to
     * the entry validation. When splitting is allowed, the method always returns true.
     */
    private boolean isAllowedSplit() {
        DynamicObject costCfgDy = getModel().getDataEntity();
        boolean isAllowedSplit = costCfgDy.getBoolean("sourcetype.isallowedsplit");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("costcfgentryentity");
        if (!isAllowedSplit) {
            //不允许成本分拆：只有一行时百分比必须为100%，多于1行时提示调整设置
            if (entryEntity.size() == 1) {
                DynamicObject dynamicObject = entryEntity.get(0);
                BigDecimal costCfgBigDecimal = dynamicObject.getBigDecimal("calcostproportion");
                if(costCfgBigDecimal.compareTo(new BigDecimal(100)) < 0){
                    String sourceTypeName = costCfgDy.getString("sourcetype.name");
                    //{0}不支持成本分拆，百分比必须为100%。
                    getView().showTipNotification(ResManager.loadKDString("{0}不支持成本分拆，百分比必须为100%。", "CostCfgEdit_18", "swc-pcs-formplugin", new Object[] {sourceTypeName}));
                    return false;
                }
            }else if(entryEntity.size() > 1){
                String sourceTypeName = costCfgDy.getString("sourcetype.name");
                //{0}不支持成本分拆，请调整设置后重新保存。
                getView().showTipNotification(ResManager.loadKDString("{0}不支持成本分拆，请调整设置后重新保存。", "CostCfgEdit_1", "swc-pcs-formplugin", new Object[] {sourceTypeName}));
                return false;
            }
        }
        return true;
    }

}
