/*
 * Drives the list of the same mapping records. It retitles the list when it is opened as a history
 * view and routes the filter-panel lookups for the three referenced fields to CostItemMapService.
 * Every load is also limited to records whose mapping object is the salary item entity, which is
 * the same id the edit form assigns to new records.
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
 * 算发薪管理组织映射基础资料列表插件
 */
public class CostPayRollCalMapList extends SWCDataBaseList {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 判断是否是历史信息
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // The history caption applies if either custom parameter matches: hisinfolist equal to
        // "hisinfolist", or option equal to "showhisversion".
        if ("hisinfolist".equals(params.get("hisinfolist"))
            || "showhisversion".equals(params.get("option"))) {
            formShowParameter.setCaption(
                ResManager.loadKDString("\u7b97\u53d1\u85aa\u7ba1\u7406\u7ec4\u7ec7\u5c42\u6620\u5c04\u5386\u53f2\u7248\u672c", "CostPayRollCalMapList_1", "swc-pcs-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        CostItemMapService service = new CostItemMapService();
        // The id and name variants of each field go through the same service call, which adds to
        // the lookup's filter list in place. Other fields are left untouched.
        if ("payrollcal.id".equals(fieldName) || "payrollcal.name".equals(fieldName)) {
            service.addOrgPermFilter(filters, "pcs_costpayrollcalmap", "id");
        } else if ("salaryitem.id".equals(fieldName) || "salaryitem.name".equals(fieldName)) {
            service.addSalaryItemFilter(filters, "pcs_costpayrollcalmap");
        } else if ("costitem.id".equals(fieldName) || "costitem.name".equals(fieldName)) {
            service.addCostItemFilter(filters, "pcs_costpayrollcalmap");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        CostItemMapService costItemMapService = new CostItemMapService();
        // 获取薪酬项目的映射对象
        long costMapObjId = costItemMapService.getCostMapObjId("hsbs_salaryitem");
        // This filter is added on every list load, so records with any other mapping object never
        // show here.
        filters.add(new QFilter("mapobj.id", "=", costMapObjId));
    }

}
