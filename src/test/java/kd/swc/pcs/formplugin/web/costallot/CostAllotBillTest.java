/*
 * Drives the allotment bill list, its generation dialog, the split-rule form and the bill form
 * through Host calls, and checks the results in Store after each action. Each test starts from the
 * data that load() reloads, so one test's writes never reach another. generate() opens the list,
 * keeps it in the list field and returns the generation dialog. Tests read list.shown and
 * list.selectedIds from that field. generateOctober() runs a generation over October and returns
 * the ids of the bills it created.
 */
package kd.swc.pcs.formplugin.web.costallot;

import static kd.swc.pcs.formplugin.web.TestRun.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Host;
import standin.Store;

/** Split rules and allotment bills on the data of example/allotbill-data.json. */
public class CostAllotBillTest {

    /**
     * Set by generate() and by tests that open the list themselves; checks on shown messages and
     * selections read whichever list was assigned last.
     */
    private ListView list;

    @Before
    public void load() throws Exception {
        // Reloads both data files before every test, so bills, details and vouchers created by one
        // test are gone before the next.
        TestRun.start("cost-data.json", "allotbill-data.json");
    }

    private static List<DynamicObject> query(String entity, QFilter... filters) {
        // Passes the varargs filters on as a list; with no filters the list is empty.
        return Store.query(entity, Arrays.asList(filters));
    }

    /** Opens the bill list and generates bills of adapter 311 with the dialog in the given mode. */
    private FormView generate(String mode) {
        list = Host.openList("pcs_allotbill");
        // The dialog this operation opens is read back through Host.current() on the next line, so
        // nothing else may be shown in between.
        Host.invoke(list, "donothing_createallotbill");
        FormView dialog = Host.current();
        Host.setValue(dialog, "costadaption", 311L);
        // Callers pass "1" together with a date range, "3" together with chosen calculation tasks,
        // and "0" to check refusals; the value is stored as given.
        Host.setValue(dialog, "caltaskaccord", mode);
        return dialog;
    }

    private List<Long> generateOctober() {
        FormView dialog = generate("1");
        Host.setValue(dialog, "daterangefield_startdate", Store.toDate("2026-10-01"));
        Host.setValue(dialog, "daterangefield_enddate", Store.toDate("2026-10-31"));
        Host.click(dialog, "btnok");
        // The id filter leaves out the loaded bill 3001 and keeps the bills this run created;
        // tests index into the result, so its order matters.
        return ids(query("pcs_allotbill", new QFilter("id", ">", 10000L)));
    }

    /**
     * A new rule defaults its org to 100. It refuses the dimension lookup until an adapter is
     * chosen and does not offer adapter 311. After adapter 312 is picked, dimensions 601 to 603
     * are offered. Switching the org to 200 then clears both the adapter and the dimensions, which
     * is why the later audit fails.
     */
    @Test
    public void splitRuleTakesAnUnusedAdapterAndItsDimensionsAndLocksOnceAudited() {
        ListView rules = Host.openList("pcs_splitbillrule");
        Host.invoke(rules, "new");
        FormView rule = Host.current();
        assertEquals(100L, rule.getModel().getDataEntity().getLong("org.id"));
        assertNull(Host.f7(rule, "costdimensionmul"));
        // The tip comes from the lookup attempt itself and is the first message, because nothing
        // before it shows anything.
        assertEquals("tip: 请先选择“人力成本维度方案”。", rule.shown.get(0));
        assertFalse(ids(Host.f7(rule, "costadapter")).contains(311L));
        Host.setValue(rule, "costadapter", 312L);
        assertEquals(Arrays.asList(601L, 602L, 603L), ids(Host.f7(rule, "costdimensionmul")));
        Host.setValue(rule, "costdimensionmul", Arrays.asList(601L, 602L));
        Host.setValue(rule, "org", 200L);
        assertNull(rule.getModel().getValue("costadapter"));
        assertTrue(rule.getModel().getDataEntity().getDynamicObjectCollection("costdimensionmul").isEmpty());
        // an audit that fails leaves the rule unaudited
        Host.invoke(rule, "audit");
        // The last message is read rather than the first, because the earlier lookup tip stays in
        // rule.shown.
        assertEquals("error: 请填写“人力成本维度方案”。", rule.shown.get(rule.shown.size() - 1));
        assertFalse(rule.getModel().getDataEntity().getBoolean("isaudit"));

        // Rule 801 is loaded already audited; both its number and its adapter come up disabled.
        FormView audited = Host.openForm(pkParameter("pcs_splitbillrule", 801L));
        assertEquals(Boolean.FALSE, audited.enabled.get("number"));
        assertEquals(Boolean.FALSE, audited.enabled.get("costadapter"));
    }

