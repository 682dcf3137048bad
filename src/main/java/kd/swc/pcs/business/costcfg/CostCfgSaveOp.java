package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.service.CostCfgImportService;

/**
 * The save and submit of a cost-setting bill (a qualification group too): each cost row and
 * priority or fallback row that the dimension dialog gave values (hidekeyandvalue,
 * hidetypekeyandvalue) gets its segment store written from them by the import's writer, which the
 * editor, the generation and the calculation chain read; the row then keeps only the store.
 */
public class CostCfgSaveOp extends AbstractOperationServicePlugIn {

    /** Per entry: its key, the field of the dialog's values, the segment-store field. */
    private static final String[][] ENTRIES = {{"costcfgentryentity", "hidekeyandvalue", "costsegstore"},
        {"costcfgtypeentryentity", "hidetypekeyandvalue", "costtypesegstore"}};

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject costCfg : e.getDataEntities()) {
            // Read once per bill, so every row's segment store is written against the structure of
            // this bill's own cost adapter.
            long costStruId = costCfg.getLong("costadapter.coststru.id");
            for (String[] entry : ENTRIES) {
                for (DynamicObject row : costCfg.getDynamicObjectCollection(entry[0])) {
                    String values = row.getString(entry[1]);
                    // Rows with no dialog values keep the segment store they already have.
                    if (SWCStringUtils.isNotEmpty(values)) {
                        row.set(entry[2], CostCfgImportService.saveSegStore(costStruId, JSONObject.parseObject(values)));
                        // Cleared after the store is written, so a later save finds the field
                        // empty and does not write the store again from the same values.
                        row.set(entry[1], null);
                    }
                }
            }
        }
    }
}
