/*
 * Builds a read-only "calculation chain" form for one cost setup record, whose id comes in as the
 * custom parameter "costsetupid". loadCustomControlMetas adds dynamic columns to two grids:
 * "entryentity" built with type "0" and "calresultentity" built with type "1", both from the cost
 * structure's sorted dimensions. It also caches the cost structure id in AppCache under a key made
 * from the parent page id. getEntityType reads that cached id back to add matching properties to a
 * cloned entity type, so it depends on loadCustomControlMetas having run for the same parent page.
 * createNewData resolves the salary file, salary item, department, position, job, payroll group
 * and employee, loads the cost configuration histories for them, and fills one grid with
 * cost-setting and priority rows and the other with the setup's own percentages and dimension
 * values.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.rpc.holders.IntHolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.common.events.CostCfgTypeDeptArgs;
import kd.sdk.swc.hscs.service.api.ICostSetUpService;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostCustomCreateEntryHelper;
import kd.swc.pcs.business.costcfg.CostSetUpExtService;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

/**
 * @description: 计算链路
 */
public class CalculateChainPlugin extends AbstractFormPlugin {
    protected static final Log logger = LogFactory.getLog(CalculateChainPlugin.class);
    // 资源包路径
    private static final String SWC_PCS_FORMPLUGIN = "swc-pcs-formplugin";
    /*
     * 计算结果分录标识
     */
    private static final String CALRESULTENTITY = "calresultentity";

