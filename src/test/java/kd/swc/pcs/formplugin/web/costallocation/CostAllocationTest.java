/*
 * Exercises the cost-allocation list end to end over the example data. Before each case,
 * TestRun.start resets the host, loads cost-data.json and costallocation-data.json, and sets user
 * 1 in org 100; the pcs_costallocation list is then opened. A case drives dialogs through Host by
 * invoking operations, setting values, clicking and answering prompts. Generation runs on
 * Background, and the case then checks the rows Store holds and the messages each view has shown.
 * Background.hold keeps a started generation from running so the case can look at the state in
 * between. Every case that holds later releases and calls awaitIdle before it ends.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import static kd.swc.pcs.formplugin.web.TestRun.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Background;
import standin.Host;
import standin.Store;

public class CostAllocationTest {

    /**
     * Payroll task ids from the example data, used as caltask values and as keys of the map the
     * scheme dialog returns; CONTRACTORS is the task the scheme dialog drops because its payroll
     * group has no cost dimension scheme.
     */
    private static final long SHENZHEN = 2000000000001L;
    private static final long BEIJING = 2000000000002L;
    private static final long CONTRACTORS = 2000000000003L;

    /**
     * A fresh list for each case; its operations start most flows, and its own shown messages
     * carry permission and missing-data errors.
     */
    private ListView list;

    @Before
    public void openList() throws Exception {
        TestRun.start("cost-data.json", "costallocation-data.json");
        list = Host.openList("pcs_costallocation");
    }

    /**
     * Messages are recorded as "kind: text", for example "error: ..." or "confirm: ..."; a view
     * that has shown nothing makes get(-1) throw IndexOutOfBoundsException.
     */
    private static String last(FormView view) {
        return view.shown.get(view.shown.size() - 1);
    }

    /**
     * With no filters the list passed is empty, and the tests use that form, such as
     * rows("pcs_costallocation"), to read all rows of an entity.
     */
    private static List<DynamicObject> rows(String entity, QFilter... filters) {
        return Store.query(entity, Arrays.asList(filters));
    }

    /** Chooses the tasks and strategy in the scheme dialog and confirms; the progress dialog is current. */
    private FormView generate(String strategy, Long... calTaskIds) {
        // Starts from the list each time, so the scheme dialog is the current view afterwards.
        Host.invoke(list, "generatecostallocation");
        FormView scheme = Host.current();
        Host.setValue(scheme, "caltask", calTaskIds);
        Host.setValue(scheme, "generatestrategy", strategy);
        Host.click(scheme, "btnok");
        // btnok only raises the "process N rows" confirmation, so this Yes is what starts the
        // generation; the progress dialog then becomes current.
        Host.answer(scheme, MessageBoxResult.Yes);
        return Host.current();
    }

    /** file item -> "value display percent" of each result row */
    private static String split(long calTaskId, long fileId, long itemId) {
        // Exactly one result row is expected per task, file and salary item, and each of its
        // entries gives one dimension value with its percentage; for example, SHENZHEN, 1001 and
        // 801 give "Research.CC-A 60.00, Research.CC-B 40.00".
        List<DynamicObject> found = rows("pcs_costsetuprst", new QFilter("caltask", "=", calTaskId),
            new QFilter("salaryfile", "=", fileId), new QFilter("salaryitem", "=", itemId));
        assertEquals(1, found.size());
        List<String> parts = new ArrayList<>();
        found.get(0).getDynamicObjectCollection("entryentity").forEach(
            e -> parts.add(e.getString("aotucostsetupconstval") + " " + e.getBigDecimal("percentage")));
        return String.join(", ", parts);
    }

    @Test
    public void aGrantOnAllOrgsOffersEveryPayrollGroup() {
        // User 1 is offered payroll groups 821 and 822 only.
        assertEquals(Arrays.asList(821L, 822L), ids(Host.filterF7(list, "caltask.payrollgroup.id")));
        // Adds a permission row for user 3 on this entity with org 0; after switching to user 3,
        // group 823 is offered as well.
        Store.load(JSON.parseObject("{\"standin_perm\": [{\"user\": 3, \"entity\": \"pcs_costallocation\", \"permitem\": \"47150e89000000ac\", \"org\": 0}]}"));
        RequestContext.get().setCurrUserId(3L);
        assertEquals(Arrays.asList(821L, 822L, 823L), ids(Host.filterF7(list, "caltask.payrollgroup.id")));
    }

    @Test
    public void schemeDialogFiltersTasksAndFilesAndConfirmsTheCount() {
        RequestContext.get().setCurrUserId(2L);
        Host.invoke(list, "generatecostallocation");
        // User 2 lacks the operation's permission, so the list shows the error and the next steps
        // switch back to user 1.
        assertEquals("error: 没有操作权限。", last(list));
        RequestContext.get().setCurrUserId(1L);

        Host.invoke(list, "generatecostallocation");
        FormView scheme = Host.current();
        assertEquals("pcs_costgeneratescheme", scheme.getEntityId());
        // the not yet calculated December task is not offered
        assertEquals(Arrays.asList(SHENZHEN, BEIJING, CONTRACTORS), ids(Host.f7(scheme, "caltask")));
        Host.setValue(scheme, "caltask", new Long[] {SHENZHEN, BEIJING, CONTRACTORS});
        // Choosing all three tasks reports CONTRACTORS by name and keeps only SHENZHEN and
        // BEIJING, as the size of 2 on the next line checks.
        assertEquals("error: 核算任务 2026-11 Contractors payroll：无法生成分摊明细，因为所属薪资核算组没有对应的人力成本维度方案。", last(scheme));
        assertEquals(2, scheme.getModel().getDataEntity().getDynamicObjectCollection("caltask").size());
        // The file F7 offers files of the two remaining tasks only.
        assertEquals(Arrays.asList(1001L, 1002L, 1003L, 1004L), ids(Host.f7(scheme, "salaryfile")));

        Host.click(scheme, "btnok");
        // The strategy is checked first; with none chosen, btnok stops at this tip.
        assertEquals("tip: 请选择“生成策略”。", last(scheme));
        Host.setValue(scheme, "generatestrategy", "1");
        Host.setValue(scheme, "salaryfile", new Long[] {1001L, 1002L, 1004L});
        Host.click(scheme, "btnok");
        // The count is the number of files chosen: 1001, 1002 and 1004 give 3.
        assertEquals("confirm: 当前操作将处理3条数据，是否确认？", last(scheme));
        // Held here so the value returned to the parent and the progress dialog can be checked
        // before the generation runs.
        Background.hold();
        Host.answer(scheme, MessageBoxResult.Yes);
        Map<?, ?> returned = (Map<?, ?>) scheme.returnedToParent;
        assertEquals("1", returned.get("generatesStrategy"));
        // calTaskFileRlsMap groups the chosen files by task: SHENZHEN keeps 1001 and 1002, while
        // 1004 belongs to BEIJING.
        assertEquals(Arrays.asList(1001L, 1002L), ((Map<?, ?>) returned.get("calTaskFileRlsMap")).get(SHENZHEN));
        assertEquals("pcs_costallocationprog", Host.current().getEntityId());
        // Lets the held work finish inside this case rather than run on into the next one.
        Background.release();
        Background.awaitIdle();
    }

    @Test
    public void generationSplitsEachFileAndItemAsTheSettingsGive() {
        // Strategy "1" over both tasks; awaitIdle makes every result below final before it is
        // read.
        FormView progress = generate("1", SHENZHEN, BEIJING);
        Background.awaitIdle();
        // position 60/40 on cost centres, department 12 fills the department
        assertEquals("Research.CC-A 60.00, Research.CC-B 40.00", split(SHENZHEN, 1001L, 801L));
        // the salary item's priority entries win over everything for the bonus
        assertEquals("Finance.CC-C 100.00", split(SHENZHEN, 1001L, 802L));
        // the file's own setting splits the department; the disabled position setting is ignored;
        // the department's fallback entries fill the cost centre
        assertEquals("Sales.CC-G 50.00, Finance.CC-G 50.00", split(SHENZHEN, 1002L, 801L));
        // the Lab (14) has no setting: its superior department's applies
        assertEquals("Research.CC-A 60.00, Research.CC-B 40.00", split(SHENZHEN, 1003L, 801L));
        // only the payroll group's setting applies
        assertEquals("CC-C 100.00", split(BEIJING, 1004L, 801L));
        // the meal allowance takes no part in cost allocation
        assertTrue(rows("pcs_costsetuprst", new QFilter("salaryitem", "=", 803L)).isEmpty());

        // Each allocation row ends with status "1" and adapter 311; a failed run leaves the same
        // status, as aGenerationThatFailsEndsAndMayRunAgain shows.
        for (DynamicObject allocation : rows("pcs_costallocation")) {
            assertEquals("1", allocation.getString("costtaskstatus"));
            assertEquals(311L, allocation.getLong("costadapter.id"));
        }
        DynamicObject record = rows("pcs_costrecord", new QFilter("caltask", "=", SHENZHEN)).get(0);
        // SHENZHEN's three files 1001, 1002 and 1003 all count as successes, and the log rows are
        // linked to the record through its id as processid.
        assertEquals(3, record.getInt("successcount"));
        assertEquals("1", record.getString("costtaskstatus"));
        assertEquals(5, rows("pcs_costlog", new QFilter("processid", "=", record.getLong("id"))).size());

        // One tick makes the progress dialog read the finished state, so the bar reaches 100 and
        // the view-result button is shown.
        Host.tick(progress, "costallocationprogress");
        assertEquals(100, ((ProgressBar) progress.getControl("costallocationprogress")).getPercent());
        assertTrue(progress.visible.get("btn_viewresult"));
        Host.invoke(progress, "viewresult");
        ListView setUp = (ListView) Host.current();
        assertEquals("pcs_costsetuprst", setUp.getEntityId());
        assertEquals(2, Host.rows(setUp).size());
    }

    @Test
    public void strategyThreeKeepsTheFilesThatHaveResults() {
        // BEIJING is generated first, so its file already has a result when strategy "3" is chosen
        // below.
        generate("1", BEIJING);
        Background.awaitIdle();
        Host.invoke(list, "generatecostallocation");
        FormView scheme = Host.current();
        Host.setValue(scheme, "caltask", new Long[] {SHENZHEN, BEIJING});
        Host.setValue(scheme, "generatestrategy", "3");
        Host.click(scheme, "btnok");
        // contains is used because the confirmation comes after this error; BEIJING has no
        // eligible file left, while SHENZHEN's 3 files, not yet generated, still make up the
        // count.
        assertTrue(scheme.shown.contains("error: 核算任务 2026-11 Beijing payroll：无法生成分摊结构，因为所选任务下没有符合条件的档案。"));
        assertEquals("confirm: 当前操作将处理3条数据，是否确认？", last(scheme));
    }

    @Test
    public void schemeRefusesTasksWithoutCostItemsOrStillGenerating() {
        // The held generation keeps SHENZHEN in the generating state for the second scheme below.
        Background.hold();
        generate("1", SHENZHEN);
        Host.invoke(list, "generatecostallocation");
        FormView scheme = Host.current();
        Host.setValue(scheme, "caltask", new Long[] {SHENZHEN});
        Host.setValue(scheme, "generatestrategy", "1");
        Host.click(scheme, "btnok");
        assertEquals("error: 核算任务 2026-11 Shenzhen payroll：正在计算中，无法生成分摊结构。", last(scheme));
        Background.release();
        Background.awaitIdle();

        // Rule 852 is set on BEIJING so the same open scheme dialog now refuses BEIJING for having
        // no cost-allocation items.
        DynamicObject task = Store.load("hsas_calpayrolltask", BEIJING);
        task.set("calrule", 852L);
        Store.save(task);
        Host.setValue(scheme, "caltask", new Long[] {BEIJING});
        Host.click(scheme, "btnok");
        assertEquals("error: 核算任务 2026-11 Beijing payroll：无法生成分摊结构，因为计算规则中无参与成本分摊的薪酬项目。", last(scheme));
    }

    @Test
    public void aGenerationThatFailsEndsAndMayRunAgain() {
        // Without coststru on adapter 311, each of SHENZHEN's 3 files fails.
        DynamicObject adapter = Store.load("lcs_costadaption", 311L);
        adapter.set("coststru", null);
        Store.save(adapter);
        generate("1", SHENZHEN);
        Background.awaitIdle();
        assertEquals("1", rows("pcs_costallocation").get(0).getString("costtaskstatus"));
        DynamicObject record = rows("pcs_costrecord").get(0);
        assertEquals("1", record.getString("costtaskstatus"));
        assertEquals(3, record.getInt("failcount"));
        // A second generation of the same task still reaches the progress dialog, so a failed run
        // does not block a rerun.
        assertEquals("pcs_costallocationprog", generate("1", SHENZHEN).getEntityId());
        Background.awaitIdle();
    }

    @Test
    public void terminatingRemovesTheRunAndAbortsTheTask() {
        Background.hold();
        FormView progress = generate("1", SHENZHEN);
        // Closing the progress dialog while held leaves the generation as a background task that
        // the list can reopen.
        Host.step(progress::close);
        // Only one task has been started, so the first key is its id.
        String taskId = new ArrayList<>(Background.TASKS.keySet()).get(0);
        Host.taskClick(list, taskId);
        FormView reopened = Host.current();
        assertEquals(taskId, reopened.getFormShowParameter().getCustomParam("taskId"));
        // Giving up before release means the held work never writes its results; the checks below
        // find no allocation, record or result rows.
        Host.invoke(reopened, "donothing_giveup");
        Background.release();
        Background.awaitIdle();

        assertEquals("ABORTED", Background.task(taskId).status);
        assertTrue(reopened.visible.get("btn_close"));
        assertTrue(rows("pcs_costallocation").isEmpty());
        assertTrue(rows("pcs_costrecord").isEmpty());
        assertTrue(rows("pcs_costsetuprst").isEmpty());
    }

    @Test
    public void theFloatBallFollowsTheGenerationAndReopensTheDialog() {
        Background.hold();
        FormView progress = generate("1", BEIJING);
        Host.step(progress::close);
        // Closing the dialog registers exactly one background task for the generation.
        assertEquals(1, Background.TASKS.size());
        Background.release();
        Background.awaitIdle();
        Background.TaskRecord task = Background.TASKS.values().iterator().next();
        assertEquals("COMPLETED", task.status);
        // The last feedback entry is the completion text, prefixed with its percent.
        assertEquals("100% 生成成本分摊结构已完成", task.feedback.get(task.feedback.size() - 1));

        Host.taskClick(list, task.taskId);
        FormView reopened = Host.current();
        assertEquals("pcs_costallocationprog", reopened.getEntityId());
        // Reopened after completion, the dialog offers the view-record button, which opens the one
        // record of BEIJING.
        assertTrue(reopened.visible.get("btn_viewrecord"));
        Host.invoke(reopened, "viewrecord");
        ListView records = (ListView) Host.current();
        assertEquals("pcs_costrecord", records.getEntityId());
        assertEquals(1, Host.rows(records).size());
    }

    @Test
    public void theFloatBallCompletesOnlyOnceAllIsDone() throws InterruptedException {
        FormView progress = generate("1", BEIJING);
        Background.awaitIdle();
        // Puts an incomplete progress in the cache after the generation has finished, so the task
        // opened by closing the dialog below first reports 99% and does not complete yet.
        CostProgressCommonHelper.putProgress("cache_costallocation_key_%s", BEIJING, 200, 199, 0, 1);
        Host.step(progress::close);
        Background.TaskRecord task = Background.TASKS.values().iterator().next();
        // Waits until the task has recorded its first feedback, at most 500 × 10 ms, about five
        // seconds; without this, the completing put could come first and the 99% entry might never
        // be recorded.
        for (int i = 0; i < 500 && task.feedback.isEmpty(); i++) {
            Thread.sleep(10L);
        }
        // The second put shows the work as complete, which lets the task finish with the 100%
        // message.
        CostProgressCommonHelper.putProgress("cache_costallocation_key_%s", BEIJING, 200, 200, 0, 2);
        Background.awaitIdle();
        assertEquals("99% 生成成本分摊结构进度为：99%", task.feedback.get(0));
        assertEquals("100% 生成成本分摊结构已完成", task.feedback.get(task.feedback.size() - 1));
    }

    @Test
    public void theChainExplainsAGeneratedResultWithItsSplit() {
        generate("1", SHENZHEN);
        Background.awaitIdle();
        // The caltask_name link of the first allocation row opens its setup-result list.
        Host.hyperlink(list, "caltask_name", ids(Host.rows(list)).get(0), null);
        ListView setUp = (ListView) Host.current();
        setUp.selectedIds.add(rows("pcs_costsetuprst", new QFilter("salaryfile", "=", 1001L),
            new QFilter("salaryitem", "=", 801L)).get(0).getLong("id"));
        Host.invoke(setUp, "donothing_calculatechain");
        List<String> split = new ArrayList<>();
        Host.current().getModel().getEntryEntity("calresultentity").forEach(
            row -> split.add(row.get("601") + "." + row.get("602") + " " + row.get("10002")));
        assertEquals(Arrays.asList("Research.CC-A 60.00", "Research.CC-B 40.00"), split);
        // the settings' values (kept as ids) show as their dimensions show them
        List<String> settings = new ArrayList<>();
        Host.current().getModel().getEntryEntity("entryentity").forEach(row -> settings.add(row.get("601") + "." + row.get("602")));
        // Each setting row shows only the dimensions it sets, so an unset one reads null.
        assertEquals(Arrays.asList("Research.null", "null.CC-G", "null.CC-A", "null.CC-B"), settings);
    }

    @Test
    public void listLinksOpenTheResultsOrTheTask() {
        generate("1", BEIJING);
        Background.awaitIdle();
        long allocationId = ids(Host.rows(list)).get(0);
        Host.hyperlink(list, "caltask_name", allocationId, null);
        FormView setUp = Host.current();
        assertEquals(BEIJING, (long) setUp.getFormShowParameter().getCustomParam("calTaskId"));
        // hrOrgId comes from the org that TestRun.start sets, 100.
        assertEquals(100L, (long) setUp.getFormShowParameter().getCustomParam("hrOrgId"));

        // Deleting the payroll task makes the viewdetail link report that the data no longer
        // exists.
        Store.delete("hsas_calpayrolltask", Collections.singletonList(new QFilter("id", "=", BEIJING)));
        Host.hyperlink(list, "viewdetail", allocationId, null);
        assertEquals("error: 数据已不存在。", last(list));
    }

    @Test
    public void reportShowsItsTimeAndOnlyItsCreatorDownloadsTheLog() {
        generate("1", SHENZHEN, BEIJING);
        Background.awaitIdle();
        Host.invoke(list, "generatecostrecord");
        ListView records = (ListView) Host.current();
        // One record per generated task, so two rows.
        assertEquals(2, Host.rows(records).size());
        long recordId = rows("pcs_costrecord", new QFilter("caltask", "=", BEIJING)).get(0).getLong("id");

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pcs_costrecord");
        // recordids is passed as a JSON array of ids and narrows the list to those records.
        parameter.setCustomParam("recordids", JSON.toJSONString(Collections.singletonList(recordId)));
        ListView preselected = (ListView) Host.openForm(parameter);
        assertEquals(Collections.singletonList(recordId), ids(Host.rows(preselected)));
        // usetime is shown as a duration text ending in the seconds unit.
        assertTrue(Host.rows(preselected).get(0).getString("usetime").endsWith("秒"));
        Host.hyperlink(preselected, "recordnumber", recordId, null);
        FormView report = Host.current();
        // The report's caption and the downloaded file name both carry the record number FTJG0001.
        assertEquals("分摊结构计算报告 - FTJG0001", report.getFormShowParameter().getCaption());
        Host.invoke(report, "downloadfile");
        assertTrue(last(report).startsWith("download: ") && last(report).endsWith("FTJG0001.xlsx"));

        // Only the record's creator may download the log; user 2 gets the no-permission message.
        RequestContext.get().setCurrUserId(2L);
        Host.invoke(report, "downloadfile");
        assertEquals("message: No permission!", last(report));
    }
}
