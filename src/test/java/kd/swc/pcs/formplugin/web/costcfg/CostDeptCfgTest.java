package kd.swc.pcs.formplugin.web.costcfg;

import static kd.swc.pcs.formplugin.web.TestRun.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.pcs.formplugin.web.TestRun;
import standin.Host;
import standin.Store;

public class CostDeptCfgTest {

    private ListView list;

    @Before
    public void openList() throws Exception {
        TestRun.start("cost-data.json");
        list = Host.openList("pcs_costdeptcfg");
    }

    @Test
    public void listShowsOnlyDepartmentSettings() {
        assertEquals(java.util.Collections.singletonList(9001L), ids(Host.rows(list)));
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

    @Test
    public void okOpensTheNewSettingWhichSavesIntoTheList() {
        Host.invoke(list, "donothing_new");
        FormView dialog = Host.current();
        Host.setValue(dialog, "costadaption", 301L);
        Host.setValue(dialog, "adminorg", 13L);
        Host.click(dialog, "btnok");

        FormView bill = Host.current();
        assertTrue(dialog.closed);
        assertEquals("pcs_costdeptcfg", bill.getEntityId());
        DynamicObject cfg = bill.getModel().getDataEntity();
        assertEquals(1010L, cfg.getLong("sourcetype.id"));
        assertEquals(13L, cfg.getLong("source.id"));
        assertEquals(301L, cfg.getLong("costadapter.id"));
        assertEquals(501L, cfg.getLong("coststru.id"));
        assertEquals(100L, cfg.getLong("createorg.id"));

        // The cost-setting editor checks the permission and the cost rows before saving.
        Store.load(JSON.parseObject("{\"standin_perm\": [{\"user\": 1, \"entity\": \"pcs_costdeptcfg\", "
            + "\"permitem\": \"47156aff000000ac\", \"org\": 100}]}"));
        bill.getModel().createNewEntryRow("costcfgentryentity");
        bill.getModel().setValue("coststrucfgvalue", "Finance");
        bill.getModel().setValue("calcostproportion", 100);
        Host.invoke(bill, "save");
        assertEquals(java.util.Arrays.asList(9001L, cfg.getLong("id")), ids(Host.rows(list)));
    }
}
