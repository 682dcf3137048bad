/*
 * Drives the modal add form opened from a cost-configuration list. The parent list's bill form id
 * decides which selector fields are shown and required, how each field's F7 lookup is filtered,
 * and what is handed back. afterCreateNewData presets the org, and beforeBindData toggles which
 * fields are visible. beforeF7Select narrows each lookup by org permission, the chosen cost
 * adaptation, its country, and sources already configured; propertyChanged clears dependent fields
 * when an upstream value changes. Pressing OK collects the selected ids into the return data, and
 * beforeClosed passes that data to the parent list. The org must be chosen before the cost
 * adaptation, and both before any source field.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * Registered as the F7 listener of every selector field, so all of their lookups pass through
 * beforeF7Select.
 */
public class CostCfgAddPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(CostCfgAddPlugin.class);
    private static final String BTN_OK = "btnok";
    /**
     * Every selector field key the form carries; registerListener and beforeBindData walk this
     * list and cast each control to BasedataEdit, so each key must name a base data field on the
     * form.
     */
    private static final List<String> COST_CFG_ADD_MARK_LIST = Arrays.asList("org", "costadaption",
            "salaryitem", "salaryfile", "person", "adminorg", "position", "payrollgrp", "job");
    /**
     * Maps a parent list's bill form id to the fields that are shown and required, and that
     * clickButton returns. For a bill form id absent from this map, beforeBindData hides every
     * field and OK returns without closing. Example: pcs_costsalaryitemcfg shows org,
     * costadaption, salaryfile and salaryitem.
     */
    private static final Map<String, List<String>> COST_CFG_ADD_SHOWMAP = Maps.newHashMapWithExpectedSize(16);

    static {
        COST_CFG_ADD_SHOWMAP.put("pcs_costdeptcfg",
                Arrays.asList("org", "costadaption", "adminorg"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costpostcfg",
                Arrays.asList("org", "costadaption", "position"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costempcfg",
                Arrays.asList("org", "costadaption", "person"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costitemcfg",
                Arrays.asList("org", "costadaption", "salaryitem"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costgroupcfg",
                Arrays.asList("org", "costadaption", "payrollgrp"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costjobcfg",
                Arrays.asList("org", "costadaption", "job"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costsalaryfilecfg",
                Arrays.asList("org", "costadaption", "salaryfile"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costsalaryitemcfg",
                Arrays.asList("org", "costadaption", "salaryfile", "salaryitem"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button only reaches click after this registration, and click is the sole path to
        // clickButton.
        this.addClickListeners(BTN_OK);
        for (String key : COST_CFG_ADD_MARK_LIST) {
            BasedataEdit basedataEdit = this.getView().getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Presets the org from the user's permission on the parent entity. With all-org permission
        // it uses the request context's org; otherwise it uses the first permitted org. With no
        // result or an empty permitted list, orgId stays 0. Example: permitted orgs [101, 205]
        // give org 101.
        String parentBillFormId = getParentBillFormId();
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("38",
                "1ANC8T4UC434", parentBillFormId,
                "47150e89000000ac");
        long orgId = 0L;
        if (hasPermOrgResult != null) {
            if (hasPermOrgResult.hasAllOrgPerm()) {
                orgId = RequestContext.get().getOrgId();
            } else {
                List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                if (!CollectionUtils.isEmpty(hasPermOrgs)) {
                    orgId = hasPermOrgResult.getHasPermOrgs().get(0);
                }
            }
        }
        this.getModel().setValue("org", orgId);
    }

    /**
     * 按父列表单据设置权限相关的自定义参数
     */
    @Override
    public void initialize() {
        // Only the salary-file, salary-item and department lists get these parameters; in the
        // first branch cacheFormShowParameter stores the updated parameters for this view.
        String parentBillFormId = getParentBillFormId();
        if ("pcs_costsalaryfilecfg".equals(parentBillFormId)
                || "pcs_costsalaryitemcfg".equals(parentBillFormId)) {
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", parentBillFormId);
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            this.getView().cacheFormShowParameter();
        } else if ("pcs_costdeptcfg".equals(parentBillFormId)) {
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", parentBillFormId);
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");

            // 分录F7默认权限过滤的属性
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "source");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        String parentBillFormId = getParentBillFormId();
        List<String> costCfgShowList = COST_CFG_ADD_SHOWMAP.get(parentBillFormId);
        for (String key : COST_CFG_ADD_MARK_LIST) {
            // A null show list (a parent form not in the map) sends every key to the else branch,
            // so all fields become hidden.
            if (!SWCListUtils.isEmpty(costCfgShowList) && costCfgShowList.contains(key)) {
                BasedataEdit basedataEdit = this.getView().getControl(key);
                this.getView().setVisible(true, key);
                // Shown fields are made mandatory and hidden ones optional, so a required check
                // never waits on a field the user cannot see.
                basedataEdit.setMustInput(true);
            } else {
                this.getView().setVisible(false, key);
                BasedataEdit basedataEdit = this.getView().getControl(key);
                basedataEdit.setMustInput(false);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String parentBillFormId = getParentBillFormId();
        // Without a parent bill form id no permission or exclusion filter can be chosen, so the
        // lookup opens unfiltered.
        if (SWCStringUtils.isEmpty(parentBillFormId)) {
            return;
        }
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "org": // 人力成本管理组织
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("38",
                        "1ANC8T4UC434", parentBillFormId,
                        "47150e89000000ac");
                // The range parameter limits the org picker to the permitted orgs; with all-org
                // permission no range is set and only the data rule below applies.
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    event.getFormShowParameter().setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
                    logger.info("CostCfgAddPlugin beforeF7Select :{}", hasPermOrgResult.getHasPermOrgs());
                }
                // The data rule for the createorg property of the parent entity narrows the org
                // list further.
                addBaseDataF7Filter(event, parentBillFormId, "createorg");
                break;
            case "costadaption":
                addCostAdaptionFilter(event, parentBillFormId);
                break;
            case "adminorg": // 源对象：行政组织
                // setCustomFilter may cancel the lookup when org or adaptation is empty; the
                // filters that follow are added in either case.
                setCustomFilter(event);
                addCountryFilter(event, "companyarea.id");
                addBaseDataF7Filter(event, parentBillFormId, "source");
                break;
            case "position": // 源对象：岗位
                setCustomFilter(event);
                addCountryFilter(event, "countryregion.id");
                addBaseDataF7Filter(event, parentBillFormId, "source");
                break;
            case "person": // 源对象：人员
                setCustomFilter(event);
                addBaseDataF7Filter(event, parentBillFormId, "source");
                // Two separate data rules, one for source and one for employee, are both added to
                // the person lookup.
                addBaseDataF7Filter(event, parentBillFormId, "employee");
                break;
            case "job": // 源对象：职位
                setCustomFilter(event);
                addBaseDataF7Filter(event, parentBillFormId, "source");
                break;
            case "salaryitem": // 源对象：工资项
                setCustomFilter(event);
                addCountryFilter(event, "country.id");
                // 过滤所选薪资档案在当前成本适配下已配置的工资项
                addExistSalaryFileItemQFilter(event, parentBillFormId);
                // A fixed datatype id restriction is added on top of the country and exclusion
                // filters.
                event.addCustomQFilter(new QFilter("datatype.id", "=", 1020L));
                // Unlike the other source fields, salary items combine the data rule with a
                // payroll-calc set filter.
                addSalaryItemBaseDataBuFilter(event, parentBillFormId, "source");
                break;
            case "salaryfile": // 人员薪资档案
                setCustomFilter(event);
                addCountryFilter(event, "payrollregion.id");
                // Records of the salary-file list point to the file through source, while the
                // other lists reach it through creatorobj. This matches the creatorobj condition
                // in addExistSalaryFileItemQFilter.
                if ("pcs_costsalaryfilecfg".equals(parentBillFormId)) {
                    addBaseDataF7Filter(event, parentBillFormId, "source");
                } else {
                    addBaseDataF7Filter(event, parentBillFormId, "creatorobj");
                }
                break;
            case "payrollgrp": // 薪酬福利组
                setCustomFilter(event);
                addCountryFilter(event, "country.id");
                addBaseDataF7Filter(event, parentBillFormId, "source");
                break;
            default:
        }
        logger.info("CostCfgAddPlugin beforeF7Select fieldKey:{},CustomFilters:{}", fieldKey, event.getCustomQFilters());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Each case clears the fields whose lookup filters depended on the changed value, so no
        // selection stays behind that the new value would have excluded.
        String billFormId = ((ListView) this.getView().getParentView()).getBillFormId();
        switch (key) {
            case "costadaption":
                // A new adaptation changes which sources count as already configured, so the
                // list's source field is cleared.
                cleanValue(billFormId);
                break;
            case "org": // 人力成本管理组织
                // The adaptation lookup is filtered by org, so any adaptation chosen under the old
                // org is cleared together with the org-scoped source fields of the list.
                this.getView().getModel().setValue("costadaption", null);
                if ("pcs_costitemcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryitem", null);
                } else if ("pcs_costsalaryfilecfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryfile", null);
                } else if ("pcs_costgroupcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("payrollgrp", null);
                } else if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryfile", null);
                    this.getView().getModel().setValue("salaryitem", null);
                }
                break;
            case "salaryfile":
                // The excluded salary items are computed per salary file, so a new file clears the
                // chosen item.
                if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryitem", null);
                }
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        if (BTN_OK.equals(clkKey)) {
            clickButton();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Within this plugin only clickButton sets return data, so closing the form any other way
        // sends nothing to the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    private void clickButton() {
        // Builds a map from each shown field key to its selected id, then adds coststruid and
        // orgid. Example: for pcs_costdeptcfg the map holds org, costadaption, adminorg,
        // coststruid and orgid.
        String billFormId = ((ListView) this.getView().getParentView()).getBillFormId();
        List<String> costCfgShowList = COST_CFG_ADD_SHOWMAP.get(billFormId);
        if (SWCListUtils.isEmpty(costCfgShowList)) {
            return;
        }
        Map<Object, Object> returnData = Maps.newHashMapWithExpectedSize(costCfgShowList.size());
        for (String showKey : costCfgShowList) {
            // The id is read through the reference path, such as adminorg.id.
            long id = this.getView().getModel().getDataEntity().getLong(showKey + ".id");
            returnData.put(showKey, id);
        }
        // 成本结构
        long costStruId = this.getView().getModel().getDataEntity().getLong("costadaption.coststru.id");
        // 管理组织
        long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
        returnData.put("coststruid", costStruId);
        // Every show list contains org, so orgid repeats the value stored under org with a
        // different key.
        returnData.put("orgid", orgId);
        this.getView().setReturnData(returnData);
        // Closing leads to beforeClosed, which forwards the map to the parent list.
        this.getView().close();
    }

    /**
     * 按父单据类型和所选的成本适配，排除已配置的源对象
     */
    private void addExistQFilter(BeforeF7SelectEvent event) {
        String parentBillFormId = getParentBillFormId();
        // Callers reach this only after setCustomFilter has checked that an adaptation is
        // selected. An empty id list adds no filter, so nothing is excluded.
        long costAdaptionId = this.getModel().getDataEntity().getLong("costadaption.id");
        List<Long> sourceIds = CostCfgHelper.getCostCfgTypeIds(parentBillFormId, costAdaptionId);
        if (!sourceIds.isEmpty()) {
            event.addCustomQFilter(new QFilter("id", "not in", sourceIds));
        }
    }

    private String getParentBillFormId() {
        // The form must be opened from a list view; any other parent makes this cast throw.
        IListView listView = (IListView) this.getView().getParentView();
        return listView.getBillFormId();
    }

    private void setCustomFilter(BeforeF7SelectEvent event) {
        // The org is checked before the adaptation, so the user is asked for them in that order.
        // On either gap the lookup is cancelled with a tip, and no exclusion filter is added.
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (orgId == 0L) {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“人力成本管理组织”。", "CostCfgAddPlugin_5", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
        if (costAdaptionId == 0L) {
            event.setCancel(true);
            String message = ResManager.loadKDString("请先选择“人力成本维度方案”。", "CostCfgAddPlugin_3", "swc-pcs-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return;
        }
        addExistQFilter(event);
        logger.info("CostCfgAddPlugin CustomFilters :{}", event.getCustomQFilters());
    }

    private void addCountryFilter(BeforeF7SelectEvent event, String propertyKey) {
        // Only when the adaptation's areatype is "2" is the lookup limited to the adaptation's
        // country. The country is matched on the property path given by the caller, for example
        // payrollregion.id for salary files. Any other area type adds no country filter.
        String type = this.getView().getModel().getDataEntity().getString("costadaption.areatype");
        if ("2".equals(type)) {
            long countryId = this.getView().getModel().getDataEntity().getLong("costadaption.country.id");
            event.addCustomQFilter(new QFilter(propertyKey, "=", countryId));
            logger.info("CostCfgAddPlugin addCountryFilter countryId:{}", countryId);
        }
    }

    private void cleanValue(String billFormId) {
        // Only the source field of the current list is cleared. The salary-item list clears both
        // the file and the item, because the item's exclusions depend on the file.
        if ("pcs_costdeptcfg".equals(billFormId)) {
            this.getView().getModel().setValue("adminorg", null);
        } else if ("pcs_costpostcfg".equals(billFormId)) {
            this.getView().getModel().setValue("position", null);
        } else if ("pcs_costempcfg".equals(billFormId)) {
            this.getView().getModel().setValue("person", null);
        } else if ("pcs_costitemcfg".equals(billFormId)) {
            this.getView().getModel().setValue("salaryitem", null);
        } else if ("pcs_costsalaryfilecfg".equals(billFormId)) {
            this.getView().getModel().setValue("salaryfile", null);
        } else if ("pcs_costgroupcfg".equals(billFormId)) {
            this.getView().getModel().setValue("payrollgrp", null);
        } else if ("pcs_costjobcfg".equals(billFormId)) {
            this.getView().getModel().setValue("job", null);
        } else if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            this.getView().getModel().setValue("salaryfile", null);
            this.getView().getModel().setValue("salaryitem", null);
        }
    }

    /**
     * 过滤已选薪资档案与成本方案的薪资项目
     */
    private void addExistSalaryFileItemQFilter(BeforeF7SelectEvent event, String parentBillFormId) {
        if ("pcs_costsalaryitemcfg".equals(parentBillFormId)) {
            // If setCustomFilter has already cancelled the lookup, this check is skipped, so only
            // one tip is shown.
            boolean isCancel = event.isCancel();
            if (isCancel) {
                return;
            }
            long salaryFileId = this.getView().getModel().getDataEntity().getLong("salaryfile.id");
            if (salaryFileId == 0L) {
                event.setCancel(true);
                String message = ResManager.loadKDString("请先选择“人员薪资档案”。", "CostCfgAddPlugin_4", "swc-pcs-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
                return;
            }
            long costAdaptionId = this.getModel().getDataEntity().getLong("costadaption.id");
            // Finds the salary-item configurations of the salary-file-item source type for this
            // adaptation and salary file, and excludes their source ids. Example: if items 11 and
            // 12 are already configured for file 7 under adaptation 3, the lookup gets id not in
            // {11, 12}.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsalaryitemcfg");
            QFilter qFilter = new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_SALARYFILEITEM);
            qFilter.and(new QFilter("costadapter", "=", costAdaptionId));
            qFilter.and(new QFilter("creatorobj", "=", salaryFileId));
            DynamicObject[] queryResults = helper.query("id,source", new QFilter[] {qFilter});
            // A set, so a source id configured more than once appears only once in the not-in
            // list.
            Set<Long> existSalaryItemList = new HashSet<>(16);
            for (DynamicObject dynamicObject : queryResults) {
                long sourceId = dynamicObject.getLong("source.id");
                existSalaryItemList.add(sourceId);
            }
            if (!existSalaryItemList.isEmpty()) {
                event.addCustomQFilter(new QFilter("id", "not in", existSalaryItemList));
            }
        }
    }

    /**
     *  查看权限可管理的数据
     */
    private void addBaseDataF7Filter(BeforeF7SelectEvent event, String entityNumber, String key) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Asks for the data rule of the current user on the given entity and property; a null rule
        // adds nothing.
        QFilter baseDataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                entityNumber, key, "47156aff000000ac");
        if (baseDataFilter != null) {
            event.addCustomQFilter(baseDataFilter);
        }
    }

    /**
     * 成本适配F7按人力成本管理组织过滤
     */
    private void addCostAdaptionFilter(BeforeF7SelectEvent event, String parentBillFormId) {
        long hrOrgId = this.getView().getModel().getDataEntity().getLong("org.id");
        // Unlike setCustomFilter, only the org is needed here, because the adaptation is the field
        // being chosen.
        if (hrOrgId == 0L) {
            String errorMsg = ResManager.loadKDString("请先选择“人力成本管理组织”。", "CostCfgAddPlugin_5", "swc-pcs-formplugin", new Object[0]);
            this.getView().showTipNotification(errorMsg);
            event.setCancel(true);
            return;
        }
        // A one-element list, because the helper takes a list of orgs.
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(hrOrgId);
        CostCfgHelper.addCostStruFilter(event, this.getView(), orgIdList);

        // 业务单元数据过滤
        CostCfgHelper.addCostAdaptionBaseDataBuFilter(event, parentBillFormId, "costadapter", hrOrgId);
    }

    /**
     * 工资项按数据规则和当前用户授权的薪酬项目过滤
     */
    private void addSalaryItemBaseDataBuFilter(BeforeF7SelectEvent event, String entityNumber, String key) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Either filter may end up null: the data rule when none is returned, and the salary-item
        // filter when the user has no permitted payroll-calc set. CostCfgHelper receives both and
        // applies them to the lookup.
        QFilter baseDataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                entityNumber, key, "47156aff000000ac");
        logger.info("CostCfgAddPlugin beforeF7Select addSalaryItemBaseDataBuFilter baseDataRuleFilter:{}", baseDataRuleFilter);
        QFilter salaryItemBaseDataBuFilter = null;
        Set<Long> payrollCalSetByPermItem = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434",
                "pcs_costitemcfgperm", "47150e89000000ac");
        if (!CollectionUtils.isEmpty(payrollCalSetByPermItem)) {
            // 对薪资项目设置的薪酬项目数据进行过滤
            List<Long> payrollCalListByPermItem = new ArrayList<>(payrollCalSetByPermItem);
            // The permitted payroll-calc set ids become a filter on hsbs_salaryitem base data.
            salaryItemBaseDataBuFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", payrollCalListByPermItem, true);
            logger.info("CostCfgAddPlugin beforeF7Select addSalaryItemBaseDataBuFilter salaryItemBaseDataBuFilter:{}", salaryItemBaseDataBuFilter);
        }
        CostCfgHelper.addBaseDataAndBuFilter(event, baseDataRuleFilter, salaryItemBaseDataBuFilter);
    }

}
