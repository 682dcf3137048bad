/*
 * Generates cost details from the calculation task list for the tasks chosen in the scheme dialog
 * under org 100. chooseTasks opens that dialog and checks that tasks 7001 and 7002 are offered. It
 * then picks the given tasks, confirms, and returns the scheme view, which later confirm messages
 * are read from. Each test then follows the changed-setup dialog, a refusal, or the progress view.
 */
package kd.swc.pcs.formplugin.web.costallot;

import static kd.swc.pcs.formplugin.web.TestRun.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.Background;
import standin.Host;
import standin.Store;

public class CostAllotTaskGenerateTest extends AllotTestSupport {

    private FormView chooseTasks(Long... calTaskIds) {
        Host.invoke(taskList, "generatecostdetail");
        FormView scheme = Host.current();
        Host.setValue(scheme, "org", 100L);
        assertEquals(Arrays.asList(7001L, 7002L), ids(Host.f7(scheme, "caltasks")));
        Host.setValue(scheme, "caltasks", Arrays.asList((Object[]) calTaskIds));
        Host.click(scheme, "btnok");
        return scheme;
    }

    /**
     * Only "2026-11 South bonus" is listed as changed. Option 2 generates all four records, giving
     * 7001's four lines, two allotment tasks and two reports.
     */
    @Test
    public void generatesDetailsAndReportsForTheChosenTasks() {
        FormView scheme = chooseTasks(7001L, 7002L);
        FormView changed = Host.current();
        assertEquals(Collections.singletonList("2026-11 South bonus"), changed.getFormShowParameter().getCustomParam("costcaltask"));
        Host.setValue(changed, "radiogroupfield", "2");
        Host.click(changed, "btnok");
        assertEquals("confirm: 当前操作将处理4条数据，是否确认？", AllotTestSupport.last(scheme));
        Host.answer(scheme, MessageBoxResult.Yes);
        FormView progress = Host.current();
        Host.tick(progress, "costallocationprogress");
        assertEquals("100%: 生成成本分摊明细：4/4，100%", AllotTestSupport.progress(progress));
        assertEquals(Arrays.asList("SF001|Sales.Project A|Salary cost=6000.00/6000.00", "SF001|Sales.Project A|Bonus cost=2000.00/2000.00",
            "SF001|Research.Project B|Salary cost=4000.00/4000.00", "SF002|Research.Project B|Salary cost=8000.00/8000.00"),
            AllotTestSupport.lines(7001L));
        assertEquals(2, Store.query("pcs_allottask", null).size());

        Host.invoke(progress, "viewrecord");
        ListView reports = (ListView) Host.current();
        assertEquals("pcs_costrecord", reports.getBillFormId());
        assertEquals(2, Host.rows(reports).size());
    }

    /**
     * With allocation structures 9701 and 9702 loaded, option 1 opens the structure list showing
     * only 9702, the one for task 7002, and generates no details.
     */
    @Test
    public void changedSetUpCanSendTheUserToTheStructures() {
        Store.load(JSON.parseObject("{\"pcs_costallocation\": [{\"id\": 9701, \"caltask\": 7001}, {\"id\": 9702, \"caltask\": 7002}]}"));
        chooseTasks(7001L, 7002L);
        FormView changed = Host.current();
        Host.setValue(changed, "radiogroupfield", "1");
        Host.click(changed, "btnok");
        ListView structures = (ListView) Host.current();
        assertEquals("pcs_costallocation", structures.getBillFormId());
        assertEquals(Collections.singletonList(9702L), ids(Host.rows(structures)));
        assertTrue(Store.query("pcs_allotdetail", null).isEmpty());
    }

    /**
     * Without 7002's set-up results, choosing it ends in an error on the scheme view. With every
     * standin_param row deleted, the task list shows the cost-switch error and opens no dialog.
     */
    @Test
    public void refusedWhenCostIsOffOrTheTaskHasNoSetUp() {
        Store.delete("pcs_costsetuprst", Collections.singletonList(new QFilter("caltask", "=", 7002L)));
        FormView scheme = chooseTasks(7002L);
        assertEquals("error: 核算任务 2026-11 South bonus：未生成分摊结构，不能生成分摊明细。", AllotTestSupport.last(scheme));
        Host.step(scheme::close);

        Store.delete("standin_param", null);
        Host.invoke(taskList, "generatecostdetail");
        assertEquals("error: 成本开关未开启。", AllotTestSupport.last(taskList));
        assertEquals(taskList, Host.current());
        Background.awaitIdle();
    }
}
