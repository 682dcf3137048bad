/*
 * Exercises the payroll-to-cost mapping forms at the two mapping levels, payroll org and payroll
 * group, through the Host driver. Each test opens a list or form, sets fields or picks lookups,
 * and checks the model and the messages the view records in its shown list. The expected ids come
 * from the data reloaded before each test: orgs 100, 200 and 300, groups 51 to 53, salary items 61
 * to 65, cost items 91 to 95, and the existing mappings 8101 and 8102. The lookups form a chain:
 * the salary item needs the org and the cost item needs the salary item. Changing an upstream
 * value of a filled form asks first and then clears what depends on it.
 */
package kd.swc.pcs.formplugin.web.costmap;

import static kd.swc.pcs.formplugin.web.TestRun.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Host;
import standin.Store;

/** Payroll-to-cost mappings (data: example/costcfg-types-data.json and example/costmap-data.json). */
public class CostPayrollMapTest {

    @Before
    public void load() throws Exception {
        // Reloads all three data files before every test, so a mapping saved or a permission
        // granted in one test does not carry into the next.
        TestRun.start("cost-data.json", "costcfg-types-data.json", "costmap-data.json");
    }

    private static String lastShown(FormView view) {
        // Returns the newest message the view recorded; it throws if the view has shown nothing
        // yet.
        return view.shown.get(view.shown.size() - 1);
    }

    private static FormView newMapping(ListView list) {
        // The list's "new" operation opens the edit form, which Host then reports as the current
        // view.
        Host.invoke(list, "new");
        return Host.current();
    }

    @Test
    public void newMappingChainsItsLookupsAndSavesIntoTheList() {
        ListView list = Host.openList("pcs_costpayrollcalmap");
        FormView map = newMapping(list);
        // The mapping object is prefilled from the list the form came from: 81 for the org-level
        // list here, and 82 for the group-level list in the group tests.
        assertEquals(81L, map.getModel().getDataEntity().getLong("mapobj.id"));
        // With no org set, the salary item lookup returns nothing and a tip asking for the payroll
        // org is shown instead.
        assertNull(Host.f7(map, "salaryitem"));
        assertEquals("tip: 请先选择“算发薪管理组织”。", lastShown(map));

        Host.setValue(map, "payrollcal", 100L);
        assertTrue(Host.pick(map, "hrorg", 100L));
        // Base pay (61) is mapped for these orgs already; Pay remark (63) is no amount.
        assertEquals(Arrays.asList(62L, 64L, 65L), ids(Host.f7(map, "salaryitem")));
        assertNull(Host.f7(map, "costitem"));
        assertEquals("tip: 请先选择“薪酬项目”。", lastShown(map));
        Host.setValue(map, "salaryitem", 62L);
        // The cost item choices depend on the chosen salary item: 62 offers only 92, while 65
        // offers 91, 94 and 95.
        assertEquals(Arrays.asList(92L), ids(Host.f7(map, "costitem")));
        Host.setValue(map, "salaryitem", 65L);
        assertEquals(Arrays.asList(91L, 94L, 95L), ids(Host.f7(map, "costitem")));
        Host.setValue(map, "costitem", 94L);

        Host.invoke(map, "save");
        assertEquals("list refreshed", lastShown(list));
        // Saving refreshes the list, and the new mapping is appended after the fixture's two rows
        // under the id the save assigned.
        assertEquals(Arrays.asList(8101L, 8102L, map.getModel().getDataEntity().getLong("id")), ids(Host.rows(list)));
    }

    @Test
    public void editingAMappingStillOffersItsOwnSalaryItem() {
        FormView map = TestRun.open("pcs_costpayrollcalmap", 8101L);
        assertEquals("算发薪管理组织层映射 - Base pay", map.getFormShowParameter().getCaption());
        // Item 61 is withheld from new mappings because it is already mapped, but a mapping being
        // edited still offers its own item.
        assertTrue(ids(Host.f7(map, "salaryitem")).contains(61L));
    }

    @Test
    public void changingTheOrgOfAFilledMappingAsksFirst() {
        FormView map = newMapping(Host.openList("pcs_costpayrollcalmap"));
        Host.setValue(map, "payrollcal", 100L);
        Host.setValue(map, "salaryitem", 62L);

        Host.setValue(map, "payrollcal", 200L);
        // The confirmation is shown before the change is applied, so the model still holds org 100
        // until it is answered.
        assertEquals("confirm: 修改“算发薪管理组织”将清空“薪酬项目”，是否继续？", lastShown(map));
        assertEquals(100L, map.getModel().getDataEntity().getLong("payrollcal.id"));
        // Answering No drops the pending org and keeps the salary item as it was.
        Host.answer(map, MessageBoxResult.No);
        assertEquals(100L, map.getModel().getDataEntity().getLong("payrollcal.id"));
        assertEquals(62L, map.getModel().getDataEntity().getLong("salaryitem.id"));

        Host.setValue(map, "payrollcal", 200L);
        Host.answer(map, MessageBoxResult.Yes);
        assertEquals(200L, map.getModel().getDataEntity().getLong("payrollcal.id"));
        assertNull(map.getModel().getValue("salaryitem"));
    }