    /**
     * Runs before the form is built and supplies the column metadata for both grids. The
     * "costsetupid" parameter must hold a decimal long, because Long.parseLong throws
     * NumberFormatException otherwise. A zero setup id or a zero cost structure id returns early,
     * so no dynamic columns are added.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // 获取实体元数据
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("pcs_calculatechain", MetaCategory.Entity), MetaCategory.Entity);
        // 获取参数
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        String costSetUpIdStr = formShowParameter.getCustomParam("costsetupid");
        long costSetUpId = Long.parseLong(costSetUpIdStr);
        if (costSetUpId == 0) {
            return;
        }
        // 获取成本核算体系ID
        DynamicObject setUpRstQueryResult = CostSetUpHelper.queryCostSetUpByPkId(costSetUpId);
        // The cost structure is reached through the setup's cost adapter; a zero id means the
        // adapter has no structure, and the grids keep only their static columns.
        long costStruId = setUpRstQueryResult.getLong("costadapter.coststru.id");
        if (costStruId == 0) {
            return;
        }
        // The cache region and the entry key are the same string. getEntityType rebuilds that
        // string from getParentView().getPageId(), so both calls must see the same parent page or
        // the cached id is not found.
        IAppCache appCache = AppCache.get("cache_coststruid_key" + formShowParameter.getParentPageId());
        appCache.put("cache_coststruid_key" + formShowParameter.getParentPageId(), costStruId);
        // 构建分录行Ap,字段Ap
        List<EntryFieldAp> pcsDataFieldApList = batchDynamicCreateFieldAp(entityMetadata, costStruId, "0");
        EntryAp entryAp = CostSetUpHelper.createDynamicEntryAp("entryentity");
        entryAp.getItems().addAll(pcsDataFieldApList);

        List<EntryFieldAp> calResultDataFieldApList = batchDynamicCreateFieldAp(entityMetadata, costStruId, "1");
        EntryAp calResultEntityAp = CostSetUpHelper.createDynamicEntryAp(CALRESULTENTITY);
        calResultEntityAp.getItems().addAll(calResultDataFieldApList);

        // Each entry map pairs a grid key with its generated columns. The keys here must match the
        // entry names used in getEntityType and beforeBindData.
        e.getItems().add(getEntryMap(entryAp, "entryentity"));
        e.getItems().add(getEntryMap(calResultEntityAp, CALRESULTENTITY));
    }

    /**
     * Adds one property per column to each of the two entries on a cloned copy of the main entity
     * type. This gives the DynamicObject built in createNewData fields for every dimension column.
     * It uses the same dimension query and the same "0" / "1" flags as loadCustomControlMetas, so
     * properties and columns line up. When no cost structure id is cached, it returns without
     * calling setNewEntityType, and the original type stays in use.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        }catch (CloneNotSupportedException exp) {
            // A CloneNotSupportedException is rethrown as a KDException that carries the original
            // exception and its message.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        String parentPageId = this.getView().getParentView().getPageId();
        IAppCache appCache = AppCache.get("cache_coststruid_key" + parentPageId);
        Long costStruId = appCache.get("cache_coststruid_key" + parentPageId, Long.class);
        // A missing cache entry (null) and a zero id are treated alike: no properties are added.
        if (costStruId == null || costStruId == 0 ) {
            return;
        }
        // The arguments null and "" are the same as in batchDynamicCreateFieldAp, so the property
        // list is built from the same sorted dimensions as the column list.
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, null, "");
        List<DynamicObject> pcsColumnList = CostSetUpHelper.addNewFixColumn(dimensionObjList, "0");
        for (DynamicObject dimensionObj:pcsColumnList) {
            CostSetUpHelper.createPropByType(newMainType, dimensionObj, "entryentity");
        }
        List<DynamicObject> calResultColumnList = CostSetUpHelper.addNewFixColumn(dimensionObjList, "1");
        for (DynamicObject dimensionObj:calResultColumnList) {
            CostSetUpHelper.createPropByType(newMainType, dimensionObj, CALRESULTENTITY);
        }
        e.setNewEntityType(newMainType);
    }

    /**
     * Builds runtime field controls for both grids and adds them to the live EntryGrid controls,
     * so the dynamic columns can show data. The early returns on a zero setup id or a zero cost
     * structure id match loadCustomControlMetas.
     */
    public void beforeBindData(EventObject e) {
        EntryAp dynamicEntryAp = CostCustomCreateEntryHelper.createDynamicEntryAp();
        EntryAp calDynamicEntryAp = CostCustomCreateEntryHelper.createCalDynamicEntryAp();
        // 获取实体元数据
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("pcs_calculatechain", MetaCategory.Entity), MetaCategory.Entity);
        // 获取参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String costSetUpIdStr = formShowParameter.getCustomParam("costsetupid");
        long costSetUpId = Long.parseLong(costSetUpIdStr);
        if (costSetUpId == 0) {
            return;
        }
        // 获取成本核算体系ID
        DynamicObject setUpRstQueryResult = CostSetUpHelper.queryCostSetUpByPkId(costSetUpId);
        long costStruId = setUpRstQueryResult.getLong("costadapter.coststru.id");
        if (costStruId == 0) {
            return;
        }
        // 加载表格
        // 核算要素
        CostSetUpHelper.dynamicCreateEntryApItem(dynamicEntryAp, entityMetadata, costStruId, "0");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        List<Control> fieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            // Each control is bound to this view before it is added, so it renders and binds
            // inside this form.
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        // 计算结果
        CostSetUpHelper.dynamicCreateEntryApItem(calDynamicEntryAp, entityMetadata, costStruId, "1");
        EntryGrid calResultEntityGrid = this.getView().getControl(CALRESULTENTITY);
        List<Control> calResultFieldEdits = ((Container)calDynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : calResultFieldEdits) {
            fieldEdit.setView(this.getView());
            calResultEntityGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * Builds the data entity shown in the form. It collects the ids of every cost source that
     * applies to the setup, looks up the enabled cost configuration histories valid at the task
     * end date, fills "entryentity" from those histories, and fills "calresultentity" from the
     * setup's own entry rows. A zero setup id, or a case where every source id is zero, returns
     * without calling setDataEntity.
     */
    public void createNewData(BizDataEventArgs e) {
        // 获取参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String costSetUpIdStr = formShowParameter.getCustomParam("costsetupid");
        long costSetUpId = Long.parseLong(costSetUpIdStr);
        if (costSetUpId == 0) {
            return;
        }
        // 获取查询参数
        DynamicObject costSetupRstObj = CostSetUpHelper.queryCostSetUpObjBykId(costSetUpId);
        long salaryFileId = costSetupRstObj.getLong("salaryfile.id");
        long salaryItemId = costSetupRstObj.getLong("salaryitem.id");
        long costAdapterId = costSetupRstObj.getLong("costadapter.id");
        long costStruId = costSetupRstObj.getLong("costadapter.coststru.id");
        long payrollGroupId = costSetupRstObj.getLong("caltask.payrollgroup.id");
        // The task end date is used twice: as-is for the department configuration lookup in
        // queryParentAdminOrgId, and after CostSetUpHelper.convertDate for the history query
        // below.
        Date calTaskEndDate = costSetupRstObj.getDate("caltask.ENDDATE");
        long calTaskId = costSetupRstObj.getLong("caltask.id");
        // 查询薪资档案
        DynamicObject salaryFileObj = CostSetUpHelper.querySalaryFile(salaryFileId);
        long jobId = salaryFileObj.getLong("empposinfo.job.id");
        long empId = salaryFileObj.getLong("employee.id");
        // 查询算薪档案
        DynamicObject calPersonDy = CostSetUpHelper.getCalPersonDyByTaskFileId(calTaskId, salaryFileId);
        // Department and position come from the calculation-person record for this task and salary
        // file. Job and employee come from the salary file itself.
        long deptId = calPersonDy.getLong("empposorgrelhrv.adminorg.id");
        long posId = calPersonDy.getLong("empposorgrelhrv.position.id");
        // 根据部门查询上级部门ID
        long queryAdminOrgId = queryParentAdminOrgId(deptId, costAdapterId, calTaskEndDate);
        logger.info("CalculateChainPlugin createNewData deptId={},queryAdminOrgId={}",deptId,queryAdminOrgId);
        // queryParentAdminOrgId returns 0 when no accounting department applies. In that case the
        // person's own department stays the source id.
        deptId = queryAdminOrgId == 0? deptId:queryAdminOrgId;
        // mergeResult drops zero ids, so an empty list means none of the seven sources is set, and
        // no data entity is supplied.
        List<Long> sourceIdList = mergeResult(salaryFileId,salaryItemId,deptId,posId,jobId,payrollGroupId,empId);
        if (CollectionUtils.isEmpty(sourceIdList)) {
            return;
        }
        Long[] sourceResultIdList = sourceIdList.toArray(new Long[0]);
        // 查询成本计量启用
        DynamicObject[] costCfgHisCurrentArray = CostSetUpHelper.queryCostCfgCurrent(costAdapterId, sourceResultIdList);
        // The boid of each current configuration marks an enabled cost measure. When this list is
        // empty, initSegmentIdList adds nothing, so both lists below stay empty and no
        // cost-setting rows are produced.
        List<Long> enableBoIdList = getEnableIdList(costCfgHisCurrentArray);
        calTaskEndDate = CostSetUpHelper.convertDate(calTaskEndDate);
        // 查询计量组件
        DynamicObject[] costCfgHisArr = CostSetUpHelper.queryCostCfgHis(costAdapterId,sourceResultIdList,calTaskEndDate,enableBoIdList);
        List<Long> costBizObjIdList = new ArrayList<>(costCfgHisArr.length);
        List<Long> segmentIdList = new ArrayList<>(10);
        initSegmentIdList(enableBoIdList,costCfgHisArr,costBizObjIdList,segmentIdList);
        // 查询成本核算体系赋值结构
        DynamicObject costStruObj = CostAllocationHelper.queryCostStruObjById(costStruId);
        // Both maps are keyed by cost dimension id. The first gives the storage index that forms
        // the name of a "segment" field; the second gives the dimension object, which carries the
        // value type, value source and display property.
        Map<String, String> dimensionRefSegmentIndexMap = getDimensionIdRefSegmentIndexMap(costStruObj);
        Map<String,DynamicObject> dimensionIdRefMap = getDimensionIdRefMap(costStruObj);
        Map<String, Map<String, List<Map<String, String>>>> costCfgInfoMap = packageCostCfgInfo(costCfgHisArr, segmentIdList, dimensionRefSegmentIndexMap,salaryFileId);
        // Created from the model's entity type, so its entries carry the properties added in
        // getEntityType; row properties that were not added there are skipped by the containsKey
        // checks.
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        insertCostCfgInfoIntoEntity(costSetupRstObj, costBizObjIdList, costCfgInfoMap, rows);

        DynamicObjectCollection setUpEntity = costSetupRstObj.getDynamicObjectCollection("entryentity");
        List<Long> setupConstIdList = new ArrayList<>(setUpEntity.size());
        // Collects one const id per setup entry row, in row order. The list is used only to
        // batch-load the const records for insertCalResultIntoEntity.
        setUpEntity.forEach(entity -> setupConstIdList.add(entity.getLong("aotucostsetupconst.id")));

        // 计算结果分录 赋值
        DynamicObjectCollection calResultEntityRows = dataEntity.getDynamicObjectCollection(CALRESULTENTITY);
        insertCalResultIntoEntity(costSetupRstObj, dimensionRefSegmentIndexMap, calResultEntityRows, setUpEntity, setupConstIdList,dimensionIdRefMap);
        e.setDataEntity(dataEntity);
    }

    /**
     * Returns the boid of every current configuration, in array order. Duplicates are kept.
     */
    private List<Long> getEnableIdList(DynamicObject[] costCfgHisCurrentArray) {
        List<Long> enableBoIdList = new ArrayList<>(10);
        for (DynamicObject costCfgHisCurrentDy : costCfgHisCurrentArray) {
            long boId = costCfgHisCurrentDy.getLong("boid");
            enableBoIdList.add(boId);
        }
        return enableBoIdList;
    }

    /**
     * For every history record, adds its source type id to costBizObjIdList. It also adds the
     * segment-store ids of both the cost entries and the priority entries to segmentIdList, which
     * packageCostCfgInfo loads in one batch. The whole loop is skipped when no cost measure is
     * enabled, even if costCfgHisArr is not empty.
     */
    private void initSegmentIdList(List<Long> enableBoIdList,DynamicObject[] costCfgHisArr, List<Long> costBizObjIdList, List<Long> segmentIdList) {
        // 无启用的成本计量时不处理
        if (!CollectionUtils.isEmpty(enableBoIdList)) {
            for (DynamicObject costCfgHis : costCfgHisArr) {
                costBizObjIdList.add(costCfgHis.getLong("sourcetype.id"));
                DynamicObjectCollection costCfgEntry = costCfgHis.getDynamicObjectCollection("costcfgentryentity");
                costCfgEntry.forEach(costCfg -> segmentIdList.add(costCfg.getLong("costsegstore.id")));
                DynamicObjectCollection costCfgTypeEntry = costCfgHis.getDynamicObjectCollection("costcfgtypeentryentity");
                costCfgTypeEntry.forEach(costCfg -> segmentIdList.add(costCfg.getLong("costtypesegstore.id")));
            }
        }
    }

    /**
     * Maps each dimension id to its cost dimension object. If the same dimension appears twice in
     * the structure, the last entry wins.
     */
    private Map<String,DynamicObject> getDimensionIdRefMap(DynamicObject costStruObj) {
        DynamicObjectCollection dimensionEntry = costStruObj.getDynamicObjectCollection("dimensionentry");
        Map<String,DynamicObject> dimensionIdRefMap = new HashMap<>(dimensionEntry.size());
        dimensionEntry.forEach(entry -> dimensionIdRefMap.put(entry.getString("costdimension.id"), entry.getDynamicObject("costdimension")));
        return dimensionIdRefMap;
    }

    /**
     * Finds the accounting department that applies to deptId by walking the department's long
     * number from its last segment toward the root. Only departments that have a current cost
     * configuration for this adapter count. Returns 0 when deptId is 0, when no department
     * configuration exists, when the long number is empty, or when no segment matches.
     */
    private long queryParentAdminOrgId(long deptId, long costAdapterId, Date calTaskEndDate) {
        long queryAdminOrgId = 0L;
        if (deptId == 0)  {
            return queryAdminOrgId;
        }
        DynamicObject[] adminOrgCostCfgHisArr = CostSetUpHelper.queryAdminOrgCostCfgHis(costAdapterId, calTaskEndDate);
        List<Long> adminOrgIdList = new ArrayList<>(10);
        if (adminOrgCostCfgHisArr.length == 0) {
            return queryAdminOrgId;
        }
        Map<Long,Long> costCfgDeptMap = new HashMap<>(16);
        for (DynamicObject adminOrgCostCfgDy:adminOrgCostCfgHisArr) {
            adminOrgIdList.add(adminOrgCostCfgDy.getLong("source.id"));
            // Maps each configured department id to its configuration id. The extension point
            // later receives these configuration ids, and selectedId is taken from this map.
            costCfgDeptMap.put(adminOrgCostCfgDy.getLong("source.id"),adminOrgCostCfgDy.getLong("id"));
        }
        if (adminOrgIdList.isEmpty()) {
            return queryAdminOrgId;
        }
        // The HR organisation service is asked for structure data of all configured departments,
        // passing the current date and TRUE. The result is keyed by department id, and each value
        // holds a "structnumber".
        Map<String, Map<String, Object>> costCfgAdminOrgMap = (Map<String, Map<String, Object>>)SWCMServiceUtils.invokeHRMPService("haos", "IHAOSBatchAdminOrgStructQueryService","adminOrgStructQuery",new Object[]{adminOrgIdList,new Date(),Boolean.TRUE});
        logger.info("CalculateChainPlugin queryParentAdminOrgId costCfgAdminOrgMap={},adminOrgIdList={}",costCfgAdminOrgMap,adminOrgIdList);
        Map<String, String> adminOrgStructNumberMap = new HashMap<>(16);
        if (costCfgAdminOrgMap != null && !costCfgAdminOrgMap.isEmpty()) {
            Iterator<Map.Entry<String, Map<String, Object>>> iterator = costCfgAdminOrgMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> next = iterator.next();
                String key = next.getKey();
                Map<String, Object> value = next.getValue();
                Object structNumber = value.get("structnumber");
                // Reverses the map to structure number → department id, so that the segments of a
                // long number can be matched back to configured departments. Two departments with
                // the same structure number keep only the last one.
                adminOrgStructNumberMap.put(String.valueOf(structNumber), key);
            }
        }
        // 根据部门查询组织长编码
        Map<String, Object> adminOrgDataMap = AdminOrgHelper.getAdminOrgDataMap(deptId);
        logger.info("CalculateChainPlugin queryParentAdminOrgId getAdminOrgDataMap adminOrgDataMap={}",adminOrgDataMap);
        if (adminOrgDataMap != null && !adminOrgDataMap.isEmpty()) {
            Object longNumberObj = adminOrgDataMap.get("longnumber");
            String longNumber = String.valueOf(longNumberObj);
            if (SWCStringUtils.isEmpty(longNumber)) {
                return queryAdminOrgId;
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costdeptcfg");
            QFilter filter = new QFilter("costadapter.id", "=", costAdapterId);
            filter.and(new QFilter("iscurrentversion", "=", "1"));
            filter.and(new QFilter("sourcetype.id", "=", SWCCostConstants.COST_TYPE_DEPT));
            filter.and(new QFilter("source.id", "=", deptId));
            // Reads the enable flag of the department's own current configuration. A missing
            // record counts as "0", which makes the walk below skip the person's own department.
            DynamicObject query = helper.queryOne("enable", new QFilter[]{filter});
            String enable = SWCObjectUtils.isEmpty(query)?"0":query.getString("enable");

            CostSetUpExtService service = new CostSetUpExtService();
            CostCfgTypeDeptArgs costCfgTypeDeptArgs = new CostCfgTypeDeptArgs();
            // Every configuration id of the accounting departments is passed to the extension
            // through setCostTypeDeptInfo before the walk, so a later checkCostTypeDept call can
            // judge the selected one against all of them.
            costCfgTypeDeptArgs.setCostCfgIdList(costCfgDeptMap.values().stream().collect(Collectors.toList()));
            // 替换原始接口
            HRPluginProxy<ICostSetUpService> hrPluginProxy = HRPlugInProxyFactory.create(service, ICostSetUpService.class, "kd.sdk.swc.hscs.service.api.ICostSetUpService#handleCostCfgDept",null);
            // 传入所有核算部门
            hrPluginProxy.callReplaceIfPresent(proxy -> {
                proxy.setCostTypeDeptInfo(costCfgTypeDeptArgs);
                return null;
            });

            // 组织长编码分割
            String[] split = longNumber.split("!");
            List<String> splitList = Arrays.asList(split);
            // Example: the long number "A!B!C" splits into three segments and i runs 2, 1, 0. A
            // match at i = 2 (the last segment) is returned at once. A match further up is
            // returned only if it passes the extension check.
            for (int i = splitList.size()-1;i>=0;i--) {
                String splitSourceId = adminOrgStructNumberMap.get(splitList.get(i));
                if (SWCStringUtils.isEmpty(splitSourceId)) {
                    continue;
                }
                // 长编码中匹配到的核算部门
                queryAdminOrgId = Long.parseLong(splitSourceId);
                // 本部门未启用时跳过
                if (queryAdminOrgId == deptId && "0".equals(enable)) {
                    continue;
                }
                // For a match above the last segment, the config id is set as selectedId and
                // checkPass is preset to TRUE, so the department is accepted unless
                // checkCostTypeDept clears the flag. A rejected department resets the result to 0,
                // and the walk continues toward the root.
                if (i < splitList.size()-1) {
                    // 查询计量要素,指定核算部门
                    costCfgTypeDeptArgs.setSelectedId(costCfgDeptMap.get(queryAdminOrgId));
                    costCfgTypeDeptArgs.setCheckPass(Boolean.TRUE);
                    hrPluginProxy.callReplaceIfPresent(proxy -> {
                        proxy.checkCostTypeDept(costCfgTypeDeptArgs);
                        return null;
                    });
                    if (costCfgTypeDeptArgs.getCheckPass()) {
                        return queryAdminOrgId;
                    }else {
                        queryAdminOrgId = 0;
                    }
                }else {
                    return queryAdminOrgId;
                }
            }
        }
        return queryAdminOrgId;
    }

    /**
     * Adds the seven source ids in a fixed order and drops zeros. Duplicates are kept.
     */
    private List<Long> mergeResult(long salaryFileId, long salaryItemId, long deptId, long posId, long jobId, long payrollGroupId, long empId) {
        List<Long> sourceIdList = new ArrayList<>(10);
        this.addSourceId(salaryFileId,sourceIdList);
        this.addSourceId(salaryItemId,sourceIdList);
        this.addSourceId(deptId,sourceIdList);
        this.addSourceId(posId,sourceIdList);
        this.addSourceId(jobId,sourceIdList);
        this.addSourceId(payrollGroupId,sourceIdList);
        this.addSourceId(empId,sourceIdList);
        return sourceIdList;
    }

    private void addSourceId(long sourceId,List<Long> sourceIdList) {
        if (sourceId != 0) {
            sourceIdList.add(sourceId);
        }
    }

    /**
     * Adds one calculation-result row per setup entry row, in the same order. Column "10002" gets
     * the row's percentage as a plain string. For each structure dimension that the row type has
     * as a property, the value comes from the "segment" + index field of the row's const record.
     * If the const record was not loaded, the row keeps only the percentage.
     */
    private void insertCalResultIntoEntity(DynamicObject costSetupRstObj, Map<String, String> dimensionRefSegmentIndexMap, DynamicObjectCollection rows, DynamicObjectCollection setUpEntity, List<Long> setupConstIdList,Map<String,DynamicObject> dimensionIdRefMap) {
        Map<String, DynamicObject> setUpConstObjMap = CostSetUpHelper.querySetUpConstObjByIdList(setupConstIdList);
        costSetupRstObj.getString("salaryitem.name");
        IntHolder intHolder = new IntHolder(0);
        //  计算结果
        setUpEntity.forEach(entity -> {
            // 遍历成本核算体系赋值
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            intHolder.value++;
            BigDecimal percentDecimal = entity.getBigDecimal("percentage");
            newRow.set("10002", percentDecimal.toString());
            Set<String> dimensionSet = dimensionRefSegmentIndexMap.keySet();
            DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
            String constId = entity.getString("aotucostsetupconst.id");
            DynamicObject constSetUpObj = setUpConstObjMap.get(constId);
            if (constSetUpObj != null) {
                dimensionSet.forEach(dimension -> {
                    if (properties.containsKey(dimension)) {
                        DynamicObject dimensionDy = dimensionIdRefMap.get(dimension);
                        String valueType = dimensionDy.getString("valuetype");
                        String basedataNumber;
                        // Assistant-type dimensions are looked up in bos_assistantdata_detail.
                        // Other dimensions use their value source; when that is empty, the raw
                        // segment value is shown as is.
                        if(CostCfgHelper.VALUE_TYPE_ASSISTANT.equals(valueType)) {
                            basedataNumber = "bos_assistantdata_detail";
                        }
                        else {
                            basedataNumber = dimensionDy.getString("valuesource.id");
                        }
                        String idValue = CostSetUpHelper.getNameVal(constSetUpObj.getString("segment"+dimensionRefSegmentIndexMap.get(dimension)));
                        if(SWCStringUtils.isNotEmpty(basedataNumber)) {
                            if (SWCStringUtils.isNotEmpty(idValue)) {
                                // 查找
                                SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(basedataNumber);
                                // idValue must parse as a long here, because Long.valueOf throws
                                // NumberFormatException otherwise.
                                QFilter qFilter = new QFilter("id", "=", Long.valueOf(idValue));
                                DynamicObject dynamicObject = swcDataServiceHelper.queryOne("name,number", new QFilter[]{qFilter});
                                if (dynamicObject != null) {
                                    // 取编码还是名称
                                    String displayProperty = dimensionDy.getString("displayproperty");

                                    // A display property of "1" shows the base data number. Any
                                    // other value shows its name. If no record is found for the
                                    // id, the cell stays unset.
                                    if ("1".equals(displayProperty)) {
                                        String number = dynamicObject.getString("number");
                                        newRow.set(dimension,number);
                                    } else {
                                        String name = dynamicObject.getString("name");
                                        newRow.set(dimension,name);
                                    }
                                }
                            }
                        }else {
                            newRow.set(dimension,idValue);
                        }
                    }
                });
            }
            rows.add(newRow);
        });
    }

    /**
     * For each cost business object returned by queryCostBizObjMap (id → name), adds its COST rows
     * and then its PRIORITY rows. The name goes only into "10001" of the group's first row: for
     * example, 2 COST rows and 1 PRIORITY row give the name, "", "". A business object with no
     * entry in costCfgInfoMap gets no rows.
     */
    private void insertCostCfgInfoIntoEntity(DynamicObject costSetupRstObj, List<Long> costBizObjIdList, Map<String, Map<String, List<Map<String, String>>>> costCfgInfoMap, DynamicObjectCollection rows) {
        Map<String, String> costBizObjIdRefNameMap = CostSetUpHelper.queryCostBizObjMap(costBizObjIdList);
        costSetupRstObj.getString("salaryitem.name");
        for (Map.Entry<String, String> entry : costBizObjIdRefNameMap.entrySet()) {
            String costBizObjId = entry.getKey();
            Map<String, List<Map<String, String>>> sourceTypeInfoMap = costCfgInfoMap.get(costBizObjId);
            if (sourceTypeInfoMap == null) {
                continue;
            }
            int count = 0;
            // 成本计量
            List<Map<String, String>> costCfgList = sourceTypeInfoMap.get("COST");
            if (costCfgList != null && !costCfgList.isEmpty()) {
                for (Map costCfg : costCfgList) {
                    DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                    String costBizObjName = entry.getValue();
                    newRow.set("10001",count == 0? costBizObjName:"");
                    count++;
                    String costProportion = (String)costCfg.get("costProportion");
                    // The proportion string was produced with setScale(2), so it always parses. A
                    // value such as "0.00" is not greater than zero, so "10002" is left blank for
                    // zero proportions.
                    BigDecimal costProportionDecimal = new BigDecimal(costProportion);
                    if (costProportionDecimal.compareTo(BigDecimal.ZERO) > 0) {
                        newRow.set("10002",costProportion);
                    }
                    // 资源包中取出成本配置的国际化
                    newRow.set("10004",
                            ResManager.loadKDString("成本设置","CalculateChainPlugin_1",SWC_PCS_FORMPLUGIN,new Object[0]));
                    Set<String> dimensionSet = costCfg.keySet();
                    DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                    dimensionSet.forEach(dimension -> {
                        // Only keys that are row properties are copied. Dimension ids are copied
                        // when they exist as properties, while costProportion and costStruCfgValue
                        // are copied only if the row type happens to have such properties.
                        if (properties.containsKey(dimension)) {
                            newRow.set(dimension, costCfg.get(dimension));
                        }
                    });
                    rows.add(newRow);
                }
            }

            // 优先级成本计量
            List<Map<String, String>> costTypeCfgList = sourceTypeInfoMap.get("PRIORITY");
            if (costTypeCfgList != null && !costTypeCfgList.isEmpty()) {
                for (Map costCfg : costTypeCfgList) {
                    DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                    DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                    String costBizObjName = entry.getValue();
                    newRow.set("10001",count == 0? costBizObjName:"");
                    count++;
                    String costProportion = (String)costCfg.get("costProportion");
                    BigDecimal costProportionDecimal = new BigDecimal(costProportion);
                    if (costProportionDecimal.compareTo(BigDecimal.ZERO) > 0) {
                        newRow.set("10002",costProportion);
                    }
                    // PRIORITY rows of the cost-item source type are labelled "优先" (priority).
                    // Those of every other source type are labelled "兜底" (fallback).
                    if (SWCCostConstants.COST_TYPE_ITEM.toString().equals(costBizObjId)) {
                        // 资源包中取出优先级的国际化
                        newRow.set("10004",ResManager.loadKDString("优先","CalculateChainPlugin_2",SWC_PCS_FORMPLUGIN,new Object[0]));
                    }else {
                        // 资源包中取出兜底的国际化
                        newRow.set("10004",
                                ResManager.loadKDString("兜底","CalculateChainPlugin_3",SWC_PCS_FORMPLUGIN,new Object[0]));
                    }
                    Set<String> dimensionSet = costCfg.keySet();
                    dimensionSet.forEach(dimension -> {
                        if (properties.containsKey(dimension)) {
                            newRow.set(dimension, costCfg.get(dimension));
                        }
                    });
                    rows.add(newRow);
                }
            }
        }
    }

    /**
     * Groups the histories by source type id into "COST" and "PRIORITY" lists of row maps. A later
     * history with the same source type replaces an earlier one. Salary-file-item histories
     * created for a different salary file are skipped.
     */
    private Map<String, Map<String, List<Map<String, String>>>> packageCostCfgInfo(DynamicObject[] costCfgHisArr, List<Long> segmentIdList, Map<String, String> dimensionRefSegmentIndexMap,long salaryfileId) {
        Map<String, DynamicObject> constObjMap = CostSetUpHelper.querySegmentObjByIdList(segmentIdList);
        Map<String, Map<String, List<Map<String, String>>>> costCfgInfoMap = new HashMap<>(16);
        // 成本项目
        Map<String, List<Map<String, String>>> costItemCfgEntryMap = new HashMap<>(16);
        // key and flag name the cost-item setting that applies: the quality group the salary file
        // matches, else the plain setting; each record is stored under its own recordKey.
        String key = "";
        boolean flag = false;
        for (DynamicObject costCfgHis : costCfgHisArr) {
            String recordKey = null;
            boolean recordFlag = false;
            String sourceType = costCfgHis.getString("sourcetype.id");
            if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.toString().equals(sourceType)) {
                long creatorObjId = costCfgHis.getLong("creatorobj.id");
                if (salaryfileId != creatorObjId) {
                    continue;
                }
            }
            // Only cost-item histories get a recordKey. A quality-grouped setting that the salary
            // file does not match keeps recordKey null and is not stored in costItemCfgEntryMap.
            boolean isCostItemCfg = SWCCostConstants.COST_TYPE_ITEM.toString().equals(sourceType);
            if (isCostItemCfg) {
                // 成本项目
                long boId = costCfgHis.getLong("boid");
                DynamicObject costItemCfgDy = queryCostCfgById(boId);
                String qualityNumber = costItemCfgDy.getString("qualitynumber");
                Long sourceId = costItemCfgDy.getLong("source.id");
                if (SWCStringUtils.isNotEmpty(qualityNumber)) {
                    String groupValue = costItemCfgDy.getString("groupvalue");
                    String salaryFileField = costItemCfgDy.getString("qualitydim.salaryfilefield");
                    // Loads only the field named by the quality dimension, so the value is read
                    // back under that same field name.
                    DynamicObject salaryFileDy = querySalaryFile(salaryfileId,salaryFileField);
                    Object costCfgQualityValue = salaryFileDy.get(salaryFileField);
                    // Only a Long field value is looked for among the group's values (groupValue
                    // joins them with commas, e.g. "440100,440300"); any other type leaves flag and
                    // key as they were from earlier records.
                    if (costCfgQualityValue instanceof Long) {
                        Long longVal = (Long)costCfgQualityValue;
                        if (Arrays.asList(String.valueOf(groupValue).split(",")).contains(String.valueOf(longVal))) {
                            // 分组字段
                            flag = true;
                            // Example: source 123, field "x" and group "440100,440300" give the
                            // key "123_x_440100,440300".
                            key = String.join("_",sourceId.toString(),salaryFileField,groupValue);
                            recordFlag = true;
                            recordKey = key;
                        }
                    }
                }else {
                    recordKey = sourceId.toString();
                    // A plain setting becomes the key only while no quality group has matched, so
                    // a quality match always takes precedence regardless of record order.
                    key = flag ? key : recordKey;
                }
            }
            DynamicObjectCollection costCfgEntryColl = costCfgHis.getDynamicObjectCollection("costcfgentryentity");
            Map<String, List<Map<String, String>>> costSourceTypeRefObjMap = new HashMap<>(costCfgEntryColl.size());
            // 成本比例
            List<Map<String, String>> costSegStoreList = getCostSegStoreList(dimensionRefSegmentIndexMap, constObjMap, costCfgEntryColl);
            // Lists are stored under "costqualitycfg" or "costcfg" plus recordKey for COST, and
            // under "costqualitycfgtype" or "costcfgtype" plus recordKey for PRIORITY.
            // updateCostItemValue picks between these prefixes using flag and key.
            if (isCostItemCfg && recordKey != null) {
                if (recordFlag) {
                    costItemCfgEntryMap.put("costqualitycfg" + recordKey, costSegStoreList);
                }
                else {
                    costItemCfgEntryMap.put("costcfg" + recordKey, costSegStoreList);
                }
            }
            costSourceTypeRefObjMap.put("COST", costSegStoreList);
            // 成本类型 优先级
            DynamicObjectCollection costPriorityCfgEntryColl = costCfgHis.getDynamicObjectCollection("costcfgtypeentryentity");
            List<Map<String, String>> costPrioritySegStoreList = getCostPrioritySegStoreList(dimensionRefSegmentIndexMap, constObjMap, costPriorityCfgEntryColl);
            if (isCostItemCfg && recordKey != null) {
                if (recordFlag) {
                    costItemCfgEntryMap.put("costqualitycfgtype" + recordKey, costPrioritySegStoreList);
                }
                else {
                    costItemCfgEntryMap.put("costcfgtype" + recordKey, costPrioritySegStoreList);
                }
            }
            costSourceTypeRefObjMap.put("PRIORITY", costPrioritySegStoreList);
            costCfgInfoMap.put(sourceType, costSourceTypeRefObjMap);
        }

        // Overwrites whatever packageCostCfgInfo stored under the cost-item source type with the
        // lists of the setting that applies; with no cost-item setting both lists are null and the
        // rows for that type are skipped.
        updateCostItemValue(key, flag, costCfgInfoMap, costItemCfgEntryMap);
        return costCfgInfoMap;
    }

