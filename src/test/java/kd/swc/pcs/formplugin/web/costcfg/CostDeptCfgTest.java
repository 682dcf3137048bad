/*
 * Checks the add dialog that the department cost-setting list opens on its new action. In that
 * dialog the admin-org field is shown and required, the position field is hidden, and each lookup
 * narrows by the choice before it: org, then adaption, then admin org. Clearing the org empties
 * both later fields, refuses the admin-org lookup (null) and leaves a tip as the last shown
 * message.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static kd.swc.pcs.formplugin.web.TestRun.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Host;

public class CostDeptCfgTest {

    private ListView list;

    @Before
    public void openList() throws Exception {
        TestRun.start("cost-data.json");
        // JUnit runs this before each test, so every test gets a fresh run over cost-data.json and
        // its own newly opened list.
        list = Host.openList("pcs_costdeptcfg");
    }

    @Test
    public void addDialogShowsDeptFieldsAndFiltersItsLookups() {
        Host.invoke(list, "donothing_new");
        FormView dialog = Host.current();
        assertEquals("pcs_costcfgadd", dialog.getEntityId());
        assertEquals(100L, dialog.getModel().getDataEntity().getLong("org.id"));
        assertTrue(dialog.visible.get("adminorg") && ((BasedataEdit) dialog.getControl("adminorg")).isMustInput());
        assertFalse(dialog.visible.get("position"));

        assertEquals(java.util.Arrays.asList(301L, 302L), ids(Host.f7(dialog, "costadaption")));
        Host.setValue(dialog, "costadaption", 301L);
        // Sales (11) is already configured for adaption 301.
        assertEquals(java.util.Arrays.asList(12L, 13L), ids(Host.f7(dialog, "adminorg")));
        Host.setValue(dialog, "adminorg", 12L);

        Host.setValue(dialog, "org", null);
        assertNull(dialog.getModel().getValue("costadaption"));
        assertNull(dialog.getModel().getValue("adminorg"));
        assertNull(Host.f7(dialog, "adminorg"));
        assertEquals("tip: 请先选择“人力成本管理组织”。", dialog.shown.get(dialog.shown.size() - 1));
    }
}
