package kd.swc.pcs.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

/** The chain of example/cost-end-to-end.json: set-up results, then allotment details, then allotment bills. */
public class CostEndToEndTest {

    /**
     * These are the two calculation tasks the chain runs on, as ids in the data files.
     */
    private static final long SHENZHEN = 2000000000001L;
    private static final long BEIJING = 2000000000002L;

    /** "dimension values=assumed amount" of each detail line of the salary file in the task. */
    private static String lines(long calTaskId, long fileId) {
        StringBuilder lines = new StringBuilder();
        for (DynamicObject detail : Store.query("pcs_allotdetail", Arrays.asList(new QFilter("caltask", "=", calTaskId),
            new QFilter("salaryfile", "=", fileId)))) {
            for (DynamicObject line : detail.getDynamicObjectCollection("pcs_allotdetailentry")) {
                // Each line reads like "Sales.CC-G=4000.00". Lines are joined with ", " in the
                // store's order, which the expectations below rely on.
                lines.append(lines.length() > 0 ? ", " : "").append(detail.getString("costsetupconstval")).append('=')
                    .append(line.getBigDecimal("assuamount"));
            }
        }
        return lines.toString();
    }

    @Test
    public void setUpResultsOfTwoTasksGiveDetailsThatTheBillsSumUp() throws Exception {
        TestRun.start("cost-data.json", "costallocation-data.json", "cost-end-to-end-data.json");

        // cost allocation structures (set-up results) of both tasks
        ListView structures = Host.openList("pcs_costallocation");
        Host.invoke(structures, "generatecostallocation");
        FormView scheme = Host.current();
        Host.setValue(scheme, "caltask", new Long[] {SHENZHEN, BEIJING});
        Host.setValue(scheme, "generatestrategy", "1");
        Host.click(scheme, "btnok");
        // Yes answers the confirmation that follows btnok.
        Host.answer(scheme, MessageBoxResult.Yes);
        // Ticking the progress form runs the generation to its end before the test goes on.
        Host.tick(Host.current(), "costallocationprogress");
        Host.step(Host.current()::close);

        // allotment details of both tasks from those results
        ListView allotTasks = Host.openList("pcs_allottask");
        Host.invoke(allotTasks, "generatecostdetail");
        FormView allotScheme = Host.current();
        Host.setValue(allotScheme, "org", 100L);
        Host.setValue(allotScheme, "caltasks", Arrays.asList(SHENZHEN, BEIJING));
        Host.click(allotScheme, "btnok");
        Host.answer(allotScheme, MessageBoxResult.Yes);
        Host.tick(Host.current(), "costallocationprogress");
        // SF1002: base salary 8000 by the salary file's 50/50, bonus 1000 whole; SF1004: base salary
        // 7000 by the payroll group's cost centre, bonus 1500 by the salary item's setting
        assertEquals("Sales.CC-G=4000.00, Finance.CC-G=4000.00, Finance.CC-C=1000.00", lines(SHENZHEN, 1002L));
        assertEquals("CC-C=7000.00, Finance.CC-C=1500.00", lines(BEIJING, 1004L));

        // SF1003's 3600 of CC-B adjusted to CC-A (the dimension dialog gives "id||display")
        ListView details = Host.openList("pcs_allotdetail");
        details.selectedIds.add(Store.query("pcs_allotdetail", Arrays.asList(new QFilter("salaryfile", "=", 1003L),
            new QFilter("costsetupconstval", "=", "Research.CC-B"))).get(0).getPkValue());
        Host.invoke(details, "donothing_costadjustment");
        FormView adjustment = Host.current();
        Host.invoke(adjustment, "donothing_costedit");
        // Per the comment above, 901 is CC-A, so SF1003's 3600 moves from CC-B to CC-A.
        Host.setValue(Host.current(), "basedata602", 901L);
        Host.invoke(Host.current(), "donothing_confirm");
        Host.invoke(adjustment, "donothing_save");

        // allotment bills over all details, split by cost centre
        ListView bills = Host.openList("pcs_allotbill");
        Host.invoke(bills, "donothing_createallotbill");
        FormView create = Host.current();
        Host.setValue(create, "costadaption", 311L);
        // Choosing adaption 311 fills in split rule 801.
        assertEquals(801L, create.getModel().getDataEntity().getLong("splitbillrule.id"));
        Host.setValue(create, "caltaskaccord", "0");
        Host.click(create, "btnok");
        assertEquals("success: 生成成功。", bills.shown.get(bills.shown.size() - 1));
        Map<String, BigDecimal> totals = new TreeMap<>();
        // The tree map and tree set make the string independent of the store's order.
        for (DynamicObject bill : Store.query("pcs_allotbill", null)) {
            Set<String> entries = new TreeSet<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                entries.add(entry.getString("costsetupconstval") + " " + entry.getBigDecimal("assuamount").toPlainString());
            }
            totals.put(String.join(" + ", entries), bill.getBigDecimal("amountsum"));
        }
        // one bill per cost centre; CC-A: 6000 (SF1001) + 5400 + 3600 adjusted (SF1003), one entry; CC-C:
        // SF1004's 7000 and the bonuses 2000 + 1000 + 1500 of one dimension-value set
        assertEquals("{CC-C 7000.00 + Finance.CC-C 4500.00=11500.00, Finance.CC-G 4000.00 + Sales.CC-G 4000.00=8000.00, "
            + "Research.CC-A 15000.00=15000.00, Research.CC-B 4000.00=4000.00}", totals.toString());
        // After billing, every detail carries status "B".
        assertTrue(Store.query("pcs_allotdetail", Arrays.asList(new QFilter("allotbillstatus", "!=", "B"))).isEmpty());

        // the billed calculation records are allotted no more
        Host.invoke(allotTasks, "generatecostdetail");
        FormView again = Host.current();
        Host.setValue(again, "org", 100L);
        Host.setValue(again, "caltasks", Arrays.asList(SHENZHEN, BEIJING));
        Host.click(again, "btnok");
        // With every record billed, the second run finds no eligible salary file and produces no
        // structure.
        assertTrue(again.shown.get(again.shown.size() - 1).endsWith("无法生成分摊结构，因为所选任务下没有符合条件的档案。"));
    }
}
