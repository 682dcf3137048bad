package kd.swc.pcs.business.costallotbill.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;

/**
 * The allotment bills (pcs_allotbill) and their vouchers on the finance side: vouchers are kept by
 * finance (gl_voucher) linked to their bill, each with a status (A saved, B submitted, C audited,
 * D posted, E cancelled). A bill's finance status (financingstatus) is A (to submit) or B
 * (submitted).
 */
public final class CostAllotBillHelper {

    public static final String ALLOT_BILL = "pcs_allotbill";
    private static final String VOUCHER = "gl_voucher";
    /**
     * Page-cache key for the voucher-to-bill map kept during a withdrawal.
     */
    private static final String VOUCHER_MAP_CACHE = "voucherIdRefAllotIdMap";
    /** The finance account status shown for each voucher status; "4" when the bill has no voucher. */
    private static final Map<String, String> STATUS_VALUES = new HashMap<>(8);

    static {
        // A status not in this map, or null, gives "4" in getStatusVal.
        STATUS_VALUES.put("E", "1");
        STATUS_VALUES.put("C", "2");
        STATUS_VALUES.put("B", "3");
        STATUS_VALUES.put("A", "5");
        STATUS_VALUES.put("D", "6");
    }

    private CostAllotBillHelper() {
    }

    private static DynamicObject[] queryVouchers(List<Long> billIds) {
        // Vouchers are matched by source bill type as well as bill id, so vouchers of other bill
        // types with the same id are left out.
        QFilter filter = new QFilter("sourcebilltype", "=", ALLOT_BILL);
        filter.and(new QFilter("sourcebill", "in", billIds));
        return new SWCDataServiceHelper(VOUCHER).query("id,billstatus,sourcebill", new QFilter[] {filter});
    }

    /** The number of vouchers of the bill. */
    public static int queryVoucherCount(Long allotBillId) {
        List<Long> billIds = new ArrayList<>(1);
        billIds.add(allotBillId);
        return queryVouchers(billIds).length;
    }

    /** The status of each bill's voucher, by bill id (text); bills without a voucher are left out. */
    public static Map<String, String> getVoucherStatus(List<Long> billIds) {
        Map<String, String> statusMap = new HashMap<>(billIds.size());
        for (DynamicObject voucher : queryVouchers(billIds)) {
            // When a bill has several vouchers, the first one returned is kept. No order is asked
            // for.
            statusMap.putIfAbsent(voucher.getString("sourcebill"), voucher.getString("billstatus"));
        }
        return statusMap;
    }

    /** The finance account status (finaccountstatus) shown for a voucher status. */
    public static Object getStatusVal(String voucherStatus) {
        String value = voucherStatus == null ? null : STATUS_VALUES.get(voucherStatus);
        return value == null ? "4" : value;
    }

    /** Sets the bill back to "to submit" on the finance side. */
    public static void updateFinancingStatus(Long billId) {
        List<Long> billIds = new ArrayList<>(1);
        billIds.add(billId);
        updateFinancingStatus(billIds);
    }

    /** Sets the bills back to "to submit" on the finance side. */
    public static void updateFinancingStatus(List<?> billIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ALLOT_BILL);
        // Ids of any type are turned into Long through their text; a value that is not a whole
        // number throws NumberFormatException.
        DynamicObject[] bills = helper.query("id,financingstatus", new QFilter[] {new QFilter("id", "in", toLongs(billIds))});
        for (DynamicObject bill : bills) {
            bill.set("financingstatus", "A");
        }
        // Only id and financingstatus are loaded before the save.
        helper.update(bills);
    }

    /** Opens the allotment details of the bills in a new tab. */
    public static void showAllotDetailList(List<String> billNos, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(CostAllotDetailHelper.ALLOT_DETAIL);
        parameter.setCaption(ResManager.loadKDString("分摊明细", "CostAllotBillHelper_0", "swc-pcs-business"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("allotBillNo", billNos);
        parameter.setCustomParam("allotbillStatus", "allotbill");
        parameter.getListFilterParameter().getQFilters().add(new QFilter("allotbill.billno", "in", billNos));
        view.showForm(parameter);
    }

    /**
     * The bills' vouchers: voucher id (text) to bill id. Read once per withdrawal and kept in the
     * view's page cache, so that it still tells after the vouchers are deleted.
     */
    public static Map<String, Long> getVoucherIdRefAllotIdMap(List<Long> billIds, IFormView view) {
        String cached = view.getPageCache().get(VOUCHER_MAP_CACHE);
        Map<String, Long> voucherMap = new LinkedHashMap<>(16);
        // Once cached, billIds are ignored until clearVoucherIdMap runs, so the map survives the
        // vouchers being deleted.
        if (cached != null) {
            JSONObject json = JSON.parseObject(cached);
            // Keys stay text because JSON object keys are strings; values are read back as Long.
            json.keySet().forEach(key -> voucherMap.put(key, json.getLong(key)));
            return voucherMap;
        }
        for (DynamicObject voucher : queryVouchers(billIds)) {
            voucherMap.put(voucher.getString("id"), voucher.getLong("sourcebill"));
        }
        // An empty map is cached as well, so a later call does not query again.
        view.getPageCache().put(VOUCHER_MAP_CACHE, JSON.toJSONString(voucherMap));
        return voucherMap;
    }

    /** Forgets the vouchers kept for a withdrawal. */
    public static void clearVoucherIdMap(IFormView view) {
        view.getPageCache().remove(VOUCHER_MAP_CACHE);
    }

    /** The bills among these that are not submitted to finance. */
    public static List<Long> getUnSubmitFinancePkIds(List<Long> billIds) {
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and(new QFilter("financingstatus", "=", "A"));
        List<Long> unSubmitted = new ArrayList<>(billIds.size());
        for (DynamicObject bill : new SWCDataServiceHelper(ALLOT_BILL).query("id", new QFilter[] {filter})) {
            unSubmitted.add(bill.getLong("id"));
        }
        return unSubmitted;
    }

    private static List<Long> toLongs(List<?> ids) {
        List<Long> longs = new ArrayList<>(ids.size());
        for (Object id : ids) {
            // This accepts Long, Integer or numeric text; null becomes "null" and throws.
            longs.add(Long.valueOf(String.valueOf(id)));
        }
        return longs;
    }

    /** The details among the ids that are on an allotment bill (their bill and person org). */
    public static DynamicObject[] getCostAllotBillByAllotDetaiIdList(List<Long> detailIds) {
        // Details not yet on a bill are left out by the second filter.
        return new SWCDataServiceHelper(CostAllotDetailHelper.ALLOT_DETAIL).query("allotbill,personorg",
            new QFilter[] {new QFilter("id", "in", detailIds), new QFilter("allotbill", "is not null")});
    }
}
