/*
 * Checks terminating a detail generation. Background.hold and release keep the run from finishing
 * while the test acts on it. One test closes the progress view early, reopens it from the float
 * ball through the task id and terminates it. The other marks task 7002 as finished in the app
 * cache, then terminates a run over two tasks.
 */
package kd.swc.pcs.formplugin.web.costallot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import standin.Background;
import standin.Host;
import standin.Store;

public class CostAllotDetailTerminateTest extends AllotTestSupport {

    /**
     * After termination and release, task 7001 has no details and no reports, only the allotment
     * task remains, and the background entry is still listed after the dialog closes.
     */
    @Test
    public void closedEarlyTheRunGoesOnAsAFloatBallThatReopensTheDialogToTerminate() {
        Background.hold();
        FormView progress = AllotTestSupport.generateFromTaskList(taskList, 7001L);
        Host.step(progress::close);
        assertEquals(1, Background.TASKS.size());
        String taskId = new ArrayList<>(Background.TASKS.keySet()).get(0);

        Host.taskClick(taskList, taskId);
        FormView reopened = Host.current();
        assertEquals("pcs_costallotdetailprog", reopened.getEntityId());
        assertEquals(taskId, reopened.getFormShowParameter().getCustomParam("taskId"));
        Host.invoke(reopened, "donothing_giveup");
        assertEquals("已终止生成，本次生成的数据已删除。", ((Label) reopened.getControl("progresscontent")).getText());
        assertTrue(reopened.visible.get("btn_close"));
        assertFalse(reopened.visible.get("btn_termination"));
        assertEquals("ABORTED", Background.task(taskId).status);
        Background.release();
        Background.awaitIdle();

        assertTrue(AllotTestSupport.details(7001L).isEmpty());
        assertEquals(1, Store.query("pcs_allottask", null).size());
        assertTrue(Store.query("pcs_costrecord", null).isEmpty());
        Host.step(reopened::close);
        assertEquals(1, Background.TASKS.size());
    }

    @Test
    public void terminationLeavesAFinishedTaskAndStopsTheOthers() {
        FormView progress = AllotTestSupport.generateFromTaskList(taskList, 7001L);
        Background.awaitIdle();
        Host.step(progress::close);
        Background.hold();
        progress = AllotTestSupport.generateFromTaskList(taskList, 7001L, 7002L);
        // Status 2 in 7002's progress cache entry makes termination keep its three details while
        // 7001's are removed.
        AppCache.get("pcs").get("cache_costallotdetail_key_7002", CostAllocationProgressInfo.class).setStatus(2);
        Host.invoke(progress, "donothing_giveup");
        Background.release();
        Background.awaitIdle();
        assertTrue(AllotTestSupport.details(7001L).isEmpty());
        assertEquals(3, AllotTestSupport.details(7002L).size());
        // a new report takes the highest number left plus one, not the count of reports
        Host.step(progress::close);
        Host.step(AllotTestSupport.generateFromTaskList(taskList, 7001L)::close);
        Background.awaitIdle();
        List<String> numbers = new ArrayList<>();
        Store.query("pcs_costrecord", null).forEach(record -> numbers.add(record.getString("recordnumber")));
        assertEquals(Arrays.asList("FTMX0001", "FTMX0003", "FTMX0004"), numbers);
    }
}
