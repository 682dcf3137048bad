/*
 * Dialog plugin for adding a quality to an item cost setting. Pressing btnsave checks that no
 * current-version pcs_costitemcfg row already uses the entered quality name or number. If the
 * check passes, it gathers the entered values and the parent form's cost setting fields into a
 * map, stores it as the view's return data and closes. beforeClosed then sends that map to the
 * parent, so closing without a successful save passes nothing back.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostItemCfgQualityHelper;

public class CostItemCfgQualityAddPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never sees the save button.
        this.addClickListeners("btnsave");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        if ("btnsave".equals(clkKey)) {
            clickSaveButton();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Null here means the dialog is closing without a successful save, and nothing is passed
        // to the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    private void clickSaveButton() {
        //校验：新增的品质名称和品质编码不能和当前版本数据重复
        Object qualityName = this.getView().getModel().getValue("name");
        // Both lookups search current-version rows across all of pcs_costitemcfg, not only rows
        // for the parent's source, so a name or number used anywhere blocks the save.
        QFilter nameFilter = new QFilter("qualityname", QCP.equals, qualityName);
        BaseDataHisHelper.addHisCurrFilter(nameFilter);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costitemcfg");
        DynamicObject[] queryNameResult = helper.query(new QFilter[]{nameFilter});
        Object qualityNumber = this.getView().getModel().getValue("number");
        QFilter numberFilter = new QFilter("qualitynumber", QCP.equals, qualityNumber);
        BaseDataHisHelper.addHisCurrFilter(numberFilter);
        DynamicObject[] queryNumberResult = helper.query(new QFilter[]{numberFilter});
        // The combined check comes first so that a clash on both fields shows one message, citing
        // only the number. Otherwise the number message is checked before the name message.
        if (queryNumberResult.length > 0 && queryNameResult.length > 0) {
            String message = ResManager.loadKDString("{0}：“编码”和“名称”重复，请重新填写。", "CostItemCfgQualityAddPlugin_2", "swc-pcs-formplugin", new Object[]{qualityNumber});
            this.getView().showTipNotification(message);
            return;
        }
        if (queryNumberResult.length > 0) {
            String message = ResManager.loadKDString("{0}：“编码”重复，请重新填写。", "CostItemCfgQualityAddPlugin_1", "swc-pcs-formplugin", new Object[]{qualityNumber});
            this.getView().showTipNotification(message);
            return;
        }
        if (queryNameResult.length > 0) {
            String message = ResManager.loadKDString("{0}：名称重复，请重新填写。", "CostItemCfgQualityAddPlugin_0", "swc-pcs-formplugin", new Object[]{qualityName});
            this.getView().showTipNotification(message);
            return;
        }

        Object qualityBsed = this.getView().getModel().getValue("bsed");
        // 将入参存到returnData中
        Map<String, Object> returnData = new HashMap<String, Object>(16);
        // Everything below reads the parent form's data entity, so the dialog must be opened from
        // a cost item setting form whose entity has these fields.
        DynamicObject costItemCfgDy = this.getView().getParentView().getModel().getDataEntity();
        long costAdapterId = costItemCfgDy.getLong("costadapter.id");
        long sourceTypeId = costItemCfgDy.getLong("sourcetype.id");
        long sourceId = costItemCfgDy.getLong("source.id");
        long qualityDimId = this.getView().getParentView().getModel().getDataEntity().getLong("qualitydim.id");
        int qualityDimIndex = this.getView().getParentView().getModel().getDataEntity().getInt("qualitydim.index");
        long costStruId = this.getView().getParentView().getModel().getDataEntity().getLong("coststru.id");
        long orgId = this.getView().getParentView().getModel().getDataEntity().getLong("createorg.id");

        // A zero dimension id means the parent has none set, so the first related setting that has
        // one gives the dimension and its index instead; if none has, zero is returned.
        if (qualityDimId == 0) {
            long id = this.getView().getParentView().getModel().getDataEntity().getLong("id");
            // 取第一个设置了品质维度的数据
            DynamicObject[] costItemCfgDys = CostItemCfgQualityHelper.selectCostItemCfgList(id);
            // If no row has a dimension, the id stays zero and the index is the last row's, or the
            // parent's own index when the list is empty.
            for (DynamicObject costItemQualityDy : costItemCfgDys) {
                qualityDimId = costItemQualityDy.getLong("qualitydim.id");
                qualityDimIndex = costItemQualityDy.getInt("qualitydim.index");
                if (qualityDimId != 0) {
                    break;
                }
            }
        }

        // Ids are boxed as Long and the index as Integer; the name, number and bsed go in as the
        // raw model values.
        returnData.put("costAdapter", costAdapterId);
        returnData.put("sourceType", sourceTypeId);
        returnData.put("source", sourceId);
        returnData.put("qualityName", qualityName);
        returnData.put("qualityNumber", qualityNumber);
        returnData.put("qualityBsed", qualityBsed);
        returnData.put("qualityDimId", qualityDimId);
        returnData.put("qualityDimIndex", qualityDimIndex);
        returnData.put("costStru", costStruId);
        returnData.put("createOrg", orgId);
        // Return data must be set before close, because beforeClosed reads it during closing to
        // pass it to the parent.
        this.getView().setReturnData(returnData);
        this.getView().close();
    }
}
