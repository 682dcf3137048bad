package kd.swc.pcs.formplugin.web;

import java.nio.file.Paths;

import kd.bos.context.RequestContext;
import standin.Host;
import standin.Store;

/** A run of the stand-in host as the tests start it: the store filled from example data files, user 1 in org 100. */
public final class TestRun {

    private TestRun() {
    }

    public static void start(String... exampleDataFiles) {
        Host.reset();
        for (String file : exampleDataFiles) {
            Store.load(Paths.get("example", file));
        }
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }
}
