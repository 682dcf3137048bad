/*
 * Drives the cost-setting editor of pcs_costitemcfg, where a stored setting (9101) is the root of
 * a tree whose children are its quality groups (9102, 9103). Each test starts on the root; the
 * helpers add a group through the left add dialog, give the record the cost row a save needs, and
 * read the newest shown message of a kind. The editor reports its tree as text: the root name,
 * then the children in brackets, with * on the node whose record is loaded. Tree assertions
 * therefore check both the shape of the tree and which node is open.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static kd.swc.pcs.formplugin.web.TestRun.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Host;
import standin.Store;

public class CostItemCfgQualityTest {

    private FormView view;

    @Before
    public void openSetting() throws Exception {
        TestRun.start("cost-data.json", "quality-data.json");
        view = open(9101L);
    }

    private static FormView open(Object pk) {
        return TestRun.open("pcs_costitemcfg", pk);
    }

    /**
     * Each match overwrites the previous one, so the result is the last message with the prefix,
     * or null if none matches: for tip: a, tree: x, tip: b and prefix tip: it returns tip: b.
     */
    private static String last(FormView view, String prefix) {
        String found = null;
        for (String shown : view.shown) {
            found = shown.startsWith(prefix) ? shown : found;
        }
        return found;
    }

    /**
     * The dialog becomes current after leftadd; it is returned so callers can read its tips or see
     * whether a refused save left it open.
     */
    private static FormView addGroup(FormView view, String name, String number) {
        Host.click(view, "leftadd");
        FormView dialog = Host.current();
        Host.setValue(dialog, "name", name);
        Host.setValue(dialog, "number", number);
        Host.click(dialog, "btnsave");
        return dialog;
    }

    /** The cost-setting editor saves a setting, a group too, only with its cost row. */
    private void addCostRow() {
        view.getModel().createNewEntryRow("costcfgentryentity");
        view.getModel().setValue("coststrucfgvalue", "Sales");
        view.getModel().setValue("calcostproportion", 100);
    }

    private DynamicObject record() {
        return view.getModel().getDataEntity();
    }

    @Test
    public void openShowsTheSettingAsRootWithItsGroups() {
        // The root is loaded, so the tree and add button show, while qualityname, a group-only
        // field, stays hidden.
        assertEquals("tree: *Base salary [Shanghai staff, South China staff]", last(view, "tree:"));
        assertTrue(view.visible.get("treeview") && view.visible.get("leftadd"));
        assertFalse(view.visible.get("qualityname"));
        // Opening a group's pk directly loads that group in the same tree and shows the group
        // fields.
        FormView group = open(9103L);
        assertEquals("tree: Base salary [Shanghai staff, *South China staff]", last(group, "tree:"));
        assertTrue(group.visible.get("qualityname") && group.visible.get("basedataid1"));
    }

    @Test
    public void addDialogRefusesUsedNameOrNumber() {
        // First the name is taken with a new number, then both are taken, then only the number is
        // taken; each case gives its own tip, and the dialog stays open.
        FormView dialog = addGroup(view, "Shanghai staff", "Q09");
        assertEquals("tip: Shanghai staff：名称重复，请重新填写。", last(dialog, "tip:"));
        Host.setValue(dialog, "number", "Q01");
        Host.click(dialog, "btnsave");
        assertEquals("tip: Q01：“编码”和“名称”重复，请重新填写。", last(dialog, "tip:"));
        Host.setValue(dialog, "name", "North staff");
        Host.click(dialog, "btnsave");
        assertEquals("tip: Q01：“编码”重复，请重新填写。", last(dialog, "tip:"));
        assertFalse(dialog.closed);
    }

    @Test
    public void addOpensANewGroupUnderTheSettingWithItsSiblingsDimension() {
        FormView dialog = addGroup(view, "North staff", "Q03");
        assertTrue(dialog.closed);
        assertEquals(view, Host.current());
        // The new group is loaded but not stored (id 0); its parent is the setting, it has
        // dimension 801 like its siblings, and its source is 7001.
        assertEquals(0L, record().getLong("id"));
        assertEquals(9101L, record().getLong("parentid"));
        assertEquals("North staff", record().getString("qualityname"));
        assertEquals(801L, record().getLong("qualitydim.id"));
        assertEquals(7001L, record().getLong("source.id"));
        // Dimension 801 shows the basedataid1 value field rather than basedataid3, and an unsaved
        // group offers delete-self.
        assertTrue(view.visible.get("basedataid1") && !view.visible.get("basedataid3") && view.visible.get("bar_deleteself"));
        assertEquals("tree: Base salary [Shanghai staff, South China staff, *North staff]", last(view, "tree:"));
    }

    @Test
    public void savingAGroupStoresItsValuesAndRebuildsTheTree() {
        addGroup(view, "North staff", "Q03");
        addCostRow();
        // The cities of the other two groups are not offered.
        assertEquals(Collections.singletonList(110100L), ids(Host.f7(view, "basedataid1")));
        Host.setValue(view, "basedataid1", Arrays.asList(110100L));
        Host.invoke(view, "save");

        // After the save the record holds its stored id, and the chosen city id is kept as the
        // text 110100 in groupvalue.
        DynamicObject saved = Store.load("pcs_costitemcfg", record().getLong("id"));
        assertEquals("110100", saved.getString("groupvalue"));
        assertEquals(9101L, saved.getLong("parentid"));
        assertEquals("tree: Base salary [Shanghai staff, South China staff, *North staff]", last(view, "tree:"));
        // With no unsaved changes a node click switches at once, moving the star back to the root.
        Host.clickTreeNode(view, "treeview", "9101");
        assertEquals("tree: *Base salary [Shanghai staff, South China staff, North staff]", last(view, "tree:"));
    }

    @Test
    public void groupValueNeedsADimensionAndTheSiblingsOne() {
        addGroup(view, "North staff", "Q03");
        addCostRow();
        // With no dimension the value lookup is refused with a tip, and saving is refused as well.
        Host.setValue(view, "qualitydim", null);
        assertNull(Host.f7(view, "basedataid1"));
        assertEquals("tip: 请先选择“资格分组维度”。", last(view, "tip:"));
        Host.invoke(view, "save");
        assertEquals("tip: 请设置“成本资格”。", last(view, "tip:"));

        // Dimension 803 swaps the value field to basedataid3. An empty value is refused, and then
        // a value of a dimension other than the siblings' 801 is refused; id 0 shows nothing was
        // stored.
        Host.setValue(view, "qualitydim", 803L);
        assertTrue(view.visible.get("basedataid3") && view.enabled.get("basedataid3") && !view.visible.get("basedataid1"));
        Host.invoke(view, "save");
        assertEquals("tip: “分组条件”不能为空。", last(view, "tip:"));
        Host.setValue(view, "basedataid3", Arrays.asList(61L));
        Host.invoke(view, "save");
        assertEquals("tip: 资格分组维度不一致。", last(view, "tip:"));
        assertEquals(0L, record().getLong("id"));
    }

    @Test
    public void clickingAnotherNodeWithChangesAsksFirst() {
        // 9102 is a stored group, so its delete-self button is hidden, unlike the new group's.
        Host.clickTreeNode(view, "treeview", "9102");
        assertEquals("Shanghai staff", record().getString("qualityname"));
        assertFalse(view.visible.get("bar_deleteself"));
        Host.setValue(view, "qualityname", "Shanghai office staff");

        // The name change makes the next click ask first. No stays on 9102; Yes moves to 9101 and
        // drops the edit, so the store keeps the old name.
        Host.clickTreeNode(view, "treeview", "9101");
        assertTrue(last(view, "confirm:") != null && view.pendingConfirm != null);
        Host.answer(view, MessageBoxResult.No);
        assertEquals(9102L, record().getLong("id"));
        assertEquals("tree: Base salary [*Shanghai staff, South China staff]", last(view, "tree:"));

        Host.clickTreeNode(view, "treeview", "9101");
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals(9101L, record().getLong("id"));
        assertEquals("tree: *Base salary [Shanghai staff, South China staff]", last(view, "tree:"));
        assertEquals("Shanghai staff", Store.load("pcs_costitemcfg", 9102L).getString("qualityname"));
    }

    @Test
    public void deletingANewGroupReturnsToTheRoot() {
        addGroup(view, "Temporary staff", "Q04");
        // Deleting a group that was never stored reloads the root and removes the group from the
        // tree.
        Host.invoke(view, "donothing_delete");
        assertEquals(9101L, record().getLong("id"));
        assertEquals("tree: *Base salary [Shanghai staff, South China staff]", last(view, "tree:"));
    }

    @Test
    public void aNewSettingGetsItsTreeOnItsFirstSave() {
        // A null pk opens a new setting, which has no tree until it is stored; its first save
        // shows a tree holding the root alone.
        view = open(null);
        assertFalse(view.visible.get("treeview"));
        Host.setValue(view, "sourcetype", 1040L);
        Host.setValue(view, "source", 7001L);
        Host.setValue(view, "costadapter", 301L);
        Host.setValue(view, "createorg", 100L);
        addCostRow();
        Host.invoke(view, "save");
        assertEquals("tree: *Base salary", last(view, "tree:"));
        assertTrue(view.visible.get("treeview"));
    }
}
