package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

/**
 * The cost structures (lcs_coststru) that cost allocation works with, and the set-up results'
 * columns as the customisation dialog shows them. Generating the cost allocation structures
 * (pcs_costallocation) of payroll tasks: the scheme dialog, the generation in the background with
 * its report (pcs_costrecord), the progress dialog and the float-ball task that follows a
 * generation once the dialog is closed.
 */
public final class CostAllocationHelper {

    /** The dialog that chooses the tasks, files and strategy of a generation. */
    public static final String GENERATE_SCHEME_FORM = "pcs_costgeneratescheme";
    /** The progress dialog of a generation. */
    public static final String PROGRESS_FORM = "pcs_costallocationprog";
    /** Payroll task states that have calculation results: calculated, audited, paid. */
    private static final List<String> CALCULATED_TASK_STATUS = Arrays.asList("3", "4", "5");
    private static final String FLOAT_BALL_TASK = "kd.swc.pcs.formplugin.web.costallocation.CostAllocationFloatBallTask";
    private static final String TASK_CLICK = "kd.swc.pcs.formplugin.web.costallocation.CostAllocationTaskClick";
    private static final String PROJECT = "swc-pcs-business";
    /** The field keys built at run time: a field kind followed by a column id. */
    private static final Pattern CREATED_FIELD = Pattern.compile("(basedata|text|checkbox|amount|integer|decimal)\\d+");

    private CostAllocationHelper() {
    }

    /** The cost structure with its dimension entry (dimension and storage segment), or null. */
    public static DynamicObject queryCostStruObjById(Long costStruId) {
        DynamicObject[] structures = new SWCDataServiceHelper(CostCommonHelper.COST_STRU).query(
            "id,dimensionentry.costdimension,dimensionentry.storageset", new QFilter[] {new QFilter("id", "=", costStruId)});
        return structures.length == 0 ? null : structures[0];
    }

    /** Dimension field key -> "1" for the dimensions the structure shows by number. */
    public static Map<String, String> queryCostStruShowDisPropMap(Long costStruId) {
        Map<String, String> showByNumber = new HashMap<>(16);
        // Dimensions are read in sorted order.
        for (DynamicObject dimension : CostCfgHelper.getSortedDimensionList(costStruId, null, "")) {
            if ("1".equals(dimension.getString("displayproperty"))) {
                showByNumber.put(CostCustomCreateEntryHelper.getFieldKey(dimension), "1");
            }
        }
        return showByNumber;
    }

    /** Dimension field key -> "1" for the dimensions the structure requires (isrequired). */
    public static Map<String, String> queryCostStruMustInputField(Long costStruId) {
        Map<String, String> mustInput = new HashMap<>(16);
        // A null structure id is queried as 0.
        for (DynamicObject entry : CostCommonHelper.getCostStruDimById(costStruId == null ? 0L : costStruId)) {
            // Required rows without a dimension are skipped.
            if (entry.getBoolean("isrequired") && entry.getDynamicObject("costdimension") != null) {
                mustInput.put(CostCustomCreateEntryHelper.getFieldKey(entry.getDynamicObject("costdimension")), "1");
            }
        }
        return mustInput;
    }

    /** The fields built at run time, in order, and the base-data ones' properties. */
    public static void getCreateFields(DataEntityPropertyCollection properties, List<String> createFields,
            Map<String, BasedataProp> baseDataProps) {
        for (IDataEntityProperty property : properties) {
            // The whole name must match: "text12" does, "text" and "mytext1" do not.
            if (!CREATED_FIELD.matcher(property.getName()).matches()) {
                continue;
            }
            createFields.add(property.getName());
            if (property instanceof BasedataProp) {
                baseDataProps.put(property.getName(), (BasedataProp) property);
            }
        }
    }

    /** The fixed columns of the customisation entry -> the set-up property each shows. */
    public static Map<String, String> getCostSetUpFixPropertiesMap() {
        // Linked, so the fixed columns keep this order.
        Map<String, String> fixed = new LinkedHashMap<>(8);
        fixed.put(CostCustomCreateEntryHelper.SALARY_ITEM_FIELD, "salaryitem");
        fixed.put(CostCustomCreateEntryHelper.PERCENTAGE_FIELD, "percentage");
        fixed.put(CostCustomCreateEntryHelper.REVEAL_DETAIL_FIELD, "isrevealdetail");
        fixed.put(CostCustomCreateEntryHelper.HEADCOUNT_FIELD, "maxmount");
        fixed.put(CostCustomCreateEntryHelper.CURRENCY_FIELD, "currency");
        return fixed;
    }

