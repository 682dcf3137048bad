package kd.swc.pcs.formplugin.web;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** A run of the stand-in host as the tests start it: the store filled from example data files, user 1 in org 100. */
public final class TestRun {

    private TestRun() {
    }

    public static void start(String... exampleDataFiles) {
        // Resetting first keeps one case's records and open dialogs out of the next; the example
        // files then load in the order given.
        Host.reset();
        for (String file : exampleDataFiles) {
            Store.load(Paths.get("example", file));
        }
        // Every case starts as user 1 in org 100; cases that check a refusal switch the user
        // themselves afterwards.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }

    /** Opens the form on the stored record of the primary key. */
    public static FormView open(String formId, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return Host.openForm(parameter);
    }

    /** The ids of the rows, in their order. */
    public static List<Long> ids(List<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>();
        // The row order is kept, so callers can compare against an ordered list.
        rows.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}
