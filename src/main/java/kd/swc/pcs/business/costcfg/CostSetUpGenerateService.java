package kd.swc.pcs.business.costcfg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

/**
 * Generates the set-up results (pcs_costsetuprst) of payroll tasks in the background: for each
 * salary file of a task and each salary item of the task's calculation rule that takes part in cost
 * allocation, the split of the cost over the cost structure's dimensions that the applicable cost
 * settings give.
 * <p>
 * A setting applies when it is a current, enabled setting of the task's cost adapter, effective on
 * the task's end date, for one of the sources of the file and item: the salary file item (created by
 * the file), the salary item, the salary file, the employee, the position, the job, the department
 * (its own when enabled, else the nearest superior department with a setting in effect, enabled or
 * not) and the payroll group. The
 * settings' entries are applied as layers, the most specific first: a layer fills only the dimensions
 * the rows so far leave empty, and a row it fills is split by the layer's proportions. The order is:
 * salary file item, the salary item's priority entries, salary file, employee, position, job,
 * department, payroll group, the salary item's own entries, and last the department's fallback
 * entries.
 */
public class CostSetUpGenerateService implements Runnable {

    /** The progress of a task's generation in the "pcs" application cache. */
    public static final String PROGRESS_KEY = "cache_costallocation_key_%s";
    /** Set to "true" in the "pcs" application cache when the user ends a task's generation. */
    public static final String TERMINATION_KEY = "istermination_%s";
    /** costtaskstatus of a structure or report: generated, generating. */
    public static final String STATUS_DONE = "1";
    public static final String STATUS_RUNNING = "2";

    private static final String PROJECT = "swc-pcs-business";
    /** The cost tool's log switch: salary parameter 1010's "enablerecord", also kept in the app cache. */
    private static final String IS_OPEN_COST_RECORD = "isopencostrecord";
    private static final long COST_RECORD_PARAM = 1010L;
    private static final String COST = "costcfgentryentity";
    private static final String TYPE = "costcfgtypeentryentity";
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    /** The layers: source type and entry, the most specific first. */
    private static final Object[][] LAYERS = {
        {SWCCostConstants.COST_TYPE_SALARYFILEITEM, COST}, {SWCCostConstants.COST_TYPE_ITEM, TYPE},
        {SWCCostConstants.COST_TYPE_SALARYFILE, COST}, {SWCCostConstants.COST_TYPE_EMP, COST},
        {SWCCostConstants.COST_TYPE_POST, COST}, {SWCCostConstants.COST_TYPE_JOB, COST},
        {SWCCostConstants.COST_TYPE_DEPT, COST}, {SWCCostConstants.COST_TYPE_PAYROLLGRP, COST},
        {SWCCostConstants.COST_TYPE_ITEM, COST}, {SWCCostConstants.COST_TYPE_DEPT, TYPE}};

    private final Map<Long, List<Long>> calTaskFileRlsMap;
    private final Map<Long, Long> calTaskCostAdapterIdRlsMap;
    private final Map<Long, Long> calTaskAllocationIdMap;
    private final Map<Long, Long> calTaskRecordIdMap;
    private final long userId;

    /** One row of a split: the dimension values by storage segment number, and the percentage. */
    private static final class SplitRow {
        /**
         * A linked map keeps the segments in the structure's dimension order, and the map itself
         * is the merge key in split.
         */
        private final Map<String, String> segments = new LinkedHashMap<>();
        /**
         * A new row stands for the whole cost, 100%.
         */
        private BigDecimal percent = HUNDRED;
    }

    public CostSetUpGenerateService(Map<Long, List<Long>> calTaskFileRlsMap, Map<Long, Long> calTaskCostAdapterIdRlsMap,
            Map<Long, Long> calTaskAllocationIdMap, Map<Long, Long> calTaskRecordIdMap) {
        this.calTaskFileRlsMap = calTaskFileRlsMap;
        this.calTaskCostAdapterIdRlsMap = calTaskCostAdapterIdRlsMap;
        this.calTaskAllocationIdMap = calTaskAllocationIdMap;
        this.calTaskRecordIdMap = calTaskRecordIdMap;
        // Taken from the caller's request when the service is built, and used as the creator of
        // every result.
        this.userId = RequestContext.get().getCurrUserId();
    }

