package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * Shared logic of the cost-setting bills: opening the add dialog and the new bill from a list,
 * prefilling a new bill, and the lookups' filters.
 */
public final class CostCfgHelper {

    /** The add dialog that every cost-setting list opens. */
    public static final String COST_CFG_ADD_FORM = "pcs_costcfgadd";
    /** The form of the dimension dialog. */
    public static final String DIMENSION_FORM = "pcs_showdimension";
    /** The cost dimension entity. */
    public static final String COST_DIMENSION = "lcs_costdimension";
    /** Value types of a cost dimension: base data, assistant data (base data of one group), text. */
    public static final String VALUE_TYPE_BASEDATA = "1";
    public static final String VALUE_TYPE_ASSISTANT = "2";
    public static final String VALUE_TYPE_TEXT = "3";
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";

    private CostCfgHelper() {
    }

    /**
     * Opens the add dialog from a cost-setting list. The list's closedCallBack hears the dialog
     * under its own bill form id.
     */
    public static void clickCostCfgAdd(IFormView listView, String pluginClassName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(COST_CFG_ADD_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is the list's bill form id, so one plugin class can tell which bill's add
        // dialog closed.
        parameter.setCloseCallBack(new CloseCallBack(pluginClassName, ((IListView) listView).getBillFormId()));
        listView.showForm(parameter);
    }

    /**
     * Opens a new cost setting of the bill with what the add dialog chose: every returned id as a
     * custom param, and the chosen source as "sourceid". Nothing opens when the dialog was closed
     * without OK.
     */
    public static void openCostCfgByType(Object returnData, String billFormId, String caption, IFormView listView,
            String sourceKey) {
        // Any return that is not a Map, null included, opens nothing.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<?, ?> chosen = (Map<?, ?>) returnData;
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(billFormId);
        parameter.setCaption(caption);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Every returned entry is passed on under its own key; setCostCfgInfo reads
        // "costadaption", "coststruid" and "orgid" from these.
        for (Map.Entry<?, ?> entry : chosen.entrySet()) {
            parameter.setCustomParam(String.valueOf(entry.getKey()), entry.getValue());
        }
        // The source is returned under a key that differs per bill, so the caller names it and it
        // is copied to the fixed key "sourceid" that setCostCfgInfo reads.
        parameter.setCustomParam("sourceid", chosen.get(sourceKey));
        listView.showForm(parameter);
    }

    /** Prefills a new cost setting with its source type and what the add dialog chose. */
    public static void setCostCfgInfo(IFormView view, Long costType) {
        FormShowParameter parameter = view.getFormShowParameter();
        view.getModel().setValue("sourcetype", costType);
        view.getModel().setValue("source", parameter.getCustomParam("sourceid"));
        view.getModel().setValue("costadapter", parameter.getCustomParam("costadaption"));
        view.getModel().setValue("coststru", parameter.getCustomParam("coststruid"));
        view.getModel().setValue("createorg", parameter.getCustomParam("orgid"));
    }

    /**
     * The sources already configured on the bill for the cost adaption. The salary-file-item bill
     * gives none: its sources are excluded per salary file by the add dialog itself.
     */
    public static List<Long> getCostCfgTypeIds(String billFormId, long costAdaptionId) {
        List<Long> sourceIds = new ArrayList<>(16);
        Long sourceType = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        // An unknown bill also gives an empty list.
        if (sourceType == null || SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceType)) {
            return sourceIds;
        }
        QFilter filter = new QFilter("sourcetype", "=", sourceType);
        filter.and(new QFilter("costadapter", "=", costAdaptionId));
        // Every setting with this source type and adaption adds its source; a source set up twice
        // appears twice.
        for (DynamicObject costCfg : new SWCDataServiceHelper(billFormId).query("id,source", new QFilter[] {filter})) {
            sourceIds.add(costCfg.getLong("source.id"));
        }
        return sourceIds;
    }

