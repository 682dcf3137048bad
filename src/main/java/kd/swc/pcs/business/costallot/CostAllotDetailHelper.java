package kd.swc.pcs.business.costallot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpGenerateService;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * The allotment details (pcs_allotdetail): reading them, their dimension values, their manual
 * adjustment, and the dialogs that generate them.
 */
public final class CostAllotDetailHelper {

    /** The allotment details. */
    public static final String ALLOT_DETAIL = "pcs_allotdetail";
    /** The entry of a detail: one row per cost item. */
    public static final String DETAIL_ENTRY = "pcs_allotdetailentry";
    /** The generate dialog; its parent hears it under the same id. */
    public static final String GENERATE_SCHEME_FORM = "pcs_costallottaskscheme";
    /** Allot status of a payroll calculation record whose details are on an allotment bill. */
    public static final String CAL_ALLOT_BILLED = "2";

    private CostAllotDetailHelper() {
    }

    /** The detail with all it holds, fresh from the store, or null. */
    public static DynamicObject queryCostAllotByPkId(Long pkId) {
        // A null pk returns null without querying the store.
        return pkId == null ? null : new SWCDataServiceHelper(ALLOT_DETAIL).queryOne("*", pkId);
    }

    /** The detail (with at least the fields asked for), or null. */
    public static DynamicObject queryCostAllotByPkId(String selectProps, Long pkId) {
        return pkId == null ? null : new SWCDataServiceHelper(ALLOT_DETAIL).queryOne(selectProps, pkId);
    }

    /** The cost structure's dimensions: dimension id -> the number N of the segmentN that stores it. */
    public static Map<Long, String> getCostDimensionIdRefStorageSetNumberMap(Long costStruId) {
        Map<Long, String> map = new LinkedHashMap<>();
        // A null structure is looked up as 0. The LinkedHashMap keeps the dimensions in the order
        // they are read.
        for (DynamicObject row : CostCommonHelper.getCostStruDimById(costStruId == null ? 0L : costStruId)) {
            map.put(row.getLong("costdimension.id"), row.getString("storageset.number"));
        }
        return map;
    }

    /**
     * Shows the amounts of a list's column at the precision of their currency: when the cell
     * being packaged is of the amount field, its value is rounded half up to that many decimals.
     */
    public static void setGridScaleField(PackageDataEvent e, String amountField, String currencyField, int precision) {
        // Cells of other columns, and events not raised by a list column, are left unchanged.
        if (!(e.getSource() instanceof IListColumn) || !amountField.equals(((IListColumn) e.getSource()).getListFieldKey())) {
            return;
        }
        Object value = e.getFormatValue();
        // Empty cells stay empty and are not turned into 0.
        if (value == null || "".equals(value)) {
            return;
        }
        // A value that is not a BigDecimal is parsed from its text; text that is not a number
        // throws NumberFormatException. For example, 12.345 at precision 2 shows as 12.35.
        BigDecimal amount = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        e.setFormatValue(amount.setScale(precision, RoundingMode.HALF_UP));
    }

    /** A dimension-value combination (segment1...N), or null. */
    public static DynamicObject querySetUpConstObjById(long id) {
        return CostSetUpHelper.querySetUpConstObjById(id);
    }

    /** The id part of a stored segment value "id||display" (see CostSetUpHelper). */
    public static String getIdVal(String segmentValue) {
        return CostSetUpHelper.getIdVal(segmentValue);
    }

    /** The dimension dialog with its input (see CostCfgHelper). */
    public static FormShowParameter getDimensionFormShowParameter(JSONObject param) {
        return CostCfgHelper.getDimensionFormShowParameter(param);
    }