    /**
     * Loads the cost item setting named by a history's boid, with just the fields that
     * packageCostCfgInfo reads for quality grouping.
     */
    private DynamicObject queryCostCfgById(long boId) {
        SWCDataServiceHelper costItemCfgHelper = new SWCDataServiceHelper("pcs_costitemcfg");
        QFilter filter = new QFilter("id", "=", boId);
        return costItemCfgHelper.queryOne("id,source,qualitynumber,qualitydim,groupvalue", new QFilter[]{filter});
    }

    /**
     * Converts the priority entries into row maps. Entries whose segment store was not loaded are
     * skipped. Proportions are rounded half up to two places, so 33.335 becomes "33.34". Each map
     * holds costProportion, costStruCfgValue and one value per dimension id.
     */
    private List<Map<String, String>> getCostPrioritySegStoreList(Map<String, String> dimensionRefSegmentIndexMap, Map<String, DynamicObject> constObjMap, DynamicObjectCollection costPriorityCfgEntryColl) {
        List<Map<String, String>> costPrioritySegStoreList = new ArrayList<>(10);
        for (DynamicObject costPriorityCfgEntry : costPriorityCfgEntryColl) {
            Long costSegStoreId = costPriorityCfgEntry.getLong("costtypesegstore.id");
            BigDecimal costProportion = costPriorityCfgEntry.getBigDecimal("costcfgtypeproportion");
            DynamicObject costSegStoreObj = constObjMap.get(costSegStoreId.toString());
            if (costSegStoreObj == null) {
                continue;
            }
            BigDecimal resultCostProportion = costProportion.setScale(2, BigDecimal.ROUND_HALF_UP);
            Map<String, String> salaryItemCfgMap = new HashMap<>(16);
            salaryItemCfgMap.put("costProportion", resultCostProportion.toString());
            salaryItemCfgMap.put("costStruCfgValue",costPriorityCfgEntry.getString("coststrutypecfgvalue"));
            putNameValue(dimensionRefSegmentIndexMap, costSegStoreObj, salaryItemCfgMap);
            costPrioritySegStoreList.add(salaryItemCfgMap);
        }
        return costPrioritySegStoreList;
    }