    /** Fills a fixed column of a customisation row from the set-up row, its item or currency. */
    public static void setEntryFixColumnInfo(Map<Long, DynamicObject> setUpEntryById, Map<String, String> fixProperties,
            DynamicObject salaryItem, DynamicObject setUpEntry, DynamicObject newRow, String field, DynamicObject currency) {
        String property = fixProperties.get(field);
        // Item and currency come from the arguments, and the other fixed columns from the set-up
        // row looked up by id. An unknown field sets nothing. A set-up row missing from the map
        // sets null.
        if ("salaryitem".equals(property)) {
            newRow.set(field, salaryItem);
        } else if ("currency".equals(property)) {
            newRow.set(field, currency);
        } else if (property != null) {
            DynamicObject entry = setUpEntryById.get(setUpEntry.getLong("id"));
            newRow.set(field, entry == null ? null : entry.get(property));
        }
    }

    /**
     * Fills a dimension column of a customisation row from the set-up row's defined constant: the
     * value kept in the dimension's segment (a base-data id, or the text).
     */
    public static void setEntryDynamicColumnInfo(Map<Long, DynamicObject> constById, Map<String, String> costStruMap,
            Map<String, BasedataProp> baseDataProps, DynamicObject setUpEntry, DynamicObject newRow, String field) {
        // Without a defined constant the column is left as it was.
        DynamicObject setUpConst = constById.get(setUpEntry.getLong("defcostsetupconst.id"));
        if (setUpConst == null) {
            return;
        }
        // The field's segment number picks which segment of the constant holds the value.
        String value = CostSetUpHelper.getIdVal(setUpConst.getString("segment" + costStruMap.get(field)));
        if (value == null || value.isEmpty()) {
            return;
        }
        // Base-data columns take the id as Long, so their segment value must be numeric. Other
        // columns take the text.
        newRow.set(field, baseDataProps.containsKey(field) ? (Object) Long.valueOf(value) : value);
    }

    /** The payroll tasks that may get allocation structures: those calculated. A new filter each call. */
    public static QFilter getTaskFilter() {
        // Callers may add conditions with and(), which changes the filter, so one instance is
        // never shared.
        return new QFilter("taskstatus", "in", CALCULATED_TASK_STATUS);
    }

    /** The structure's task and HR org (caltask.id, hrorg.id). */
    public static DynamicObject getCalTaskId(Long costAllocationPkId) {
        return new SWCDataServiceHelper("pcs_costallocation").queryOne("id,caltask.id,hrorg.id",
            new QFilter[] {new QFilter("id", "=", costAllocationPkId)});
    }

    /** The task's structure (with costtaskstatus), or null. */
    public static DynamicObject queryCostAllocationByCalTaskId(long calTaskId) {
        return new SWCDataServiceHelper("pcs_costallocation").queryOne("id,costtaskstatus",
            new QFilter[] {new QFilter("caltask", "=", calTaskId)});
    }

    /**
     * Opens the scheme dialog; the plug-in of the class hears it close. From one task's set-up list
     * the dialog gets that task.
     */
    public static void openCostGenerateScheme(IFormView view, String pluginClassName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(GENERATE_SCHEME_FORM);
        parameter.setCaption(ResManager.loadKDString("生成成本分摊结构", "CostAllocationHelper_0", PROJECT));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only the set-up list passes its task on; opened from elsewhere, the dialog gets no task.
        if (view instanceof IListView && CostSetUpHelper.SET_UP.equals(((IListView) view).getBillFormId())) {
            parameter.setCustomParam("calTaskId", view.getFormShowParameter().getCustomParam("calTaskId"));
        }
        parameter.setCloseCallBack(new CloseCallBack(pluginClassName, GENERATE_SCHEME_FORM));
        view.showForm(parameter);
    }

    /** Keeps what the scheme dialog returned in the page cache: the task files and the strategy. */
    public static void setCostInfoToCache(ClosedCallBackEvent event, IFormView view) {
        Map<?, ?> returnData = (Map<?, ?>) event.getReturnData();
        // The files map is kept as JSON text. The strategy goes through String.valueOf, so a
        // missing one is kept as "null".
        view.getPageCache().put("calTaskFileRlsMap", JSON.toJSONString(returnData.get("calTaskFileRlsMap")));
        view.getPageCache().put("generatestrategy", String.valueOf(returnData.get("generatesStrategy")));
    }

