/*
 * List of cost split rules. Its cost adapter filter picker is narrowed through CostItemMapService
 * with this list's entity key, "pcs_splitbillrule", while all other filter fields keep the
 * parent's behaviour.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * 人力成本拆分规则列表
 */
public class CostSplitBillRuleList extends SWCDataBaseList {
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        if ("costadapter.id".equals(fieldName)
            || "costadapter.name".equals(fieldName)) {
            // 过滤成本适配器
            CostItemMapService service = new CostItemMapService();
            // Uses the same service as the task list, but passes this list's own entity key.
            service.addCostAdapterFilter(filters, "pcs_splitbillrule");
        }
    }
}
