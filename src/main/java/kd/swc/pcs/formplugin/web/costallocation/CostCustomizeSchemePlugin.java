/*
 * Builds a dialog for editing a custom cost-allocation scheme, whose grid columns come from the
 * cost structure linked to the allocation setup result named by the "costsetupid" custom
 * parameter. loadCustomControlMetas builds the column metadata, getEntityType adds matching
 * properties to a cloned entity type, and beforeBindData attaches runtime controls; all three read
 * the structure id from an app cache keyed by the parent page id. createNewData fills the grid
 * from the setup result and stores its ids in the page cache, which afterCreateNewData and
 * setCollectionValue read later. On OK the rows are validated, checked for permission and
 * flattened into ordered field maps with a dot-joined display string, and that map is returned to
 * the parent through beforeClosed.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostCustomCreateEntryHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcustomize.service.CostCustomizeService;

/**
 * 自定义分摊方案配置界面插件
 */
public class CostCustomizeSchemePlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(CostCustomizeSchemePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the OK button so that click receives events carrying the "btnok" key.
        this.addClickListeners("btnok");
    }

    /**
     * entityType加载动态属性的时候触发的函数
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is the show parameter of the form being opened, so the custom
        // parameters set by the opener can be read before the view exists.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String costSetUpIdStr = formShowParameter.getCustomParam("costsetupid");
        long costSetUpId = Long.parseLong(costSetUpIdStr);
        // An id of 0 means no setup result, and the grid then gets no dynamic columns.
        if (costSetUpId == 0){
            return;
        }

        SWCDataServiceHelper setUpRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter filter = new QFilter("id","=",costSetUpId);
        // Only the structure reference is needed at this stage, so the query selects just the id
        // and costadapter.coststru.
        DynamicObject setUpRstQueryResult = setUpRstHelper.queryOne("id,costadapter.coststru",new QFilter[]{filter});
        long costStruId = setUpRstQueryResult.getLong("costadapter.coststru.id");
        // The structure id is shared through an app cache keyed by the parent page id, because
        // getEntityType and beforeBindData run on a view that reads it back with its parent's page
        // id; the key text must match in all three places or the dynamic columns are never built.
        // It is cached before the check below, so no id of a dialog opened before is left there.
        IAppCache appCache = AppCache.get("cache_coststruid_key" + formShowParameter.getParentPageId());
        appCache.put("cache_coststruid_key" + formShowParameter.getParentPageId(), costStruId);
        if (costStruId == 0L){
            return;
        }

        // The fields must be added to the entry appearance before createControl, because the
        // column list sent to the client is generated from those items.
        EntryAp entryAp = CostCustomCreateEntryHelper.createDynamicEntryAp();
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("pcs_costcustomizescheme", MetaCategory.Entity), MetaCategory.Entity);
        List<EntryFieldAp> baseDataFieldApList = batchDynamicCreateFieldAp(entityMetadata,costStruId);
        entryAp.getItems().addAll(baseDataFieldApList);

        // Only the generated "columns" part is sent, under the grid id "entryentity", so the
        // existing grid control receives the dynamic columns.
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", ((Map<?, ?>) entryAp.createControl()).get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * 此时控件已经创建好，对分录的属性动态加减列之后再读取MainEntityType刷新分录列表的IEntityType
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        //复制一个新的EntityType，避免修改原有的数据包
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A clone failure is wrapped in a KDException, with the clone exception's message as
            // the error text.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        // The cache is read with the parent's page id, matching the key written in
        // loadCustomControlMetas; a missing or 0 id returns without setNewEntityType, so the grid
        // keeps only its static fields.
        String parentPageId = this.getView().getParentView().getPageId();
        IAppCache appCache = AppCache.get("cache_coststruid_key" + parentPageId);
        Long costStruId = appCache.get("cache_coststruid_key" + parentPageId, Long.class) ;
        if (costStruId == null || costStruId == 0L) {
            return;
        }
        //维度列表中，由于薪资项目不能为空，所以在此自动加上这一列，用以orderby排序使其排在首列。
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId,null, "");
        // The column list is built with the same calls and arguments as in
        // batchDynamicCreateFieldAp, so the properties added here come from the same columns as
        // the field appearances sent to the client.
        List<DynamicObject> newColumnList = CostCustomCreateEntryHelper.addNewFixColumn(dimensionObjList);
        for (DynamicObject dimensionObj : newColumnList) {
            CostCustomCreateEntryHelper.createPropByType(newMainType, dimensionObj);
        }

        //将最新的IEntityType刷新掉刚才的IEntityType
        e.setNewEntityType(newMainType);
    }

    /**
     * 在绑定数据之前需要再将EntryEntity中在完成类型为Row动态添加的控件的View和List<Control>属性重新设置好，否则还无法正常显示
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // A fresh entry appearance is filled for the structure so that its runtime controls can be
        // attached to the grid; skipping this leaves the dynamic columns without working editors.
        EntryAp dynamicEntryAp = CostCustomCreateEntryHelper.createDynamicEntryAp();
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("pcs_costcustomizescheme", MetaCategory.Entity), MetaCategory.Entity);

        String parentPageId = this.getView().getParentView().getPageId();
        IAppCache appCache = AppCache.get("cache_coststruid_key" + parentPageId);
        Long costStruId = appCache.get("cache_coststruid_key" + parentPageId, Long.class) ;
        if (costStruId == null || costStruId == 0L) {
            return;
        }
        CostCustomCreateEntryHelper.dynamicCreateEntryApItem(dynamicEntryAp, entityMetadata, costStruId);

        //还原分录的控件属性，更换表样
        EntryGrid entryGrid = this.getControl("entryentity");
        // Each generated control is bound to this view before it is added to the grid's items.
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        
        // Runs after the controls are attached, because it locks cells in those columns and clears
        // values in rows that are already loaded.
        setRevealUnEnable(this.getView());
    }

    /**
     * 页面打开之后，根据是否"页面显示中展示明细"来控制"人数"列是否可以填写的方法
     * @param view
     */
    private static void setRevealUnEnable(IFormView view) {
        // Re-evaluates every row on each call. Rows with checkbox10006 set have decimal10007
        // cleared and locked, and all other rows are unlocked. For example, flags [true, false,
        // true] give lockArr {0, 2} and unlockArr {1}.
        DynamicObjectCollection salaryItemEntryDys = view.getModel().getEntryEntity("entryentity");
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        List<Integer> lockList =new ArrayList<>(10);
        List<Integer> unlockList =new ArrayList<>(10);
        for (int i = 0; i < salaryItemEntryDys.size(); i++) {
            DynamicObject customizeEntryDy = salaryItemEntryDys.get(i);
            boolean checkBoxIsReveal = customizeEntryDy.getBoolean("checkbox10006");
            if (checkBoxIsReveal) {
                lockList.add(i);
                //设置人数字段的值为null
                view.getModel().setValue("decimal10007",null,i);
            }else {
                unlockList.add(i);
            }
        }
        // Both lock calls run even when one array is empty, so a row whose checkbox was just
        // cleared is unlocked again.
        int[] lockArr = lockList.stream().mapToInt(Integer::valueOf).toArray();
        int[] unlockArr = unlockList.stream().mapToInt(Integer::valueOf).toArray();
        
        SWCGridUtils.lockCell(proxy, "entryentity", lockArr, new String[]{"decimal10007"}, true);
        SWCGridUtils.lockCell(proxy, "entryentity", unlockArr, new String[]{"decimal10007"}, false);
        
        //隐藏basedata10008列
        view.setVisible(Boolean.FALSE,new String[]{"basedata10008"});
    }

    /**
     * 由于此时分录的控件已经转变为根据平台规则,生成控件，所以在此需要改变修改动态加减的控件的属性
     *
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // An empty key has no prefix to match, so it is left as the platform built it.
        if (SWCStringUtils.isEmpty(key)) {
            return;
        }
        // Dispatches on the key prefix of the dynamic fields; a key matching none of the six
        // prefixes keeps the default control from super.onGetControl.
        if (key.startsWith("basedata")) {
            CostCustomCreateEntryHelper.setBaseDataControl(e, key, this.getView());
        } else if (key.startsWith("text")) {
            CostCustomCreateEntryHelper.setTextControl(e, key, this.getView());
        } else if (key.startsWith("checkbox")) {
            CostCustomCreateEntryHelper.setCheckBoxControl(e, key, this.getView());
        } else if (key.startsWith("amount")) {
            CostCustomCreateEntryHelper.setAmountControl(e, key, this.getView());
        } else if (key.startsWith("integer")) {
            CostCustomCreateEntryHelper.setIntegerControl(e, key, this.getView());
        } else if (key.startsWith("decimal")) {
            CostCustomCreateEntryHelper.setDecimalControl(e, key, this.getView());
        }
    }

    /**
     * 根据关联的核算分摊设置结果生成分录数据
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // Reads the setup id from this view's own show parameter, the same value that
        // loadCustomControlMetas took from the event source.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String costSetUpIdStr = formShowParameter.getCustomParam("costsetupid");
        long costSetUpId = Long.parseLong(costSetUpIdStr);
        if (costSetUpId == 0){
            return;
        }

        // Loads the full setup result, including the entry collection and every reference used
        // below.
        DynamicObject setUpRstQueryResult = querySetUpRstDyById(costSetUpId);
        long costStruId = setUpRstQueryResult.getLong("costadapter.coststru.id");
        if (costStruId == 0L){
            return;
        }
        //key-在当前操作实体引用中的分摊方案id，value-当前操作实体的对象
        Map<Long, DynamicObject> salaryItemEntryIdMap = new HashMap<>(16);
        //定薪常量配置id列表
        List<Long> defCostSetUpConstIds = new ArrayList<>(10);
        // 遍历引用的方案对象，并将对象中对应的常量分录的id设置到defCostSetUpConstIds里面，用于后面查询常量是否存在
        DynamicObjectCollection salaryItemEntryDys = initCollectionInfo(setUpRstQueryResult, salaryItemEntryIdMap, defCostSetUpConstIds);

        // 将薪资项目、币种、成本结构、成本项目和人力核算组织存入页面缓存
        long salaryItemId = updateCache(setUpRstQueryResult);
        //获取关联核算方案中的常量集合
        Map<Long, DynamicObject> constEntryIdMap = getConstIdMap(defCostSetUpConstIds);


        // When none of the referenced constant records exist, no data entity is set and the
        // platform's default new data is kept.
        if (CollectionUtils.isEmpty(constEntryIdMap)) {
            return;
        }
        // Fields found in this structure map are dynamic dimension columns; fields absent from it
        // are treated as fixed columns in the loop below.
        Map<String, String> queryCostStruMap = CostCommonHelper.queryCostStruMap(costStruId);

        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
        List<String> myselfCreateFields = new ArrayList<>(10);
        Map<String, BasedataProp> baseDataMap = new HashMap<>(16);
        // getCreateFields fills the two collections passed in: the created field names and the
        // base-data properties by field name.
        CostAllocationHelper.getCreateFields(properties, myselfCreateFields, baseDataMap);

        Map<String, String> costSetUpFixPropertiesMap = CostAllocationHelper.getCostSetUpFixPropertiesMap();
        // The salary item and currency are loaded once, outside the loop, because every row uses
        // the same two records.
        DynamicObject salaryItemDy = BusinessDataServiceHelper.loadSingleFromCache(
                salaryItemId,
                "hsbs_salaryitem");

        long calCurrencyId = setUpRstQueryResult.getLong("costadapter.currency.id");
        DynamicObject bdCurrencyDy = BusinessDataServiceHelper.loadSingleFromCache(
                calCurrencyId,
                "bd_currency");
        //遍历salaryItemEntryDys，并且根据成本结构取出其中的字段放入所要呈现的rows中
        for (DynamicObject setUpSalaryItemDy : salaryItemEntryDys) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            for (String field : myselfCreateFields) {
                // A null lookup routes the field to the fixed-column setter, which fills it from
                // the setup entry, salary item and currency; any other field is filled from the
                // matching constant record.
                String value = queryCostStruMap.get(field);
                if (value == null) {
                    CostAllocationHelper.setEntryFixColumnInfo(salaryItemEntryIdMap, costSetUpFixPropertiesMap, salaryItemDy, setUpSalaryItemDy, newRow, field, bdCurrencyDy);
                } else {
                    CostAllocationHelper.setEntryDynamicColumnInfo(constEntryIdMap, queryCostStruMap, baseDataMap, setUpSalaryItemDy, newRow, field);
                }
            }
            rows.add(newRow);
        }
        // The entity must be set before the locks are applied. The lock array is sized from the
        // setup result's entries, which is one index per row built here.
        e.setDataEntity(dataEntity);
        //锁定薪资项目
        setSalaryItemColumnUnEnable(salaryItemEntryDys, this.getView());
    }

    /**
     * Queries pcs_costsetupconst by primary key and indexes the records by id. Repeated ids
     * collapse into one key, and an id with no record simply has no entry, so an empty map means
     * none were found.
     */
    private Map<Long, DynamicObject> getConstIdMap(List<Long> defCostSetUpConstIds) {
        //根据限制条件查询在关联核算方案中的定薪常量配置对象，并将他们保存在以key-id，value-DynamicObject的形式保存在constEntryIdMap中
        Map<Long, DynamicObject> constEntryIdMap = new HashMap<>(16);
        SWCDataServiceHelper constHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        DynamicObject[] constQueryResult = constHelper.query(defCostSetUpConstIds.toArray());
        if (constQueryResult.length == 0) {
            return constEntryIdMap;
        }
        for (DynamicObject constDy : constQueryResult) {
            long constId = constDy.getLong("id");
            constEntryIdMap.put(constId, constDy);
        }
        return constEntryIdMap;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Reads the ids stored by updateCache during createNewData, which runs before this method.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Long costItemId = pageCache.get("costitemid", Long.class);
        Long hrOrgId = pageCache.get("hrorgid", Long.class);

        this.getView().getModel().setValue("costitem",costItemId);
        this.getView().getModel().setValue("hrorg",hrOrgId);
    }

    /**
     * 锁定薪资项目列
     *
     * @param salaryItemEntryDys
     * @param view
     */
    private static void setSalaryItemColumnUnEnable(DynamicObjectCollection salaryItemEntryDys, IFormView view) {
        // Builds the indexes 0..n-1 (for example n = 3 gives {0, 1, 2}) and locks basedata10001
        // and basedata10008 on all those rows.
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        int[] arr = new int[salaryItemEntryDys.size()];
        for (int i = 0; i < salaryItemEntryDys.size(); i++) {
            arr[i] = i;
        }

        SWCGridUtils.lockCell(proxy, "entryentity", arr, "basedata10001", true);
        SWCGridUtils.lockCell(proxy, "entryentity", arr, "basedata10008", true);

    }

    /**
     * 点击确认的按钮事件，将本实体中的数据返回给上一个页面
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();
        String clkKey = control.getKey();
        // The steps run in order: field validation, then permission, then collection. A failed
        // validation or a true result from checkPerm returns and leaves the dialog open.
        if ("btnok".equals(clkKey)) {
            CostCustomizeService costCustomizeService = new CostCustomizeService();
            boolean validatorCostCustomizeInfo = costCustomizeService.validatorCostCustomizeInfo(this.getView());
            if (!validatorCostCustomizeInfo) {
                return;
            }
            if (this.checkPerm()) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            List<String> myselfCreateFields = new ArrayList<>(10);
            Map<String, BasedataProp> baseDataMap = new HashMap<>(16);
            // The field list is rebuilt from the current grid type, so it includes the dynamic
            // columns added in getEntityType.
            CostAllocationHelper.getCreateFields(properties, myselfCreateFields, baseDataMap);
            //分摊设置上的固定属性
            Map<String, String> costSetUpPropertiesMap = CostAllocationHelper.getCostSetUpFixPropertiesMap();
            List<Map<String, Object>> allFieldValueList = new ArrayList<>(10);
            //设置value值
            setCollectionValue(entryEntity, myselfCreateFields, allFieldValueList, costSetUpPropertiesMap, baseDataMap);

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The setup id is returned exactly as it was received, so the parent can match the
            // result to its own setup row.
            Object costSetUpId = formShowParameter.getCustomParam("costsetupid");
            //增加成本项目到返回值中
            long costItemId = this.getView().getModel().getDataEntity().getLong("costitem.id");

            Map<String,Object> returnData = new HashMap<>(1);
            returnData.put("costsetupcustomizevalue",allFieldValueList);
            returnData.put("costsetupid",costSetUpId);
            returnData.put("costitemid",costItemId);
            // The return data is set before close, because beforeClosed forwards only a non-null
            // return value to the parent.
            this.getView().setReturnData(returnData);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Any field change sets the page-cache flag "isdatachanged" as the text "true"; deleting a
        // row in afterDoOperation sets the same flag.
        pageCache.put("isdatachanged", "true");

        //根据是否在页面上展示明细来控制人数列是否可以填写
        setRevealUnEnable(this.getView());
    }

    /**
     * 判断当前用户对关联核算方案是否有操作权限，无权限时返回true
     *
     * @return
     */
    private boolean checkPerm() {
        // Returns true when access is denied, after showing the error. The user-level check runs
        // first; the org-level check only narrows access further.
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_costsetuprst", "2Y=U/BIWCB+L");
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "CostCustomizeSchemePlugin_0", "swc-pcs-formplugin", new Object[0]));
            return true;
        }

        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("38", "1ANC8T4UC434", "pcs_costsetuprst", "2Y=U/BIWCB+L");
        // A null result or permission on all orgs allows the action without checking the HR org.
        if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
            return false;
        }

        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        LOGGER.info("CostCustomizeSchemePlugin checkPerm getPermOrgs :{}", hasPermOrgs);
        // The HR org id is read from the parent view's "hrOrgId" parameter, not from this dialog's
        // cache, and must appear in the permitted org list.
        FormShowParameter formShowParameter = this.getView().getParentView().getFormShowParameter();
        Object hrOrgIdObj = formShowParameter.getCustomParam("hrOrgId");
        Long hrOrgId = Long.valueOf(String.valueOf(hrOrgIdObj));
        if (!hasPermOrgs.contains(hrOrgId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "CostCustomizeSchemePlugin_0", "swc-pcs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 将分录各字段的值及拼接的自定义显示值收集到allFieldValueList中
     *
     * @param entryEntity
     * @param myselfCreateFields
     * @param allFieldValueList
     * @param costSetUpPropertiesMap
     */
    private void setCollectionValue(
            DynamicObjectCollection entryEntity,
            List<String> myselfCreateFields,
            List<Map<String, Object>> allFieldValueList,
            Map<String, String> costSetUpPropertiesMap,
            Map<String, BasedataProp> baseDataMap) {
        // The structure id comes from the page cache written by updateCache in createNewData.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        //采用成本结构缓存中的成本结构ID
        Long costStruId = pageCache.get("coststruid",Long.class);
        //查询成本结构的显示字段 key-属性名 value-是否编号
        Map<String, String> costStruShowDisPropMap = CostAllocationHelper.queryCostStruShowDisPropMap(costStruId);

        //遍历entryEntity
        for (DynamicObject customizeEntryDy : entryEntity) {
            StringBuilder sb = new StringBuilder();
            //用来存储本次循环的分录中value和属性，重要的是他是带有顺序的，所以要看成一个有序的横向一维数组，其中的key=属性名字
            Map<String, Object> entryFieldValueMap = new LinkedHashMap<>(16);

            //myselfCreateFields-包含普通属性和基础属性
            for (String field : myselfCreateFields) {
                // Base-data fields are stored as their id in text form; other fields go through
                // String.valueOf, so a null value is stored as the text "null".
                if (field.contains("basedata")) {
                    //得到显示字段（名称或编号）对应的值
                    getBaseDataShowValue(costStruShowDisPropMap, customizeEntryDy, field);
                    //获取基础属性的值
                    long id = customizeEntryDy.getLong(field + ".id");

                    entryFieldValueMap.put(field, String.valueOf(id));
                    //如果不是在成本项目上设置的值
                    if (costSetUpPropertiesMap.get(field) == null) {
                        //得到value值
                        String baseDataValue = getDyBaseDataShowValue(baseDataMap, customizeEntryDy, field);
                        //append()给每个带value的字段后加上一个"."
                        sb.append(baseDataValue == null ? " " : baseDataValue).append('.');
                    }
                } else {
                    Object object = customizeEntryDy.get(field);
                    //获取普通属性的值
                    entryFieldValueMap.put(field, String.valueOf(object));
                    //如果不是在成本项目上设置的值
                    if (costSetUpPropertiesMap.get(field) == null) {
                        sb.append(object == null ? " " : object).append('.');
                    }
                }
            }
            //得到自定义的value值
            String dyValue = sb.length() > 0 ? sb.substring(0, sb.lastIndexOf(".")) : "";
            //将相关信息存到entryFieldValueMap中，将自定义的list保存到了allFieldValueList中
            //allFieldValueList的条数为分录的条数
            entryFieldValueMap.put("defcostsetupconstvalueresult", dyValue);
            // One map is added per grid row, in grid order.
            allFieldValueList.add(entryFieldValueMap);
        }
    }

    /**
     * 获取动态对象中基础资料的显示值，根据基础资料属性的显示属性选择编号还是名称
     *
     * @param basedataMap
     * @param customizeEntryDy
     * @param field
     * @return
     */
    private String getDyBaseDataShowValue(Map<String, BasedataProp> basedataMap, DynamicObject customizeEntryDy, String field) {
        // Returns "" when the field has no reference or its type has neither name nor number, and
        // " " when the chosen property is null.
        String baseDataValue = "";
        DynamicObject dyObj = customizeEntryDy.getDynamicObject(field);
        if (dyObj == null) {
            return baseDataValue;
        }
        DataEntityPropertyCollection dyProperties = dyObj.getDataEntityType().getProperties();
        //如果基础存在属性"名称"(name) 或 "编号"(number)
        if (dyProperties.containsKey("name") || dyProperties.containsKey("number")) {
            //根据基础资料属性的显示属性判断是否以编号显示
            BasedataProp basedataProp = basedataMap.get(field);
            // Uses the number when the field's display property is "number"; otherwise, including
            // when it is unset, it uses the name.
            String displayProp = basedataProp.getDisplayProp();
            String baseDataName =
                    "number".equals(displayProp) ? field + ".number" : field + ".name";
            //根据编号或名称对应的属性名，再从分录中取出其中的value值
            String name = customizeEntryDy.getString(baseDataName);
            baseDataValue = name == null ? " " : name;
        }
        return baseDataValue;
    }

    /**
     * 获取成本结构中的基础属性显示字段--名称或编号
     *
     * @param costStruShowDisPropMap
     * @param customizeEntryDy
     * @param field
     * @return
     */
    private String getBaseDataShowValue(Map<String, String> costStruShowDisPropMap, DynamicObject customizeEntryDy, String field) {
        // Returns "" when there is no reference or its type has neither name nor number, and " "
        // when the chosen value is null.
        String valueName = "";
        DynamicObject dynamicObject = customizeEntryDy.getDynamicObject(field);
        if (dynamicObject == null) {
            return valueName;
        }
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        //如果基础存在属性"名称"(name) 或 "编号"(number)
        if (properties.containsKey("name") || properties.containsKey("number")) {
            //显示字段（名称或编号）对应的属性名
            String showDisProp = costStruShowDisPropMap.get(field);
            // A structure setting of "1" selects the number; any other value, or a field missing
            // from the map, selects the name.
            String showDisPropName =
                    "1".equals(showDisProp) ? field + ".number" : field + ".name";
            //根据编号或名称对应的属性名，再从分录中取出其中的value值
            String name = customizeEntryDy.getString(showDisPropName);
            valueName = name == null ? " " : name;
        }
        return valueName;
    }

    /**
     * 新增自定义分摊方案子分录数据后触发的方法
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("addentrymyself".equals(operateKey)) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // The model is kept in init mode only while the row is created and read back, and
            // endInit must follow before the row is sent to the client.
            model.beginInit();
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            //获取新增的分录对象
            DynamicObject rowDataEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            model.endInit();
            //构建新增行的绑定上下文
            BindingContext bindCtx = new BindingContext(rowDataEntity.getDataEntityType(), rowDataEntity, rowDataEntity.getInt("seq") - 1);
            EntryGrid grid = this.getControl("entryentity");
            List<Object> rowValues = CostCustomCreateEntryHelper.getRowBindValue(bindCtx, this.getView());
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            //新增一行
            proxy.appendRow(grid.getKey(), rowValues);

            DynamicObjectCollection salaryItemEntryDys = this.getModel().getEntryEntity("entryentity");
            // Re-locks the salary item and basedata10008 columns on all rows, including the new
            // one.
            setSalaryItemColumnUnEnable(salaryItemEntryDys, this.getView());
        } else if ("deleteentry".equals(operateKey)) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("isdatachanged", "true");
        }
    }

    /**
     * 关闭分摊方案配置界面触发
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            // click and confirmCallBack both set return data before closing, and either map is
            // passed on to the parent here.
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * Field appearances that come back null are skipped, so the list can be shorter than the
     * column list. The structure's must-input settings are passed to each field's creation.
     */
    private List<EntryFieldAp> batchDynamicCreateFieldAp(EntityMetadata entityMetadata, Long costStruId) {
        List<EntryFieldAp> fieldApList = new ArrayList<>(10);
        //维度列表中，根据序号将已排序完成的维度列表，再添加薪资项目这一列，用以orderby排序使其排在首列。
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId,null, "");
        List<DynamicObject> newColumnList = CostCustomCreateEntryHelper.addNewFixColumn(dimensionObjList);

        Map<String, String> mustInputFieldMap = CostAllocationHelper.queryCostStruMustInputField(costStruId);
        for (DynamicObject dimensionObj : newColumnList) {
            EntryFieldAp fieldAp = CostCustomCreateEntryHelper.createEntryFieldByType(entityMetadata, dimensionObj, mustInputFieldMap);
            if (fieldAp != null) {
                fieldApList.add(fieldAp);
            }
        }
        return fieldApList;
    }

    /**
     * 根据不同的弹窗调用不同的逻辑，将回传的参数set到父界面
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer to "costcustomizedeleteall_callback" has any effect; every other
        // answer or callback id is ignored.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId) {
                case "costcustomizedeleteall_callback":
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    Object costSetupId = formShowParameter.getCustomParam("costsetupid");
                    // This return map carries only the setup id, with no "costsetupcustomizevalue"
                    // or "costitemid" entries.
                    Map<String, Object> returnData = new HashMap<>(1);
                    returnData.put("costsetupid", costSetupId);
                    this.getView().setReturnData(returnData);
                    this.getView().close();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restricts the F7 list to records whose creating org is among the orgs the current user has
     * permission on.
     */
    public static void setFilter(BeforeF7SelectEvent event) {
        // 设置过滤条件F7
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = SWCPermissionServiceHelper.getUserHasPermOrgs(userId);
        // With no permitted orgs the filter matches no record.
        QFilter qFilter = new QFilter("createorg.id", "in", orgIds);
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 将薪资项目、币种、成本结构、成本项目和人力核算组织存入页面缓存，返回薪资项目id
     *
     * @param setUpRstQueryResult
     * @return
     */
    private long updateCache(DynamicObject setUpRstQueryResult) {
        // Reads the five ids from the setup result; the structure and currency ids are the same
        // values read again in createNewData.
        long salaryItemId = setUpRstQueryResult.getLong("salaryitem.id");
        long costItemId = setUpRstQueryResult.getLong("costitem.id");
        long hrOrgId = setUpRstQueryResult.getLong("costadapter.org.id");
        long costStruId = setUpRstQueryResult.getLong("costadapter.coststru.id");
        long calCurrencyId = setUpRstQueryResult.getLong("costadapter.currency.id");
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("salaryitemid", salaryItemId);
        pageCache.put("calcurrencyid", calCurrencyId);
        pageCache.put("coststruid", costStruId);
        pageCache.put("costitemid", costItemId);
        pageCache.put("hrorgid", hrOrgId);
        return salaryItemId;
    }

    /**
     * 根据id查询核算分摊设置结果对象
     *
     * @param costSetUpId
     * @return
     */
    private DynamicObject querySetUpRstDyById(long costSetUpId) {
        SWCDataServiceHelper setUpRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter filter = new QFilter("id", "=", costSetUpId);
        // The selected fields cover the references read by updateCache and createNewData; a field
        // left out here would not be loaded on the returned object.
        return setUpRstHelper.queryOne(
                "id,salaryitem.id,costitem,costadapter.org,costadapter.coststru,costadapter.currency,percentage,aotucostsetupconst.id,defcostsetupconst.id,isrevealdetail,maxmount",
                new QFilter[] {filter
        });
    }

    /**
     * 遍历引用的方案对象，并将对象中对应的常量分录的DefCostSetUpConst的id设置到defCostSetUpConstIds里面，用于后面查询常量是否存在
     *
     * @param setUpRstQueryResult
     * @param salaryItemEntryIdMap
     * @param defCostSetUpConstIds
     * @return
     */
    private DynamicObjectCollection initCollectionInfo(DynamicObject setUpRstQueryResult,
            Map<Long, DynamicObject> salaryItemEntryIdMap,
            List<Long> defCostSetUpConstIds) {
        // Fills both collections passed in during one pass. An entry with no constant reference
        // may add 0 to the id list, and repeated constant ids stay in the list.
        DynamicObjectCollection salaryItemEntryDys = setUpRstQueryResult.getDynamicObjectCollection("entryentity");

        for (DynamicObject salaryItemEntryDy : salaryItemEntryDys) {
            long defCostSetUpConstId = salaryItemEntryDy.getLong("defcostsetupconst.id");
            defCostSetUpConstIds.add(defCostSetUpConstId);
            long id = salaryItemEntryDy.getLong("id");
            salaryItemEntryIdMap.put(id, salaryItemEntryDy);
        }
        return salaryItemEntryDys;
    }

}
