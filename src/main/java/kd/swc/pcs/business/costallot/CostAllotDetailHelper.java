package kd.swc.pcs.business.costallot;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.IListColumn;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * The cost allotment details (pcs_allotdetail) and their lists.
 */
public final class CostAllotDetailHelper {

    private CostAllotDetailHelper() {
    }

    /** The ids (as text) of the cost structure's dimensions that must be filled. */
    public static List<String> queryIsRequiredDimensionIdList(Long costStruId) {
        List<String> required = new ArrayList<>(16);
        if (costStruId == null) {
            return required;
        }
        for (DynamicObject entry : CostCommonHelper.getCostStruDimById(costStruId)) {
            if (entry.getBoolean("isrequired")) {
                required.add(entry.getString("costdimension.id"));
            }
        }
        return required;
    }

    /**
     * Shows the amounts of a list's column at the precision of their currency: when the cell
     * being packaged is of the amount field, its value is rounded half up to that many decimals.
     */
    public static void setGridScaleField(PackageDataEvent e, String amountField, String currencyField, int precision) {
        if (!(e.getSource() instanceof IListColumn) || !amountField.equals(((IListColumn) e.getSource()).getListFieldKey())) {
            return;
        }
        Object value = e.getFormatValue();
        if (value == null || "".equals(value)) {
            return;
        }
        BigDecimal amount = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        e.setFormatValue(amount.setScale(precision, RoundingMode.HALF_UP).toPlainString());
    }
}
