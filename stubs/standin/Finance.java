// Stand-in host machinery: the finance side of the platform for bills whose metadata says
// "finance": submitting such a bill hands it to finance (financingstatus "B") and finance makes a
// voucher for it; the "deletevoucher" operation removes a bill's vouchers. Vouchers are rows of
// gl_voucher linked to their bill (sourcebilltype, sourcebill) with a status: A saved, B submitted,
// C audited, D posted, E cancelled. A posted voucher cannot be deleted, and a bill with vouchers
// cannot be unaudited.
package standin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;

public final class Finance {

    public static final String VOUCHER = "gl_voucher";

    private Finance() {
    }

    /** Runs a finance operation on one bill; false when the operation is not finance's. */
    public static boolean operate(String entity, String key, DynamicObject bill, OperationResult result) {
        if (!Meta.entity(entity).getBooleanValue("finance")) {
            return false;
        }
        if ("submit".equals(key)) {
            bill.set("status", "B");
            bill.set("financingstatus", "B");
            Store.save(bill);
            DynamicObject voucher = new DynamicObject(Meta.type(VOUCHER));
            voucher.set("billno", "V-" + bill.getString("billno"));
            voucher.set("billstatus", "A");
            voucher.set("sourcebilltype", entity);
            voucher.set("sourcebill", bill.getPkValue());
            Store.save(voucher);
            result.getSuccessPkIds().add(bill.getPkValue());
            return true;
        }
        List<DynamicObject> vouchers = Store.query(VOUCHER, Arrays.asList(new QFilter("sourcebilltype", "=", entity),
            new QFilter("sourcebill", "=", bill.getPkValue())));
        if ("unaudit".equals(key) && !vouchers.isEmpty()) {
            fail(bill.getPkValue(), "分配单已生成凭证，不能反审核。", result);
            return true;
        }
        if (!"deletevoucher".equals(key)) {
            return false;
        }
        if (vouchers.isEmpty()) {
            return true;
        }
        for (DynamicObject voucher : vouchers) {
            if ("D".equals(voucher.getString("billstatus"))) {
                fail(voucher.getPkValue(), "凭证" + voucher.getString("billno") + "已过账，不能删除。", result);
                return true;
            }
        }
        Store.delete(VOUCHER, Arrays.asList(new QFilter("sourcebilltype", "=", entity),
            new QFilter("sourcebill", "=", bill.getPkValue())));
        result.getSuccessPkIds().add(bill.getPkValue());
        result.setSuccess(true);
        return true;
    }

    /**
     * The operation fails on a bill, the error kept under the pk it is about (the bill's, or a
     * voucher's when deleting it fails); it succeeds as a whole while some bill succeeded.
     */
    private static void fail(Object pk, String message, OperationResult result) {
        ValidateResult error = new ValidateResult();
        error.getAllErrorInfo().add(new OperateErrorInfo(pk, message));
        result.getValidateResult().getValidateErrors().add(error);
        result.setSuccess(!result.getSuccessPkIds().isEmpty());
    }
}
