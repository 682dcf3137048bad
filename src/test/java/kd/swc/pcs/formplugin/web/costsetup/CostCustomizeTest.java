/*
 * Drives the customise dialog of cost setup result 5740, which is selected in the list before each
 * test. The tests edit the split rows, confirm, and then check the stored result, its isdefined
 * flag, the list's operation column and the modify history. The validation, permission and
 * show-detail rules are checked through the messages the dialog records and whether it closes. The
 * set helper moves the entry's current row before writing, because the value goes to that row.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

public class CostCustomizeTest {

    /**
     * A fresh list is opened for each test, with result 5740 selected.
     */
    private ListView list;

    @Before
    public void load() {
        CostSetUpSupport.load();
        list = CostSetUpSupport.openList();
        list.selectedIds.add(5740L);
    }

    private FormView customise() {
        // Opens the dialog for the list's selected result.
        Host.invoke(list, "costsetupcustomize");
        return Host.current();
    }

    private static void set(FormView dialog, String field, int row, Object value) {
        ((AbstractFormDataModel) dialog.getModel()).setEntryCurrentRowIndex("entryentity", row);
        Host.setValue(dialog, field, value);
    }

    private static List<String> split(long costSetUpId) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject entry : Store.load("pcs_costsetuprst", costSetUpId).getDynamicObjectCollection("entryentity")) {
            // stripTrailingZeros followed by toPlainString turns 70.00 into "70" and 100.00 into
            // "100" rather than "1E+2".
            rows.add(entry.getString("defcostsetupconstval") + " " + entry.getBigDecimal("percentage").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    @Test
    public void customisingStoresTheRowsMarksTheResultAndWritesHistory() {
        FormView dialog = customise();
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity"));
        // The dialog opens prefilled with the two generated rows, the first with department 562.
        assertEquals(562L, dialog.getModel().getDataEntity().getDynamicObjectCollection("entryentity").get(0).getLong("basedata5601.id"));
        set(dialog, "decimal10002", 0, 70);
        set(dialog, "decimal10002", 1, 20);
        // Adds an empty third row; with department 561 and 10 percent it makes the total 70 + 20 +
        // 10 = 100.
        Host.invoke(dialog, "addentrymyself");
        set(dialog, "basedata5601", 2, 561L);
        set(dialog, "decimal10002", 2, 10);
        Host.click(dialog, "btnok");
        assertTrue(dialog.closed);
        // The third row has no project, so its value ends with a dot and nothing after it.
        assertEquals(Arrays.asList("Sales East team.P001 70", "Sales East team.P002 20", "Sales division. 10"), split(5740L));
        assertTrue(Store.load("pcs_costsetuprst", 5740L).getBoolean("isdefined"));
        // After customising, the grid row lists both operations, separated by a comma.
        assertEquals("costsetupcustomize,costsetupmodify", Host.grid(list).get(0).get("operation"));
        Host.invoke(list, "costsetupmodify");
        List<Map<String, Object>> history = Host.grid((ListView) Host.current());
        // The history is newest first: the customisation, then the generated split it replaced,
        // shown as 60% and 40%.
        assertEquals("自定义", history.get(0).get("costsetupafter"));
        assertEquals("生成成本分摊结构", history.get(1).get("costsetupafter"));
        assertEquals("Sales East team.P001 60%; Sales East team.P002 40%", history.get(1).get("costsetupconstval"));
    }

    @Test
    public void onlyTheEarliestHistoryRowIsTheGeneratedOneOnEveryPage() {
        // Customises twice, 70/30 and then 80/20, so each total is 100.
        for (int value : new int[] {70, 80}) {
            FormView dialog = customise();
            set(dialog, "decimal10002", 0, value);
            set(dialog, "decimal10002", 1, 100 - value);
            Host.click(dialog, "btnok");
        }
        Host.invoke(list, "costsetupmodify");
        List<Object> labels = new ArrayList<>();
        Host.grid((ListView) Host.current()).forEach(row -> labels.add(row.get("costsetupafter")));
        // Both customisations come before the single generated row, which stays last.
        assertEquals(Arrays.asList("自定义", "自定义", "生成成本分摊结构"), labels);
    }

    @Test
    public void deletingAllRowsRestoresTheGeneratedSplit() {
        FormView dialog = customise();
        set(dialog, "decimal10002", 0, 100);
        ((AbstractFormDataModel) dialog.getModel()).setEntryCurrentRowIndex("entryentity", 1);
        // Deletes row 1 and leaves a single row at 100 percent.
        Host.invoke(dialog, "deleteentry");
        Host.click(dialog, "btnok");
        dialog = customise();
        // The second pass deletes the only remaining row, so the entry is empty.
        Host.invoke(dialog, "deleteentry");
        Host.click(dialog, "btnok");
        // With no rows, OK asks before restoring the generated split.
        assertEquals("confirm: 没有分摊行，确认后将恢复生成的成本分摊结构，是否继续？", dialog.shown.get(dialog.shown.size() - 1));
        Host.answer(dialog, MessageBoxResult.Yes);
        // Answering Yes restores the 60/40 split and clears isdefined.
        assertEquals(Arrays.asList("Sales East team.P001 60", "Sales East team.P002 40"), split(5740L));
        assertFalse(Store.load("pcs_costsetuprst", 5740L).getBoolean("isdefined"));
    }

    @Test
    public void rowsMustAddUpBeUniqueAndHaveTheRequiredDimension() {
        FormView dialog = customise();
        set(dialog, "decimal10002", 0, 50);
        // The rows total 50 + 40 = 90, so the sum check fails.
        Host.click(dialog, "btnok");
        set(dialog, "decimal10002", 0, 60);
        set(dialog, "basedata5602", 1, 5611L);
        Host.click(dialog, "btnok");
        set(dialog, "basedata5602", 1, 5612L);
        set(dialog, "basedata5601", 1, null);
        Host.click(dialog, "btnok");
        // Each click adds one message, so the list reads sum, then duplicate, then required
        // dimension.
        assertEquals(Arrays.asList("error: 分摊比例合计须为100%，当前为90%。", "error: 第2行：维度值与其他行重复。",
            "error: 第2行：请填写必录的维度。"), dialog.shown);
        // Any error keeps the dialog open.
        assertFalse(dialog.closed);
    }

    @Test
    public void showDetailClearsAndLocksTheHeadcount() {
        FormView dialog = customise();
        set(dialog, "decimal10007", 1, 3);
        set(dialog, "checkbox10006", 1, true);
        assertNull(dialog.getModel().getEntryEntity("entryentity").get(1).get("decimal10007"));
        // The enabled map is keyed "field#row".
        assertFalse(dialog.enabled.get("decimal10007#1"));
        assertTrue(dialog.enabled.get("decimal10007#0"));
    }

    @Test
    public void customisingNeedsThePermissionInTheTasksOrg() {
        // Grants user 3 a permission item on the result entity in org 200 only.
        Store.load(com.alibaba.fastjson.JSON.parseObject("{\"standin_perm\": [{\"user\": 3, \"entity\": \"pcs_costsetuprst\","
            + " \"permitem\": \"2Y=U/BIWCB+L\", \"org\": 200}]}"));
        // Both users are refused: user 2 has no grant, and user 3's grant is in org 200 rather
        // than the task's org.
        for (long user : new long[] {2L, 3L}) {
            CostSetUpSupport.user(user);
            FormView dialog = customise();
            Host.click(dialog, "btnok");
            assertEquals(Arrays.asList("error: 没有操作权限。"), dialog.shown);
            // Closing inside Host.step lets the next customise open a new dialog.
            Host.step(dialog::close);
        }
        // No confirm succeeded, so the result stays uncustomised.
        assertFalse(Store.load("pcs_costsetuprst", 5740L).getBoolean("isdefined"));
    }

    @Test
    public void aResultWithoutStructureGetsNoColumnsOfTheOneOpenedBefore() {
        // Opens and closes a dialog for 5740 first, so its department column would show up if its
        // entity type were reused.
        Host.step(customise()::close);
        list.selectedIds.set(0, 5743L);
        // Result 5743 has no structure, so its entry type has no department column.
        assertFalse(customise().getModel().getDataEntityType().collectionType("entryentity").getProperties().containsKey("basedata5601"));
    }
}