    /** A JSON object of task id to a value, with Long keys (the parser may give them as numbers). */
    private static Map<Long, Object> byTask(String json) {
        Map<Long, Object> map = new LinkedHashMap<>(16);
        // A missing entry gives an empty map. Keys go through their text, so both "12" and 12
        // become 12L.
        Map<?, ?> object = json == null ? new JSONObject() : JSON.parseObject(json);
        object.forEach((key, value) -> map.put(toLong(key), value));
        return map;
    }

    private static long toLong(Object value) {
        // Null or non-numeric input throws NumberFormatException.
        return Long.parseLong(String.valueOf(value));
    }

    /**
     * Starts the generation of the tasks in the page cache ("calTaskFileRlsMap",
     * "calTaskCostAdapterIdRlsMap"): each task's structure is marked generating, a report is made,
     * the progress is published, the results are generated in the background and the progress
     * dialog opens; the plug-in of the class hears it close.
     */
    public static void preGenerateSetUp(IFormView view, String pluginClassName) {
        IPageCache pageCache = view.getPageCache();
        Map<Long, Object> adapterIds = byTask(pageCache.get("calTaskCostAdapterIdRlsMap"));
        Map<Long, List<Long>> calTaskFileRlsMap = new LinkedHashMap<>(16);
        byTask(pageCache.get("calTaskFileRlsMap")).forEach((calTaskId, files) -> {
            List<Long> fileIds = new ArrayList<>(16);
            ((List<?>) files).forEach(fileId -> fileIds.add(toLong(fileId)));
            calTaskFileRlsMap.put(calTaskId, fileIds);
        });
        Map<Long, Long> calTaskAdapterMap = new HashMap<>(16);
        Map<Long, Long> allocationIds = new LinkedHashMap<>(16);
        Map<Long, Long> recordIds = new LinkedHashMap<>(16);
        for (Map.Entry<Long, List<Long>> taskFiles : calTaskFileRlsMap.entrySet()) {
            long calTaskId = taskFiles.getKey();
            // Every task in the files map needs an adapter id in the cache; a missing one reaches
            // toLong as null and throws.
            long costAdapterId = toLong(adapterIds.get(calTaskId));
            calTaskAdapterMap.put(calTaskId, costAdapterId);
            // The structure and report are saved before the background run, so the dialog has
            // their ids to pass on.
            allocationIds.put(calTaskId, saveRunningAllocation(calTaskId, costAdapterId));
            recordIds.put(calTaskId, saveRunningRecord(calTaskId, taskFiles.getValue().size()));
            // Progress is published before the thread starts, so the dialog first reads the task
            // as running with total equal to its file count and nothing done.
            CostProgressCommonHelper.putProgress(CostSetUpGenerateService.PROGRESS_KEY, calTaskId, taskFiles.getValue().size(), 0, 0,
                CostProgressCommonHelper.STATUS_RUNNING);
        }
        // This runs on a pool thread, and the dialog opens without waiting for it.
        ThreadPools.executeOnce("pcs_costsetupgenerate",
            new CostSetUpGenerateService(calTaskFileRlsMap, calTaskAdapterMap, allocationIds, recordIds));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("caltaskids", JSON.toJSONString(calTaskFileRlsMap.keySet()));
        parameter.setCustomParam("costallocationids", JSON.toJSONString(allocationIds.values()));
        parameter.setCustomParam("costallocationrecordids", JSON.toJSONString(recordIds.values()));
        // This takes the first task's structure id, which needs at least one task; an empty map
        // throws NoSuchElementException.
        parameter.setCustomParam("costallocationid", String.valueOf(allocationIds.values().iterator().next()));
        parameter.setCloseCallBack(new CloseCallBack(pluginClassName, PROGRESS_FORM));
        view.showForm(parameter);
    }

