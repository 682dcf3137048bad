/*
 * Covers the cost adjustment dialog on allotment details of payroll task 7001. JUnit runs the
 * superclass's @Before first, so each case starts on the task list. This class's own @Before then
 * generates the details and waits for them, opens the detail list from the task's link, and keeps
 * the first detail's id. Each case opens the dialog on that single detail, changes its rows by
 * amount or by percent, and saves. The checks read the stored detail, its adjustment records and
 * the grid the detail list shows.
 */
package kd.swc.pcs.formplugin.web.costallot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.SWCPageCache;
import standin.Background;
import standin.Host;
import standin.Store;

public class CostAdjustmentTest extends AllotTestSupport {

    /**
     * Opened by the task link in setUp and reused by every case for selection, operations and grid
     * checks.
     */
    private ListView details;
    /**
     * First detail of task 7001 as Store.query returns them; adjust always opens the dialog on it.
     */
    private long detailId;

    @Before
    public void setUp() {
        // The progress dialog is closed straight away, and awaitIdle then lets the generation
        // finish before the detail list is opened.
        Host.step(AllotTestSupport.generateFromTaskList(taskList, 7001L)::close);
        Background.awaitIdle();
        Host.hyperlink(taskList, "caltask_name", AllotTestSupport.allotTaskOf(7001L), null);
        details = (ListView) Host.current();
        detailId = AllotTestSupport.details(7001L).get(0).getLong("id");
    }

    private FormView adjust() {
        // Clearing first leaves exactly one selected detail; the dialog refuses none and more than
        // one, as percentMustSumToAHundredAndExactlyOneDetailIsAdjustedAtOnce shows.
        details.selectedIds.clear();
        details.selectedIds.add(detailId);
        Host.invoke(details, "donothing_costadjustment");
        return Host.current();
    }

    /**
     * Host.setValue writes to the current entry row, so the row index of allotdetailent must be
     * set first.
     */
    private static void set(FormView form, String field, Object value, int row) {
        ((AbstractFormDataModel) form.getModel()).setEntryCurrentRowIndex("allotdetailent", row);
        Host.setValue(form, field, value);
    }

    @Test
    public void adjustsByAmountAndTheHistoryListsIt() {
        FormView form = adjust();
        // The detail's assumed amount is 8000.00, so 5000 plus 3000 keeps the total and the save
        // passes.
        assertEquals(new BigDecimal("8000.00"), form.getModel().getDataEntity().getBigDecimal("assuamount"));
        set(form, "amount", new BigDecimal("5000"), 0);
        set(form, "amount", new BigDecimal("3000"), 1);
        Host.invoke(form, "donothing_save");
        assertTrue(form.closed);
        DynamicObject detail = Store.load("pcs_allotdetail", detailId);
        assertTrue(detail.getBoolean("isadjustment"));
        assertEquals(new BigDecimal("5000"), detail.getDynamicObjectCollection("pcs_allotdetailentry").get(0).getBigDecimal("assuamount"));
        Map<String, Object> row = Host.grid(details).get(0);
        assertEquals(new BigDecimal("5000.00"), row.get("pcs_allotdetailentry.calamount"));
        // After the adjustment, the first grid row links to the adjustment history, while row 2
        // has no operation.
        assertEquals("donothing_adjustmenthis", row.get("operation"));
        assertEquals("", Host.grid(details).get(2).get("operation"));

        Host.invoke(details, "donothing_adjustmenthis");
        ListView history = (ListView) Host.current();
        assertEquals("pcs_adjustmentrecord", ((ListShowParameter) history.getFormShowParameter()).getBillFormId());
        assertEquals(4, Host.rows(history).size());
    }

    @Test
    public void deletingDetailsTakesTheirAdjustmentRecords() {
        FormView form = adjust();
        set(form, "amount", new BigDecimal("5000"), 0);
        set(form, "amount", new BigDecimal("3000"), 1);
        Host.invoke(form, "donothing_save");
        // The third detail is added to the selection, so the delete takes two details and their
        // adjustment records.
        details.selectedIds.add(AllotTestSupport.details(7001L).get(2).getLong("id"));
        Host.invoke(details, "donothing_delete");
        Host.invoke(details, "donothing_delete");
        assertEquals(1, AllotTestSupport.details(7001L).size());
        assertEquals(1, Host.grid(details).size());
        assertTrue(Store.query("pcs_adjustmentrecord", null).isEmpty());
    }

    @Test
    public void byPercentARowMovesToOtherDimensionValues() {
        FormView form = adjust();
        Host.setValue(form, "adjustmentway", "1");
        // Switching the way asks for confirmation first, and the table resets on Yes.
        Host.answer(form, MessageBoxResult.Yes);
        set(form, "percent", new BigDecimal("50"), 0);
        set(form, "percent", new BigDecimal("50"), 1);
        // 50% of 8000.00 gives 4000.00 for row 1.
        assertEquals(new BigDecimal("4000.00"), form.getModel().getEntryEntity("allotdetailent").get(1).getBigDecimal("realassamount"));
        Host.invoke(form, "donothing_costedit");
        FormView dimension = Host.current();
        // The dimension picker opens for the current row, row 1, with cost structure 503 and that
        // row's current values.
        assertEquals(503L, ((JSONObject) dimension.getFormShowParameter().getCustomParam("paramData")).getLongValue("costStruId"));
        assertEquals("{\"601\":\"11||Sales\",\"602\":\"701||Project A\"}", dimensionValues(dimension));
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("601", "12||Research");
        chosen.put("602", "701||Project A");
        new SWCPageCache(form).put("dimensionNameValCache", "Research.Project A");
        // The chosen values are returned as "id||name" strings keyed by dimension, and reopening
        // the picker shows them in place of the old ones.
        dimension.returnDataToParent(chosen);
        Host.step(dimension::close);
        Host.invoke(form, "donothing_costedit");
        assertEquals("{\"601\":\"12||Research\",\"602\":\"701||Project A\"}", dimensionValues(Host.current()));
        Host.step(Host.current()::close);
        Host.invoke(form, "donothing_save");
        assertTrue(form.closed);
        // After the save the detail is split, and the fourth detail of task 7001 is the one whose
        // history is checked next.
        assertEquals(Arrays.asList("SF001|Sales.Project A|Salary cost=4000.00/4000.00", "SF001|Research.Project B|Salary cost=4000.00/4000.00",
            "SF002|Research.Project B|Salary cost=8000.00/8000.00", "SF001|Research.Project A|Bonus cost=4000.00/4000.00"),
            AllotTestSupport.lines(7001L));
        details.selectedIds.clear();
        details.selectedIds.add(AllotTestSupport.details(7001L).get(3).getLong("id"));
        Host.invoke(details, "donothing_adjustmenthis");
        ListView history = (ListView) Host.current();
        assertEquals("pcs_adjustmentrecord", history.getBillFormId());
        assertEquals(1, Host.rows(history).size());
    }