    /** Keeps the cost adaptions whose cost structure belongs to one of the orgs. */
    public static void addCostStruFilter(BeforeF7SelectEvent event, IFormView view, List<Long> orgIds) {
        event.addCustomQFilter(new QFilter("coststru.createorg.id", "in", orgIds));
    }

    /** The user's data rule on the bill's property and the adaptions the org may use. */
    public static void addCostAdaptionBaseDataBuFilter(BeforeF7SelectEvent event, String entityNumber, String propKey,
            long orgId) {
        QFilter ruleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                "1ANC8T4UC434", entityNumber, propKey, "47156aff000000ac");
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        addBaseDataAndBuFilter(event, ruleFilter, SWCPermissionServiceHelper.getBaseDataFilter("lcs_costadaption", orgIds, true));
    }

    /** Adds each filter that is not null. */
    public static void addBaseDataAndBuFilter(BeforeF7SelectEvent event, QFilter ruleFilter, QFilter buFilter) {
        if (ruleFilter != null) {
            event.addCustomQFilter(ruleFilter);
        }
        if (buFilter != null) {
            event.addCustomQFilter(buFilter);
        }
    }

    /**
     * The person's primary employment relation (post and organisation), which a person cost
     * setting links to; 0 when the person has none.
     */
    public static long getEmpPosOrgRelId(Long personId) {
        QFilter filter = new QFilter("person", "=", personId);
        filter.and(new QFilter("isprimary", "=", "1"));
        DynamicObject[] relations = new SWCDataServiceHelper("hrpi_empposorgrel").query("id", new QFilter[] {filter});
        // With more than one primary row, the first one the query returns is used.
        return relations.length == 0 ? 0L : relations[0].getLong("id");
    }

    /**
     * Adds the user's data rule on the person setting's employee to the person lookup, when there
     * is one; tells whether it did.
     */
    public static boolean isNeedAddPersonF7Filter(List<QFilter> filters, QFilter employeeRule) {
        if (employeeRule == null) {
            return false;
        }
        filters.add(employeeRule);
        return true;
    }

    /** Keeps in the person lookup only the persons the user's data rule on the source allows. */
    public static void addPersonF7IdFilter(List<QFilter> filters, QFilter sourceRule) {
        List<Long> personIds = new ArrayList<>(16);
        for (DynamicObject person : new SWCDataServiceHelper("hrpi_person").query("id", new QFilter[] {sourceRule})) {
            personIds.add(person.getLong("id"));
        }
        filters.add(new QFilter("id", "in", personIds));
    }

    /**
     * The dimensions of the cost structure in their sequence, kept to those shown for the cost
     * business object and kind (COST, PRIORITY or DEFAULT); a null id or an empty kind keeps all.
     */
    public static List<DynamicObject> getSortedDimensionList(Long costStruId, Long costBizObjId, String costType) {
        List<DynamicObject> dimensions = new ArrayList<>(16);
        // A null or 0 structure gives an empty list without querying.
        if (costStruId == null || costStruId == 0L) {
            return dimensions;
        }
        DynamicObjectCollection entries = CostCommonHelper.getCostStruDimById(costStruId);
        for (DynamicObject entry : getNeedShowDimensionColl(costBizObjId, costType, entries)) {
            dimensions.add(entry.getDynamicObject("costdimension"));
        }
        return dimensions;
    }

    /**
     * The structure's dimension rows shown for the cost business object and kind: a row names the
     * source types (costsourcetypes) and kinds (costtypes, comma separated) it is shown for, none
     * meaning all.
     */
    public static DynamicObjectCollection getNeedShowDimensionColl(Long costTypeId, String costType,
            DynamicObjectCollection dimensionEntries) {
        DynamicObjectCollection shown = new DynamicObjectCollection();
        for (DynamicObject entry : dimensionEntries) {
            DynamicObjectCollection sourceTypes = entry.getDynamicObjectCollection("costsourcetypes");
            // A null cost business object, or a row that names no source types, means the row is
            // shown for every source type.
            boolean typeShown = costTypeId == null || sourceTypes == null || sourceTypes.isEmpty()
                || sourceTypes.stream().anyMatch(row -> row.getLong("fbasedataid.id") == costTypeId);
            String kinds = entry.getString("costtypes");
            // Kinds are matched whole after splitting on ",": "COST,DEFAULT" shows the row for
            // COST and DEFAULT, not for PRIORITY, and a space after the comma would be part of the
            // kind.
            boolean kindShown = costType == null || costType.isEmpty() || kinds == null || kinds.isEmpty()
                || Arrays.asList(kinds.split(",")).contains(costType);
            if (typeShown && kindShown) {
                shown.add(entry);
            }
        }
        return shown;
    }

    /** Storage segment number ("1".."30") -> the id of the dimension stored there. */
    public static Map<String, Long> getBaseDatapropMap(long costStruId) {
        Map<String, Long> segmentDimensions = new HashMap<>(16);
        for (DynamicObject entry : CostCommonHelper.getCostStruDimById(costStruId)) {
            // When two rows have the same storage number, the later row's dimension is kept.
            segmentDimensions.put(entry.getString("storageset.number"), entry.getLong("costdimension.id"));
        }
        return segmentDimensions;
    }

    /** The segment stores the rows of the entry point at. */
    public static List<Long> getSegmentStoreIds(String entryKey, IFormView view) {
        String segStoreKey = "costcfgentryentity".equals(entryKey) ? "costsegstore" : "costtypesegstore";
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : view.getModel().getEntryEntity(entryKey)) {
            long id = row.getLong(segStoreKey + ".id");
            // An id of 0 means the row has no segment store; such rows are left out.
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Writes the row's display text of its dimension values: the shown dimensions' values joined
     * with ".", a base-data value by number or name as the dimension shows it, an empty one as " ".
     */
    public static void setCostCfgValue(DynamicObjectCollection needShowDims,
            Map<String, HashMap<String, DynamicObject>> baseDataValueMap, DynamicObject row, DynamicObject segStore,
            String valueKey) {
        List<String> texts = new ArrayList<>(needShowDims.size());
        for (DynamicObject entry : needShowDims) {
            String value = segStore.getString("segment" + entry.getString("storageset.number"));
            DynamicObject dimension = entry.getDynamicObject("costdimension");
            // Only base-data and assistant dimensions are turned from a stored value into a number
            // or name; a text dimension's value is shown as stored.
            if (value != null && !value.isEmpty() && isBaseDataDimension(dimension)) {
                // When the dimension's entity is not in the map or the id is not found, the value
                // becomes null and is shown as " ".
                DynamicObject baseData = baseDataValueMap.getOrDefault(getFormNumber(dimension), new HashMap<>(0))
                    .get(CostSetUpHelper.getIdVal(value));
                value = baseData == null ? null : getDisplayValue(dimension, baseData);
            }
            // A blank is kept as " " so each shown dimension keeps its place: A, empty and C give
            // "A. .C".
            texts.add(value == null || value.isEmpty() ? " " : value);
        }
        row.set(valueKey, String.join(".", texts));
    }

    /** A base-data value as the dimension shows it: by number ("1") or else by name. */
    public static String getDisplayValue(DynamicObject dimension, DynamicObject baseData) {
        // Any displayproperty other than "1" shows the name.
        return "1".equals(dimension.getString("displayproperty")) ? baseData.getString("number") : baseData.getString("name");
    }

    /** The dimension dialog, modal, with the JSON as its custom param "paramData". */
    public static FormShowParameter getDimensionFormShowParameter(JSONObject paramData) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DIMENSION_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("paramData", paramData);
        return parameter;
    }

    /**
     * The default-value rules of the structure's dimensions for the cost business object (rules
     * without one apply to all), in their sequence: dimension id -> rules, each with fixedvalue,
     * objectproperties and, when it has a filter, defaultvalruleentval.filterCondition.
     */
    public static Map<Long, JSONArray> getDimensionEntIdIdRefDefRuleMap(Long costStruId, Long costBizObjId) {
        Map<Long, JSONArray> rules = new HashMap<>(16);
        if (costStruId == null) {
            return rules;
        }
        QFilter filter = new QFilter("coststru", "=", costStruId);
        DynamicObject[] rows = new SWCDataServiceHelper("lcs_dimdefvalrule").query("*", new QFilter[] {filter});
        // Sorted by seq so each dimension's rules are added in sequence; the array order is the
        // order of the rules.
        Arrays.sort(rows, (a, b) -> Long.compare(a.getLong("seq"), b.getLong("seq")));
        for (DynamicObject row : rows) {
            long sourceType = row.getLong("costsourcetype.id");
            // A rule with no source type (0) applies to every cost business object; a null
            // costBizObjId keeps every rule.
            if (sourceType != 0L && costBizObjId != null && sourceType != costBizObjId) {
                continue;
            }
            JSONObject rule = new JSONObject();
            rule.put("fixedvalue", row.getString("fixedvalue"));
            rule.put("objectproperties", row.getString("objectproperties"));
            String condition = row.getString("filtercondition");
            if (condition != null && !condition.isEmpty()) {
                // The filter is nested as defaultvalruleentval.filterCondition, and the key is
                // absent when the rule has no filter.
                rule.put("defaultvalruleentval", new JSONObject().fluentPut("filterCondition", condition));
            }
            // A dimension can have several rules; each is appended to that dimension's array.
            rules.computeIfAbsent(row.getLong("costdimension.id"), k -> new JSONArray()).add(rule);
        }
        return rules;
    }

    public static DynamicObject queryDimensionById(String dimensionId) {
        // The id must be a decimal number; Long.valueOf throws NumberFormatException otherwise.
        return new SWCDataServiceHelper(COST_DIMENSION).queryOne(Long.valueOf(dimensionId));
    }

    public static boolean isBaseDataDimension(DynamicObject dimension) {
        // A text dimension (VALUE_TYPE_TEXT) is not base data.
        String valueType = dimension.getString("valuetype");
        return VALUE_TYPE_BASEDATA.equals(valueType) || VALUE_TYPE_ASSISTANT.equals(valueType);
    }

    /** The entity of the base data a dimension takes its values from. */
    public static String getFormNumber(DynamicObject dimension) {
        // Assistant data all lives in one entity and is told apart by group; see
        // setAssistantQFilter.
        if (VALUE_TYPE_ASSISTANT.equals(dimension.getString("valuetype"))) {
            return ASSISTANT_ENTITY;
        }
        return dimension.getString("valuesource.number");
    }

    /** For an assistant-data dimension's field: only the values of its group; null for any other. */
    public static QFilter setAssistantQFilter(String fieldKey) {
        // The field key is "basedata" plus the dimension id, so "basedata123" looks up dimension
        // "123".
        DynamicObject dimension = queryDimensionById(fieldKey.replace("basedata", ""));
        if (dimension == null || !VALUE_TYPE_ASSISTANT.equals(dimension.getString("valuetype"))) {
            return null;
        }
        // Limits the lookup to the dimension's assistant group.
        return new QFilter("group", "=", dimension.getLong("assistantgroup.id"));
    }

    /**
     * Whether the allotment bills go to finance: the module parameter "isopenfinance" (a row of
     * pcs_appparam); off when it is not set.
     */
    public static boolean isOpenFinance() {
        DynamicObject[] params = new SWCDataServiceHelper("pcs_appparam").query("id,number,value",
            new QFilter[] {new QFilter("number", "=", "isopenfinance")});
        // Only the first matching row is read; no row means off.
        return params.length > 0 && params[0].getBoolean("value");
    }
}
