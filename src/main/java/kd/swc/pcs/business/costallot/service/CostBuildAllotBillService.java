package kd.swc.pcs.business.costallot.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCNumberGenerater;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.CostSplitHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * Makes allotment bills (pcs_allotbill) from the cost allotment details (pcs_allotdetail) of a
 * cost adapter that are not billed yet. The details are split into bills by the values of the
 * split rule's dimensions; each bill has one entry per dimension-value set with the summed amount.
 */
public class CostBuildAllotBillService {

    /** Allotment state of a detail: not billed. */
    private static final String NOT_BILLED = "A";
    /** Allotment state of a detail: billed. */
    private static final String BILLED = "B";

    /**
     * Builds the bills. Parameters: costadaptionid (the cost adapter; its org, the HR cost org, is
     * the bills' org and the org of the allotment tasks whose details count; an adapter without
     * one takes any), splitbillruleid (0 for none), caltaskaccord ("0" all details, "1" pay date
     * within startdate..enddate, "2" calculation period within startdate..enddate, "3" the tasks of
     * caltaskidlist). Gives "errorMsg" (null when bills were made) and "billids".
     */
    public Map<String, Object> buildAllotBill(Map<String, Object> params) {
        // A value that is not a Number, such as the text "123", reads as 0.
        long costAdapterId = toLong(params.get("costadaptionid"));
        DynamicObject costAdapter = new SWCDataServiceHelper("lcs_costadaption").queryOne(costAdapterId);
        // Without the adapter the org is taken as 0, so details are not restricted by allotment
        // task.
        List<DynamicObject> details = queryDetails(costAdapterId, costAdapter == null ? 0L : costAdapter.getLong("org.id"), params);
        Map<String, Object> result = new HashMap<>(4);
        if (details.isEmpty()) {
            result.put("errorMsg", ResManager.loadKDString("没有可生成分配单的分摊明细。", "CostBuildAllotBillService_0",
                "swc-pcs-business"));
            return result;
        }
        // Without a rule there are no segments, so every detail gets the key "" and all go into
        // one bill.
        List<String> segments = splitSegments(toLong(params.get("splitbillruleid")), costAdapter.getLong("coststru.id"));
        // Groups, and so bills, keep the order in which their keys first appear.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject detail : details) {
            groups.computeIfAbsent(splitKey(detail, segments), k -> new ArrayList<>()).add(detail);
        }
        List<Long> billIds = new ArrayList<>(groups.size());
        for (List<DynamicObject> group : groups.values()) {
            // Bills are saved one group at a time. Each saveBill marks its details billed before
            // the next group starts.
            billIds.add(saveBill(group, costAdapter, toLong(params.get("splitbillruleid"))));
        }
        // A null errorMsg marks success.
        result.put("errorMsg", null);
        result.put("billids", billIds);
        return result;
    }

    /** The not-billed details of the adapter (and of the org's allotment tasks) that the mode selects. */
    private List<DynamicObject> queryDetails(long costAdapterId, long orgId, Map<String, Object> params) {
        QFilter filter = new QFilter("costadapter", "=", costAdapterId);
        filter.and(new QFilter("allotbillstatus", "=", NOT_BILLED));
        if (orgId != 0L) {
            // Only the org's allotment tasks for this adapter count. Their payroll tasks limit the
            // details, and the list may be empty.
            QFilter taskFilter = new QFilter("hrorg", "=", orgId).and(new QFilter("costadapter", "=", costAdapterId));
            List<Long> calTaskIds = new ArrayList<>(16);
            for (DynamicObject allotTask : new SWCDataServiceHelper("pcs_allottask").query("id,caltask", new QFilter[] {taskFilter})) {
                calTaskIds.add(allotTask.getLong("caltask.id"));
            }
            filter.and(new QFilter("caltask", "in", calTaskIds));
        }
        Object start = params.get("startdate");
        Object end = params.get("enddate");
        // A missing mode becomes "null" and falls to the default, which takes all details.
        switch (String.valueOf(params.get("caltaskaccord"))) {
            case "1":
                // Both ends are inclusive.
                filter.and(new QFilter("paydate", ">=", start)).and(new QFilter("paydate", "<=", end));
                break;
            case "2":
                // The task's whole period must lie inside the range.
                filter.and(new QFilter("startdate", ">=", start)).and(new QFilter("enddate", "<=", end));
                break;
            case "3":
                filter.and(new QFilter("caltask", "in", params.get("caltaskidlist")));
                break;
            default:
                break;
        }
        List<DynamicObject> details = new ArrayList<>(16);
        for (DynamicObject detail : new SWCDataServiceHelper(CostAllotDetailHelper.ALLOT_DETAIL).query(
            "id,caltask,calperson,costadapter,costsetupconst,costsetupconstval,pcs_allotdetailentry", new QFilter[] {filter})) {
            details.add(detail);
        }
        return details;
    }

    /** The storage segments ("segmentN") of the rule's dimensions in the adapter's structure. */
    private static List<String> splitSegments(long splitBillRuleId, long costStruId) {
        List<String> segments = new ArrayList<>(8);
        DynamicObject rule = splitBillRuleId == 0L ? null : new SWCDataServiceHelper(CostSplitHelper.SPLIT_BILL_RULE).queryOne(splitBillRuleId);
        if (rule == null) {
            return segments;
        }
        List<Long> ruleDimensionIds = new ArrayList<>(8);
        for (DynamicObject row : rule.getDynamicObjectCollection("costdimensionmul")) {
            ruleDimensionIds.add(row.getLong("fbasedataid_id"));
        }
        // Segments follow the structure's entry order rather than the rule's, so equal values
        // always give equal keys.
        for (DynamicObject entry : CostCommonHelper.getCostStruDimById(costStruId)) {
            if (ruleDimensionIds.contains(entry.getLong("costdimension.id"))) {
                // E.g. storage set number "3" gives "segment3".
                segments.add("segment" + entry.getString("storageset.number"));
            }
        }
        return segments;
    }

    /** The values (their ids) of the split segments in the detail's dimension-value set. */
    private static String splitKey(DynamicObject detail, List<String> segments) {
        StringBuilder key = new StringBuilder();
        DynamicObject setUpConst = detail.getDynamicObject("costsetupconst");
        for (String segment : segments) {
            // Each value is followed by "|", e.g. values 11 and 22 give "11|22|". A detail without
            // a set-up const gives "null|" per segment.
            key.append(setUpConst == null ? null : CostSetUpHelper.getIdVal(setUpConst.getString(segment))).append('|');
        }
        return key.toString();
    }

    /**
     * Saves one bill of the details, links them to it and marks them billed, and their calculation
     * records too, which are then allotted no more; gives its id.
     */
    private static long saveBill(List<DynamicObject> details, DynamicObject costAdapter, long splitBillRuleId) {
        DynamicObject bill = new SWCDataServiceHelper(CostAllotBillHelper.ALLOT_BILL).generateEmptyDynamicObject();
        // The number comes from prefix "FTFP" on the current date and is also used as the barcode.
        String billNo = SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "FTFP");
        bill.set("billno", billNo);
        bill.set("barcode", billNo);
        bill.set("status", "A");
        bill.set("financingstatus", "A");
        bill.set("org", costAdapter.getLong("org.id"));
        bill.set("costadapter", costAdapter.getPkValue());
        bill.set("assucurrency", costAdapter.getLong("currency.id"));
        // 0 means no rule and is stored as null.
        bill.set("splitbillrule", splitBillRuleId == 0L ? null : splitBillRuleId);
        bill.set("createtime", new Date());
        Map<Long, DynamicObject> entries = new LinkedHashMap<>(16);
        BigDecimal amountSum = BigDecimal.ZERO;
        for (DynamicObject detail : details) {
            // One entry per combination; details of the same combination add into it.
            long setUpConstId = detail.getLong("costsetupconst.id");
            DynamicObject entry = entries.get(setUpConstId);
            if (entry == null) {
                entry = bill.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costsetupconst", setUpConstId);
                entry.set("costsetupconstval", detail.getString("costsetupconstval"));
                entry.set("assuamount", BigDecimal.ZERO);
                entries.put(setUpConstId, entry);
            }
            // Bills sum the assumed-currency amounts, which are already rounded per line.
            BigDecimal amount = sum(detail.getDynamicObjectCollection("pcs_allotdetailentry"));
            entry.set("assuamount", entry.getBigDecimal("assuamount").add(amount));
            amountSum = amountSum.add(amount);
        }
        bill.set("amountsum", amountSum);
        // The bill is saved first so that its id can go on the details.
        long billId = new SWCDataServiceHelper(CostAllotBillHelper.ALLOT_BILL).saveOne(bill).getLong("id");
        List<Long> calPersonIds = new ArrayList<>(details.size());
        for (DynamicObject detail : details) {
            detail.set("allotbill", billId);
            detail.set("allotbillno", bill.getString("billno"));
            detail.set("allotbillstatus", BILLED);
            calPersonIds.add(detail.getLong("calperson.id"));
        }
        new SWCDataServiceHelper(CostAllotDetailHelper.ALLOT_DETAIL).update(details.toArray(new DynamicObject[0]));
        DynamicObject[] calPersons = new SWCDataServiceHelper("hsas_calperson").query("id,costallotstatus",
            new QFilter[] {new QFilter("id", "in", calPersonIds)});
        for (DynamicObject calPerson : calPersons) {
            // The billed status makes queryCalPersonIdsByCalTaskId leave these records out, so
            // they get no new details.
            calPerson.set("costallotstatus", CostAllotDetailHelper.CAL_ALLOT_BILLED);
        }
        new SWCDataServiceHelper("hsas_calperson").update(calPersons);
        return billId;
    }

    private static BigDecimal sum(Collection<DynamicObject> rows) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal("assuamount"));
        }
        return total;
    }

    private static long toLong(Object value) {
        // Only Number values convert. Null or text gives 0, which for splitbillruleid means no
        // rule.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
