/*
 * Opens the calculation chain for a cost setup result from the cost setup list and checks both of
 * its entries: the settings that apply to the result, and the split the generation derives from
 * them. Each test starts from CostSetUpSupport's fixture and may change one setting first. Rows
 * are flattened to strings before they are compared.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;

public class CalculateChainTest {

    @Before
    public void load() {
        CostSetUpSupport.load();
    }

    /**
     * Selects the result in the list and runs the chain operation, which opens the chain form as
     * the current view.
     */
    private static FormView explain(long costSetUpId) {
        ListView list = CostSetUpSupport.openList();
        list.selectedIds.add(costSetUpId);
        Host.invoke(list, "donothing_calculatechain");
        return Host.current();
    }

    /** Each row as "object|kind|department|project|proportion". */
    private static List<String> rows(FormView chain, String entry) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : chain.getModel().getEntryEntity(entry)) {
            // String concatenation renders a missing value as "null", which is how the result
            // entry's empty object and kind appear.
            rows.add(row.get("10001") + "|" + row.get("10004") + "|" + row.get("5601") + "|" + row.get("5602") + "|" + row.get("10002"));
        }
        return rows;
    }

    @Test
    public void chainShowsTheApplicableSettingsAndTheSplit() {
        FormView chain = explain(5741L);
        assertEquals("pcs_calculatechain", chain.getEntityId());
        assertEquals(java.util.Arrays.asList("Department|成本设置|Sales division|P002|100.00",
            "Salary item|成本设置|Group HQ|P002|100.00", "|优先|Sales East team|P001|100.00",
            "Salary file|成本设置|Sales East team|P001|60.00", "|成本设置|Sales East team|P002|40.00"), rows(chain, "entryentity"));
        // the split the generation gives: the salary item's priority row comes first and fills every dimension
        assertEquals(java.util.Collections.singletonList("null|null|Sales East team|P001|100"), rows(chain, "calresultentity"));
    }

    @Test
    public void ownDepartmentSettingAppliesWhenEnabled() {
        // Enabling setting 5724 makes the department's own setting for Sales East team the first
        // row of result 5740.
        CostSetUpSupport.update("pcs_costcfg", 5724L, "enable", "1");
        assertEquals("Department|成本设置|Sales East team|P002|100.00", rows(explain(5740L), "entryentity").get(0));
    }

    @Test
    public void aGroupOfSeveralCitiesAppliesToAFileInOneOfThem() {
        // The group value lists two city codes separated by a comma; a file whose city is either
        // one falls into the group.
        CostSetUpSupport.update("pcs_costcfg", 5726L, "groupvalue", "440100,310100");
        List<String> rows = rows(explain(5740L), "entryentity");
        // the group's setting, and not the item's plain one, whatever the order
        assertEquals("Salary item|成本设置|Sales division|P002|100.00", rows.get(1));
        // The group's row takes the place of the item's plain row instead of being added next to
        // it.
        assertEquals(4, rows.size());
    }
}
