package kd.swc.pcs.formplugin.web.costallot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Host;
import standin.Store;

/**
 * The example's allotment data, and opening a task's detail list as the task list does; a test that
 * extends it starts each case on the allotment task list over that data.
 */
public abstract class AllotTestSupport {

    protected ListView taskList;

    @Before
    public void openTaskList() {
        TestRun.start("cost-data.json", "costallot-data.json");
        taskList = Host.openList("pcs_allottask");
    }

    /** The detail list of one payroll task, opened from the allotment task list. */
    static ListView openTaskDetails(ListView taskList, long calTaskId, Long allotTaskId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pcs_allotdetail");
        parameter.getListFilterParameter().setFilter(new QFilter("caltask.id", "=", calTaskId));
        parameter.setCustomParam("calTaskId", calTaskId);
        parameter.setCustomParam("costAllocationPkId", allotTaskId);
        Host.step(() -> Host.openNow(parameter, taskList));
        return (ListView) Host.current();
    }

    static List<DynamicObject> details(long calTaskId) {
        return Store.query("pcs_allotdetail", Arrays.asList(new QFilter("caltask", "=", calTaskId)));
    }

    /** "file|dimension values|cost item=cal amount/assumed amount" per detail line. */
    static List<String> lines(long calTaskId) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject detail : details(calTaskId)) {
            for (DynamicObject line : detail.getDynamicObjectCollection("pcs_allotdetailentry")) {
                lines.add(detail.getString("salaryfile.number") + "|" + detail.getString("costsetupconstval") + "|"
                    + line.getString("costitem.name") + "=" + line.getBigDecimal("calamount") + "/" + line.getBigDecimal("assuamount"));
            }
        }
        return lines;
    }

    static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** What the progress dialog's bar shows: "percent%: text". */
    static String progress(FormView view) {
        kd.bos.form.control.ProgressBar bar = view.getControl("costallocationprogress");
        return bar.getPercent() + "%: " + bar.getText();
    }

    static String last(FormView view) {
        // Gives null when nothing was shown, so an assertion fails on the value instead of
        // throwing.
        return view.shown.isEmpty() ? null : view.shown.get(view.shown.size() - 1);
    }

    /** Generates the details of the payroll tasks from the task list, as the user does; gives the progress dialog. */
    static FormView generateFromTaskList(ListView taskList, Long... calTaskIds) {
        Host.invoke(taskList, "generatecostdetail");
        FormView scheme = Host.current();
        Host.setValue(scheme, "org", 100L);
        Host.setValue(scheme, "caltasks", Arrays.asList((Object[]) calTaskIds));
        Host.click(scheme, "btnok");
        // The operation result dialog appears only for some tasks; option "2" is chosen and
        // confirmed before the scheme's Yes.
        if ("pcs_allotoperationresult".equals(Host.current().getEntityId())) {
            Host.setValue(Host.current(), "radiogroupfield", "2");
            Host.click(Host.current(), "btnok");
        }
        Host.answer(scheme, MessageBoxResult.Yes);
        return Host.current();
    }

    static long allotTaskOf(long calTaskId) {
        // Takes the first allotment task of the payroll task and throws when there is none.
        return Store.query("pcs_allottask", Arrays.asList(new QFilter("caltask", "=", calTaskId))).get(0).getLong("id");
    }
}