    @Override
    public void run() {
        for (Map.Entry<Long, List<Long>> taskFiles : calTaskFileRlsMap.entrySet()) {
            // A failing task does not stop the tasks after it.
            try {
                generateTask(taskFiles.getKey(), taskFiles.getValue());
            } catch (RuntimeException e) {
                // the task's generation ends failed: its structure and report end with every file counted
                // failed (so the task may be generated again), its progress ends too and its report tells why
                log(calTaskRecordIdMap.get(taskFiles.getKey()), ResManager.loadKDString("生成失败：{0}",
                    "CostSetUpGenerateService_4", PROJECT, String.valueOf(e)));
                // Counts 0 successes and every file as failed, whatever was done before the
                // failure.
                finish(taskFiles.getKey(), calTaskRecordIdMap.get(taskFiles.getKey()), 0, taskFiles.getValue().size());
                CostProgressCommonHelper.putProgress(PROGRESS_KEY, taskFiles.getKey(), taskFiles.getValue().size(), 0,
                    taskFiles.getValue().size(), CostProgressCommonHelper.STATUS_END);
            }
        }
    }

    private void generateTask(long calTaskId, List<Long> salaryFileIds) {
        // Every task of calTaskFileRlsMap needs an entry in calTaskRecordIdMap; this value is
        // unboxed to a long.
        long recordId = calTaskRecordIdMap.get(calTaskId);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,name,enddate,payrollgroup,org",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        DynamicObject adapter = new SWCDataServiceHelper("lcs_costadaption").queryOne("id,coststru,createorg",
            new QFilter[] {new QFilter("id", "=", calTaskCostAdapterIdRlsMap.get(calTaskId))});
        Map<Long, DynamicObject> salaryItems = CostAllotHelper.getSalaryItemIdListByCalTaskId(calTaskId);
        log(recordId, ResManager.loadKDString("核算任务“{0}”：开始生成成本分摊结构，共{1}个档案。", "CostSetUpGenerateService_0",
            PROJECT, task.getString("name"), salaryFileIds.size()));
        int success = 0;
        int fail = 0;
        for (Long salaryFileId : salaryFileIds) {
            // Checked before each file. A termination stops at once, leaves the structure and
            // report unfinished, and ends the progress at the counts so far.
            if (CostProgressCommonHelper.isTerminated(TERMINATION_KEY, calTaskId)) {
                CostProgressCommonHelper.putProgress(PROGRESS_KEY, calTaskId, salaryFileIds.size(), success, fail,
                    CostProgressCommonHelper.STATUS_END);
                return;
            }
            if (generateFile(task, adapter, salaryItems, salaryFileId, recordId)) {
                success++;
            } else {
                fail++;
            }
            CostProgressCommonHelper.putProgress(PROGRESS_KEY, calTaskId, salaryFileIds.size(), success, fail,
                CostProgressCommonHelper.STATUS_RUNNING);
        }
        // A termination that comes after the last file also skips finishing.
        if (!CostProgressCommonHelper.isTerminated(TERMINATION_KEY, calTaskId)) {
            finish(calTaskId, recordId, success, fail);
            log(recordId, ResManager.loadKDString("核算任务“{0}”：生成完成，成功{1}个档案，失败{2}个档案。", "CostSetUpGenerateService_1",
                PROJECT, task.getString("name"), success, fail));
        }
        // The progress ends whether the run finished or was terminated.
        CostProgressCommonHelper.putProgress(PROGRESS_KEY, calTaskId, salaryFileIds.size(), success, fail,
            CostProgressCommonHelper.STATUS_END);
    }

    /** The structure and its report are done (unless the user removed them meanwhile). */
    private void finish(long calTaskId, long recordId, int success, int fail) {
        Date now = new Date();
        SWCDataServiceHelper allocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        DynamicObject allocation = allocationHelper.queryOne("*",
            new QFilter[] {new QFilter("id", "=", calTaskAllocationIdMap.get(calTaskId))});
        // Either one may have been removed during generation; a removed one is then skipped and
        // nothing is saved for it.
        if (allocation != null) {
            allocation.set("costtaskstatus", STATUS_DONE);
            allocation.set("modifytime", now);
            allocationHelper.saveOne(allocation);
        }
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject record = recordHelper.queryOne("*", new QFilter[] {new QFilter("id", "=", recordId)});
        if (record != null) {
            record.set("costtaskstatus", STATUS_DONE);
            record.set("finishtime", now);
            record.set("successcount", success);
            record.set("failcount", fail);
            recordHelper.saveOne(record);
        }
    }

    /** Whether the cost tool has turned the log on: its cached parameter, else salary parameter 1010. */
    private static boolean isCostRecordOpen() {
        // The cache is read first; the salary parameter is read only when the cache holds nothing.
        Map<?, ?> param = SWCAppCache.get(IS_OPEN_COST_RECORD).get(IS_OPEN_COST_RECORD, Map.class);
        if (param == null) {
            param = SWCSalaryParameterServiceHelper.getSalaryParam(COST_RECORD_PARAM);
        }
        // Only a Boolean TRUE turns the log on; a string "true" does not.
        return param != null && Boolean.TRUE.equals(param.get("enablerecord"));
    }

    /** A line of the report's log, written while the cost tool's log switch is on. */
    private static void log(long recordId, String message) {
        // Checked for every line, so a change to the switch during a run takes effect at once.
        if (!isCostRecordOpen()) {
            return;
        }
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("pcs_costlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("processid", recordId);
        log.set("opdate", new Date());
        log.set("logmessage_tag", message);
        logHelper.saveOne(log);
    }

    /** The results of one salary file, in place of those it had; false when none could be made. */
    private boolean generateFile(DynamicObject task, DynamicObject adapter, Map<Long, DynamicObject> salaryItems,
            long salaryFileId, long recordId) {
        long calTaskId = task.getLong("id");
        DynamicObject salaryFile = CostSetUpHelper.querySalaryFile(salaryFileId);
        Map<Long, Long> sources = sourcesOf(task, adapter.getLong("id"), salaryFile);
        // The old results of this file in this task are removed first, so a run replaces them. An
        // item with no applicable setting ends up with no result at all.
        new SWCDataServiceHelper(CostSetUpHelper.SET_UP).deleteByFilter(new QFilter[] {
            new QFilter("caltask", "=", calTaskId), new QFilter("salaryfile", "=", salaryFileId)});
        int saved = 0;
        for (DynamicObject salaryItem : salaryItems.values()) {
            List<SplitRow> rows = splitOf(task, adapter, sources, salaryFileId, salaryItem.getLong("id"));
            // An empty split means no setting gave any dimension, so the item is logged and gets
            // no result.
            if (rows.isEmpty()) {
                log(recordId, ResManager.loadKDString("档案“{0}”：薪酬项目“{1}”没有适用的成本设置。", "CostSetUpGenerateService_2",
                    PROJECT, salaryFile.getString("name"), salaryItem.getString("name")));
                continue;
            }
            DynamicObject setUpRst = new SWCDataServiceHelper(CostSetUpHelper.SET_UP).generateEmptyDynamicObject();
            setUpRst.set("caltask", calTaskId);
            setUpRst.set("salaryfile", salaryFileId);
            setUpRst.set("salaryitem", salaryItem.getLong("id"));
            long costItemId = costItemId(task, salaryItem.getLong("id"));
            // An unmapped item leaves costitem empty.
            if (costItemId != 0L) {
                setUpRst.set("costitem", costItemId);
            }
            setUpRst.set("costadapter", adapter.getLong("id"));
            setUpRst.set("hrorg", adapter.getLong("createorg.id"));
            setUpRst.set("creator", userId);
            setUpRst.set("createtime", new Date());
            saveResult(setUpRst, adapter.getDynamicObject("coststru"), rows);
            saved++;
        }
        if (saved > 0) {
            log(recordId, ResManager.loadKDString("档案“{0}”：已生成{1}个薪酬项目的分摊结构。", "CostSetUpGenerateService_3",
                PROJECT, salaryFile.getString("name"), saved));
        }
        // A file counts as failed only when none of its items got a result.
        return saved > 0;
    }

    /** The sources of the file in the task by source type (the salary item ones are set per item). */
    private static Map<Long, Long> sourcesOf(DynamicObject task, long costAdapterId, DynamicObject salaryFile) {
        long salaryFileId = salaryFile.getLong("id");
        DynamicObject calPerson = CostSetUpHelper.getCalPersonDyByTaskFileId(task.getLong("id"), salaryFileId);
        Date endDate = CostSetUpHelper.convertDate(task.getDate("enddate"));
        // Without a person in the task, the file has no position source and no department source.
        long deptId = calPerson == null ? 0L : calPerson.getLong("empposorgrelhrv.adminorg.id");
        Map<Long, Long> sources = new HashMap<>(16);
        sources.put(SWCCostConstants.COST_TYPE_SALARYFILE, salaryFileId);
        sources.put(SWCCostConstants.COST_TYPE_EMP, salaryFile.getLong("employee.id"));
        sources.put(SWCCostConstants.COST_TYPE_POST, calPerson == null ? 0L : calPerson.getLong("empposorgrelhrv.position.id"));
        sources.put(SWCCostConstants.COST_TYPE_JOB, salaryFile.getLong("empposinfo.job.id"));
        // The department source is already resolved to the department whose settings apply.
        sources.put(SWCCostConstants.COST_TYPE_DEPT, costDeptId(deptId, costAdapterId, endDate));
        sources.put(SWCCostConstants.COST_TYPE_PAYROLLGRP, task.getLong("payrollgroup.id"));
        return sources;
    }

    private static List<SplitRow> splitOf(DynamicObject task, DynamicObject adapter, Map<Long, Long> sources,
            long salaryFileId, long salaryItemId) {
        // Both item sources take the salary item id, and the shared map is overwritten for each
        // item. A file-item setting is also narrowed to this file in applicableCostCfgs.
        sources.put(SWCCostConstants.COST_TYPE_ITEM, salaryItemId);
        sources.put(SWCCostConstants.COST_TYPE_SALARYFILEITEM, salaryItemId);
        Date endDate = CostSetUpHelper.convertDate(task.getDate("enddate"));
        return split(applicableCostCfgs(adapter.getLong("id"), sources, salaryFileId, endDate), adapter.getDynamicObject("coststru"));
    }

    /**
     * The cost item the salary item is mapped to: by the audited mapping of the task's payroll
     * group effective on the task's end date, else by the audited mapping of the task's payroll
     * org; 0 when neither maps it.
     */
    private static long costItemId(DynamicObject task, long salaryItemId) {
        Date endDate = CostSetUpHelper.convertDate(task.getDate("enddate"));
        DynamicObject groupMap = new SWCDataServiceHelper("pcs_costpayrollgroupmap").queryOne("id,costitem", new QFilter[] {
            new QFilter("source", "=", task.getLong("payrollgroup.id")), new QFilter("salaryitem", "=", salaryItemId),
            new QFilter("status", "=", "C"), new QFilter("bsed", "<=", endDate)});
        // A group mapping with no cost item falls through to the org mapping.
        if (groupMap != null && groupMap.getLong("costitem.id") != 0L) {
            return groupMap.getLong("costitem.id");
        }
        DynamicObject calMap = new SWCDataServiceHelper("pcs_costpayrollcalmap").queryOne("id,costitem", new QFilter[] {
            new QFilter("payrollcal", "=", task.getLong("org.id")), new QFilter("salaryitem", "=", salaryItemId),
            new QFilter("status", "=", "C")});
        return calMap == null ? 0L : calMap.getLong("costitem.id");
    }

    /**
     * The department itself when its own setting is enabled, else its nearest superior department
     * (up the admin-org structure, as the calculation chain walks it) that has a setting in effect,
     * enabled or not: a disabled one then gives no department split.
     */
    private static long costDeptId(long deptId, long costAdapterId, Date date) {
        // With no department, no department settings apply.
        if (deptId == 0L) {
            return 0L;
        }
        Set<Long> configured = new HashSet<>(16);
        for (DynamicObject deptCfg : CostSetUpHelper.queryAdminOrgCostCfgHis(costAdapterId, date)) {
            configured.add(deptCfg.getLong("source"));
        }
        // The department's own setting counts only when it is enabled; a superior's counts
        // whenever one is in effect.
        if (CostSetUpHelper.queryCostCfgCurrent(costAdapterId, new Long[] {deptId}).length == 0) {
            configured.remove(deptId);
        }
        SWCDataServiceHelper orgHelper = new SWCDataServiceHelper("haos_adminorghr");
        String longNumber = (String) AdminOrgHelper.getAdminOrgDataMap(deptId).get("longnumber");
        if (SWCStringUtils.isEmpty(longNumber)) {
            // Without a long number, the department itself is used.
            return deptId;
        }
        // The path is walked from its end, so the department is tried first and then each superior
        // in turn. For example, "10!1001!100103" is walked as 100103, then 1001, then 10.
        List<String> numbers = Arrays.asList(longNumber.split("!"));
        Map<String, Long> orgIdByNumber = new HashMap<>(16);
        for (DynamicObject org : orgHelper.query("id,number", new QFilter[] {new QFilter("number", "in", numbers)})) {
            orgIdByNumber.put(org.getString("number"), org.getLong("id"));
        }
        for (int i = numbers.size() - 1; i >= 0; i--) {
            Long orgId = orgIdByNumber.get(numbers.get(i));
            if (orgId != null && configured.contains(orgId)) {
                return orgId;
            }
        }
        // When no department on the path has a setting, the department itself is kept.
        return deptId;
    }

    /** The effective versions of the enabled settings whose source type and source match. */
    private static List<DynamicObject> applicableCostCfgs(long costAdapterId, Map<Long, Long> sources, long salaryFileId,
            Date date) {
        Set<Long> sourceIds = new HashSet<>(sources.values());
        // 0 marks a missing source and is never queried.
        sourceIds.remove(0L);
        Long[] sourceIdArr = sourceIds.toArray(new Long[0]);
        List<Long> enableBoIds = new ArrayList<>(16);
        for (DynamicObject current : CostSetUpHelper.queryCostCfgCurrent(costAdapterId, sourceIdArr)) {
            enableBoIds.add(current.getLong("boid"));
        }
        List<DynamicObject> costCfgs = new ArrayList<>(16);
        for (DynamicObject costCfg : CostSetUpHelper.queryCostCfgHis(costAdapterId, sourceIdArr, date, enableBoIds)) {
            long sourceType = costCfg.getLong("sourcetype.id");
            // A setting matches only the source of its own type, so an id that belongs to another
            // source type does not match.
            boolean matches = Objects.equals(sources.get(sourceType), costCfg.getLong("source"));
            if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceType)) {
                // A file-item setting belongs to one salary file only: the file that created it.
                matches &= costCfg.getLong("creatorobj.id") == salaryFileId;
            }
            if (matches) {
                costCfgs.add(costCfg);
            }
        }
        return byQualityGroup(costCfgs, salaryFileId);
    }

    /**
     * A salary item's settings in qualification groups: the one whose group values (comma-joined)
     * include the salary file's value of the group's field applies (of several, the last, as the
     * calculation chain shows it), and then the item's plain setting does not; the settings of
     * other groups never apply.
     */
    private static List<DynamicObject> byQualityGroup(List<DynamicObject> costCfgs, long salaryFileId) {
        DynamicObject grouped = null;
        List<DynamicObject> others = new ArrayList<>(costCfgs.size());
        for (DynamicObject costCfg : costCfgs) {
            // Only salary-item settings can be in a qualification group; each is looked up by its
            // boid.
            DynamicObject itemCfg = SWCCostConstants.COST_TYPE_ITEM.equals(costCfg.getLong("sourcetype.id"))
                ? new SWCDataServiceHelper("pcs_costitemcfg").queryOne("id,qualitynumber,qualitydim,groupvalue",
                    new QFilter[] {new QFilter("id", "=", costCfg.getLong("boid"))}) : null;
            // A setting with no group number is a plain setting and is kept as it is.
            if (itemCfg == null || SWCStringUtils.isEmpty(itemCfg.getString("qualitynumber"))) {
                others.add(costCfg);
                continue;
            }
            String field = itemCfg.getString("qualitydim.salaryfilefield");
            DynamicObject salaryFile = SWCStringUtils.isEmpty(field) ? null : new SWCDataServiceHelper("hsas_salaryfile")
                .queryOne("id," + field, new QFilter[] {new QFilter("id", "=", salaryFileId)});
            Object value = salaryFile == null ? null : salaryFile.get(field);
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            List<String> groupValues = Arrays.asList(String.valueOf(itemCfg.getString("groupvalue")).split(","));
            // A later match replaces an earlier one, so the last matching group wins.
            if (value != null && groupValues.contains(String.valueOf(value))) {
                grouped = costCfg;
            }
        }
        if (grouped != null) {
            // A matching group replaces every plain salary-item setting, so both the item's
            // priority entries and its own entries come from the group.
            others.removeIf(costCfg -> SWCCostConstants.COST_TYPE_ITEM.equals(costCfg.getLong("sourcetype.id")));
            others.add(grouped);
        }
        return others;
    }

    /** The split the settings give, layer by layer; empty when no setting gives any dimension. */
    private static List<SplitRow> split(List<DynamicObject> costCfgs, DynamicObject costStru) {
        // Only the segments of the structure's dimensions are read, in structure order.
        List<String> storageNumbers = new ArrayList<>(8);
        for (DynamicObject dimension : costStru.getDynamicObjectCollection("dimensionentry")) {
            storageNumbers.add(dimension.getString("storageset.number"));
        }
        List<SplitRow> rows = new ArrayList<>(8);
        // The split starts from one empty row at 100%, so the first layer with entries splits the
        // whole cost.
        rows.add(new SplitRow());
        for (Object[] layer : LAYERS) {
            for (DynamicObject costCfg : costCfgs) {
                // Several settings of the same source type each apply in the order they are given.
                if (layer[0].equals(costCfg.getLong("sourcetype.id"))) {
                    rows = applyLayer(rows, layerEntries(costCfg, (String) layer[1], storageNumbers));
                }
            }
        }
        Map<Map<String, String>, SplitRow> merged = new LinkedHashMap<>(8);
        for (SplitRow row : rows) {
            // Rows that no layer filled are dropped, so settings that give no dimension yield an
            // empty split.
            if (row.segments.isEmpty()) {
                continue;
            }
            // Rows with the same dimension values merge and their percentages add up. For example,
            // two 30% rows for the same department give one 60% row.
            SplitRow same = merged.get(row.segments);
            if (same == null) {
                merged.put(row.segments, row);
            } else {
                same.percent = same.percent.add(row.percent);
            }
        }
        return new ArrayList<>(merged.values());
    }

    private static List<SplitRow> layerEntries(DynamicObject costCfg, String entryKey, List<String> storageNumbers) {
        boolean cost = COST.equals(entryKey);
        List<SplitRow> entries = new ArrayList<>(8);
        for (DynamicObject entry : costCfg.getDynamicObjectCollection(entryKey)) {
            DynamicObject segStore = entry.getDynamicObject(cost ? "costsegstore" : "costtypesegstore");
            // An entry without a segment store is skipped and takes no share.
            if (segStore == null) {
                continue;
            }
            SplitRow row = new SplitRow();
            for (String number : storageNumbers) {
                // a segment store may keep a base-data value as "id||display": the split keeps the id
                String value = CostSetUpHelper.getIdVal(segStore.getString("segment" + number));
                if (SWCStringUtils.isNotEmpty(value)) {
                    // Trimmed so that values differing only by spaces merge.
                    row.segments.put(number, value.trim());
                }
            }
            // The proportion is a percentage, e.g. 40 for 40%.
            row.percent = entry.getBigDecimal(cost ? "calcostproportion" : "costcfgtypeproportion");
            entries.add(row);
        }
        return entries;
    }

    /** Fills each row's empty dimensions from the entries, splitting the row by their proportions. */
    private static List<SplitRow> applyLayer(List<SplitRow> rows, List<SplitRow> entries) {
        List<SplitRow> result = new ArrayList<>(rows.size() * Math.max(1, entries.size()));
        for (SplitRow row : rows) {
            // A row is split only when some entry has a dimension the row lacks. A row that
            // already has all of them, or meets an empty layer, passes unchanged.
            boolean fills = entries.stream().anyMatch(e -> !row.segments.keySet().containsAll(e.segments.keySet()));
            if (!fills) {
                result.add(row);
                continue;
            }
            for (SplitRow entry : entries) {
                SplitRow next = new SplitRow();
                next.segments.putAll(row.segments);
                // The row's own values win; the entry only fills the dimensions that are still
                // empty.
                entry.segments.forEach(next.segments::putIfAbsent);
                // A percentage of a percentage, kept to 10 places until saving. For example, 50%
                // of a row at 60% gives 30.0000000000.
                next.percent = row.percent.multiply(entry.percent).divide(HUNDRED, 10, BigDecimal.ROUND_HALF_UP);
                result.add(next);
            }
        }
        return result;
    }

    /** Saves the result with the split's rows, not customised. */
    private static void saveResult(DynamicObject setUpRst, DynamicObject costStru, List<SplitRow> rows) {
        setUpRst.set("isdefined", Boolean.FALSE);
        DynamicObjectCollection entries = setUpRst.getDynamicObjectCollection("entryentity");
        for (SplitRow row : rows) {
            long constId = setUpConstId(costStru.getLong("id"), row.segments);
            DynamicObject entry = entries.addNew();
            // Rounded to 2 places only when saved, e.g. 33.3333333333 becomes 33.33.
            entry.set("percentage", row.percent.setScale(2, BigDecimal.ROUND_HALF_UP));
            entry.set("aotucostsetupconst", constId);
            // The generated and the custom constant start out equal, since the result is not
            // customised.
            entry.set("defcostsetupconst", constId);
            entry.set("aotucostsetupconstval", displayValue(costStru, row.segments));
            entry.set("defcostsetupconstval", entry.getString("aotucostsetupconstval"));
            entry.set("isrevealdetail", Boolean.FALSE);
        }
        new SWCDataServiceHelper(CostSetUpHelper.SET_UP).saveOne(setUpRst);
    }

    /**
     * The constant of the structure holding exactly these dimension values (by storage number, as
     * CostSetUpHelper.getSegments reads them), made when there is none (a base-data value stored as
     * its id, a text as it is).
     */
    public static synchronized long setUpConstId(long costStruId, Map<String, String> segments) {
        SWCDataServiceHelper constHelper = new SWCDataServiceHelper(CostSetUpHelper.SET_UP_CONST);
        for (DynamicObject setUpConst : constHelper.query("*", new QFilter[] {new QFilter("coststru", "=", costStruId)})) {
            // Only an exact match counts: a constant with more or fewer values is a different one.
            if (CostSetUpHelper.getSegments(setUpConst).equals(segments)) {
                return setUpConst.getLong("id");
            }
        }
        // a constant keeps the values' ids only, as the customise dialog saves them and the chain reads them
        DynamicObject setUpConst = constHelper.generateEmptyDynamicObject();
        setUpConst.set("coststru", costStruId);
        // Only the given segments are set; the others stay empty.
        segments.forEach((number, value) -> setUpConst.set("segment" + number, value));
        return constHelper.saveOne(setUpConst).getLong("id");
    }

    /** The dimension values shown in structure order, each by name (or number when so set), "."-joined. */
    private static String displayValue(DynamicObject costStru, Map<String, String> segments) {
        List<String> shown = new ArrayList<>(8);
        CostSetUpHelper.getDimensionShowValues(costStru, segments).values().forEach(value -> {
            // Dimensions without a shown value are left out rather than joined as blanks.
            if (value != null) {
                shown.add(value);
            }
        });
        return String.join(".", shown);
    }
}
