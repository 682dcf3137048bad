package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * Queries behind the set-up results of the payroll tasks (pcs_costsetuprst): the results already
 * generated, the salary file and calculation person they are for, and the cost settings (the bills
 * of all source types share pcs_costcfg) that apply to them on a date.
 */
public final class CostSetUpHelper {

    /** All cost-setting bills, of every source type. */
    private static final String COST_CFG = "pcs_costcfg";
    private static final String SET_UP_RST = "pcs_costsetuprst";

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
}
