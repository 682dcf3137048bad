/*
 * Generates the allotment details of payroll tasks and checks whether they may be generated.
 * dealCostAllotDeatail reads the task ids from the page cache and handles each task in turn. For
 * each task it queries the eligible calculation records, saves the allotment task and a new report
 * record, and resets the task's progress and termination entries in the app cache. It then hands
 * the records to a background job and opens the progress dialog. The job calls generateOne for
 * each record and updates the progress after every record. At the end it writes the success and
 * failure counts into the report record. The validate methods are separate checks that the caller
 * runs beforehand.
 */
package kd.swc.pcs.business.costallot.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateBatchResult;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostSetUpGenerateService;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

/**
 * Generating the allotment details of payroll tasks: each audited calculation record's salary-item
 * amounts split by the task's cost set-up results (percentages per dimension-value combination)
 * onto cost items, in the calculation currency and in the cost adapter's (assumed) currency.
 */
public class AllotDetailHelper {

    /** The progress of a task's run in the "pcs" app cache. */
    public static final String PROGRESS_KEY = "cache_costallotdetail_key_%s";
    /** Set to "true" in the "pcs" app cache when the user terminates a task's run. */
    public static final String TERMINATION_KEY = "isdetailtermination_%s";
    /** Calculation status of an audited record. */
    public static final String CAL_AUDITED = "5";
    /** Calculation status of a record being calculated. */
    public static final String CAL_PROCESSING = "3";
    /** Report type of an allotment report. */
    public static final String RECORD_TYPE_ALLOT = "1";