    /**
     * Does the same as getCostPrioritySegStoreList, but for cost entries: it reads
     * calcostproportion and coststrucfgvalue, and keys the store lookup by costsegstore.
     */
    private List<Map<String, String>> getCostSegStoreList(Map<String, String> dimensionRefSegmentIndexMap, Map<String, DynamicObject> constObjMap, DynamicObjectCollection costCfgEntryColl) {
        List<Map<String, String>> costSegStoreList = new ArrayList<>(10);
        for (DynamicObject costCfgEntry : costCfgEntryColl) {
            Long costSegStoreId = costCfgEntry.getLong("costsegstore.id");
            BigDecimal costProportion = costCfgEntry.getBigDecimal("calcostproportion");
            DynamicObject costSegStoreObj = constObjMap.get(costSegStoreId.toString());
            if (costSegStoreObj == null) {
                continue;
            }
            BigDecimal resultCostProportion = costProportion.setScale(2, BigDecimal.ROUND_HALF_UP);
            Map<String, String> salaryItemCfgMap = new HashMap<>(16);
            salaryItemCfgMap.put("costProportion", resultCostProportion.toString());
            salaryItemCfgMap.put("costStruCfgValue",costCfgEntry.getString("coststrucfgvalue"));
            putNameValue(dimensionRefSegmentIndexMap, costSegStoreObj, salaryItemCfgMap);
            costSegStoreList.add(salaryItemCfgMap);
        }
        return costSegStoreList;
    }

