package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Queries behind the set-up results of the payroll tasks (pcs_costsetuprst): the results already
 * generated, the salary file and calculation person they are for, and the cost settings (the bills
 * of all source types share pcs_costcfg) that apply to them on a date; and the set-up constants
 * (pcs_costsetupconst), each a combination of dimension values of a cost structure, one value per
 * storage segment ("segment1"...), a base-data value stored as "id||display".
 */
public final class CostSetUpHelper {

    /** All cost-setting bills, of every source type. */
    private static final String COST_CFG = "pcs_costcfg";
    private static final String SET_UP_RST = "pcs_costsetuprst";
    private static final String PROJECT = "swc-pcs-business";

    private CostSetUpHelper() {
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
        for (DynamicObject setUpRst : new SWCDataServiceHelper(SET_UP_RST).query("salaryfile.id",
                filters.toArray(new QFilter[0]))) {
            long salaryFileId = setUpRst.getLong("salaryfile.id");
            if (!salaryFileIds.contains(salaryFileId)) {
                salaryFileIds.add(salaryFileId);
            }
        }
        return salaryFileIds;
    }

    /** The salary file with its employee and its job (empposinfo.job). */
    public static DynamicObject querySalaryFile(long salaryFileId) {
        return new SWCDataServiceHelper("hsas_salaryfile").queryOne("id,number,name,employee.id,empposinfo.job.id",
            new QFilter[] {new QFilter("id", "=", salaryFileId)});
    }

    /** The task's calculation person of the salary file, with its department and position. */
    public static DynamicObject getCalPersonDyByTaskFileId(long calTaskId, long salaryFileId) {
        return new SWCDataServiceHelper("hsas_calperson").queryOne(
            "id,empposorgrelhrv.adminorg.id,empposorgrelhrv.position.id",
            new QFilter[] {new QFilter("caltask", "=", calTaskId), new QFilter("salaryfile", "=", salaryFileId)});
    }

    /** The current versions of the adapter's enabled cost settings of the sources. */
    public static DynamicObject[] queryCostCfgCurrent(long costAdapterId, Long[] sourceIds) {
        return new SWCDataServiceHelper(COST_CFG).query("id,boid,sourcetype.id,source", new QFilter[] {
            new QFilter("costadapter", "=", costAdapterId), new QFilter("source", "in", Arrays.asList(sourceIds)),
            new QFilter("iscurrentversion", "=", "1"), new QFilter("enable", "=", "1")});
    }

    /** The day of the date, from its start: versions are effective by whole days. */
    public static Date convertDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The versions of the adapter's cost settings of the sources that are effective on the date,
     * of the enabled settings (boids) only, with their entries.
     */
    public static DynamicObject[] queryCostCfgHis(long costAdapterId, Long[] sourceIds, Date date, List<Long> enableBoIds) {
        if (enableBoIds == null || enableBoIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return new SWCDataServiceHelper(COST_CFG).query(
            "id,boid,sourcetype.id,source,creatorobj.id,costcfgentryentity,costcfgtypeentryentity", new QFilter[] {
                new QFilter("costadapter", "=", costAdapterId), new QFilter("source", "in", Arrays.asList(sourceIds)),
                new QFilter("boid", "in", enableBoIds), new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date)});
    }

