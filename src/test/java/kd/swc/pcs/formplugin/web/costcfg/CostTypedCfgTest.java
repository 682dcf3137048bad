/*
 * Runs the list-to-bill path for each typed cost setting in TYPES, and then for the salary-file
 * item setting, whose dialog needs a file chosen first. A list's new action opens an add dialog.
 * Choosing an adaption and a source there and pressing btnok opens the bill of the list's type
 * with source type, source and adapter filled in, and a save with a cost row adds that bill to the
 * list. Other tests check the data rules each source lookup applies, either in the dialog or in
 * the list's filter.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static kd.swc.pcs.formplugin.web.TestRun.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Host;
import standin.Store;

/** The seven typed cost settings besides the department one (data: example/costcfg-types-data.json). */
public class CostTypedCfgTest {

    /** Bill, source type, the dialog's source field, a configured row, a new source. */
    private static final Object[][] TYPES = {
        {"pcs_costpostcfg", 1020L, "position", 9002L, 22L},
        {"pcs_costjobcfg", 1060L, "job", 9003L, 32L},
        {"pcs_costempcfg", 1030L, "person", 9004L, 42L},
        {"pcs_costgroupcfg", 1050L, "payrollgrp", 9005L, 52L},
        {"pcs_costitemcfg", 1040L, "salaryitem", 9006L, 62L},
        {"pcs_costsalaryfilecfg", 1070L, "salaryfile", 9007L, 72L},
    };

    @Before
    public void load() throws Exception {
        TestRun.start("cost-data.json", "costcfg-types-data.json", "costcfg-types-save-data.json");
    }

    /** The cost-setting editor saves a new setting with the "new" permission and a cost row. */
    private static void saveWithACostRow(FormView bill) {
        bill.getModel().createNewEntryRow("costcfgentryentity");
        bill.getModel().setValue("coststrucfgvalue", "Research");
        bill.getModel().setValue("calcostproportion", 100);
        Host.invoke(bill, "save");
    }

    @Test
    public void eachListShowsOnlyItsOwnSourceType() {
        for (Object[] type : TYPES) {
            // The bill name serves as the failure message; each list holds only its one seeded
            // setting, the one at index 3 of its row.
            assertEquals(type[0].toString(), Arrays.asList(type[3]), ids(Host.rows(Host.openList((String) type[0]))));
        }
        // pcs_costsalaryitemcfg is not in TYPES, and its list likewise shows only its own setting,
        // 9008.
        assertEquals(Arrays.asList(9008L), ids(Host.rows(Host.openList("pcs_costsalaryitemcfg"))));
    }

    @Test
    public void newOpensTheDialogWhoseChoiceSavesASettingOfTheType() {
        for (Object[] type : TYPES) {
            ListView list = Host.openList((String) type[0]);
            Host.invoke(list, "donothing_new");
            FormView dialog = Host.current();
            String field = (String) type[2];
            assertTrue(dialog.visible.get(field));
            Host.setValue(dialog, "costadaption", 301L);
            List<Long> offered = ids(Host.f7(dialog, field));
            // The lookup must offer the new source (index 4) and leave out the source of the
            // seeded setting (index 3), read back from pcs_costcfg, because that source is already
            // configured for adaption 301.
            assertTrue(field, offered.contains(type[4]) && !offered.contains(Store.load("pcs_costcfg", type[3]).getLong("source")));
            Host.setValue(dialog, field, type[4]);
            // btnok replaces the dialog with the bill as the current view.
            Host.click(dialog, "btnok");

            FormView bill = Host.current();
            DynamicObject cfg = bill.getModel().getDataEntity();
            assertEquals(type[0], bill.getEntityId());
            assertEquals(type[1], cfg.getLong("sourcetype.id"));
            assertEquals(type[4], cfg.getLong("source.id"));
            assertEquals(301L, cfg.getLong("costadapter.id"));
            saveWithACostRow(bill);
            // The list now holds the seeded setting followed by the new one, identified by its
            // stored id.
            assertEquals(Arrays.asList(type[3], cfg.getLong("id")), ids(Host.rows(list)));
        }
    }