    /**
     * Opens the generate dialog from a list; the plug-in of the class hears it close. A detail list
     * opened for one payroll task ("calTaskId", or a single "calTaskIds") passes the task on
     * (custom param "calTaskId", 0 when none).
     */
    public static void openCostTaskGenerateScheme(IFormView view, String callbackPluginClassName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(GENERATE_SCHEME_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Object calTaskId = view.getFormShowParameter().getCustomParam("calTaskId");
        List<?> calTaskIds = (List<?>) view.getFormShowParameter().getCustomParam("calTaskIds");
        // A single "calTaskIds" entry is used only when "calTaskId" is absent. With several tasks
        // the dialog gets 0.
        if (calTaskId == null && calTaskIds != null && calTaskIds.size() == 1) {
            calTaskId = calTaskIds.get(0);
        }
        // A text id such as "1001" is passed as 1001L.
        parameter.setCustomParam("calTaskId", calTaskId == null ? 0L : Long.valueOf(calTaskId.toString()));
        // The action id equals the dialog's form id, so the parent can tell this dialog's close
        // from others.
        parameter.setCloseCallBack(new CloseCallBack(callbackPluginClassName, GENERATE_SCHEME_FORM));
        view.showForm(parameter);
    }

    /** Whether the detail has been adjusted: records of its adjustments exist. */
    public static boolean isExistsAdjustment(Long allotDetailId) {
        return new SWCDataServiceHelper("pcs_adjustmentrecord").isExists(new QFilter[] {new QFilter("parentid", "=", allotDetailId)});
    }

    /** The allotment bill of the detail, or null when the detail or its bill no longer exists. */
    public static Long queryAllotBillIdByAllotDetailId(Long allotDetailId) {
        DynamicObject detail = queryCostAllotByPkId("allotbill", allotDetailId);
        // An "allotbill.id" of 0 means the detail is on no bill.
        if (detail == null || detail.getLong("allotbill.id") == 0L) {
            return null;
        }
        // The detail can still point to a bill that no longer exists, so the bill's existence is
        // checked.
        boolean exists = new SWCDataServiceHelper(CostAllotBillHelper.ALLOT_BILL).isExists(new QFilter[] {new QFilter("id", "=", detail.getLong("allotbill.id"))});
        return exists ? detail.getLong("allotbill.id") : null;
    }

    /**
     * Keeps the progress of a generation that the user no longer watches as a background job (the
     * float ball): its task polls the tasks' progress; a click on it reopens the progress dialog
     * with the dialog's own params (payroll tasks and the reports of the run).
     */
    public static void openProgressBallByCalTaskId(IFormView view, String calTaskIdsJson) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("caltaskids", calTaskIdsJson);
        Object taskOfRecordId = view.getFormShowParameter().getCustomParam("taskOfRecordId");
        if (taskOfRecordId != null) {
            params.put("taskOfRecordId", taskOfRecordId);
        }
        JobFormInfo job = new JobFormInfo();
        // The task and click classes are given as names, so renaming them breaks the float ball
        // without any compile error.
        job.setTaskClassName("kd.swc.pcs.formplugin.web.costallot.CostAllotDetailFloatBallTask");
        job.setClickClassName("kd.swc.pcs.formplugin.web.costallot.CostAllotDetailTaskClick");
        job.setCaption(ResManager.loadKDString("生成成本分摊明细", "CostAllotDetailHelper_0", "swc-pcs-business"));
        job.setParams(params);
        HRBackgroundTaskHelper.getInstance().dispatch(job, view.getMainView());
    }

    /**
     * Removes the allotment tasks of the payroll tasks with their details (those not yet on a bill),
     * and sets their calculation records back to "not generated".
     */
    public static void deleteAllotTaskAndDetail(List<Long> calTaskIds) {
        // The calculation records are reset before the details are deleted, because they are found
        // through those details.
        QFilter byTask = new QFilter("caltask", "in", calTaskIds);
        // Billed details are kept, and so is the status of their calculation records.
        QFilter notBilled = new QFilter("allotbill", "is null");
        SWCDataServiceHelper calPersons = new SWCDataServiceHelper("hsas_calperson");
        for (DynamicObject detail : new SWCDataServiceHelper(ALLOT_DETAIL).query("calperson", new QFilter[] {byTask, notBilled})) {
            // A detail whose calculation record no longer exists is skipped.
            DynamicObject calPerson = calPersons.queryOne("costallotstatus", detail.getLong("calperson.id"));
            if (calPerson != null) {
                calPerson.set("costallotstatus", "0");
                calPersons.saveOne(calPerson);
            }
        }
        new SWCDataServiceHelper(ALLOT_DETAIL).deleteByFilter(new QFilter[] {byTask, notBilled});
        // Allotment tasks are deleted even when some of their details stay on a bill.
        new SWCDataServiceHelper("pcs_allottask").deleteByFilter(new QFilter[] {byTask});
    }

