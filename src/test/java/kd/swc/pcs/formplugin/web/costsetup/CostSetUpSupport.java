/*
 * Gives each test a fresh run and lets it act as different users. The cost data file and the
 * set-up data file are loaded again before each test. The current user is changed on the current
 * RequestContext. Every opening of the list passes the same task id, HR org 100 and allocation id
 * as custom parameters, so two openings by different users target the same set-up result.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Host;
import standin.Store;

/** The example's set-up results of task 202611000001, loaded afresh, and its list opened. */
final class CostSetUpSupport {

    static final long TASK = 202611000001L;
    static final long ALLOCATION = 202611000002L;

    private CostSetUpSupport() {
    }

    static void load() {
        TestRun.start("cost-data.json", "costsetup-data.json");
    }

    /** Changes a field of a stored row. */
    static DynamicObject update(String entity, long id, String field, Object value) {
        DynamicObject row = Store.load(entity, id);
        row.set(field, value);
        Store.save(row);
        return row;
    }

    /**
     * Later openings and closes run as this user until it is changed again.
     */
    static void user(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pcs_costsetuprst");
        parameter.setCustomParam("calTaskId", TASK);
        parameter.setCustomParam("hrOrgId", 100L);
        parameter.setCustomParam("costAllocationPkId", ALLOCATION);
        return (ListView) Host.openForm(parameter);
    }
}
