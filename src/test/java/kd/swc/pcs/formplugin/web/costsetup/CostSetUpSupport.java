package kd.swc.pcs.formplugin.web.costsetup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

/** The example's set-up results of task 202611000001, loaded afresh, and its list opened. */
final class CostSetUpSupport {

    static final long TASK = 202611000001L;
    static final long ALLOCATION = 202611000002L;

    private CostSetUpSupport() {
    }

    static void load() {
        Host.reset();
        for (String file : new String[] {"example/cost-data.json", "example/costsetup-data.json"}) {
            try {
                Store.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        user(1L);
        RequestContext.get().setOrgId(100L);
    }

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

    /** A cell of a list row as Host.cells gives it ("key=value"), by its column key. */
    static String cell(java.util.List<Object> cells, String key) {
        for (Object cell : cells) {
            if (cell.toString().startsWith(key + "=")) {
                return cell.toString().substring(key.length() + 1);
            }
        }
        return null;
    }
}
