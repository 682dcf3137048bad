package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * The cost set-up constants (pcs_costsetupconst): a combination of dimension values of a cost
 * structure, one value per storage segment ("segment1"...), each a base-data value's id or a text.
 * A cost setting's segment store (pcs_costsegstore) may keep a base-data value as "id||display";
 * readers take the id through getIdVal.
 * The set-up results of payroll tasks (pcs_costsetuprst: one per task, salary file and salary
 * item, its entry the split by such constants) and what they refer to: customising them with
 * their history, and the calculation chain that explains them.
 */
public final class CostSetUpHelper {

    public static final String SET_UP = "pcs_costsetuprst";
    public static final String SET_UP_CONST = "pcs_costsetupconst";
    public static final String SET_UP_HIS = "pcs_costsetuprsthis";
    /** The entity the cost settings of every kind are read through (one table). */
    public static final String COST_CFG = "pcs_costcfg";
    private static final String PROJECT = "swc-pcs-business";
    /** A segment keeps a value, optionally followed by its display: "value||display". */
    public static final String SEGMENT_SEPARATOR = "||";

    private CostSetUpHelper() {
    }

    /** The set-up constant with its structure and segments, or null when it does not exist. */
    public static DynamicObject querySetUpConstObjById(long id) {
        DynamicObject[] consts = new SWCDataServiceHelper(SET_UP_CONST).query("id,coststru,segment1,segment2,segment3,segment4,segment5",
            new QFilter[] {new QFilter("id", "=", id)});
        return consts.length == 0 ? null : consts[0];
    }

    /** The id part of a stored segment value ("id||display"); the value itself when it has no display part. */
    public static String getIdVal(String segmentValue) {
        if (segmentValue == null || !segmentValue.contains(SEGMENT_SEPARATOR)) {
            return segmentValue;
        }
        // "12||Sales" gives "12". A value starting with "||" gives an empty id.
        return segmentValue.substring(0, segmentValue.indexOf(SEGMENT_SEPARATOR));
    }

    /** The user's name, or an empty text when the id names no user. */
    public static String getUserNameById(String userId) {
        if (userId == null || userId.isEmpty()) {
            return "";
        }
        // The id must be numeric text, or Long.valueOf throws.
        DynamicObject user = new SWCDataServiceHelper("bos_user").queryOne("name", Long.valueOf(userId));
        return user == null || user.getString("name") == null ? "" : user.getString("name");
    }

    public static boolean isExistSetUp(Long costSetUpId) {
        // A null id gives false without a query.
        return costSetUpId != null && new SWCDataServiceHelper(SET_UP).isExists(new QFilter[] {new QFilter("id", "=", costSetUpId)});
    }