    /**
     * Starts generating the details of the payroll tasks in the view's page cache ("caltaskids"):
     * per task the allotment task is created or refreshed, a report and the progress are set up,
     * and the work runs in the background; the progress dialog opens, heard by the plug-in class.
     * Strategy "1" takes every record, "2" the salary files given (a list's text), "3" only the
     * files without details yet.
     */
    public void dealCostAllotDeatail(IFormView view, String callbackPluginClassName, String strategy, String salaryFile) {
        // The page cache holds a JSON array, and each element is parsed through its text, so ids
        // stored as numbers or as strings both work.
        List<Long> calTaskIds = new ArrayList<>();
        for (Object id : JSON.parseArray(view.getPageCache().get("caltaskids"))) {
            calTaskIds.add(Long.valueOf(id.toString()));
        }
        List<Long> salaryFileIds = null;
        // Only strategy "2" with non-empty text builds a file list. Otherwise the list stays null,
        // which queryCalPersonIdsByCalTaskId treats as no salary-file filter, so strategy "2" with
        // empty text takes every eligible record.
        if ("2".equals(strategy) && salaryFile != null && !salaryFile.isEmpty()) {
            salaryFileIds = new ArrayList<>();
            for (Object id : JSON.parseArray(salaryFile)) {
                salaryFileIds.add(Long.valueOf(id.toString()));
            }
        }
        // Keyed by the report record id, in task order, so the progress dialog can tie each report
        // to its payroll task.
        Map<Long, Long> taskOfRecordId = new LinkedHashMap<>();
        long userId = RequestContext.get().getCurrUserId();
        for (Long calTaskId : calTaskIds) {
            // Queried one task at a time so each background job gets only its own records; the
            // array length becomes the total count for both the report and the progress.
            DynamicObject[] calPersons = queryCalPersonIdsByCalTaskId(Collections.singletonList(calTaskId), salaryFileIds, strategy);
            // The allotment task must be saved before the record, because saveRecord copies the
            // cost adapter from it.
            DynamicObject allotTask = saveAllotTask(calTaskId, userId);
            DynamicObject record = saveRecord(calTaskId, allotTask, calPersons.length, userId);
            taskOfRecordId.put(record.getLong("id"), calTaskId);
            // Progress and the termination flag are reset before the job starts, so a "true" left
            // by an earlier stopped run cannot end this run at its first record.
            CostProgressCommonHelper.putProgress(PROGRESS_KEY, calTaskId, calPersons.length, 0, 0, CostProgressCommonHelper.STATUS_RUNNING);
            AppCache.get(CostProgressCommonHelper.CACHE_REGION).put(String.format(Locale.ROOT, TERMINATION_KEY, calTaskId), "false");
            // The ids are copied into locals so the lambda captures plain values rather than the
            // entities.
            long allotTaskId = allotTask.getLong("id");
            long recordId = record.getLong("id");
            // Each task gets its own background job, named by its task id.
            ThreadPools.executeOnce("costallotdetail-" + calTaskId, () -> generate(calTaskId, allotTaskId, recordId, calPersons, userId));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_costallotdetailprog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("caltaskids", JSON.toJSONString(calTaskIds));
        parameter.setCustomParam("taskOfRecordId", taskOfRecordId);
        parameter.setCloseCallBack(new CloseCallBack(callbackPluginClassName, "pcs_costallotdetailprog"));
        // The dialog opens only after every task's job has been started; on closing it calls back
        // the given plug-in class with the action id "pcs_costallotdetailprog".
        view.showForm(parameter);
    }

    /**
     * Reuses the first allotment task already linked to the payroll task, or creates an empty one.
     * Each call refreshes the org, adapter, generate time and modifier, so
     * validateCostAllotDetails compares set-up changes against the latest run.
     */
    private static DynamicObject saveAllotTask(Long calTaskId, long userId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allottask");
        DynamicObject[] found = helper.query("id", new QFilter[] {new QFilter("caltask", "=", calTaskId)});
        DynamicObject allotTask = found.length > 0 ? found[0] : helper.generateEmptyDynamicObject();
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("org", calTaskId);
        DynamicObject[] setUps = new SWCDataServiceHelper(CostSetUpHelper.SET_UP).query("costadapter",
            new QFilter[] {new QFilter("caltask", "=", calTaskId)});
        // Milliseconds are dropped, for example 12345 ms becomes 12000 ms, so the stored time
        // matches a value kept to whole seconds.
        Date now = new Date(System.currentTimeMillis() / 1000L * 1000L);
        allotTask.set("caltask", calTaskId);
        allotTask.set("hrorg", task.getLong("org.id"));
        // The adapter comes from the first set-up result of the task; a task without set-up
        // results gets no adapter.
        allotTask.set("costadapter", setUps.length > 0 ? setUps[0].getLong("costadapter.id") : null);
        allotTask.set("generatetime", now);
        allotTask.set("modifier", userId);
        allotTask.set("modifytime", now);
        // A zero id means the object came from generateEmptyDynamicObject and has never been
        // saved, so only then are the creator fields set.
        if (allotTask.getLong("id") == 0L) {
            allotTask.set("creator", userId);
            allotTask.set("createtime", now);
        }
        helper.saveOne(allotTask);
        return allotTask;
    }

    /**
     * Every run gets a new report record rather than reusing one. It starts with zero counts and a
     * running status, and generate fills in the final counts.
     */
    private static DynamicObject saveRecord(Long calTaskId, DynamicObject allotTask, int total, long userId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("recordtype", RECORD_TYPE_ALLOT);
        record.set("caltask", calTaskId);
        record.set("costadapter", allotTask.getLong("costadapter.id"));
        String recordNumber = CostAllocationHelper.nextRecordNumber(RECORD_TYPE_ALLOT, "FTMX");
        record.set("recordnumber", recordNumber);
        record.set("totalcount", total);
        record.set("successcount", 0);
        record.set("failcount", 0);
        record.set("costtaskstatus", CostSetUpGenerateService.STATUS_RUNNING);
        record.set("filename", recordNumber + ".xlsx");
        record.set("creator", userId);
        record.set("createtime", new Date());
        helper.saveOne(record);
        return record;
    }

    /** The background work of one task: a detail per record and dimension-value combination. */
    private static void generate(Long calTaskId, long allotTaskId, long recordId, DynamicObject[] calPersons, long userId) {
        // finish counts records that got details; failures keeps one reason per record that did
        // not, so finish plus failures.size() is the number handled so far.
        List<String> failures = new ArrayList<>();
        int finish = 0;
        // the details of one run share its time, so the list keeps them in the order they were made
        Date now = new Date(System.currentTimeMillis() / 1000L * 1000L);
        for (DynamicObject calPerson : calPersons) {
            // The flag is checked before each record. A stop returns before the report record is
            // read, so the record keeps the zero counts and running status that saveRecord gave
            // it.
            if (CostProgressCommonHelper.isTerminated(TERMINATION_KEY, calTaskId)) {
                CostProgressCommonHelper.putProgress(PROGRESS_KEY, calTaskId, calPersons.length, finish, failures.size(),
                    CostProgressCommonHelper.STATUS_END);
                return;
            }
            String failure = generateOne(calTaskId, allotTaskId, calPerson, userId, now);
            if (failure == null) {
                finish++;
            } else {
                failures.add(failure);
            }
            // Progress is written after every record; with 10 records where the third fails, it
            // reads 10, 2, 1 after the third.
            CostProgressCommonHelper.putProgress(PROGRESS_KEY, calTaskId, calPersons.length, finish, failures.size(),
                CostProgressCommonHelper.STATUS_RUNNING);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject record = helper.queryOne("*", recordId);
        // The record is read again by id; if it no longer exists, the counts are not saved but the
        // progress still ends.
        if (record != null) {
            record.set("successcount", finish);
            record.set("failcount", failures.size());
            record.set("failreason", String.join("\n", failures));
            record.set("costtaskstatus", CostSetUpGenerateService.STATUS_DONE);
            record.set("finishtime", new Date());
            helper.saveOne(record);
        }
        CostProgressCommonHelper.putProgress(PROGRESS_KEY, calTaskId, calPersons.length, finish, failures.size(),
            CostProgressCommonHelper.STATUS_END);
    }

    /** The details of one calculation record; the reason when it cannot get any, else null. */
    private static String generateOne(Long calTaskId, long allotTaskId, DynamicObject calPerson, long userId, Date now) {
        // The payroll task is read with all its fields for every record, because its currency and
        // dates go onto every detail.
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("*", calTaskId);
        long fileId = calPerson.getLong("salaryfile.id");
        DynamicObject[] setUps = new SWCDataServiceHelper(CostSetUpHelper.SET_UP).query("*",
            new QFilter[] {new QFilter("caltask", "=", calTaskId), new QFilter("salaryfile", "=", fileId)});
        String fileNumber = calPerson.getString("salaryfile.number");
        // Without set-up results for the file, the record fails before any of its existing details
        // are deleted.
        if (setUps.length == 0) {
            return ResManager.loadKDString("{0}：薪资档案未生成分摊结构。", "AllotDetailHelper_0", "swc-pcs-business", fileNumber);
        }
        // A record may hold several result rows for one salary item, so their amounts are added,
        // for example 100 + 50 gives 150.
        Map<Long, BigDecimal> itemAmounts = new LinkedHashMap<>();
        for (DynamicObject result : calPerson.getDynamicObjectCollection("calresultentry")) {
            itemAmounts.merge(result.getLong("salaryitem.id"), result.getBigDecimal("calamount"), BigDecimal::add);
        }
        // The adapter of the first set-up row supplies the target currency and the cost structure
        // for all details of this record.
        DynamicObject adapter = setUps[0].getDynamicObject("costadapter");
        DynamicObject calCurrency = task.getDynamicObject("calcurrency");
        DynamicObject assuCurrency = adapter.getDynamicObject("currency");
        BigDecimal rate = exchangeRate(calCurrency.getLong("id"), assuCurrency.getLong("id"));
        // A missing rate also fails before deletion, so earlier details of the record survive.
        if (rate == null) {
            return ResManager.loadKDString("{0}：没有{1}到{2}的汇率。", "AllotDetailHelper_4", "swc-pcs-business", fileNumber,
                calCurrency.getString("name"), assuCurrency.getString("name"));
        }
        // combination id -> cost item id -> amount in the calculation currency
        Map<Long, Map<Long, BigDecimal>> split = new LinkedHashMap<>();
        for (DynamicObject setUp : setUps) {
            BigDecimal amount = itemAmounts.get(setUp.getLong("salaryitem.id"));
            // Salary items absent from the results or with a zero amount add nothing. A record
            // whose items are all zero ends with no details, yet is still marked and counted as a
            // success.
            if (amount == null || amount.signum() == 0) {
                continue;
            }
            for (DynamicObject share : setUp.getDynamicObjectCollection("entryentity")) {
                // Percentages are out of 100: an amount of 1000 at 30 gives 30000 / 100 =
                // 300.0000000000, kept to 10 places until the final rounding.
                BigDecimal part = amount.multiply(share.getBigDecimal("percentage")).divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
                // Parts are grouped by dimension-value combination, then by cost item. Two salary
                // items that go to the same cost item and combination add up, for example 300 +
                // 200 = 500 on one line.
                split.computeIfAbsent(share.getLong("aotucostsetupconst.id"), k -> new LinkedHashMap<>())
                    .merge(setUp.getLong("costitem.id"), part, BigDecimal::add);
            }
        }
        SWCDataServiceHelper details = new SWCDataServiceHelper(CostAllotDetailHelper.ALLOT_DETAIL);
        // Only the record's details that are not on a bill are removed, so billed details remain
        // while unbilled ones are replaced by this run.
        details.deleteByFilter(new QFilter[] {new QFilter("calperson", "=", calPerson.getLong("id")), new QFilter("allotbill", "is null")});
        long costStruId = adapter.getLong("coststru.id");
        // The storage segments of the structure are used to build the displayed text of each
        // combination.
        Collection<String> segments = CostAllotDetailHelper.getCostDimensionIdRefStorageSetNumberMap(costStruId).values();
        for (Map.Entry<Long, Map<Long, BigDecimal>> combination : split.entrySet()) {
            DynamicObject detail = details.generateEmptyDynamicObject();
            detail.set("allottask", allotTaskId);
            detail.set("caltask", calTaskId);
            detail.set("calperson", calPerson.getLong("id"));
            detail.set("salaryfile", fileId);
            detail.set("person", calPerson.getLong("salaryfile.person.id"));
            detail.set("personorg", calPerson.getLong("adminorg.id"));
            detail.set("costadapter", adapter.getLong("id"));
            detail.set("coststru", costStruId);
            detail.set("costsetupconst", combination.getKey());
            detail.set("costsetupconstval", CostAllotDetailHelper.getSetUpConstDisplay(
                CostAllotDetailHelper.querySetUpConstObjById(combination.getKey()), segments));
            detail.set("calcur", calCurrency.getLong("id"));
            detail.set("startdate", task.get("startdate"));
            detail.set("enddate", task.get("enddate"));
            detail.set("paydate", task.get("paydate"));
            detail.set("exratedate", task.get("exratedate"));
            // "A" is the not-billed state that CostBuildAllotBillService selects when it makes
            // bills.
            detail.set("allotbillstatus", "A");
            detail.set("isadjustment", Boolean.FALSE);
            detail.set("adjuststatus", "0");
            detail.set("creator", userId);
            detail.set("createtime", now);
            detail.set("modifytime", now);
            DynamicObjectCollection lines = detail.getDynamicObjectCollection(CostAllotDetailHelper.DETAIL_ENTRY);
            for (Map.Entry<Long, BigDecimal> item : combination.getValue().entrySet()) {
                DynamicObject line = lines.addNew();
                line.set("costitem", item.getKey());
                // Rounded to the calculation currency's precision with HALF_UP; at precision 2,
                // 33.335 becomes 33.34.
                line.set("calamount", item.getValue().setScale(calCurrency.getInt("amtprecision"), RoundingMode.HALF_UP));
                line.set("calcurrency", calCurrency.getLong("id"));
                // Converted from the unrounded part and then rounded to the target currency's
                // precision, so each line is rounded on its own. For example, 300 at rate 0.14
                // gives 42.00 at precision 2.
                line.set("assuamount", item.getValue().multiply(rate).setScale(assuCurrency.getInt("amtprecision"), RoundingMode.HALF_UP));
                line.set("assucurrency", assuCurrency.getLong("id"));
            }
            details.saveOne(detail);
        }
        // Set only after all details are saved. Records in this state still pass
        // queryCalPersonIdsByCalTaskId until the bill service sets CAL_ALLOT_BILLED.
        calPerson.set("costallotstatus", "1");
        new SWCDataServiceHelper("hsas_calperson").saveOne(calPerson);
        return null;
    }

    /** The rate from one currency to another (bd_exrate rows; 1 for the same currency), or null when there is none. */
    private static BigDecimal exchangeRate(long fromCurrencyId, long toCurrencyId) {
        // The same currency needs no lookup and converts one to one.
        if (fromCurrencyId == toCurrencyId) {
            return BigDecimal.ONE;
        }
        DynamicObject[] rates = new SWCDataServiceHelper("bd_exrate").query("rate", new QFilter[] {
            new QFilter("orgcur", "=", fromCurrencyId), new QFilter("cur", "=", toCurrencyId)});
        // Takes the first row the query returns for the currency pair.
        return rates.length == 0 ? null : rates[0].getBigDecimal("rate");
    }

    /**
     * Checks each task of the batch: it must have cost set-up results; when its set-up changed
     * after its details were last generated, its result gets code "1".
     */
    public void validateCostAllotDetails(CostAllotValidateBatchResult batch) {
        for (Long calTaskId : batch.getTaskMap().keySet()) {
            CostAllotValidateResult result = batch.resultOf(calTaskId);
            DynamicObject[] setUps = new SWCDataServiceHelper(CostSetUpHelper.SET_UP).query("modifytime",
                new QFilter[] {new QFilter("caltask", "=", calTaskId)});
            // Without set-up results the task fails, and the change check is skipped.
            if (setUps.length == 0) {
                result.fail(ResManager.loadKDString("未生成分摊结构，不能生成分摊明细。", "AllotDetailHelper_1", "swc-pcs-business"));
                continue;
            }
            DynamicObject[] allotTasks = new SWCDataServiceHelper("pcs_allottask").query("generatetime",
                new QFilter[] {new QFilter("caltask", "=", calTaskId)});
            // A task never generated has no time to compare against, so its set-up cannot count as
            // changed.
            Date generated = allotTasks.length > 0 ? allotTasks[0].getDate("generatetime") : null;
            for (DynamicObject setUp : setUps) {
                Date changed = setUp.getDate("modifytime");
                // Any set-up row changed strictly after the generate time sets the code. Because
                // the time is kept to whole seconds, a change within the same second does not
                // count.
                if (generated != null && changed != null && changed.after(generated)) {
                    result.setCode(CostAllotValidateResult.CODE_SETUP_CHANGED);
                }
            }
        }
    }

    /** Fails when a record of the task is still being calculated, or none is audited. */
    public static void validateCalPersonStatus(Long calTaskId, CostAllotValidateResult res, boolean fromTaskList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter byTask = new QFilter("caltask", "=", calTaskId);
        // Records still being calculated are checked first, so their message wins over the one
        // about audited records.
        if (helper.isExists(new QFilter[] {byTask, new QFilter("calstatus", "=", CAL_PROCESSING)})) {
            res.fail(ResManager.loadKDString("存在计算中的核算记录，请稍后再试。", "AllotDetailHelper_2", "swc-pcs-business"));
        } else if (!helper.isExists(new QFilter[] {byTask, new QFilter("calstatus", "=", CAL_AUDITED)})) {
            res.fail(ResManager.loadKDString("没有已审核的核算记录。", "AllotDetailHelper_3", "swc-pcs-business"));
        }
    }

    /**
     * The tasks' calculation records that may get details: audited, not yet on a bill, of the salary
     * files when given; strategy "3" leaves out the files that have details already.
     */
    public static DynamicObject[] queryCalPersonIdsByCalTaskId(Collection<Long> calTaskIds, List<Long> salaryFileIds, String strategy) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("caltask", "in", calTaskIds));
        filters.add(new QFilter("calstatus", "=", CAL_AUDITED));
        // Records already on a bill are left out, whatever the strategy.
        filters.add(new QFilter("costallotstatus", "!=", CostAllotDetailHelper.CAL_ALLOT_BILLED));
        if (salaryFileIds != null) {
            filters.add(new QFilter("salaryfile", "in", salaryFileIds));
        }
        // Strategy "3" excludes files that have any detail of any of the tasks, billed or not.
        if ("3".equals(strategy)) {
            List<Long> existing = new ArrayList<>();
            for (Long calTaskId : calTaskIds) {
                existing.addAll(getExistSalaryFileNumber(calTaskId));
            }
            filters.add(new QFilter("salaryfile", "not in", existing));
        }
        return new SWCDataServiceHelper("hsas_calperson").query("id,caltask,salaryfile", filters.toArray(new QFilter[0]));
    }

    /** The salary files (ids) that have details of the task already. */
    public static List<Long> getExistSalaryFileNumber(Long calTaskId) {
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject detail : new SWCDataServiceHelper(CostAllotDetailHelper.ALLOT_DETAIL).query("salaryfile",
            new QFilter[] {new QFilter("caltask", "=", calTaskId)})) {
            // One id per file, even when the file has many details.
            if (!fileIds.contains(detail.getLong("salaryfile.id"))) {
                fileIds.add(detail.getLong("salaryfile.id"));
            }
        }
        return fileIds;
    }
}
