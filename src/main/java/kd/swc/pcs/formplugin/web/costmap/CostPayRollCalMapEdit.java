/*
 * Backs the edit form of a mapping record that links a payroll-calculation organisation and salary
 * item to an HR organisation and cost item. The plugin registers itself as the lookup listener for
 * four fields, and beforeF7Select narrows each lookup list, or cancels it when a field it depends
 * on is still empty. Changing an upstream field clears the field that depends on it, directly or
 * through CostItemMapService. The hrorg lookup registers a close callback named after its field,
 * which is handled through closedCallBack. confirmCallBack acts when its callback id is a field
 * key, then writes the value cached under "newValue" into that field.
 */
package kd.swc.pcs.formplugin.web.costmap;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * 算发薪管理组织映射基础资料新增编辑插件
 */
public class CostPayRollCalMapEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Used only to log the salary item lookup filter.
     */
    private static final Log logger = LogFactory.getLog(CostPayRollCalMapEdit.class);
    /**
     * One service instance per plugin instance, shared by every handler below.
     */
    private CostItemMapService costItemMapService = new CostItemMapService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册基础资料F7选择前事件
        BasedataEdit hrOrgEdit = this.getView().getControl("hrorg");
        // All four fields share this listener, so beforeF7Select must tell them apart by property
        // name.
        hrOrgEdit.addBeforeF7SelectListener(this);

        BasedataEdit payRollCalEdit = this.getView().getControl("payrollcal");
        payRollCalEdit.addBeforeF7SelectListener(this);

        BasedataEdit salaryItemEdit = this.getView().getControl("salaryitem");
        salaryItemEdit.addBeforeF7SelectListener(this);

        BasedataEdit costItemEdit = this.getView().getControl("costitem");
        costItemEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化映射对象
        long costMapObjId = costItemMapService.getCostMapObjId("hsbs_salaryitem");
        // New records get the mapping object id of the salary item entity. The list plugin filters
        // on the same id, so records created here appear in that list.
        this.getView().getModel().setValue("mapobj", costMapObjId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        /**
         * 更新标签页名称
         */
        String salaryItemName = this.getView().getModel().getDataEntity().getString("salaryitem.name");
        // The tab title takes the salary item name as a suffix.
        UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), salaryItemName);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        /*
         * 历史版本时，禁用控件
         */
        boolean isHisVersionFlag = BaseDataHisHelper.isHisPage(this.getView());
        // On a history page, the three key fields are locked and the revise button is hidden. The
        // cost item field stays enabled.
        if (isHisVersionFlag) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"salaryitem","hrorg", "payrollcal"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_revise"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            // orgChange receives the key of the field that depends on the changed organisation, so
            // it can clear that field.
            case "payrollcal":
                //当【算薪管理组织】清空时，【薪酬项目】字段也应该进行清空操作。
                costItemMapService.orgChange(e,"salaryitem",getView());
                break;
            case "hrorg": //当【HR管理组织】清空时，【成本项目】字段也应该进行清空操作。
                costItemMapService.orgChange(e,"costitem",getView());
                break;
            case "salaryitem": //当【薪酬项目】变更时，【成本项目】字段也应该进行清空操作。
                // The cost item lookup filters on the salary item's area type and country, so a
                // new salary item makes the old cost item stale.
                getView().getModel().setValue("costitem", null);
            default:
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String baseDataName = beforeF7SelectEvent.getProperty().getName();
        switch (baseDataName) {
            case "payrollcal":
                //过滤算薪管理组织
                Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434", "pcs_costpayrollcalmap", "47150e89000000ac");
                if (payRollCalSet != null) {
                    QFilter payRollCalFilter = new QFilter("id", "in", payRollCalSet);
                    beforeF7SelectEvent.addCustomQFilter(payRollCalFilter);
                }
                break;
            case "hrorg":
                // 处理人事管理组织过滤
                ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // The callback id is the field key "hrorg", which the close and confirm callbacks
                // match on.
                param.setCloseCallBack(new CloseCallBack(this, baseDataName));
                break;
            case "salaryitem":
                // 处理薪酬项目过滤
                addSalaryItemF7Filter(beforeF7SelectEvent);
                break;
            case "costitem":
                addCostItemF7Filter(beforeF7SelectEvent);
                break;
            default:
                break;

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 操作完成后刷新父页面
        costItemMapService.updateParentView(args, getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String billName = this.getModel().getDataEntityType().getName();
        // The service callback runs only when the model's entity is this mapping entity.
        if ("pcs_costpayrollcalmap".equals(billName)) {
            costItemMapService.costMapCloseCallBack(closedCallBackEvent, getView(), CostPayRollCalMapEdit.class.getName());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer changes anything. The dependent field is cleared first, then the
        // cached value is written into the field named by the callback id.
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if ("payrollcal".equals(callBackId)) {
                getView().getModel().setValue("salaryitem", null);
            } else if ("hrorg".equals(callBackId)) {
                getView().getModel().setValue("costitem", null);
            }
            SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            Long newValue = swcPageCache.get("newValue", Long.class);
            getView().getModel().setValue(callBackId, newValue);
        }

    }

    /**
     * 薪酬项目过滤
     */
    private void addSalaryItemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 取算薪管理组织
        long payRollCalOrgId = getView().getModel().getDataEntity().getLong("payrollcal.id");
        // 算薪管理组织为空,则提示
        if (payRollCalOrgId == 0L) {
            // A zero id means no payroll organisation is chosen yet, so the lookup is cancelled
            // with a tip instead of opening.
            String errorMsg = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u7b97\u53d1\u85aa\u7ba1\u7406\u7ec4\u7ec7\u201d\u3002", "CostPayRollCalMapEdit_2",
                "swc-pcs-formplugin", new Object[0]);
            getView().showTipNotification(errorMsg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // An unsaved record has id 0, so boid is used as the record id passed to the service.
        long id = getView().getModel().getDataEntity().getLong("id");
        if (id == 0) {
            id = getView().getModel().getDataEntity().getLong("boid");
        }
        // The HR organisation id is passed as read, even when it is 0 because no organisation is
        // chosen.
        long hrOrgId = this.getView().getModel().getDataEntity().getLong("hrorg.id");
        Set<Long> calExistSalaryItemIdList =
            costItemMapService.getCalDBExistSalaryItemIdList(hrOrgId, payRollCalOrgId, id, "hsbs_salaryitem");
        // 按数据类型过滤，并排除已映射的薪酬项目
        QFilter qFilter = new QFilter("datatype", "=", 1020L);
        if (!calExistSalaryItemIdList.isEmpty()) {
            qFilter.and(new QFilter("id", "not in", calExistSalaryItemIdList));
        }
        logger.info("CostPayRollCalMapEdit addSalaryItemF7Filter : {}", qFilter);
        beforeF7SelectEvent.addCustomQFilter(qFilter);
    }

    /**
     * 成本项目过滤
     */
    private void addCostItemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取薪酬项目
        long salaryItemId = getView().getModel().getDataEntity().getLong("salaryitem.id");
        // The cost item list depends on the salary item, so the lookup is cancelled until one is
        // picked.
        if (salaryItemId == 0L) {
            String errorMsg = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u85aa\u916c\u9879\u76ee\u201d\u3002", "CostPayRollCalMapEdit_6",
                "swc-pcs-formplugin", new Object[0]);
            getView().showTipNotification(errorMsg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // 统一平台:地区类型过滤
        String areaType = getView().getModel().getDataEntity().getString("salaryitem.areatype");
        // For example, area type "2" with country id 7 restricts cost items to country = 7. Area
        // type "1" keeps only cost items whose area type is "1". Any other value adds no filter.
        if ("1".equals(areaType)) {
            QFilter areaTypeQFilter = new QFilter("areatype", "=", "1");
            beforeF7SelectEvent.addCustomQFilter(areaTypeQFilter);
        } else if ("2".equals(areaType)) {
            // 统一平台:区域过滤,可以根据薪酬项目区域类型,过滤成本项目 ,区域类型为国内时可以不设置
            long countryId = getView().getModel().getDataEntity().getLong("salaryitem.country.id");
            QFilter qFilter = new QFilter("country", "=", countryId);
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }

}