    /**
     * The detail list's delete operation: removes the details not yet on a bill, with their
     * adjustment records.
     */
    public static void deleteAllotDetails(List<Object> allotDetailIds) {
        List<Long> deleted = new ArrayList<>();
        // The ids are filtered again here, so a billed detail among those passed in is neither
        // deleted nor stripped of its records.
        for (DynamicObject detail : new SWCDataServiceHelper(ALLOT_DETAIL).query("id", new QFilter[] {
                new QFilter("id", "in", allotDetailIds), new QFilter("allotbill", "is null")})) {
            deleted.add(detail.getLong("id"));
        }
        // Adjustment records go first, for exactly the details that are deleted next.
        new SWCDataServiceHelper("pcs_adjustmentrecord").deleteByFilter(new QFilter[] {new QFilter("parentid", "in", deleted)});
        new SWCDataServiceHelper(ALLOT_DETAIL).deleteByFilter(new QFilter[] {new QFilter("id", "in", deleted)});
    }

    /** The salary files of the payroll task that may get details: audited records not yet on a bill. */
    public static List<Long> getFileIdsByTask(long calTaskId) {
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").query("salaryfile", new QFilter[] {
            new QFilter("caltask", "=", calTaskId), new QFilter("calstatus", "=", "5"),
            new QFilter("costallotstatus", "!=", CAL_ALLOT_BILLED)})) {
            // A salary file with several qualifying records is listed once, in order of first
            // appearance.
            if (!fileIds.contains(calPerson.getLong("salaryfile.id"))) {
                fileIds.add(calPerson.getLong("salaryfile.id"));
            }
        }
        return fileIds;
    }

    /**
     * Saves the adjustment form (pcs_costadjustment): records the detail's lines before and after
     * (pcs_adjustmentrecord, parentid = the detail that keeps the line); the adjusted lines, grouped
     * by their dimension values, replace the detail's lines: the first group stays on the detail,
     * each other group becomes a detail of its own (parentid = the detail). All are marked adjusted.
     */
    public static void doSaveCostAdjustment(IFormView view) {
        DynamicObject form = view.getModel().getDataEntity();
        DynamicObject detail = queryCostAllotByPkId(form.getLong("allotdetail.id"));
        // The time is cut to whole seconds, for example 12345 ms becomes 12000 ms. One value is
        // shared by every record and detail of this save.
        Date now = new Date(System.currentTimeMillis() / 1000L * 1000L);
        long userId = RequestContext.get().getCurrUserId();
        SWCDataServiceHelper records = new SWCDataServiceHelper("pcs_adjustmentrecord");
        // The "before" records (type "0") are taken from the detail as stored, before its lines
        // are replaced below.
        for (DynamicObject row : detail.getDynamicObjectCollection(DETAIL_ENTRY)) {
            records.saveOne(record(detail, form, "0", row.getLong("costitem.id"), detail.getString("costsetupconstval"),
                null, row.getBigDecimal("assuamount"), row.getBigDecimal("calamount"), userId, now));
        }
        // Insertion order makes the group of the form's first row the one that stays on the
        // detail.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        Map<String, String> groupNames = new HashMap<>();
        for (DynamicObject row : form.getDynamicObjectCollection("allotdetailent")) {
            // Sorting the keys puts equal values into one group whatever their key order, for
            // example {"b":1,"a":2} and {"a":2,"b":1} both become {"a":2,"b":1}.
            String key = JSON.toJSONString(new TreeMap<>(JSON.parseObject(String.valueOf(row.get("setupconstval")))));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            // The group's display comes from its last row.
            groupNames.put(key, row.getString("costsetupconstval"));
        }
        long costStruId = detail.getLong("costadapter.coststru.id");
        boolean first = true;
        SWCDataServiceHelper details = new SWCDataServiceHelper(ALLOT_DETAIL);
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            // A split detail takes every header field of the detail except "id" and its entry.
            DynamicObject target = first ? detail : copyHeader(detail, details.generateEmptyDynamicObject());
            if (!first) {
                target.set("parentid", detail.getLong("id"));
            }
            first = false;
            // The group key is parsed back into the dimension values it was built from.
            target.set("costsetupconst", querySetUpConst(costStruId, JSON.parseObject(group.getKey())));
            target.set("costsetupconstval", groupNames.get(group.getKey()));
            DynamicObjectCollection lines = target.getDynamicObjectCollection(DETAIL_ENTRY);
            // The old lines are dropped; they survive only in the "before" records.
            lines.clear();
            for (DynamicObject row : group.getValue()) {
                DynamicObject line = lines.addNew();
                line.set("costitem", row.getLong("costitem.id"));
                line.set("calamount", row.getBigDecimal("realcalamount"));
                // The currencies always come from the detail being adjusted, never from the form
                // rows.
                line.set("calcurrency", detail.getLong("calcur.id"));
                line.set("assuamount", row.getBigDecimal("realassamount"));
                line.set("assucurrency", detail.getLong("costadapter.currency.id"));
            }
            target.set("isadjustment", Boolean.TRUE);
            target.set("adjuststatus", "1");
            target.set("modifier", userId);
            target.set("modifytime", now);
            details.saveOne(target);
            // The "after" records (type "1") point to the detail that keeps the group, so split
            // lines point to their new detail.
            for (DynamicObject row : group.getValue()) {
                records.saveOne(record(target, form, "1", row.getLong("costitem.id"), row.getString("costsetupconstval"),
                    row.getBigDecimal("percent"), row.getBigDecimal("realassamount"), row.getBigDecimal("realcalamount"), userId, now));
            }
        }
    }

    private static DynamicObject record(DynamicObject detail, DynamicObject form, String adjustType, long costItemId,
            String dimensionValues, BigDecimal percent, BigDecimal assuAmount, BigDecimal calAmount, long userId, Date now) {
        DynamicObject record = new SWCDataServiceHelper("pcs_adjustmentrecord").generateEmptyDynamicObject();
        record.set("parentid", detail.getLong("id"));
        record.set("adjusttype", adjustType);
        record.set("adjustmentway", form.getString("adjustmentway"));
        record.set("salaryfile", detail.getLong("salaryfile.id"));
        record.set("caltask", detail.getLong("caltask.id"));
        record.set("costitem", costItemId);
        record.set("costsetupconstval", dimensionValues);
        record.set("percent", percent);
        record.set("assuamount", assuAmount);
        record.set("calamount", calAmount);
        record.set("creator", userId);
        record.set("createtime", now);
        return record;
    }

    private static DynamicObject copyHeader(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> value : from.values().entrySet()) {
            // "id" and the entry are skipped, so the copy does not share the source's id or its
            // lines.
            if (!"id".equals(value.getKey()) && !DETAIL_ENTRY.equals(value.getKey())) {
                to.set(value.getKey(), value.getValue());
            }
        }
        return to;
    }

    /**
     * The combination of the cost structure holding the dimension values (dimension id -> "id||display"
     * or the id), matched and stored by their ids as the generation does, created when none holds them yet.
     */
    public static long querySetUpConst(long costStruId, Map<String, Object> dimensionValues) {
        DynamicObject values = new SWCDataServiceHelper(CostSetUpHelper.SET_UP_CONST).generateEmptyDynamicObject();
        getCostDimensionIdRefStorageSetNumberMap(costStruId).forEach((dimensionId, number) ->
            values.set("segment" + number, dimensionValues.get(String.valueOf(dimensionId))));
        return CostSetUpGenerateService.setUpConstId(costStruId, CostSetUpHelper.getSegments(values));
    }

    /** The display of a combination: the display parts of its values, in the structure's order. */
    public static String getSetUpConstDisplay(DynamicObject setUpConst, Collection<String> segmentNumbers) {
        // a value kept as its id only (generated or customised) is shown through its dimension's value source
        DynamicObject costStru = CostAllocationHelper.queryCostStruObjById(setUpConst.getLong("coststru"));
        Map<String, String> shownByNumber = new HashMap<>(8);
        if (costStru != null) {
            Map<String, String> shown = CostSetUpHelper.getDimensionShowValues(costStru, CostSetUpHelper.getSegments(setUpConst));
            costStru.getDynamicObjectCollection("dimensionentry").forEach(entry ->
                shownByNumber.put(entry.getString("storageset.number"), shown.get(entry.getString("costdimension.id"))));
        }
        StringBuilder display = new StringBuilder();
        for (String number : segmentNumbers) {
            String value = setUpConst.getString("segment" + number);
            if (value != null) {
                // Parts are joined with ".", and missing segments leave no empty part. A value
                // with the separator shows its display part; an id-only value shows what its value
                // source gives, or the id itself when that gives nothing.
                display.append(display.length() > 0 ? "." : "").append(value.contains(CostSetUpHelper.SEGMENT_SEPARATOR)
                    ? CostSetUpHelper.getNameVal(value) : shownByNumber.getOrDefault(number, value));
            }
        }
        return display.toString();
    }

    /** The ids (as text) of the cost structure's dimensions that must be filled. */
    public static List<String> queryIsRequiredDimensionIdList(Long costStruId) {
        List<String> required = new ArrayList<>(16);
        // A null structure has no required dimensions.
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
}
