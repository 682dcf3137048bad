/*
 * Validates the rows of the customisation dialog's entry, stopping at the first failing row with a
 * notification and returning false, and returning true only when every check passes. Required
 * fields come from the cost structure whose id sits in the page cache under "coststruid". An empty
 * entry instead opens a confirmation whose answer goes to the named plug-in under its callback id.
 */
package kd.swc.pcs.business.costcustomize.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostCustomCreateEntryHelper;

/**
 * Checks the rows of the customisation dialog before they are saved: with no rows left the user
 * confirms going back to the generated split; otherwise every row needs a positive percentage and
 * the required dimensions, no two rows the same dimension values, and the percentages add up to
 * 100.
 */
public class CostCustomizeService {

    private static final String PROJECT = "swc-pcs-business";

    public boolean validatorCostCustomizeInfo(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(CostCustomCreateEntryHelper.ENTRY);
        if (rows.isEmpty()) {
            view.showConfirm(ResManager.loadKDString("没有分摊行，确认后将恢复生成的成本分摊结构，是否继续？", "CostCustomizeService_0", PROJECT),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("costcustomizedeleteall_callback",
                    "kd.swc.pcs.formplugin.web.costallocation.CostCustomizeSchemePlugin"));
            // False even here: the confirmation's outcome is handled by its callback, not by this
            // method.
            return false;
        }
        List<String> fields = new ArrayList<>(16);
        Map<String, BasedataProp> baseDataProps = new HashMap<>(16);
        // Fills fields with the entry's property names; later steps read only that list.
        CostAllocationHelper.getCreateFields(rows.getDynamicObjectType().getProperties(), fields, baseDataProps);
        // Fixed properties are skipped in both the required check and the duplicate key.
        Map<String, String> fixed = CostAllocationHelper.getCostSetUpFixPropertiesMap();
        Long costStruId = new SWCPageCache(view).get("coststruid", Long.class);
        // A field is required when this map gives it "1".
        Map<String, String> mustInput = CostAllocationHelper.queryCostStruMustInputField(costStruId);
        Set<String> combinations = new HashSet<>(16);
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal percentage = row.getBigDecimal(CostCustomCreateEntryHelper.PERCENTAGE_FIELD);
            // Zero or a negative value fails, and the first such row stops the check.
            if (percentage.signum() <= 0) {
                return error(view, ResManager.loadKDString("第%s行：分摊比例必须大于0。", "CostCustomizeService_1", PROJECT), i);
            }
            // Only valid rows reach this, so once the loop ends the total covers every row.
            total = total.add(percentage);
            StringBuilder combination = new StringBuilder();
            for (String field : fields) {
                if (fixed.containsKey(field)) {
                    continue;
                }
                Object value = row.get(field);
                // A base-data value is reduced to its primary key, so two rows pointing at the
                // same record compare equal; keys 10 and null give "10|null|".
                Object key = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                // A required field with a null or blank key fails.
                if ("1".equals(mustInput.get(field)) && (key == null || "".equals(key))) {
                    return error(view, ResManager.loadKDString("第%s行：请填写必录的维度。", "CostCustomizeService_2", PROJECT), i);
                }
                combination.append(key).append('|');
            }
            // The set rejects a repeated key, so the later of two equal rows is the one reported.
            if (!combinations.add(combination.toString())) {
                return error(view, ResManager.loadKDString("第%s行：维度值与其他行重复。", "CostCustomizeService_3", PROJECT), i);
            }
        }
        // compareTo ignores scale, so 60.50 + 39.50 = 100.00 passes where equals would fail.
        if (total.compareTo(new BigDecimal(100)) != 0) {
            // The doubled percent signs print literally, and stripping zeros shows 99.50 as 99.5.
            view.showErrorNotification(String.format(ResManager.loadKDString("分摊比例合计须为100%%，当前为%s%%。",
                "CostCustomizeService_4", PROJECT), total.stripTrailingZeros().toPlainString()));
            return false;
        }
        return true;
    }

    private static boolean error(IFormView view, String message, int row) {
        // The row index is zero-based; adding one gives the number the user sees.
        view.showErrorNotification(String.format(message, row + 1));
        return false;
    }
}