    @Test
    public void opensOnARowWithoutAssumedAmountAndOnADetailWithoutDimensionValues() {
        DynamicObject detail = Store.load("pcs_allotdetail", detailId);
        DynamicObject line = detail.getDynamicObjectCollection("pcs_allotdetailentry").get(1);
        // A zero assumed amount on row 1 still lets the dialog open, and its realcalamount matches
        // the stored calamount; compareTo ignores the scale.
        line.set("assuamount", BigDecimal.ZERO);
        Store.save(detail);
        FormView form = adjust();
        assertEquals(0, line.getBigDecimal("calamount").compareTo(form.getModel().getEntryEntity("allotdetailent").get(1).getBigDecimal("realcalamount")));
        Host.step(form::close);

        // With no dimension values on the detail, the dialog still opens, and switching the way
        // shows the reset confirmation.
        detail.set("costsetupconst", null);
        Store.save(detail);
        form = adjust();
        Host.setValue(form, "adjustmentway", "1");
        assertEquals("confirm: 切换调整方式，表格信息将恢复初始状态，请确认是否切换。", AllotTestSupport.last(form));
    }

    private static String dimensionValues(FormView dimension) {
        JSONObject param = dimension.getFormShowParameter().getCustomParam("paramData");
        // The TreeMap sorts the keys, so the JSON text has a fixed order for comparing.
        return JSON.toJSONString(new TreeMap<>(param.getJSONObject("returnData")));
    }

    @Test
    public void saveIsRefusedUntilTheRowsAreRightAndTheUserMay() {
        FormView form = adjust();
        set(form, "amount", new BigDecimal("5000"), 0);
        Host.invoke(form, "donothing_save");
        // 5000 alone falls short of the assumed 8000, so the totals check refuses the save.
        assertEquals("error: 调整后的百分比总和不为100%，或金额总额不等于原始承担金额。", AllotTestSupport.last(form));
        set(form, "amount", new BigDecimal("3000"), 1);
        set(form, "costsetupconstval", "", 1);
        Host.invoke(form, "donothing_save");
        assertEquals("tip: 请按要求填写“人力成本维度组合值”。", AllotTestSupport.last(form));
        set(form, "costsetupconstval", "Sales.Project A", 1);

        DynamicObject detail = Store.load("pcs_allotdetail", detailId);
        detail.set("isadjustment", Boolean.TRUE);
        // A modify time ahead of the dialog's opening marks the detail as adjusted elsewhere, so
        // the save is refused.
        detail.set("modifytime", new Date(System.currentTimeMillis() + 5000L));
        Store.save(detail);
        Host.invoke(form, "donothing_save");
        assertEquals("error: 当前分摊明细已被调整，请关闭调整弹窗后重试。", AllotTestSupport.last(form));

        RequestContext.get().setCurrUserId(2L);
        Host.invoke(form, "donothing_save");
        assertEquals("error: 没有操作权限。", AllotTestSupport.last(form));
        // None of the refusals above wrote an adjustment record.
        assertTrue(Store.query("pcs_adjustmentrecord", null).isEmpty());
    }

    @Test
    public void percentMustSumToAHundredAndExactlyOneDetailIsAdjustedAtOnce() {
        FormView form = adjust();
        Host.setValue(form, "adjustmentway", "1");
        Host.answer(form, MessageBoxResult.Yes);
        set(form, "percent", new BigDecimal("60"), 0);
        set(form, "percent", new BigDecimal("30"), 1);
        Host.invoke(form, "donothing_save");
        // 60 plus 30 gives 90, not 100, so the save is refused.
        assertEquals("error: 调整后的百分比总和不为100%，或金额总额不等于原始承担金额。", AllotTestSupport.last(form));
        Host.step(form::close);

        details.selectedIds.add(AllotTestSupport.details(7001L).get(1).getLong("id"));
        Host.invoke(details, "donothing_costadjustment");
        // Two selected details are refused as a batch, the list stays current, and no record is
        // written for the detail.
        assertEquals("error: 不支持批量操作，请重新选择数据。", AllotTestSupport.last(details));
        assertEquals(details, Host.current());
        assertTrue(Store.query("pcs_adjustmentrecord", Collections.singletonList(new QFilter("parentid", "=", detailId))).isEmpty());
        details.selectedIds.clear();
        Host.invoke(details, "donothing_costadjustment");
        // With nothing selected, the same batch error is shown.
        assertEquals("error: 不支持批量操作，请重新选择数据。", AllotTestSupport.last(details));
        assertEquals(details, Host.current());
    }
}
