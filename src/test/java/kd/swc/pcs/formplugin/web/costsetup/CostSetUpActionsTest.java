/*
 * Runs the cost setup list's actions against CostSetUpSupport's fixture: hyperlinks, regeneration,
 * the calculation chain, export and the cost tool's log switch. Regeneration is the shared path.
 * regenerateResults opens the generation dialog, picks one salary file and strategy "1", confirms,
 * waits for the background job and reads the stored results by salary item. regenerate and
 * baseSalarySplitAndChain then flatten those results to strings. Several tests first change
 * settings, salary files or posts and then check that the generated split and the chain agree, so
 * they rely on fixture ids such as file 5681, base salary 5690 and bonus 5691.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.pcs.formplugin.web.TestRun;
import kd.swc.pcs.formplugin.web.costcfg.dataimport.CostCfgImportTest;
import standin.Background;
import standin.Host;
import standin.Store;

public class CostSetUpActionsTest {

    private ListView list;

    @Before
    public void load() {
        CostSetUpSupport.load();
        list = CostSetUpSupport.openList();
    }

    @Test
    public void dimensionValuesOpenReadOnlyAndTheTaskOpensItsCalculationList() {
        // Clicks the dimension value cell of entry row 57402 in result 5740, which opens the
        // dimension form read-only.
        Host.hyperlink(list, "aotucostsetupconstval", 5740L, 57402L);
        JSONObject param = (JSONObject) Host.current().getFormShowParameter().getCustomParam("paramData");
        assertEquals("pcs_showdimension", Host.current().getFormShowParameter().getFormId());
        // The row's dimensions are passed as a map from dimension field to base data id, both as
        // strings.
        assertEquals("{\"5601\":\"562\",\"5602\":\"5612\"}", JSONObject.toJSONString(param.get("returnData")));
        assertEquals(Boolean.TRUE, param.get("isShow"));
        Host.step(Host.current()::close);
        // The task name link opens the task's calculation person list, which has two rows.
        Host.hyperlink(list, "caltask_name", 5740L, 57401L);
        assertEquals(2, Host.rows((ListView) Host.current()).size());
        assertEquals("hsas_calperson", Host.current().getEntityId());
    }

    @Test
    public void regeneratingAFileReplacesItsResultsWithTheSplitOfTheSettingsAndReportsIt() {
        Map<Long, String> splits = regenerate(5681L);
        // Result 5742 belonged to this file and no longer exists after regeneration.
        assertEquals(null, Store.load("pcs_costsetuprst", 5742L));
        // base salary: the department's setting, the cost item the payroll org maps it to;
        // the bonus: the salary item's priority entry, the cost item of the payroll group's mapping
        assertEquals("5695 Sales division.P002 100", splits.get(5690L));
        assertEquals("5696 Sales East team.P001 100", splits.get(5691L));
        // The generated base salary row references dimension constant 5733.
        assertEquals(5733L, Store.query("pcs_costsetuprst", java.util.Arrays.asList(new QFilter("salaryfile", "=", 5681L),
            new QFilter("salaryitem", "=", 5690L))).get(0).getDynamicObjectCollection("entryentity").get(0).getLong("defcostsetupconst.id"));
        Host.step(Host.current()::close);
        Host.invoke(list, "donothing_viewreport");
        DynamicObject record = Host.rows((ListView) Host.current()).get(0);
        assertEquals("FTJG0001", record.getString("recordnumber"));
        // The newest report record counts one success, for the one file that was regenerated.
        assertEquals(1L, record.getLong("successcount"));
    }

    @Test
    public void aFileInTwoQualificationGroupsOfOneSettingTakesTheLastAsTheChainShows() {
        // Disabling department setting 5720 lets the salary item settings decide.
        CostSetUpSupport.update("pcs_costcfg", 5720L, "enable", "0");
        // Adds a quality dimension that matches on the file's job level; setting 5728 is then
        // grouped on job level 61, and the file gets city 310100 and job level 61, so it matches
        // two groups of that setting.
        Store.load(JSONObject.parseObject("{\"pcs_costqualitydim\": [{\"id\": 5761, \"salaryfilefield\": \"joblevel\"}]}"));
        CostSetUpSupport.update("pcs_costcfg", 5728L, "qualitydim", 5761L);
        CostSetUpSupport.update("pcs_costcfg", 5728L, "groupvalue", "61");
        CostSetUpSupport.update("hsas_salaryfile", 5681L, "workcity", 310100L);
        CostSetUpSupport.update("hsas_salaryfile", 5681L, "joblevel", 61L);
        // The last matching group wins, the same one the chain shows.
        assertEquals("5695 Sales East team.P001 100", regenerate(5681L).get(5690L));
    }

    @Test
    public void rowsSavedInTheEditorAreWhatTheGenerationAndTheChainRead() {
        // Opens department setting 5720 and adds a second entry through the entry dialog.
        FormView setting = TestRun.open("pcs_costdeptcfg", 5720L);
        Host.invoke(setting, "newcalcostentry");
        Host.setValue(Host.current(), "basedata5601", 562L);
        Host.setValue(Host.current(), "basedata5602", 5611L);
        Host.invoke(Host.current(), "donothing_confirm");
        // Both proportions are set in one host step before saving, so the rows total 50 + 50 =
        // 100.
        Host.step(() -> {
            setting.getModel().setValue("calcostproportion", 50, 0);
            setting.getModel().setValue("calcostproportion", 50, 1);
        });
        Host.invoke(setting, "save");
        Host.step(setting::close);
        // The first two strings come from the regenerated split and the rest from the chain for
        // the same result.
        assertEquals(Arrays.asList("Sales division.P002 50", "Sales East team.P001 50", "Sales division|P002|50.00",
            "Sales East team|P001|50.00", "Group HQ|P002|100.00"), baseSalarySplitAndChain());
    }

    @Test
    public void anImportedSettingTakesEffectOnItsImportDayOrTheUsersDateAndIsWhatTheGenerationReads() throws Exception {
        // Deletes setting 5720 so the imported setting is the only one for Sales division (561).
        Store.delete("pcs_costcfg", Collections.singletonList(new QFilter("id", "=", 5720L)));
        Host.invoke(Host.openList("pcs_costdeptcfg"), "donothing_import");
        FormView start = Host.current();
        CostCfgImportTest.uploadFilled(start, 5640L, new String[] {"G01", "Sales division", "成本设置", "Sales division", "P001", "40"},
            new String[] {"G01", "Sales division", "成本设置", "Sales East team", "P002", "60"});
        CostCfgImportTest.runImport(start);
        DynamicObject imported = Store.query("pcs_costcfg", Collections.singletonList(new QFilter("source", "=", 561L))).get(0);
        // With no date given, the imported setting takes effect on the import day.
        assertEquals(Store.toDate(String.format("%tF", new Date())), imported.getDate("bsed"));
        FormView setting = TestRun.open("pcs_costdeptcfg", imported.getPkValue());
        // After a later effective date is set and saved, the split and the chain still show the
        // imported 40/60 rows.
        Host.setValue(setting, "bsed", Store.toDate("2026-11-01"));
        Host.invoke(setting, "save");
        assertEquals(Arrays.asList("Sales division.P001 40", "Sales East team.P002 60", "Sales division|P001|40.00",
            "Sales East team|P002|60.00", "Group HQ|P002|100.00"), baseSalarySplitAndChain());
    }

    /** Regenerates SF002: its base salary's split, then the rows its calculation chain lists (department|project|percentage). */
    private List<String> baseSalarySplitAndChain() {
        // Regenerates the file and keeps only its base salary result (item 5690).
        DynamicObject baseSalary = regenerateResults(5681L).get(5690L);
        List<String> lines = new ArrayList<>();
        baseSalary.getDynamicObjectCollection("entryentity").forEach(row -> lines.add(row.getString("defcostsetupconstval") + " "
            + row.getBigDecimal("percentage").stripTrailingZeros().toPlainString()));
        // Closes the view left current by the generation before running the chain from the list.
        Host.step(Host.current()::close);
        // Selects the base salary result so that the chain explains it.
        list.selectedIds.add(baseSalary.getLong("id"));
        Host.invoke(list, "donothing_calculatechain");
        Host.current().getModel().getEntryEntity("entryentity").forEach(row -> lines.add(row.get("5601") + "|" + row.get("5602") + "|"
            + row.get("10002")));
        return lines;
    }

    @Test
    public void aQualificationGroupSavedInTheQualityFormAppliesToAFileInOneOfItsCities() {
        // Grants user 1 a permission item on the salary item setting entity with org 0, before a
        // group is added through that form.
        Store.load(JSONObject.parseObject("{\"standin_perm\": [{\"user\": 1, \"entity\": \"pcs_costitemcfg\", "
            + "\"permitem\": \"47156aff000000ac\", \"org\": 0}]}"));
        CostSetUpSupport.update("pcs_costcfg", 5720L, "enable", "0");
        CostSetUpSupport.update("hsas_salaryfile", 5681L, "workcity", 440300L);
        FormView setting = TestRun.open("pcs_costitemcfg", 5727L);
        // leftadd opens a form that adds a qualification group, which is saved with btnsave.
        Host.click(setting, "leftadd");
        FormView add = Host.current();
        Host.setValue(add, "name", "Guangdong staff");
        Host.setValue(add, "number", "Q03");
        Host.setValue(add, "bsed", Store.toDate("2026-01-01"));
        Host.click(add, "btnsave");
        // Quality dimension 5760 with cities 440100 and 440300 covers the file's city 440300.
        Host.setValue(setting, "qualitydim", 5760L);
        Host.setValue(setting, "basedataid1", Arrays.asList(440100L, 440300L));
        Host.invoke(setting, "newcalcostentry");
        Host.setValue(Host.current(), "basedata5601", 562L);
        Host.setValue(Host.current(), "basedata5602", 5611L);
        Host.invoke(Host.current(), "donothing_confirm");
        Host.invoke(setting, "save");
        Host.step(setting::close);
        // The file falls in the new group, so that group's row decides its split.
        assertEquals("5695 Sales East team.P001 100", regenerate(5681L).get(5690L));
        // a file of no group takes the item's plain setting
        CostSetUpSupport.update("hsas_salaryfile", 5681L, "workcity", null);
        assertEquals("5695 Group HQ.P002 100", regenerate(5681L).get(5690L));
    }

    @Test
    public void aDepartmentWithoutAnEnabledSettingTakesItsSuperiorsAsTheChainDoes() {
        DynamicObject post = Store.load("hrpi_empposorgrel", 5676L);
        // Moving the file's post to department 562, whose setting 5724 is disabled, lets the
        // superior's setting for Sales division apply.
        post.set("adminorg", 562L);
        Store.save(post);
        assertEquals("5695 Sales division.P002 100", regenerate(5681L).get(5690L));
        // the nearest superior with a setting is the one even when disabled: no department split from above it
        CostSetUpSupport.update("pcs_costcfg", 5724L, "source", 560L);
        CostSetUpSupport.update("pcs_costcfg", 5724L, "enable", "1");
        // Setting 5724 now sits on department 560 and is enabled while 5720 is disabled, so no
        // department split applies and the item's Group HQ row decides.
        CostSetUpSupport.update("pcs_costcfg", 5720L, "enable", "0");
        assertEquals("5695 Group HQ.P002 100", regenerate(5681L).get(5690L));
    }

    /** Regenerates the file's results through the list's generation dialog: salary item -> "cost item split percentage". */
    private Map<Long, String> regenerate(long salaryFileId) {
        Map<Long, String> splits = new HashMap<>();
        regenerateResults(salaryFileId).forEach((salaryItemId, result) -> {
            // Generated results are never marked as customised.
            assertFalse(result.getBoolean("isdefined"));
            // Only the first split row of each result is reported.
            DynamicObject entry = result.getDynamicObjectCollection("entryentity").get(0);
            splits.put(salaryItemId, result.getLong("costitem.id") + " " + entry.getString("defcostsetupconstval") + " "
                + entry.getBigDecimal("percentage").stripTrailingZeros().toPlainString());
        });
        return splits;
    }

    /** Regenerates the file's results through the list's generation dialog: salary item -> its result. */
    private Map<Long, DynamicObject> regenerateResults(long salaryFileId) {
        Host.invoke(list, "donothing_generatecostsetup");
        FormView scheme = Host.current();
        // The dialog receives the list's task id as calTaskId.
        assertEquals(CostSetUpSupport.TASK, (long) scheme.getFormShowParameter().getCustomParam("calTaskId"));
        scheme.getModel().setValue("salaryfile", new Long[] {salaryFileId});
        // OK asks for confirmation, and the answered generation runs in the background.
        scheme.getModel().setValue("generatestrategy", "1");
        Host.click(scheme, "btnok");
        Host.answer(scheme, MessageBoxResult.Yes);
        // Waits for the background job; reading the store before it finishes could miss the new
        // results.
        Background.awaitIdle();
        Map<Long, DynamicObject> results = new HashMap<>();
        for (DynamicObject result : Store.query("pcs_costsetuprst", java.util.Arrays.asList(
            new QFilter("caltask", "=", CostSetUpSupport.TASK), new QFilter("salaryfile", "=", salaryFileId)))) {
            // Keyed by salary item, so a second result for the same item of this task and file
            // would overwrite the first.
            results.put(result.getLong("salaryitem.id"), result);
        }
        return results;
    }

    @Test
    public void exportWritesEachRowWithItsDimensionValues() throws Exception {
        Host.invoke(list, "donothing_export");
        // Export records "download: " followed by the file URL as its last message; dropping the
        // prefix leaves the URL for the file service.
        String url = list.shown.get(list.shown.size() - 1).substring("download: ".length());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Row header = workbook.getSheetAt(0).getRow(0);
            Row first = workbook.getSheetAt(0).getRow(1);
            // Column 4 of the header is the department dimension; the check skips column 2 of the
            // first data row.
            assertEquals("Department", header.getCell(4).getStringCellValue());
            assertEquals("SF001|Base salary|60|Sales East team|P001", first.getCell(0).getStringCellValue() + "|"
                + first.getCell(1).getStringCellValue() + "|" + first.getCell(3).getStringCellValue() + "|"
                + first.getCell(4).getStringCellValue() + "|" + first.getCell(5).getStringCellValue());
            // The sheet has a header row and four data rows.
            assertEquals(5, workbook.getSheetAt(0).getPhysicalNumberOfRows());
        }
    }

    @Test
    public void toolTurnsTheCostLogOnAndOff() {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("pcs_costtool");
        FormView tool = Host.openForm(parameter);
        // openrecord sets enablerecord in salary parameter 1010, and with it on a regeneration
        // writes three log lines.
        Host.click(tool, "openrecord");
        assertTrue((Boolean) SWCSalaryParameterServiceHelper.getSalaryParam(1010L).get("enablerecord"));
        assertEquals(3, logLines(5681L));
        Host.click(tool, "closerecord");
        assertFalse((Boolean) SWCSalaryParameterServiceHelper.getSalaryParam(1010L).get("enablerecord"));
        // Index 1 is the second message, the one after openrecord's.
        assertEquals("success: 日志开关设置成功。", tool.shown.get(1));
        assertEquals(0, logLines(5681L));
    }

    /** The log lines of the report of the file's regeneration. */
    private int logLines(long salaryFileId) {
        regenerate(salaryFileId);
        // Takes the report with the highest id as the newest; getAsLong throws when there are no
        // reports.
        long recordId = Store.query("pcs_costrecord", null).stream().mapToLong(record -> record.getLong("id")).max().getAsLong();
        // Log lines are linked to their report through processid.
        return Store.query("pcs_costlog", java.util.Collections.singletonList(new QFilter("processid", "=", recordId))).size();
    }
}
