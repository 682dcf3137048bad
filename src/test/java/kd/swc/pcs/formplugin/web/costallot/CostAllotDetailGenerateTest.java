/*
 * Runs cost-detail generation from a task's detail list and from the task list. It waits for the
 * background run, then checks the detail lines, the progress bar and the report records. Both
 * tests rely on taskList and on the data prepared by AllotTestSupport.
 */
package kd.swc.pcs.formplugin.web.costallot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.Background;
import standin.Host;
import standin.Store;

public class CostAllotDetailGenerateTest extends AllotTestSupport {

    /**
     * Task 7002's name is saved with HTML tags to check that the result dialog escapes them.
     * Strategy 1 leads to the changed-setup dialog. Option 2 there asks to confirm two records.
     * After the run, task 7002 has three lines, the bar reads 100, the result button shows, and
     * one report exists.
     */
    @Test
    public void taskDetailListGeneratesAllOfItsTask() {
        DynamicObject task = Store.load("hsas_calpayrolltask", 7002L);
        task.set("name", "<b>October</b>");
        Store.save(task);
        ListView details = AllotTestSupport.openTaskDetails(taskList, 7002L, 9202L);
        Host.invoke(details, "generatecostdetail");
        FormView scheme = Host.current();
        assertEquals("pcs_costallottaskscheme", scheme.getEntityId());
        Host.setValue(scheme, "generatestrategy", "1");
        Host.click(scheme, "btnok");
        FormView changed = Host.current();
        assertEquals("pcs_allotoperationresult", changed.getEntityId());
        // the task's name shows as text
        assertTrue(AllotTestSupport.last(changed).endsWith("（1）&lt;b&gt;October&lt;/b&gt;</span></div>"));
        Host.setValue(changed, "radiogroupfield", "2");
        Host.click(changed, "btnok");
        assertEquals("confirm: 当前操作将处理2条数据，是否确认？", AllotTestSupport.last(scheme));
        Host.answer(scheme, MessageBoxResult.Yes);
        FormView progress = Host.current();
        assertEquals("pcs_costallotdetailprog", progress.getEntityId());
        Background.awaitIdle();
        // All three lines carry the same 500.00 out of 3561.70.
        assertEquals(Arrays.asList("SF001|Sales.Project A|Bonus cost=500.00/3561.70", "SF001|Research.Project B|Bonus cost=500.00/3561.70",
            "SF003|Research.Project B|Bonus cost=500.00/3561.70"), AllotTestSupport.lines(7002L));
        Host.tick(progress, "costallocationprogress");
        ProgressBar bar = progress.getControl("costallocationprogress");
        assertEquals(100, bar.getPercent());
        assertTrue(progress.visible.get("btn_viewresult"));
        assertEquals(1, Store.query("pcs_costrecord", null).size());
    }

    /**
     * Deleting exchange rate 1 makes task 7002's files fail, while task 7001 still gets its four
     * lines and the bar still reaches 100. The report for 7002 reads status 1 with 0 successes and
     * 2 failures, and has one reason per file joined by a newline.
     */
    @Test
    public void aRecordWithoutAnExchangeRateFailsInTheReportAndTheRunEnds() {
        Store.delete("bd_exrate", Collections.singletonList(new QFilter("id", "=", 1L)));
        FormView progress = AllotTestSupport.generateFromTaskList(taskList, 7001L, 7002L);
        Background.awaitIdle();
        Host.tick(progress, "costallocationprogress");
        assertEquals(100, ((ProgressBar) progress.getControl("costallocationprogress")).getPercent());
        assertEquals(4, AllotTestSupport.lines(7001L).size());
        DynamicObject record = Store.query("pcs_costrecord", Collections.singletonList(new QFilter("caltask", "=", 7002L))).get(0);
        assertEquals("1 0 2", record.getString("costtaskstatus") + " " + record.getInt("successcount") + " " + record.getInt("failcount"));
        assertEquals("SF001：没有US dollar到Renminbi的汇率。\nSF003：没有US dollar到Renminbi的汇率。", record.getString("failreason"));
    }
}