    @Test
    public void groupPickedInItsLookupAsksOnceAndClearingTheOrgClearsTheChain() {
        FormView map = newMapping(Host.openList("pcs_costpayrollgroupmap"));
        assertEquals(82L, map.getModel().getDataEntity().getLong("mapobj.id"));
        Host.setValue(map, "payrollcal", 100L);
        assertTrue(Host.pick(map, "source", 51L));
        // Group 53 cannot be picked under org 100, so pick returns false and the source stays 51.
        assertFalse(Host.pick(map, "source", 53L));
        // Of the group's country (China) or global; Base pay (61) is mapped for the group already.
        assertEquals(Arrays.asList(62L, 65L), ids(Host.f7(map, "salaryitem")));
        Host.setValue(map, "salaryitem", 62L);
        Host.setValue(map, "costitem", 92L);

        // Picking another group in a filled form is not applied at once; group 51 stays until the
        // confirmation is answered.
        Host.pick(map, "source", 52L);
        assertEquals(51L, map.getModel().getDataEntity().getLong("source.id"));
        Host.answer(map, MessageBoxResult.Yes);
        assertEquals(52L, map.getModel().getDataEntity().getLong("source.id"));
        assertNull(map.getModel().getValue("salaryitem"));
        assertNull(map.getModel().getValue("costitem"));

        Host.setValue(map, "payrollcal", 200L);
        // Counts the org-change confirmations across the view's whole message history; exactly one
        // is expected.
        assertEquals(1, map.shown.stream().filter(s -> s.startsWith("confirm: 修改“算发薪")).count());
        Host.setValue(map, "payrollcal", null);
        assertNull(map.getModel().getValue("source"));
    }

    @Test
    public void groupMappingRefusesToTakeEffectBeforeTheGroup() {
        FormView map = newMapping(Host.openList("pcs_costpayrollgroupmap"));
        Host.setValue(map, "payrollcal", 100L);
        Host.pick(map, "source", 51L);
        // A date before the group's earliest effective date fails the save with a tip.
        Host.setValue(map, "bsed", "2023-12-31");
        // invoke returns the operation results, and the first result carries the success flag.
        assertFalse(Host.invoke(map, "save")[0].isSuccess());
        assertEquals("tip: 生效日期应晚于或等于薪资核算组的最早生效日期。", lastShown(map));
        Host.setValue(map, "bsed", "2024-01-01");
        // the generation matches on the group and the salary item and reads the cost item: each is required
        assertFalse(Host.invoke(map, "save")[0].isSuccess());
        Host.setValue(map, "salaryitem", 62L);
        Host.setValue(map, "costitem", 92L);
        assertTrue(Host.invoke(map, "save")[0].isSuccess());
    }

    @Test
    public void listsShowTheHistoryCaptionAndRestrictTheirFilterF7s() {
        ListShowParameter history = new ListShowParameter();
        history.setBillFormId("pcs_costpayrollgroupmap");
        // The "showhisversion" option switches the list to its history caption.
        history.setCustomParam("option", "showhisversion");
        Host.openForm(history);
        assertEquals("薪资核算组层映射历史版本", history.getCaption());

        ListView list = Host.openList("pcs_costpayrollcalmap");
        assertEquals("算发薪管理组织层映射", list.getFormShowParameter().getCaption());
        // West payroll org (300) is not permitted; Pay remark (63) is no amount; West labour cost is of org 300.
        assertEquals(Arrays.asList(100L, 200L), ids(Host.filterF7(list, "payrollcal.id")));
        assertEquals(Arrays.asList(61L, 62L, 64L, 65L), ids(Host.filterF7(list, "salaryitem.id")));
        assertEquals(Arrays.asList(91L, 92L, 93L, 94L), ids(Host.filterF7(list, "costitem.id")));
        // Grants user 3 a permission item on this mapping entity with org 0; once user 3 is the
        // current user, org 300 is offered in the filter as well.
        Store.load(JSON.parseObject("{\"standin_perm\": [{\"user\": 3, \"entity\": \"pcs_costpayrollcalmap\", \"permitem\": \"47150e89000000ac\", \"org\": 0}]}"));
        kd.bos.context.RequestContext.get().setCurrUserId(3L);
        assertEquals(Arrays.asList(100L, 200L, 300L), ids(Host.filterF7(list, "payrollcal.id")));
    }
}
