package kd.swc.pcs.business.costallot;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.IListColumn;

/**
 * The cost allotment details (pcs_allotdetail) and their lists.
 */
public final class CostAllotDetailHelper {

    private CostAllotDetailHelper() {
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
