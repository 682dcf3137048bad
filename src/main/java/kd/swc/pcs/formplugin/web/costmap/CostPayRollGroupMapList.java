/*
 * List-page logic for the same mapping records. Rows are limited to the mapping object for
 * hsas_payrollgrp, the caption changes when the list shows history versions, and the filter-panel
 * lookups for org, salary item and cost item are narrowed through the service.
 */
package kd.swc.pcs.formplugin.web.costmap;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * 薪资核算组关联映射列表页面
 */
public class CostPayRollGroupMapList extends SWCDataBaseList {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // Either marker, the hisinfolist custom param or option showhisversion, means the list is
        // showing history versions.
        if ("hisinfolist".equals(params.get("hisinfolist")) || "showhisversion".equals(params.get("option"))) {
            formShowParameter.setCaption(ResManager
                    .loadKDString("薪资核算组层映射历史版本", "CostPayRollGroupMapList_1", "swc-pcs-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        CostItemMapService service = new CostItemMapService();
        // The id and name variants of a field get the same filter. Other filter fields are left as
        // the base class set them.
        if ("payrollcal.id".equals(fieldName) || "payrollcal.name".equals(fieldName)) {               //算发薪管理组织
            service.addOrgPermFilter(filters, "pcs_costpayrollgroupmap", "id");
        } else if ("salaryitem.id".equals(fieldName) || "salaryitem.name".equals(fieldName)) {  //薪酬项目
            service.addSalaryItemFilter(filters, "pcs_costpayrollgroupmap");
        } else if ("costitem.id".equals(fieldName) || "costitem.name".equals(fieldName)) {  //成本经济项目
            service.addCostItemFilter(filters, "pcs_costpayrollgroupmap");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        CostItemMapService service = new CostItemMapService();
        //单据范围：mapobj
        long costMapObjId = service.getCostMapObjId("hsas_payrollgrp");
        // This uses the same mapping-object id the edit form stamps on new records, so only
        // payroll-group-level mappings appear.
        filters.add(new QFilter("mapobj.id", "=", costMapObjId));
    }
}
