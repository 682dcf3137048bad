/*
 * Drives the department and salary-item cost settings: the row dialog behind the new and edit
 * operations, the save checks, list submit, export to a downloaded sheet, and import. Each test
 * reloads the cost and costcfg data and opens the department list; two tests reload with the
 * costsetup data instead. newSetting opens a new setting for department 12 from the list. addRow
 * fills and confirms one row through the dimension dialog. export runs the list export and reads
 * the file back as rows of text.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static kd.swc.pcs.formplugin.web.TestRun.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Host;
import standin.Store;

/** The cost-setting editor, its dimension dialog, and the list's submit, export and import. */
public class CostCfgEditTest {

    /**
     * Reassigned by tests that open another list; export() acts on whatever list this field holds.
     */
    private ListView list;

    @Before
    public void openList() throws Exception {
        TestRun.start("cost-data.json", "costcfg-data.json");
        list = Host.openList("pcs_costdeptcfg");
    }

    /** A new department setting for Research (12) under adaption 301, opened from the list. */
    private FormView newSetting() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_costdeptcfg");
        parameter.setCustomParams(JSON.parseObject("{\"sourceid\": 12, \"costadaption\": 301, \"coststruid\": 501, \"orgid\": 100}"));
        // Shown from the list inside Host.step, then read back as the current view.
        Host.step(() -> list.showForm(parameter));
        return Host.current();
    }

    /**
     * Runs op on the bill, then in the dialog sets the department (basedata601) and, unless remark
     * is null, the remark (text603), and confirms. The dialog is returned so callers can check its
     * messages.
     */
    private static FormView addRow(FormView bill, String op, Object department, String remark) {
        Host.invoke(bill, op);
        FormView dialog = Host.current();
        Host.setValue(dialog, "basedata601", department);
        if (remark != null) {
            Host.setValue(dialog, "text603", remark);
        }
        Host.invoke(dialog, "donothing_confirm");
        return dialog;
    }

    /**
     * Latest message shown on the view; throws IndexOutOfBoundsException if nothing has been shown
     * yet.
     */
    private static String last(FormView view) {
        return view.shown.get(view.shown.size() - 1);
    }

    /**
     * Confirming with no values is refused and keeps the dialog open. With department 11 and a
     * remark, the row's display joins the values with dots and leaves a blank for the missing
     * project. Its hidden JSON stores id||name for base data and plain text for the remark.
     */
    @Test
    public void addingACostRowTakesTheDialogsValues() {
        FormView bill = newSetting();
        Host.invoke(bill, "newcalcostentry");
        FormView dialog = Host.current();
        assertEquals("pcs_showdimension", dialog.getEntityId());
        // Defaults: the setting's own department by name; Project P002 by the rule filtered on D12.
        assertEquals(12L, dialog.getModel().getDataEntity().getLong("basedata601.id"));
        assertEquals(812L, dialog.getModel().getDataEntity().getLong("basedata602.id"));
        // The project lookup offers only the project group's assistant data.
        assertEquals(2, Host.f7(dialog, "basedata602").size());

        Host.setValue(dialog, "basedata601", null);
        Host.setValue(dialog, "basedata602", null);
        Host.invoke(dialog, "donothing_confirm");
        assertEquals("error: 请至少填写一个人力成本维度值。", last(dialog));
        assertFalse(dialog.closed);

        Host.setValue(dialog, "basedata601", 11L);
        Host.setValue(dialog, "text603", "Field sales");
        Host.invoke(dialog, "donothing_confirm");
        assertTrue(dialog.closed);
        DynamicObject row = bill.getModel().getEntryEntity("costcfgentryentity").get(0);
        assertEquals("Sales. .Field sales", row.getString("coststrucfgvalue"));
        assertEquals("{\"601\":\"11||Sales\",\"603\":\"Field sales\"}", row.getString("hidekeyandvalue"));

        // Editing the focused row reopens the dialog with its values.
        Host.invoke(bill, "cost_edit");
        FormView edit = Host.current();
        assertEquals(11L, edit.getModel().getDataEntity().getLong("basedata601.id"));
        assertEquals("Field sales", edit.getModel().getValue("text603"));
    }

    /**
     * With source type 1010 set to disallow splitting, the first row is fixed at 100 with its
     * proportion cell disabled, and a second row is refused.
     */
    @Test
    public void withoutSplittingTheRowIsSetTo100AndLocked() {
        DynamicObject dept = Store.load("pcs_costsourcetype", 1010L);
        dept.set("isallowedsplit", false);
        Store.save(dept);
        FormView bill = newSetting();
        addRow(bill, "newcalcostentry", 11L, null);
        assertEquals(0, new java.math.BigDecimal(100).compareTo(
            bill.getModel().getEntryEntity("costcfgentryentity").get(0).getBigDecimal("calcostproportion")));
        assertEquals(Boolean.FALSE, bill.enabled.get("calcostproportion#0"));
        Host.invoke(bill, "newcalcostentry");
        assertEquals("tip: Department不支持成本分拆，请调整设置后重新保存。", last(bill));
    }

    /**
     * The default-row dialog marks only the department as required and has no remark field. After
     * one row is confirmed, a second is refused.
     */
    @Test
    public void theDefaultRowIsOneAndAsksForTheRequiredDimensions() {
        FormView bill = newSetting();
        Host.invoke(bill, "newcosttypeentry");
        FormView dialog = Host.current();
        assertTrue(((FieldEdit) dialog.getControl("basedata601")).isMustInput());
        assertFalse(((FieldEdit) dialog.getControl("basedata602")).isMustInput());
        assertFalse(dialog.getModel().getDataEntityType().getProperties().containsKey("text603"));
        Host.invoke(dialog, "donothing_confirm");
        Host.invoke(bill, "newcosttypeentry");
        assertEquals("tip: 只允许设置一个兜底成本设置。", last(bill));
        assertEquals(1, bill.getModel().getEntryEntity("costcfgtypeentryentity").size());
    }

    /**
     * Grants user 1 permission on the salary-item bill and loads salary item 7001. The priority
     * entry allows one row. Save asks for its percentage, and once 100 is set the stored row holds
     * it.
     */
    @Test
    public void theSalaryItemBillKeepsOnePriorityRowWhosePercentageTheSaveAsksFor() {
        Store.load(JSON.parseObject("{\"standin_perm\": [{\"user\": 1, \"entity\": \"pcs_costitemcfg\", "
            + "\"permitem\": \"47156aff000000ac\", \"org\": 100}], \"hsbs_salaryitem\": [{\"id\": 7001, \"name\": \"Base salary\"}]}"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_costitemcfg");
        parameter.setCustomParams(JSON.parseObject("{\"sourceid\": 7001, \"costadaption\": 301, \"coststruid\": 501, \"orgid\": 100}"));
        FormView bill = Host.openForm(parameter);
        addRow(bill, "newcalcostentry", 11L, null);
        addRow(bill, "newcosttypeentry", 12L, null);
        Host.invoke(bill, "newcosttypeentry");
        assertEquals("tip: 只允许设置一个优先成本设置。", last(bill));
        Host.invoke(bill, "save");
        assertEquals("tip: 请填写“优先成本设置”第1行:“百分比(%)”。", last(bill));
        Host.setValue(bill, "costcfgtypeproportion", 100);
        Host.invoke(bill, "save");
        DynamicObject saved = Store.load("pcs_costitemcfg", bill.getModel().getDataEntity().getLong("id"));
        assertEquals(100L, saved.getDynamicObjectCollection("costcfgtypeentryentity").get(0).getLong("costcfgtypeproportion"));
    }

    /**
     * Stored setting 9011 shows its cost row as department, project and remark, and its default
     * row with a blank after the department.
     */
    @Test
    public void loadingASettingShowsItsStoredDimensionValues() {
        FormView bill = open9011();
        assertEquals("Finance.P002.Audit", bill.getModel().getEntryEntity("costcfgentryentity").get(0).getString("coststrucfgvalue"));
        assertEquals("Sales. ", bill.getModel().getEntryEntity("costcfgtypeentryentity").get(0).getString("coststrutypecfgvalue"));
    }

    private static FormView open9011() {
        return TestRun.open("pcs_costdeptcfg", 9011L);
    }

    /**
     * Editing row 0 of 9011 fills the dialog with department 13, project 812 and remark Audit.
     */
    @Test
    public void editingAStoredRowOpensTheDialogWithItsSegmentStoresValues() {
        Host.invoke(open9011(), "cost_edit");
        DynamicObject values = Host.current().getModel().getDataEntity();
        assertEquals("13|812|Audit", values.getLong("basedata601.id") + "|" + values.getLong("basedata602.id") + "|" + values.get("text603"));
    }

    /**
     * Closing with no change returns straight to the bill. After a change, closing asks first. Yes
     * closes the dialog without writing to the row, which still reads Finance.P002.Audit.
     */
    @Test
    public void theDimensionDialogClosesWithoutAChangeAndAfterConfirmingOne() {
        FormView bill = open9011();
        Host.invoke(bill, "cost_edit");
        Host.invoke(Host.current(), "donothing_close");
        assertEquals(bill, Host.current());
        Host.invoke(bill, "cost_edit");
        FormView dialog = Host.current();
        Host.setValue(dialog, "basedata601", 11L);
        Host.invoke(dialog, "donothing_close");
        Host.answer(dialog, MessageBoxResult.No);
        // No keeps the dialog and its change: closing again asks again
        Host.invoke(dialog, "donothing_close");
        Host.answer(dialog, MessageBoxResult.Yes);
        assertTrue(dialog.closed);
        assertEquals("Finance.P002.Audit", bill.getModel().getEntryEntity("costcfgentryentity").get(0).getString("coststrucfgvalue"));
    }

    /**
     * Setting 5720 from the costsetup data opens with department and project names, and exports
     * its cost row as the third sheet row.
     */
    @Test
    public void aSettingWhoseSegmentStoreKeepsIdAndDisplayOpensAndExports() throws Exception {
        TestRun.start("cost-data.json", "costsetup-data.json");
        FormView bill = TestRun.open("pcs_costdeptcfg", 5720L);
        assertEquals("Sales division.P002", bill.getModel().getEntryEntity("costcfgentryentity").get(0).getString("coststrucfgvalue"));
        list = Host.openList("pcs_costdeptcfg");
        list.selectedIds.add(5720L);
        assertEquals("G01|Sales division|成本设置|Sales division|P002|100", String.join("|", export().get(2)));
    }

    /**
     * A proportion of 0 counts as missing, and 120 is over 100. User 2 is refused outright. At 70,
     * save asks to confirm a total below 100 and stores nothing yet, so the id is still 0. Yes
     * then saves the row with 70.
     */
    @Test
    public void saveChecksPermissionAndProportions() {
        FormView bill = newSetting();
        addRow(bill, "newcalcostentry", 11L, null);
        Host.setValue(bill, "calcostproportion", 0);
        Host.invoke(bill, "save");
        assertEquals("tip: 请填写“成本设置”第1行:“百分比(%)”。", last(bill));
        Host.setValue(bill, "calcostproportion", 120);
        Host.invoke(bill, "save");
        assertEquals("error: 成本设置百分比大于100%，请更正后重新保存。", last(bill));

        RequestContext.get().setCurrUserId(2L);
        Host.invoke(bill, "save");
        assertEquals("error: 没有操作权限。", last(bill));
        RequestContext.get().setCurrUserId(1L);

        Host.setValue(bill, "calcostproportion", 70);
        Host.invoke(bill, "save");
        assertEquals("confirm: 成本设置百分比总和小于100%，请确认是否继续？", last(bill));
        assertEquals(0L, bill.getModel().getDataEntity().getLong("id"));
        Host.answer(bill, MessageBoxResult.Yes);
        long id = bill.getModel().getDataEntity().getLong("id");
        assertEquals(70L, Store.load("pcs_costdeptcfg", id).getDynamicObjectCollection("costcfgentryentity").get(0).getLong("calcostproportion"));
    }

    /**
     * User 3 is granted only org 200, so the adapter and structure filter lookups offer only 303
     * and 502.
     */
    @Test
    public void theListsFilterLookupsKeepToThePermittedOrgs() {
        Store.load(JSON.parseObject("{\"standin_perm\": [{\"user\": 3, \"entity\": \"pcs_costdeptcfg\", "
            + "\"permitem\": \"47150e89000000ac\", \"org\": 200}]}"));
        RequestContext.get().setCurrUserId(3L);
        assertEquals(Collections.singletonList(303L), ids(Host.filterF7(list, "costadapter.id")));
        assertEquals(Collections.singletonList(502L), ids(Host.filterF7(list, "coststru.name")));
    }

    /**
     * Submitting 9011 from the list sets its stored status to B.
     */
    @Test
    public void submitFromTheListIsRunAgainConfirmed() {
        list.selectedIds.add(9011L);
        Host.invoke(list, "submit");
        assertEquals("B", Store.load("pcs_costdeptcfg", 9011L).getString("status"));
    }

    /**
     * Row 0 holds titles, with Department in column 3. Row 2 is 9011's cost row and row 3 its
     * default row, four rows in all.
     */
    @Test
    public void exportWritesTheSettingsAndTheDialogDownloadsThem() throws Exception {
        list.selectedIds.add(9011L);
        List<List<String>> rows = export();
        assertEquals("Department", rows.get(0).get(3));
        assertEquals("D13|Finance|成本设置|Finance|P002|Audit|100", String.join("|", rows.get(2)));
        assertEquals("兜底成本设置", rows.get(3).get(2));
        assertEquals(4, rows.size());
    }

    @Test
    public void exportWithNoneSelectedWritesTheCurrentVersionsOnly() throws Exception {
        TestRun.start("cost-data.json", "costsetup-data.json");
        list = Host.openList("pcs_costitemcfg");
        // two title rows, then the rows of 5722, 5726, 5727 and 5728, not of 5723 (an earlier version of 5722)
        assertEquals(7, export().size());
    }

    /** Exports the list's selected settings: the downloaded sheet's rows, each as its cells' texts. */
    private List<List<String>> export() throws Exception {
        Host.invoke(list, "donothing_export_list");
        FormView progress = Host.current();
        // Two ticks close the progress view, as the next line asserts, leaving the download
        // message as its last.
        Host.tick(progress, "progressbarap");
        Host.tick(progress, "progressbarap");
        assertTrue(progress.closed);
        // The file path is whatever follows the "download: " prefix of the last message.
        String url = last(progress).substring("download: ".length());
        List<List<String>> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            // DataFormatter gives each cell's displayed text, so numeric cells compare as strings
            // such as 100.
            DataFormatter f = new DataFormatter();
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(f.formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }

    /**
     * The start page's caption is built from the bill's name.
     */
    @Test
    public void importOpensTheStartPageNamedAfterTheBill() {
        Host.invoke(list, "donothing_import");
        assertEquals("部门成本设置成本设置导入起始页", Host.current().getFormShowParameter().getCaption());
    }
}