    /** The calculation list of the task (its calculated persons), in a new tab. */
    public static FormShowParameter getCalTableListForm(String pageId, Long calTaskId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_calperson");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id includes the task id, so each task's list gets its own page id.
        parameter.setPageId(pageId + calTaskId);
        parameter.setCaption(ResManager.loadKDString("核算名单", "CostSetUpHelper_0", PROJECT));
        parameter.setCustomParam("caltaskid", calTaskId);
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("caltask.id", "=", calTaskId));
        parameter.setListFilterParameter(filter);
        return parameter;
    }

    /** The generated constant of a set-up row, or 0 when the row is not the result's. */
    public static Long getEntryInfoByEntryPkId(Long entryPkId, Long costSetUpId) {
        DynamicObject setUp = queryCostSetUpByPkId(costSetUpId);
        if (setUp != null) {
            for (DynamicObject entry : setUp.getDynamicObjectCollection("entryentity")) {
                // A null row id matches only a row whose id is 0.
                if (entry.getLong("id") == (entryPkId == null ? 0L : entryPkId)) {
                    return entry.getLong("aotucostsetupconst.id");
                }
            }
        }
        return 0L;
    }

    /** The constants by id (as text). */
    public static Map<String, DynamicObject> querySetUpConstObjByIdList(List<Long> constIds) {
        return byIdText(new SWCDataServiceHelper(SET_UP_CONST).query("*", new QFilter[] {new QFilter("id", "in", constIds)}));
    }

    /**
     * The segment stores of cost settings by id (as text), each base-data value as "id||display",
     * the display as its dimension shows it (by name, or by number when so set).
     */
    public static Map<String, DynamicObject> querySegmentObjByIdList(List<Long> segmentIds) {
        Map<String, DynamicObject> segStores = byIdText(new SWCDataServiceHelper(CostCommonHelper.COST_SEG_STORE).query("*",
            new QFilter[] {new QFilter("id", "in", segmentIds)}));
        for (DynamicObject segStore : segStores.values()) {
            DynamicObject costStru = segStore.getDynamicObject("coststru");
            if (costStru == null) {
                continue;
            }
            Map<String, String> shown = getDimensionShowValues(costStru, getSegments(segStore));
            for (DynamicObject entry : costStru.getDynamicObjectCollection("dimensionentry")) {
                String segmentKey = "segment" + entry.getString("storageset.number");
                String id = getIdVal(segStore.getString(segmentKey));
                // Only base-data dimensions get a display part; text dimensions keep their plain
                // value.
                if (SWCStringUtils.isNotEmpty(id) && CostCfgHelper.isBaseDataDimension(entry.getDynamicObject("costdimension"))) {
                    // The display is taken from values computed before this loop, with display
                    // parts stripped. Running it again on "12||Sales" still yields "12||" plus the
                    // display. Changes stay in memory and are not saved here.
                    segStore.set(segmentKey, id + SEGMENT_SEPARATOR + shown.get(entry.getString("costdimension.id")));
                }
            }
        }
        return segStores;
    }

    private static Map<String, DynamicObject> byIdText(DynamicObject[] rows) {
        Map<String, DynamicObject> byId = new HashMap<>(rows.length);
        for (DynamicObject row : rows) {
            byId.put(row.getString("id"), row);
        }
        return byId;
    }

    /** The display of a segment: the part after "||" when it keeps one, else the value itself. */
    public static String getNameVal(String segment) {
        if (segment == null) {
            return null;
        }
        int cut = segment.indexOf(SEGMENT_SEPARATOR);
        // Splits at the first separator: "1||a||b" gives "a||b".
        return cut < 0 ? segment : segment.substring(cut + SEGMENT_SEPARATOR.length());
    }

    public static DynamicObject queryCostSetUpByPkId(long costSetUpId) {
        return new SWCDataServiceHelper(SET_UP).queryOne(costSetUpId);
    }

    /** The set-up result with its task, file, item, adaption (and structure) and rows. */
    public static DynamicObject queryCostSetUpObjBykId(long costSetUpId) {
        return queryCostSetUpByPkId(costSetUpId);
    }

    /** The salary file, with its employee and post information. */
    public static DynamicObject querySalaryFile(long salaryFileId) {
        return new SWCDataServiceHelper("hsas_salaryfile").queryOne(salaryFileId);
    }

    /** The person calculated in the task for the salary file (department and position), or null. */
    public static DynamicObject getCalPersonDyByTaskFileId(long calTaskId, long salaryFileId) {
        QFilter filter = new QFilter("caltask", "=", calTaskId).and(new QFilter("salaryfile", "=", salaryFileId));
        return new SWCDataServiceHelper("hsas_calperson").queryOne("*", new QFilter[] {filter});
    }

    /** The current, enabled cost settings of the adaption for the sources (with their boid). */
    public static DynamicObject[] queryCostCfgCurrent(long costAdapterId, Long[] sourceIds) {
        QFilter filter = new QFilter("costadapter", "=", costAdapterId).and(new QFilter("source", "in", sourceIds))
            .and(new QFilter("iscurrentversion", "=", "1")).and(new QFilter("enable", "=", "1"));
        return new SWCDataServiceHelper(COST_CFG).query("id,boid", new QFilter[] {filter});
    }

    /** The start of the date's day: versions take effect by day. */
    public static Date convertDate(Date date) {
        // Uses the default time zone and fails on a null date. 14:35:10 becomes 00:00:00.000 of
        // the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The versions of the enabled cost settings (by boid) for the sources that are in effect on
     * the date (bsed &lt;= date &lt;= bsled).
     */
    public static DynamicObject[] queryCostCfgHis(long costAdapterId, Long[] sourceIds, Date date, List<Long> enableBoIds) {
        // Both version bounds are inclusive.
        QFilter filter = new QFilter("costadapter", "=", costAdapterId).and(new QFilter("source", "in", sourceIds))
            .and(new QFilter("boid", "in", enableBoIds)).and(new QFilter("bsed", "<=", date)).and(new QFilter("bsled", ">=", date));
        return new SWCDataServiceHelper(COST_CFG).query("*", new QFilter[] {filter});
    }

    /** The department settings of the adaption in effect on the date (id, source, boid). */
    public static DynamicObject[] queryAdminOrgCostCfgHis(long costAdapterId, Date date) {
        QFilter filter = new QFilter("costadapter", "=", costAdapterId)
            .and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_DEPT))
            .and(new QFilter("bsed", "<=", date)).and(new QFilter("bsled", ">=", date));
        return new SWCDataServiceHelper("pcs_costdeptcfg").query("id,source,boid", new QFilter[] {filter});
    }

    /** The cost business objects (cost source types) by id (as text), in the order of their ids. */
    public static Map<String, String> queryCostBizObjMap(List<Long> costBizObjIds) {
        Map<String, String> names = new LinkedHashMap<>(16);
        DynamicObject[] types = new SWCDataServiceHelper("pcs_costsourcetype").query("id,name",
            new QFilter[] {new QFilter("id", "in", costBizObjIds)});
        // Sorted ascending by id; the linked map keeps that order, whatever order the query
        // returns.
        Arrays.sort(types, Comparator.comparingLong(type -> type.getLong("id")));
        for (DynamicObject type : types) {
            names.put(type.getString("id"), type.getString("name"));
        }
        return names;
    }

    /** The chain's entry: an EntryAp of the key. */
    public static EntryAp createDynamicEntryAp(String entryKey) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        return entryAp;
    }

    /**
     * The chain's columns: type "0" (the cost settings) the cost object, the kind of row, the
     * dimensions and the proportion; type "1" (the result) the dimensions and the percentage.
     * Their keys are pure digits: fixed 10001, 10002, 10004, else the dimension id.
     */
    public static List<DynamicObject> addNewFixColumn(List<DynamicObject> dimensions, String type) {
        // Room for at most three fixed columns.
        List<DynamicObject> columns = new ArrayList<>(dimensions.size() + 3);
        // Types other than "0" get only the dimensions and the percentage.
        if ("0".equals(type)) {
            columns.add(chainColumn(10001L, ResManager.loadKDString("成本对象", "CostSetUpHelper_1", PROJECT)));
            columns.add(chainColumn(10004L, ResManager.loadKDString("类型", "CostSetUpHelper_2", PROJECT)));
        }
        columns.addAll(dimensions);
        // The percentage column is always last.
        columns.add(chainColumn(10002L, ResManager.loadKDString("比例(%)", "CostSetUpHelper_3", PROJECT)));
        return columns;
    }

    private static DynamicObject chainColumn(long id, String name) {
        DynamicObject column = new DynamicObject(EntityMetadataCache.getDataEntityType("lcs_costdimension"));
        column.set("id", id);
        column.set("name", name);
        return column;
    }

    /** Adds a column's (text) property, named by its id, to the entry of the cloned type. */
    public static void createPropByType(MainEntityType mainType, DynamicObject column, String entryKey) {
        // The key is the column id as text, the same one the entry field uses. An existing
        // property is not registered twice.
        String key = String.valueOf(column.getPkValue());
        if (!mainType.collectionType(entryKey).getProperties().containsKey(key)) {
            mainType.collectionType(entryKey).registerSimpleProperty(new FieldProp(key));
        }
    }

    public static void dynamicCreateEntryApItem(EntryAp entryAp, EntityMetadata entityMetadata, long costStruId, String type) {
        for (DynamicObject column : addNewFixColumn(CostCfgHelper.getSortedDimensionList(costStruId, null, ""), type)) {
            entryAp.getItems().add(createEntryFieldByType(entityMetadata, column));
        }
    }

    /** A read-only text column of the chain. */
    public static EntryFieldAp createEntryFieldByType(EntityMetadata entityMetadata, DynamicObject column) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setKey(String.valueOf(column.getPkValue()));
        fieldAp.setName(column.getString("name"));
        fieldAp.setType("TextEdit");
        fieldAp.setLock(true);
        return fieldAp;
    }

    /**
     * Stores what the customisation dialog returned: its rows (each with the percentage, show
     * detail, headcount and dimension values) become the result's split, on new constants, and the
     * result is marked customised; without rows ("delete all") the generated split comes back.
     * Each change adds a history row; the first change first records the generated split.
     */
    @SuppressWarnings("unchecked")
    public static void saveCostUpCustomizeInfo(ClosedCallBackEvent event, IFormView view) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // costsetupid must be present: String.valueOf(null) gives "null", which parseLong rejects.
        DynamicObject setUp = queryCostSetUpByPkId(Long.parseLong(String.valueOf(returnData.get("costsetupid"))));
        // If the result no longer exists, nothing is saved and the list is not refreshed.
        if (setUp == null) {
            return;
        }
        List<Map<String, Object>> rows = (List<Map<String, Object>>) returnData.get("costsetupcustomizevalue");
        // Only a missing list restores the generated split. An empty list takes the other branch
        // and leaves the result customised with no rows.
        if (rows == null) {
            restoreGeneratedSetUp(setUp);
        } else {
            // The first customisation records the generated split under the result's own
            // createtime. That makes it the earliest history row, which is the one
            // restoreGeneratedSetUp puts back.
            if (!setUp.getBoolean("isdefined")) {
                saveHistory(setUp, setUp.getDate("createtime"));
            }
            long costStruId = setUp.getLong("costadapter.coststru.id");
            Map<String, String> fieldSegments = CostCommonHelper.queryCostStruMap(costStruId);
            DynamicObjectCollection entries = setUp.getDynamicObjectCollection("entryentity");
            entries.clear();
            for (Map<String, Object> row : rows) {
                DynamicObject setUpConst = new SWCDataServiceHelper(SET_UP_CONST).generateEmptyDynamicObject();
                setUpConst.set("coststru", costStruId);
                for (Map.Entry<String, String> field : fieldSegments.entrySet()) {
                    String value = (String) row.get(field.getKey());
                    // A field counts as unset when it is absent or the text "null". Base-data
                    // fields also count as unset at "0", meaning no value was picked. Field
                    // "basedata3" mapped to "4" fills "segment4".
                    boolean empty = value == null || "null".equals(value) || (field.getKey().startsWith("basedata") && "0".equals(value));
                    setUpConst.set("segment" + field.getValue(), empty ? null : value);
                }
                // The constant is saved before its id is read into the row, so every dialog row
                // gets a constant of its own.
                new SWCDataServiceHelper(SET_UP_CONST).saveOne(setUpConst);
                DynamicObject entry = entries.addNew();
                entry.set("percentage", decimal(row.get(CostCustomCreateEntryHelper.PERCENTAGE_FIELD)));
                entry.set("isrevealdetail", Boolean.parseBoolean(String.valueOf(row.get(CostCustomCreateEntryHelper.REVEAL_DETAIL_FIELD))));
                entry.set("maxmount", decimal(row.get(CostCustomCreateEntryHelper.HEADCOUNT_FIELD)));
                // A customised row points both the generated and the defined constant at the new
                // one. The split it replaced survives only in history.
                entry.set("aotucostsetupconst", setUpConst.getLong("id"));
                entry.set("defcostsetupconst", setUpConst.getLong("id"));
                entry.set("aotucostsetupconstval", row.get("defcostsetupconstvalueresult"));
                entry.set("defcostsetupconstval", row.get("defcostsetupconstvalueresult"));
            }
            // A missing or zero item id keeps the result's cost item. The value must be a Number,
            // or the cast fails.
            if (returnData.get("costitemid") != null && ((Number) returnData.get("costitemid")).longValue() != 0L) {
                setUp.set("costitem", ((Number) returnData.get("costitemid")).longValue());
            }
            setUp.set("isdefined", Boolean.TRUE);
            setUp.set("modifytime", new Date());
            new SWCDataServiceHelper(SET_UP).saveOne(setUp);
            // Saved after the result, under the current time, so it is later than the first
            // history row.
            saveHistory(setUp, new Date());
        }
        ((IListView) view).refresh();
    }

    /** Puts back the split the result was generated with, from its first history row. */
    public static void restoreGeneratedSetUp(DynamicObject setUp) {
        DynamicObject[] history = new SWCDataServiceHelper(SET_UP_HIS).query("*",
            new QFilter[] {new QFilter("costsetuprst", "=", setUp.getLong("id"))});
        DynamicObject generated = null;
        for (DynamicObject his : history) {
            // Picks the earliest row by createtime. On a tie, the row met first is kept.
            if (generated == null || his.getDate("createtime").before(generated.getDate("createtime"))) {
                generated = his;
            }
        }
        // Never customised means no history, so the result is left as it is.
        if (generated == null) {
            return;
        }
        DynamicObjectCollection entries = setUp.getDynamicObjectCollection("entryentity");
        entries.clear();
        // Snapshot keys are entry property names. The constant references were stored as ids, so
        // they are set back by id.
        for (Object saved : JSON.parseArray(generated.getString("entrysnapshot"))) {
            DynamicObject entry = entries.addNew();
            ((JSONObject) saved).forEach(entry::set);
        }
        setUp.set("isdefined", Boolean.FALSE);
        setUp.set("modifytime", new Date());
        new SWCDataServiceHelper(SET_UP).saveOne(setUp);
    }

    /** A history row: the split as text ("dimensions percentage%; ...") and its rows to restore. */
    private static void saveHistory(DynamicObject setUp, Date time) {
        SWCDataServiceHelper hisHelper = new SWCDataServiceHelper(SET_UP_HIS);
        DynamicObject his = hisHelper.generateEmptyDynamicObject();
        StringBuilder text = new StringBuilder();
        JSONArray snapshot = new JSONArray();
        for (DynamicObject entry : setUp.getDynamicObjectCollection("entryentity")) {
            text.append(text.length() > 0 ? "; " : "").append(entry.getString("defcostsetupconstval")).append(' ')
                .append(entry.getBigDecimal("percentage").stripTrailingZeros().toPlainString()).append('%');
            JSONObject row = new JSONObject();
            for (String field : new String[] {"percentage", "isrevealdetail", "maxmount", "aotucostsetupconstval", "defcostsetupconstval"}) {
                row.put(field, entry.get(field));
            }
            // References are stored as their ids, so the JSON keeps plain numbers.
            row.put("aotucostsetupconst", entry.getLong("aotucostsetupconst.id"));
            row.put("defcostsetupconst", entry.getLong("defcostsetupconst.id"));
            snapshot.add(row);
        }
        his.set("costsetuprst", setUp.getLong("id"));
        his.set("costsetupconstval", text.toString());
        his.set("entrysnapshot", snapshot.toJSONString());
        his.set("creator", RequestContext.get().getCurrUserId());
        his.set("createtime", time == null ? new Date() : time);
        hisHelper.saveOne(his);
    }

    private static BigDecimal decimal(Object value) {
        // Null, "null" and "" become null. Any other non-numeric text makes BigDecimal throw.
        return value == null || "null".equals(String.valueOf(value)) || String.valueOf(value).isEmpty() ? null : new BigDecimal(String.valueOf(value));
    }

    /**
     * The salary files (ids) that already have set-up results for the task; with onlyCustomized,
     * only those with a customised result.
     */
    public static List<Long> getExistSalaryFileNumber(long calTaskId, boolean onlyCustomized) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("caltask", "=", calTaskId));
        if (onlyCustomized) {
            filters.add(new QFilter("isdefined", "=", Boolean.TRUE));
        }
        List<Long> salaryFileIds = new ArrayList<>(16);
        for (DynamicObject setUpRst : new SWCDataServiceHelper(SET_UP).query("salaryfile.id",
                filters.toArray(new QFilter[0]))) {
            long salaryFileId = setUpRst.getLong("salaryfile.id");
            // A file can have several results (one per item), so duplicates are skipped and
            // first-seen order is kept.
            if (!salaryFileIds.contains(salaryFileId)) {
                salaryFileIds.add(salaryFileId);
            }
        }
        return salaryFileIds;
    }

    /** The shown value of each dimension of the structure (by id), in structure order; null when unset. */
    public static Map<String, String> getDimensionShowValues(DynamicObject costStru, Map<String, String> segments) {
        Map<String, String> shown = new LinkedHashMap<>(8);
        for (DynamicObject dimensionEntry : costStru.getDynamicObjectCollection("dimensionentry")) {
            DynamicObject dimension = dimensionEntry.getDynamicObject("costdimension");
            // Keyed by dimension id, but the value is looked up by the dimension's storage segment
            // number.
            shown.put(dimension.getString("id"), getDimensionShowValue(dimension, segments.get(dimensionEntry.getString("storageset.number"))));
        }
        return shown;
    }

    /**
     * A stored segment value as its dimension shows it: a base-data value by name (or number when so
     * set), else the value itself (its id part).
     */
    public static String getDimensionShowValue(DynamicObject dimension, String segment) {
        String value = getIdVal(segment);
        String entityNumber = CostCfgHelper.getFormNumber(dimension);
        // Nothing is queried for an empty value or a dimension with no form (a text dimension). A
        // base-data value must be a numeric id.
        DynamicObject valueObj = SWCStringUtils.isEmpty(value) || SWCStringUtils.isEmpty(entityNumber) ? null
            : new SWCDataServiceHelper(entityNumber).queryOne("name,number",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(value))});
        // A value whose record is not found is shown as its id.
        return valueObj == null ? value : CostCfgHelper.getDisplayValue(dimension, valueObj);
    }

    /** A constant's dimension values (their ids, or texts) by storage segment number. */
    public static Map<String, String> getSegments(DynamicObject setUpConst) {
        Map<String, String> segments = new HashMap<>(8);
        // Only "segment..." properties are kept, trimmed and stripped to their id. " 15||Sales "
        // in segment2 gives "2" -> "15". Blank values are left out.
        setUpConst.values().forEach((key, value) -> {
            String idVal = value == null || value.toString().trim().isEmpty() ? null : getIdVal(value.toString().trim());
            if (key.startsWith("segment") && idVal != null) {
                segments.put(key.substring("segment".length()), idVal);
            }
        });
        return segments;
    }
}