    @Test
    public void aSettingWithoutItsSourceIsRefused() {
        ListView list = Host.openList("pcs_costjobcfg");
        Host.invoke(list, "donothing_new");
        FormView dialog = Host.current();
        assertEquals("新增成本设置", dialog.getFormShowParameter().getCaption());
        Host.setValue(dialog, "costadaption", 301L);
        // No job is chosen, so the bill opens without a source; its save is refused with an error,
        // and the list keeps only 9003.
        Host.click(dialog, "btnok");
        FormView bill = Host.current();
        saveWithACostRow(bill);
        assertEquals("error: 请填写“成本对象”。", bill.shown.get(bill.shown.size() - 1));
        assertEquals(Arrays.asList(9003L), ids(Host.rows(list)));
    }

    @Test
    public void adaptionOfAnAreaTypeTwoKeepsSourcesOfItsCountry() {
        Host.invoke(Host.openList("pcs_costpostcfg"), "donothing_new");
        FormView dialog = Host.current();
        Host.setValue(dialog, "costadaption", 302L);
        // US sales rep (23) is of another country; Sales manager (21) is configured only for 301.
        assertEquals(Arrays.asList(21L, 22L), ids(Host.f7(dialog, "position")));
    }

    @Test
    public void personSettingLinksThePrimaryRelationAndItsFilterF7AppliesTheDataRules() {
        ListView list = Host.openList("pcs_costempcfg");
        // employee rule: Sales or Research (not Carol); source rule: status C (not Dan).
        assertEquals(Arrays.asList(41L, 42L), ids(Host.filterF7(list, "source.id")));

        Host.invoke(list, "donothing_new");
        FormView dialog = Host.current();
        Host.setValue(dialog, "costadaption", 301L);
        // Alice (41) is configured; the dialog's employee rule keeps status C (not Dan).
        assertEquals(Arrays.asList(42L, 43L), ids(Host.f7(dialog, "person")));
        Host.setValue(dialog, "person", 42L);
        Host.click(dialog, "btnok");
        // The chosen person's primary relation, 453, is filled into the bill's empposorgrel.
        assertEquals(453L, Host.current().getModel().getDataEntity().getLong("empposorgrel.id"));
    }

    @Test
    public void salaryItemFilterF7sKeepItemsOfPermittedPayrollOrgs() {
        // North allowance (65) is of org 200; the file-item list also keeps amount items only.
        assertEquals(Arrays.asList(61L, 62L, 63L, 64L), ids(Host.filterF7(Host.openList("pcs_costitemcfg"), "source.id")));
        assertEquals(Arrays.asList(61L, 62L, 64L), ids(Host.filterF7(Host.openList("pcs_costsalaryitemcfg"), "source.id")));
    }

    @Test
    public void fileItemNeedsTheFileFirstLeavesOutItsItemsAndKeepsTheFile() {
        ListView list = Host.openList("pcs_costsalaryitemcfg");
        Host.invoke(list, "donothing_new");
        FormView dialog = Host.current();
        Host.setValue(dialog, "costadaption", 301L);
        // With only the adaption set, the item lookup is refused (null) with a tip to choose the
        // salary file first.
        assertNull(Host.f7(dialog, "salaryitem"));
        assertEquals("tip: 请先选择“人员薪资档案”。", dialog.shown.get(dialog.shown.size() - 1));

        Host.setValue(dialog, "salaryfile", 71L);
        // Overtime pay (62) is configured for file 71; Pay remark (63) is not an amount.
        assertEquals(Arrays.asList(61L, 64L), ids(Host.f7(dialog, "salaryitem")));
        Host.setValue(dialog, "salaryfile", 72L);
        // File 72 has no setting for item 62, so that item is offered here, while 63 stays out.
        assertEquals(Arrays.asList(61L, 62L, 64L), ids(Host.f7(dialog, "salaryitem")));
        Host.setValue(dialog, "salaryitem", 62L);
        Host.click(dialog, "btnok");

        FormView bill = Host.current();
        saveWithACostRow(bill);
        // The saved setting keeps the file in creatorobj, the item as source and source type 1080,
        // and the list grows from its seeded 9008 to two rows.
        DynamicObject saved = Store.load("pcs_costsalaryitemcfg", bill.getModel().getDataEntity().getLong("id"));
        assertEquals(72L, saved.getLong("creatorobj.id"));
        assertEquals(62L, saved.getLong("source.id"));
        assertEquals(1080L, saved.getLong("sourcetype.id"));
        assertEquals(2, Host.rows(list).size());
    }
}