    /** The adapter's enabled department settings (id, source) effective on the date. */
    public static DynamicObject[] queryAdminOrgCostCfgHis(long costAdapterId, Date date) {
        Date day = convertDate(date);
        DynamicObject[] current = new SWCDataServiceHelper(COST_CFG).query("boid", new QFilter[] {
            new QFilter("costadapter", "=", costAdapterId), new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_DEPT),
            new QFilter("iscurrentversion", "=", "1"), new QFilter("enable", "=", "1")});
        List<Long> boIds = new ArrayList<>(current.length);
        Arrays.stream(current).forEach(cfg -> boIds.add(cfg.getLong("boid")));
        if (boIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return new SWCDataServiceHelper(COST_CFG).query("id,source", new QFilter[] {
            new QFilter("boid", "in", boIds), new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day)});
    }

    /** The shown value of each dimension of the structure (by id), in structure order; null when unset. */
    public static Map<String, String> getDimensionShowValues(DynamicObject costStru, Map<String, String> segments) {
        Map<String, String> shown = new LinkedHashMap<>(8);
        for (DynamicObject dimensionEntry : costStru.getDynamicObjectCollection("dimensionentry")) {
            DynamicObject dimension = dimensionEntry.getDynamicObject("costdimension");
            String value = getIdVal(segments.get(dimensionEntry.getString("storageset.number")));
            String entityNumber = CostCfgHelper.isBaseDataDimension(dimension) ? CostCfgHelper.getFormNumber(dimension) : null;
            DynamicObject valueObj = value == null || SWCStringUtils.isEmpty(entityNumber) ? null
                : new SWCDataServiceHelper(entityNumber).queryOne("name,number",
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(value))});
            shown.put(dimension.getString("id"), valueObj == null ? value : CostCfgHelper.getDisplayValue(dimension, valueObj));
        }
        return shown;
    }

    /** A constant's dimension values (their ids, or texts) by storage segment number. */
    public static Map<String, String> getSegments(DynamicObject setUpConst) {
        Map<String, String> segments = new HashMap<>(8);
        setUpConst.values().forEach((key, value) -> {
            String idVal = value == null ? null : getIdVal(value.toString());
            if (key.startsWith("segment") && idVal != null) {
                segments.put(key.substring("segment".length()), idVal);
            }
        });
        return segments;
    }

    /**
     * The id (or text) a stored segment value holds: a constant keeps a base-data value as
     * "id||display", a text as it is; null when empty.
     */
    public static String getIdVal(String segmentValue) {
        if (segmentValue == null || segmentValue.trim().isEmpty()) {
            return null;
        }
        int bar = segmentValue.indexOf("||");
        return bar < 0 ? segmentValue.trim() : segmentValue.substring(0, bar);
    }

    /** The user's name, or empty. */
    public static String getUserNameById(String userId) {
        if (SWCStringUtils.isEmpty(userId)) {
            return "";
        }
        DynamicObject user = new SWCDataServiceHelper("bos_user").queryOne("id,name",
            new QFilter[] {new QFilter("id", "=", Long.valueOf(userId))});
        return user == null || user.getString("name") == null ? "" : user.getString("name");
    }

    public static boolean isExistSetUp(Long costSetUpId) {
        return new SWCDataServiceHelper(SET_UP_RST).queryOne("id", new QFilter[] {new QFilter("id", "=", costSetUpId)}) != null;
    }

    /** The list of the task's calculation persons, in a tab of its own. */
    public static FormShowParameter getCalTableListForm(String pageId, Long calTaskId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_calperson");
        parameter.setCaption(ResManager.loadKDString("核算名单", "CostSetUpHelper_0", PROJECT));
        parameter.setPageId(pageId + calTaskId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("caltask", "=", calTaskId));
        return parameter;
    }

    /** The constant (aotucostsetupconst) of the result's entry row. */
    public static Long getEntryInfoByEntryPkId(Long entryPkId, Long costSetUpId) {
        DynamicObject setUpRst = new SWCDataServiceHelper(SET_UP_RST).queryOne("id,entryentity",
            new QFilter[] {new QFilter("id", "=", costSetUpId)});
        for (DynamicObject entry : setUpRst.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("id") == entryPkId) {
                return entry.getLong("aotucostsetupconst.id");
            }
        }
        return 0L;
    }

    public static DynamicObject querySetUpConstObjById(Long constId) {
        return new SWCDataServiceHelper("pcs_costsetupconst").queryOne("*", new QFilter[] {new QFilter("id", "=", constId)});
    }

    /**
     * Saves what the customise dialog returned on the result: its rows (dimension columns
     * "basedata"/"text" + dimension id, and the fixed columns of
     * {@link CostAllocationHelper#getCostSetUpFixPropertiesMap()}) become the result's rows and the
     * result is customised; without rows ("delete all") the generated rows come back. Each change
     * is written to the history (the first change first records the state before it), then the
     * list refreshes.
     */
    public static void saveCostUpCustomizeInfo(ClosedCallBackEvent event, IFormView view) {
        Map<?, ?> returnData = (Map<?, ?>) event.getReturnData();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SET_UP_RST);
        DynamicObject setUpRst = helper.queryOne("*", new QFilter[] {
            new QFilter("id", "=", Long.valueOf(String.valueOf(returnData.get("costsetupid"))))});
        if (setUpRst == null) {
            return;
        }
        SWCDataServiceHelper hisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");
        if (hisHelper.query("id", new QFilter[] {new QFilter("costsetuprst", "=", setUpRst.getLong("id"))}).length == 0) {
            writeHistory(setUpRst);
        }
        List<?> rows = (List<?>) returnData.get("costsetupcustomizevalue");
        if (rows == null) {
            CostSetUpGenerateService.restoreGenerated(setUpRst);
        } else {
            customize(setUpRst, rows);
            if (returnData.get("costitemid") != null && Long.parseLong(String.valueOf(returnData.get("costitemid"))) != 0L) {
                setUpRst.set("costitem", Long.valueOf(String.valueOf(returnData.get("costitemid"))));
            }
            helper.saveOne(setUpRst);
        }
        writeHistory(helper.queryOne("*", new QFilter[] {new QFilter("id", "=", setUpRst.getLong("id"))}));
        view.invokeOperation("refresh");
    }

    private static void customize(DynamicObject setUpRst, List<?> rows) {
        DynamicObject costStru = setUpRst.getDynamicObject("costadapter").getDynamicObject("coststru");
        Map<String, String> storageNumbers = new HashMap<>(8);
        costStru.getDynamicObjectCollection("dimensionentry").forEach(
            entry -> storageNumbers.put(entry.getString("costdimension.id"), entry.getString("storageset.number")));
        Map<String, String> fixProperties = CostAllocationHelper.getCostSetUpFixPropertiesMap();
        DynamicObjectCollection entries = setUpRst.getDynamicObjectCollection("entryentity");
        entries.clear();
        for (Object row : rows) {
            Map<String, String> segments = new HashMap<>(8);
            DynamicObject entry = entries.addNew();
            ((Map<?, ?>) row).forEach((key, value) -> {
                String field = String.valueOf(key);
                String text = value == null || "null".equals(value) || "0".equals(value) && field.startsWith("basedata") ? null
                    : String.valueOf(value);
                String property = fixProperties.get(field);
                String number = storageNumbers.get(field.replaceAll("^[a-z]+", ""));
                if (property != null) {
                    if (entry.getDataEntityType().getProperties().containsKey(property)) {
                        entry.set(property, text);
                    }
                } else if (number != null && text != null) {
                    segments.put(number, getIdVal(text));
                }
            });
            long constId = CostSetUpGenerateService.setUpConstId(costStru, segments);
            entry.set("aotucostsetupconst", constId);
            entry.set("defcostsetupconst", constId);
            entry.set("aotucostsetupconstval", String.valueOf(((Map<?, ?>) row).get("defcostsetupconstvalueresult")));
        }
        setUpRst.set("isdefined", Boolean.TRUE);
    }

    /** A history row of the result as it is: its rows as "value percent%", ";"-joined. */
    private static void writeHistory(DynamicObject setUpRst) {
        List<String> parts = new ArrayList<>(8);
        for (DynamicObject entry : setUpRst.getDynamicObjectCollection("entryentity")) {
            parts.add(entry.getString("aotucostsetupconstval") + " " + entry.getBigDecimal("percentage").stripTrailingZeros()
                .toPlainString() + "%");
        }
        SWCDataServiceHelper hisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");
        DynamicObject his = hisHelper.generateEmptyDynamicObject();
        his.set("costsetuprst", setUpRst.getLong("id"));
        his.set("costsetupvalue", String.join("; ", parts));
        his.set("creator", RequestContext.get().getCurrUserId());
        his.set("createtime", new Date(System.currentTimeMillis() + hisHelper.query("id", new QFilter[] {
            new QFilter("costsetuprst", "=", setUpRst.getLong("id"))}).length));
        hisHelper.saveOne(his);
    }
}