    /** The task's structure, new or the one it had, marked generating; its id. */
    private static long saveRunningAllocation(long calTaskId, long costAdapterId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costallocation");
        DynamicObject existing = queryCostAllocationByCalTaskId(calTaskId);
        // An existing structure is reloaded with all fields, so the save keeps its other values,
        // creator and create time.
        DynamicObject allocation = existing == null ? helper.generateEmptyDynamicObject()
            : helper.queryOne("*", new QFilter[] {new QFilter("id", "=", existing.getLong("id"))});
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,org",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        DynamicObject adapter = new SWCDataServiceHelper("lcs_costadaption").queryOne("id,createorg",
            new QFilter[] {new QFilter("id", "=", costAdapterId)});
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (existing == null) {
            allocation.set("caltask", calTaskId);
            allocation.set("creator", userId);
            allocation.set("createtime", now);
        }
        allocation.set("costadapter", costAdapterId);
        // The HR org comes from the adapter's creating org and the org from the task, so both must
        // exist.
        allocation.set("hrorg", adapter.getLong("createorg.id"));
        allocation.set("org", task.getLong("org.id"));
        allocation.set("costtaskstatus", CostSetUpGenerateService.STATUS_RUNNING);
        allocation.set("modifier", userId);
        allocation.set("modifytime", now);
        return helper.saveOne(allocation).getLong("id");
    }

    /** A new report (record type "0") of the task's generation; its id. */
    private static long saveRunningRecord(long calTaskId, int salaryFileCount) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costrecord");
        String recordNumber = nextRecordNumber("0", "FTJG");
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("recordnumber", recordNumber);
        record.set("recordtype", "0");
        record.set("caltask", calTaskId);
        record.set("costtaskstatus", CostSetUpGenerateService.STATUS_RUNNING);
        record.set("totalcount", salaryFileCount);
        // The report's file is named after its number.
        record.set("filename", recordNumber + ".xlsx");
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        return helper.saveOne(record).getLong("id");
    }

    /** A new report number of the record type: the prefix and the highest existing number plus one ("FTJG0001"). */
    public static String nextRecordNumber(String recordType, String prefix) {
        int highest = 0;
        for (DynamicObject record : new SWCDataServiceHelper("pcs_costrecord").query("recordnumber",
                new QFilter[] {new QFilter("recordtype", "=", recordType)})) {
            String number = record.getString("recordnumber");
            if (number != null && number.startsWith(prefix)) {
                // The text after the prefix must be an integer. For example, "FTJG0007" and
                // "FTJG0012" give "FTJG0013".
                highest = Math.max(highest, Integer.parseInt(number.substring(prefix.length())));
            }
        }
        // %04d pads to four digits; larger numbers print in full, so 10000 gives "FTJG10000".
        return String.format(Locale.ROOT, "%s%04d", prefix, highest + 1);
    }

    /**
     * Starts the float-ball task that follows the tasks' generation in the task centre; a click on
     * it reopens the progress dialog with the dialog's params.
     */
    public static void openProgressBallByCalTaskId(IFormView view, String calTaskIds) {
        JobFormInfo jobInfo = new JobFormInfo();
        jobInfo.setTaskClassName(FLOAT_BALL_TASK);
        jobInfo.setClickClassName(TASK_CLICK);
        jobInfo.setCaption(ResManager.loadKDString("生成成本分摊结构", "CostAllocationHelper_0", PROJECT));
        // The params are copied, so removing taskId does not change the view's own params. The
        // form's taskId is not passed to the float ball.
        Map<String, Object> params = new HashMap<>(view.getFormShowParameter().getCustomParams());
        params.remove("taskId");
        params.put("caltaskids", calTaskIds);
        jobInfo.setParams(params);
        HRBackgroundTaskHelper.getInstance().dispatch(jobInfo, view.getMainView());
    }

    /** The time from start to end as text ("1分5秒"); empty while there is no end yet. */
    public static String getUseTime(Date createTime, Date finishTime) {
        if (createTime == null || finishTime == null) {
            return "";
        }
        // Whole seconds, rounded down; an end before the start gives 0. For example, 3725 s gives
        // 1小时2分5秒 and 65 s gives 1分5秒.
        long seconds = Math.max(0L, (finishTime.getTime() - createTime.getTime()) / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        if (hours > 0) {
            return ResManager.loadKDString("{0}小时{1}分{2}秒", "CostAllocationHelper_1", PROJECT, hours, minutes, seconds % 60L);
        }
        if (minutes > 0) {
            return ResManager.loadKDString("{0}分{1}秒", "CostAllocationHelper_2", PROJECT, minutes, seconds % 60L);
        }
        // Under one minute only seconds are shown, including "0秒".
        return ResManager.loadKDString("{0}秒", "CostAllocationHelper_4", PROJECT, seconds);
    }
}
