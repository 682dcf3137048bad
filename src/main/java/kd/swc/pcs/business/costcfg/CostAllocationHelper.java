package kd.swc.pcs.business.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;

/**
 * The cost structures (lcs_coststru) that cost allocation works with.
 * The set-up results' columns as the customisation dialog shows them, and (re)generating a
 * task's results.
 */
public final class CostAllocationHelper {

    private CostAllocationHelper() {
    }

    /** The cost structure with its dimension entry (dimension and storage segment), or null. */
    public static DynamicObject queryCostStruObjById(Long costStruId) {
        DynamicObject[] structures = new SWCDataServiceHelper("lcs_coststru").query(
            "id,dimensionentry.costdimension,dimensionentry.storageset", new QFilter[] {new QFilter("id", "=", costStruId)});
        return structures.length == 0 ? null : structures[0];
    }

    private static final String PROJECT = "swc-pcs-business";
    /** The field keys built at run time: a field kind followed by a column id. */
    private static final Pattern CREATED_FIELD = Pattern.compile("(basedata|text|checkbox|amount|integer|decimal)\\d+");

    /** Dimension field key -> "1" for the dimensions the structure shows by number. */
    public static Map<String, String> queryCostStruShowDisPropMap(Long costStruId) {
        Map<String, String> showByNumber = new HashMap<>(16);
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
        for (DynamicObject entry : kd.swc.pcs.business.costcommon.CostCommonHelper.getCostStruDimById(costStruId == null ? 0L : costStruId)) {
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
        DynamicObject setUpConst = constById.get(setUpEntry.getLong("defcostsetupconst.id"));
        if (setUpConst == null) {
            return;
        }
        String value = CostSetUpHelper.getIdVal(setUpConst.getString("segment" + costStruMap.get(field)));
        if (value == null || value.isEmpty()) {
            return;
        }
        newRow.set(field, baseDataProps.containsKey(field) ? (Object) Long.valueOf(value) : value);
    }

    /** Opens the generation dialog; from a task's set-up list it is for that task. */
    public static void openCostGenerateScheme(IFormView view, String pluginClassName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_costgeneratescheme");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("pcs_costsetuprst".equals(((IListView) view).getBillFormId())) {
            parameter.setCustomParam("calTaskId", view.getFormShowParameter().getCustomParam("calTaskId"));
        }
        parameter.setCloseCallBack(new CloseCallBack(pluginClassName, "pcs_costgeneratescheme"));
        view.showForm(parameter);
    }

    /** Keeps the generation dialog's choice (tasks and their salary files, strategy) in the page cache. */
    public static void setCostInfoToCache(ClosedCallBackEvent event, IFormView view) {
        Map<?, ?> returnData = (Map<?, ?>) event.getReturnData();
        view.getPageCache().put("calTaskFileRlsMap", JSON.toJSONString(returnData.get("calTaskFileRlsMap")));
        view.getPageCache().put("generatesStrategy", String.valueOf(returnData.get("generatesStrategy")));
    }

    /**
     * Generates the set-up results of the chosen tasks' salary files again. Here this restores the
     * split each result was generated with (the first entry of its history) for results that were
     * customised since; the strategy "3" (only files without results) leaves existing results. It
     * writes a cost calculation report (pcs_costrecord, type "0") per task.
     */
    public static void preGenerateSetUp(IFormView view, String pluginClassName) {
        JSONObject taskFiles = JSON.parseObject(view.getPageCache().get("calTaskFileRlsMap"));
        JSONObject taskAdapters = JSON.parseObject(view.getPageCache().get("calTaskCostAdapterIdRlsMap"));
        boolean onlyMissing = "3".equals(view.getPageCache().get("generatesStrategy"));
        SWCDataServiceHelper setUpHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        for (String taskKey : taskFiles.keySet()) {
            long calTaskId = Long.parseLong(taskKey);
            Date start = new Date();
            int success = 0;
            int fail = 0;
            for (Object fileId : taskFiles.getJSONArray(taskKey)) {
                QFilter filter = new QFilter("caltask", "=", calTaskId).and(new QFilter("salaryfile", "=", fileId));
                DynamicObject[] results = setUpHelper.query("*", new QFilter[] {filter});
                if (results.length == 0) {
                    fail++;
                    continue;
                }
                for (DynamicObject result : results) {
                    if (!onlyMissing && result.getBoolean("isdefined")) {
                        CostSetUpHelper.restoreGeneratedSetUp(result);
                    }
                    success++;
                }
            }
            saveCostRecord(calTaskId, taskAdapters == null ? null : taskAdapters.getLong(taskKey), start, success, fail);
        }
        view.showSuccessNotification(ResManager.loadKDString("生成成本分摊结构已完成。", "CostAllocationHelper_0", PROJECT));
        ((IListView) view).refresh();
    }

    private static void saveCostRecord(long calTaskId, Long costAdapterId, Date start, int success, int fail) {
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        record.set("caltask", calTaskId);
        record.set("costadapter", costAdapterId);
        record.set("recordtype", "0");
        String number = "CR" + calTaskId + "-" + (recordHelper.query("id", new QFilter[] {new QFilter("caltask", "=", calTaskId)}).length + 1);
        record.set("number", number);
        record.set("recordnumber", number);
        record.set("successnumber", success);
        record.set("failnumber", fail);
        record.set("status", fail == 0 ? "1" : "2");
        record.set("createtime", start);
        record.set("finishtime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        recordHelper.saveOne(record);
    }
}