    /**
     * Builds show parameters for an existing record from a form id and a primary key; used
     * wherever a stored bill or rule is opened as a form.
     */
    private static kd.bos.form.FormShowParameter pkParameter(String formId, Object pk) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return parameter;
    }

    /**
     * The October run for adapter 311 makes two bills. The first sums its two entries, 5800.125 +
     * 4600 = 10400.125, keeping three decimals. The second sums to 6900. compareTo is used so that
     * a difference in scale alone, such as 4600 against 4600.00, does not fail the check.
     */
    @Test
    public void generatesOneBillPerRuleDimensionValueWithSummedEntries() {
        List<Long> billIds = generateOctober();
        assertEquals("success: 生成成功。", list.shown.get(0));
        assertEquals(2, billIds.size());
        DynamicObject sales = Store.load("pcs_allotbill", billIds.get(0));
        assertEquals(0, new BigDecimal("10400.125").compareTo(sales.getBigDecimal("amountsum")));
        assertEquals(0, new BigDecimal("5800.125").compareTo(sales.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("assuamount")));
        assertEquals(0, new BigDecimal("4600").compareTo(sales.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("assuamount")));
        assertEquals("A", sales.getString("financingstatus"));
        assertEquals(0, new BigDecimal("6900").compareTo(Store.load("pcs_allotbill", billIds.get(1)).getBigDecimal("amountsum")));
        // Details 2001 and 2002 point at the first bill. Details 2003 and 2006 end with different
        // bill statuses, B and A.
        assertEquals(Arrays.asList(2001L, 2002L), ids(query("pcs_allotdetail", new QFilter("allotbill", "=", billIds.get(0)))));
        assertEquals("B", Store.load("pcs_allotdetail", 2003L).getString("allotbillstatus"));
        assertEquals("A", Store.load("pcs_allotdetail", 2006L).getString("allotbillstatus"));
    }

    /**
     * In mode 3 the dialog fills in rule 801 for adapter 311 and offers tasks 901 and 902.
     * Generating from task 902 alone gives one bill summing to 5100.
     */
    @Test
    public void dialogDefaultsTheRuleAndOffersTheTasksOfTheOrgAndAdapter() {
        FormView dialog = generate("3");
        assertEquals(801L, dialog.getModel().getDataEntity().getLong("splitbillrule.id"));
        assertEquals(Arrays.asList(901L, 902L), ids(Host.f7(dialog, "caltask")));
        Host.setValue(dialog, "caltask", Collections.singletonList(902L));
        Host.click(dialog, "btnok");
        DynamicObject bill = query("pcs_allotbill", new QFilter("id", ">", 10000L)).get(0);
        assertEquals(0, new BigDecimal("5100").compareTo(bill.getBigDecimal("amountsum")));
    }

    /**
     * User 2 has no permission, so the first click is refused. Back as user 1, adapter 313 has no
     * details to bill. Neither attempt leaves a new bill.
     */
    @Test
    public void generationIsRefusedWithoutPermissionOrDetails() {
        FormView dialog = generate("0");
        RequestContext.get().setCurrUserId(2L);
        Host.click(dialog, "btnok");
        assertEquals("error: 没有操作权限。", dialog.shown.get(dialog.shown.size() - 1));
        RequestContext.get().setCurrUserId(1L);
        Host.setValue(dialog, "costadaption", 313L);
        Host.click(dialog, "btnok");
        assertEquals("error: 没有可生成分配单的分摊明细。", dialog.shown.get(dialog.shown.size() - 1));
        assertTrue(query("pcs_allotbill", new QFilter("id", ">", 10000L)).isEmpty());
    }

    /**
     * With the finance parameter on, the list shows one permitted bill with eight columns, plus
     * the submit button. After pcs_appparam 1 is saved with value false and the list is reopened,
     * only six columns show and submit is hidden. The filter panel keeps only org and adapter, and
     * the bill form hides its finance panel, submit bar and voucher trace.
     */
    @Test
    public void listKeepsPermittedOrgsAndHidesFinanceWhenItIsOff() {
        list = Host.openList("pcs_allotbill");
        List<Map<String, Object>> grid = Host.grid(list);
        assertEquals(1, grid.size());
        assertEquals("{id=3001, billno=FTFP202609300001, org.name=South HR cost centre, costadapter.name=Allotment adaption A, "
            + "amountsum=1234.50, status=C, financingstatus=B, finaccountstatus=6}", grid.get(0).toString());
        assertTrue(list.visible.get("submit"));

        DynamicObject param = Store.load("pcs_appparam", 1L);
        param.set("value", false);
        Store.save(param);
        list = Host.openList("pcs_allotbill");
        assertFalse(list.visible.get("submit"));
        assertEquals(6, Host.grid(list).get(0).size());
        List<String> filters = new ArrayList<>();
        Host.filterColumns(list).forEach(column -> filters.add(column.getFieldName()));
        assertEquals(Arrays.asList("org.name", "costadapter.name"), filters);
        FormView bill = Host.openForm(pkParameter("pcs_allotbill", 3001L));
        assertFalse(bill.visible.get("flexpanelap4") || bill.visible.get("bar_submit") || bill.visible.get("tracevoucher"));
    }

    /**
     * Searching on adapter 311 stores "311" as the default of the adapter filter, which is the
     * second filter column.
     */
    @Test
    public void searchedAdapterIsKeptAsTheFilterPanelsDefault() {
        list = Host.openList("pcs_allotbill");
        Host.search(list, Collections.singletonMap("costadapter.id", 311L));
        assertEquals("costadapter.name", Host.filterColumns(list).get(1).getFieldName());
        assertEquals(Collections.singletonList("311"), Host.filterColumns(list).get(1).getDefaultValues());
    }

    /**
     * Bill 3001 is submitted, so the submitted labels show, the not-submitted label is hidden, and
     * the caption is the bill number. The row 0 dimension link opens a view whose paramData maps
     * dimension 602 to 6022 in show mode. That view is closed before the detail check, which lists
     * only detail 2007.
     */
    @Test
    public void billFormShowsStatusDimensionsAndDetails() {
        FormView bill = Host.openForm(pkParameter("pcs_allotbill", 3001L));
        assertTrue(bill.visible.get("submitlabelap") && bill.visible.get("submitlabelap6"));
        assertFalse(bill.visible.get("nosubmitlabelap"));
        assertEquals("FTFP202609300001", bill.getFormShowParameter().getCaption());

        Host.hyperlink(bill, "entryentity", "costsetupconstval", 0);
        JSONObject paramData = Host.current().getFormShowParameter().getCustomParam("paramData");
        assertEquals("6022", paramData.getJSONObject("returnData").getString("602"));
        assertEquals(Boolean.TRUE, paramData.getBoolean("isShow"));
        Host.step(Host.current()::close);

        Host.invoke(bill, "donothing_checkallotdetail");
        assertEquals(Collections.singletonList(2007L), ids(Host.rows((ListView) Host.current())));
    }

    /**
     * Submitting a generated bill sets its status to C and creates one voucher. Withdrawing resets
     * both status fields to A, in the store and in the open form, and deletes the voucher. A
     * second withdrawal fails because the bill is no longer with finance.
     */
    @Test
    public void submitThenWithdrawDeletesTheVouchers() {
        long billId = generateOctober().get(0);
        FormView bill = Host.openForm(pkParameter("pcs_allotbill", billId));
        Host.invoke(bill, "submit");
        assertEquals("C", Store.load("pcs_allotbill", billId).getString("status"));
        assertEquals(1, query("gl_voucher", new QFilter("sourcebill", "=", billId)).size());

        Host.invoke(bill, "donothing_unsubmit");
        DynamicObject stored = Store.load("pcs_allotbill", billId);
        assertEquals("A", stored.getString("financingstatus"));
        assertEquals("A", stored.getString("status"));
        assertEquals("A", bill.getModel().getValue("financingstatus"));
        assertTrue(query("gl_voucher", new QFilter("sourcebill", "=", billId)).isEmpty());

        Host.invoke(bill, "donothing_unsubmit");
        assertEquals("error: 分配单未提交财务，无法撤销。", bill.shown.get(bill.shown.size() - 1));
    }

    /**
     * Bill 3001's voucher is posted, so withdrawal fails and leaves status C, financing status B
     * and the voucher in place.
     */
    @Test
    public void postedVoucherKeepsTheBillSubmitted() {
        FormView bill = Host.openForm(pkParameter("pcs_allotbill", 3001L));
        Host.invoke(bill, "donothing_unsubmit");
        assertEquals("error: 凭证V-FTFP202609300001已过账，不能删除。", bill.shown.get(bill.shown.size() - 1));
        DynamicObject stored = Store.load("pcs_allotbill", 3001L);
        assertEquals("C", stored.getString("status"));
        assertEquals("B", stored.getString("financingstatus"));
        assertEquals(1, query("gl_voucher", new QFilter("sourcebill", "=", 3001L)).size());
    }

    /**
     * Both generated bills are submitted from the list. Then bill 3001 and the first generated
     * bill are withdrawn together. The result form counts 2 in all, 1 success and 1 failure, and
     * lists only 3001's message, prefixed with its bill number. The second generated bill was not
     * selected, so it keeps financing status B.
     */
    @Test
    public void withdrawFromTheListCountsWhatFails() {
        List<Long> billIds = generateOctober();
        list.selectedIds.addAll(billIds);
        Host.invoke(list, "submit");
        // Cleared so that the withdrawal acts only on the two ids added next.
        list.selectedIds.clear();
        list.selectedIds.addAll(Arrays.asList(3001L, billIds.get(0)));
        Host.invoke(list, "donothing_unsubmit");
        FormView result = Host.current();
        assertEquals("bos_operationresult", result.getFormShowParameter().getFormId());
        assertEquals("共2条数据，成功1条，失败1条。", result.getFormShowParameter().getCustomParam("title"));
        assertEquals(Collections.singletonList("FTFP202609300001：凭证V-FTFP202609300001已过账，不能删除。"),
            result.getFormShowParameter().getCustomParam("messages"));
        assertEquals("A", Store.load("pcs_allotbill", billIds.get(0)).getString("financingstatus"));
        assertEquals("B", Store.load("pcs_allotbill", 3001L).getString("financingstatus"));
        assertEquals("C", Store.load("pcs_allotbill", 3001L).getString("status"));
        assertEquals("B", Store.load("pcs_allotbill", billIds.get(1)).getString("financingstatus"));
    }

    /**
     * Exporting with nothing selected only shows a tip. With 3001 selected, the second message
     * carries the file path after its prefix. getLastRowNum is zero-based, so 1 means a header row
     * plus one data row. That row holds the bill number in column 0 and 1234.5 in column 6.
     */
    @Test
    public void exportsTheSelectedBillsToExcel() throws Exception {
        list = Host.openList("pcs_allotbill");
        Host.invoke(list, "donothing_export");
        assertEquals("tip: 请选择要导出的数据。", list.shown.get(0));
        list.selectedIds.add(3001L);
        Host.invoke(list, "donothing_export");
        String path = list.shown.get(1).substring("download: ".length());
        try (XSSFWorkbook workbook = new XSSFWorkbook(FileServiceFactory.getAttachmentFileService().getInputStream(path))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals(1, sheet.getLastRowNum());
            assertEquals("FTFP202609300001", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(1234.5, sheet.getRow(1).getCell(6).getNumericCellValue(), 0.001);
        }
    }
}