    /**
     * Uses flag to choose between the quality prefixes and the plain prefixes. With no cost-item
     * history, key stays "", the lookups for "costcfg" and "costcfgtype" find nothing, and both
     * lists are null.
     */
    private void updateCostItemValue(String key, boolean flag, Map<String, Map<String, List<Map<String, String>>>> costCfgInfoMap, Map<String, List<Map<String, String>>> costItemCfgEntryMap) {
        Map<String, List<Map<String, String>>> costSourceTypeRefObjMap = new HashMap<>(16);
        if (flag) {
            costSourceTypeRefObjMap.put("COST", costItemCfgEntryMap.get("costqualitycfg" + key));
            costSourceTypeRefObjMap.put("PRIORITY", costItemCfgEntryMap.get("costqualitycfgtype" + key));
        }
        else {
            costSourceTypeRefObjMap.put("COST", costItemCfgEntryMap.get("costcfg" + key));
            costSourceTypeRefObjMap.put("PRIORITY", costItemCfgEntryMap.get("costcfgtype" + key));
        }
        costCfgInfoMap.put(SWCCostConstants.COST_TYPE_ITEM.toString(), costSourceTypeRefObjMap);
    }

    /**
     * Reads a single field of one hsas_salaryfile record, selected by id.
     */
    public static DynamicObject querySalaryFile(Long salaryFileId,String salaryFileField) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "=", salaryFileId);
        return serviceHelper.queryOne(salaryFileField, new QFilter[] {idFilter});
    }

    /**
     * Fills one entry per dimension from the "segment" field named by its storage index. For
     * example, index "3" reads "segment3", and the value passes through
     * CostSetUpHelper.getNameVal.
     */
    private void putNameValue(Map<String, String> dimensionRefSegmentIndexMap, DynamicObject costSegStoreObj, Map<String, String> salaryItemCfgMap) {
        for (Map.Entry<String, String> entry : dimensionRefSegmentIndexMap.entrySet()) {
            salaryItemCfgMap.put(entry.getKey(), CostSetUpHelper.getNameVal(costSegStoreObj.getString("segment" + entry.getValue())));
        }
    }

    /**
     * Maps each dimension id to its storage-set number. That number is the suffix of the "segment"
     * field that holds the dimension's value.
     */
    private Map<String,String> getDimensionIdRefSegmentIndexMap(DynamicObject costStruObj) {
        DynamicObjectCollection dimensionEntry = costStruObj.getDynamicObjectCollection("dimensionentry");
        Map<String,String> dimensionRefSegmentIndexMap = new HashMap<>(dimensionEntry.size());
        dimensionEntry.forEach(entry -> dimensionRefSegmentIndexMap.put(entry.getString("costdimension.id"), entry.getString("storageset.number")));
        return dimensionRefSegmentIndexMap;
    }

    /**
     * Builds one field Ap per column of the given type. Columns for which createEntryFieldByType
     * returns null are left out.
     */
    private List<EntryFieldAp> batchDynamicCreateFieldAp(EntityMetadata entityMetadata, Long costStruId,String type) {
        List<EntryFieldAp> fieldApList = new ArrayList<>(10);
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, null, "");
        List<DynamicObject> newColumnList = CostSetUpHelper.addNewFixColumn(dimensionObjList, type);
        for (DynamicObject dimensionObj:newColumnList) {
            EntryFieldAp fieldAp = CostSetUpHelper.createEntryFieldByType(entityMetadata, dimensionObj);
            if (fieldAp != null) {
                fieldApList.add(fieldAp);
            }
        }
        return fieldApList;
    }

    /**
     * Keeps only the "columns" part of the generated control, paired with the grid key under "id".
     */
    private Map<String, Object> getEntryMap(EntryAp entryAp, String entryKey) {
        Map<String, Object> entryMap = new HashMap<>(2);
        entryMap.put("id", entryKey);
        entryMap.put("columns", entryAp.createControl().get("columns"));
        return entryMap;
    }
}
