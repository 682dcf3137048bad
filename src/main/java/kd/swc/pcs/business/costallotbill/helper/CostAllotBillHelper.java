package kd.swc.pcs.business.costallotbill.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The allotment bills (pcs_allotbill) made from allotment details, and their vouchers on the
 * finance side (gl_voucher rows whose source bill is the allotment bill).
 */
public final class CostAllotBillHelper {

    /** Financing status of a bill not (or no longer) submitted to finance. */
    public static final String FINANCING_UNSUBMITTED = "A";
    private static final String VOUCHER_MAP_CACHE = "voucherIdRefAllotIdMap";
    private static final Map<String, String> STATUS_VALUES = new HashMap<>(8);

    static {
        STATUS_VALUES.put("E", "1");
        STATUS_VALUES.put("C", "2");
        STATUS_VALUES.put("B", "3");
        STATUS_VALUES.put("A", "5");
        STATUS_VALUES.put("D", "6");
    }

    private CostAllotBillHelper() {
    }

    /** The details among the ids that are on a bill (with their bill and the person's org). */
    public static DynamicObject[] getCostAllotBillByAllotDetaiIdList(List<Long> detailIds) {
        return new SWCDataServiceHelper("pcs_allotdetail").query("allotbill,personorg",
            new QFilter[] {new QFilter("id", "in", detailIds), new QFilter("allotbill", "is not null")});
    }

    /** Opens the details of the bills (by bill number) in a new tab. */
    public static void showAllotDetailList(List<String> billNos, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pcs_allotdetail");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("allotbillno", "in", billNos));
        parameter.setCustomParam("allotBillNo", new ArrayList<Object>(billNos));
        parameter.setCustomParam("allotbillStatus", "allotbill");
        view.showForm(parameter);
    }

    /** Sets the bill back to "not submitted to finance". */
    public static void updateFinancingStatus(Long billId) {
        updateFinancingStatus(Collections.singletonList(billId));
    }

    /** Sets the bills back to "not submitted to finance". */
    public static void updateFinancingStatus(List<?> billIds) {
        SWCDataServiceHelper bills = new SWCDataServiceHelper("pcs_allotbill");
        for (Object billId : billIds) {
            DynamicObject bill = bills.queryOne("financingstatus", Long.valueOf(String.valueOf(billId)));
            if (bill != null) {
                bill.set("financingstatus", FINANCING_UNSUBMITTED);
                bills.saveOne(bill);
            }
        }
    }

    /**
     * The vouchers of the bills: voucher id -> bill id. The map is kept in the view's page cache on
     * the first call (a later call, after the vouchers are gone, gives the same map) until cleared.
     */
    public static Map<String, Long> getVoucherIdRefAllotIdMap(List<Long> billIds, IFormView view) {
        String cached = view.getPageCache().get(VOUCHER_MAP_CACHE);
        Map<String, Long> map = new LinkedHashMap<>();
        if (cached != null) {
            JSONObject.parseObject(cached).forEach((voucherId, billId) -> map.put(voucherId, Long.valueOf(String.valueOf(billId))));
            return map;
        }
        for (DynamicObject voucher : vouchers(billIds)) {
            map.put(String.valueOf(voucher.getPkValue()), voucher.getLong("sourcebill.id"));
        }
        view.getPageCache().put(VOUCHER_MAP_CACHE, JSON.toJSONString(map));
        return map;
    }

    public static void clearVoucherIdMap(IFormView view) {
        view.getPageCache().remove(VOUCHER_MAP_CACHE);
    }

    /** The bills among the ids that are not submitted to finance. */
    public static List<Long> getUnSubmitFinancePkIds(List<Long> billIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : new SWCDataServiceHelper("pcs_allotbill").query("id", new QFilter[] {
            new QFilter("id", "in", billIds), new QFilter("financingstatus", "=", FINANCING_UNSUBMITTED)})) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }

    /** The number of vouchers of the bill. */
    public static int queryVoucherCount(Long billId) {
        return vouchers(Collections.singletonList(billId)).length;
    }

    /** The status of each bill's voucher: bill id (text) -> voucher status; bills without vouchers are left out. */
    public static Map<String, String> getVoucherStatus(List<Long> billIds) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject voucher : vouchers(billIds)) {
            map.put(String.valueOf(voucher.getLong("sourcebill.id")), voucher.getString("billstatus"));
        }
        return map;
    }

    /** The finance account status shown for a voucher status (E, C, B, A, D; "4" for any other; null for none). */
    public static Object getStatusVal(String voucherStatus) {
        return voucherStatus == null ? null : STATUS_VALUES.getOrDefault(voucherStatus, "4");
    }

    private static DynamicObject[] vouchers(List<Long> billIds) {
        return new SWCDataServiceHelper("gl_voucher").query("sourcebill,billstatus", new QFilter[] {new QFilter("sourcebill", "in", billIds)});
    }
}
