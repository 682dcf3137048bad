/*
 * Edit form for a cost split rule. Before the cost adapter picker opens, it removes adapters that
 * are already in use. Before the multi-select dimension picker opens, it limits choices to the
 * dimensions of the selected adapter's cost structure. Changing the organization clears the
 * adapter and the dimensions, and changing the adapter clears the dimensions. New rules default to
 * the request's organization. An "isaudit" flag, written around the audit operation, decides in
 * afterBindData whether the number and adapter fields are locked.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costallot.CostSplitHelper;

/**
 * SWC-人力成本拆分规则 编辑插件
 */
public class CostSplitBillRuleEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Key of the multi-select dimension field. It is emptied whenever the adapter or the
     * organization changes.
     */
    private static final String KEY_COST_DIMENSION_MUL = "costdimensionmul";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers register this plugin as their listener, and beforeF7Select tells them apart
        // by property name.
        BasedataEdit costAdapterBaseEdit = this.getView().getControl("costadapter");
        costAdapterBaseEdit.addBeforeF7SelectListener(this);

        BasedataEdit costDimensionMulBaseEdit = this.getView().getControl(KEY_COST_DIMENSION_MUL);
        costDimensionMulBaseEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "costadapter":
                this.addAdapterFilter(event);
                break;
            case "costdimensionmul":
                this.addDimensionFilter(event);
                break;
            default:
                break;
        }
    }

    /**
     * 过滤已存在的成本适配器
     *
     * @param event
     */
    private void addAdapterFilter(BeforeF7SelectEvent event) {
        CostSplitHelper costSplitHelper = new CostSplitHelper();
        // The add below changes this list in place, so the helper must return a list that can be
        // modified.
        List<Long> existCostAdapterList = costSplitHelper.getExistCostAdapterList();
        // With no adapter chosen, getLong gives 0 and nothing extra is excluded. With adapter 500
        // chosen, 500 is excluded as well, so the picker only offers other adapters.
        long costAdapterId = this.getModel().getDataEntity().getLong("costadapter.id");
        // 当前规则已引用的成本适配器同样从可选范围中排除
        if (costAdapterId != 0) {
            existCostAdapterList.add(costAdapterId);
        }
        QFilter adapterFilter = new QFilter("id", "not in", existCostAdapterList);
        event.addCustomQFilter(adapterFilter);
    }

    /**
     * 过滤成本维度
     *
     * @param event
     */
    private void addDimensionFilter(BeforeF7SelectEvent event) {
        CostSplitHelper costSplitHelper = new CostSplitHelper();
        long costAdapterId = this.getModel().getDataEntity().getLong("costadapter.id");
        // The dimensions come from the adapter's cost structure, so without an adapter the picker
        // is cancelled and a tip is shown.
        if (costAdapterId == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择“人力成本维度方案”。", "CostSplitBillRuleEdit_5",
                    "swc-pcs-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        long costStruId = this.getModel().getDataEntity().getLong("costadapter.coststru.id");
        // Looks up the dimensions that belong to the cost structure of the chosen adapter.
        List<Long> costDimensionList = costSplitHelper.getCostDimensionByCostStruId(costStruId);

        QFilter dimensionFilter = new QFilter("id", "in", costDimensionList);
        event.addCustomQFilter(dimensionFilter);
    }

    /**
     * 字段值改变时
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("costadapter".equals(propertyName)) {
            // Dimensions depend on the adapter's structure, and adapters depend on the
            // organization, so each change clears the fields that rely on it.
            this.getView().getModel().setValue(KEY_COST_DIMENSION_MUL, null);
        }else if ("org".equals(propertyName)) {
            this.getView().getModel().setValue("costadapter", null);
            this.getView().getModel().setValue(KEY_COST_DIMENSION_MUL, null);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New rules default their organization to the organization of the current request.
        long orgId = RequestContext.get().getOrgId();
        getModel().setValue("org", orgId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if("audit".equals(operateKey)) {
            // The flag is set before the audit runs, so the audit stores it; afterDoOperation clears
            // it again when the audit fails. afterBindData reads it to lock the number and adapter.
            this.getView().getModel().setValue("isaudit", 1);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // A failed audit resets the flag to 0, so afterBindData does not lock the fields of a rule
        // that was never audited.
        if("audit".equals(operateKey) && !args.getOperationResult().isSuccess()) {
            this.getView().getModel().setValue("isaudit", 0);
        }
        if("unaudit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // After a successful unaudit, number and adapter are disabled as well; the "isaudit"
            // flag is not changed here.
            this.getView().setEnable(Boolean.FALSE, "number", "costadapter");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A stored flag of 1 reads as true here and locks the two fields whenever data is bound.
        boolean isAudit = this.getView().getModel().getDataEntity().getBoolean("isaudit");
        if(isAudit) {
            this.getView().setEnable(Boolean.FALSE, "number", "costadapter");
        }
    }
}
