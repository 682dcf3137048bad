/*
 * Builds and runs a form for entering the values of human cost dimensions. The dimension list
 * comes from CostCfgHelper for the costStruId, costBizObjId and costType in the "paramData" custom
 * parameter, which each event reads again. loadCustomControlMetas renders one field per dimension
 * into "contentpanel". getEntityType adds a matching property to a cloned entity type, and
 * onGetControl supplies the edit control for it. Every dynamic property is named "basedata" or
 * "text" followed by a dimension id. afterCreateNewData fills the fields from earlier returned
 * data or from default-value rules. Confirm sends a JSON keyed by dimension id back to the parent,
 * using the display-property map that getEntityType stores in the page cache.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.strategy.CreateFieldApStrategy;
import kd.swc.pcs.business.costcfg.strategy.constants.StrategyConstants;

/**
 * 人力成本维度-取值界面
 */
public class CostDimensionPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(CostDimensionPlugin.class);
    /**
     * Operation keys of the confirm and close buttons; DONOTHING_CLOSE is also the callback id of
     * the close confirmation dialog.
     */
    private static final String DONOTHING_CONFIRM = "donothing_confirm";
    private static final String DONOTHING_CLOSE = "donothing_close";
    /**
     * Number of the entity whose runtime metadata is handed to the field strategies as the base
     * for the generated field aps.
     */
    private static final String PAGE_SHOWDIMENSION = "pcs_showdimension";
    /**
     * Property-name prefixes for dimension fields; stripping a prefix from a name gives the
     * dimension id used as the data key.
     */
    private static final String KEY_PREFIXBASEDATA = "basedata";
    private static final String KEY_PREFIXTEXT = "text";

    /**
     * By the time the model is created, getEntityType has already added the dimension properties,
     * so they can be filled here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initFieldDefaultData();
    }

    /**
     * Has two exclusive paths: if paramData carries a non-empty "returnData", values returned
     * earlier are restored and default rules are never applied; otherwise default-value rules are
     * looked up and evaluated.
     */
    private void initFieldDefaultData() {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        // 从父界面获取参数里的默认数据(有值，则优先使用)
        JSONObject paramDataJSONObject = this.getView().getFormShowParameter().getCustomParam("paramData");
        // 设置成本维度返回子界面的数据(优先)
        JSONObject returnData = paramDataJSONObject.getJSONObject("returnData");
        if (returnData != null && !returnData.isEmpty()) {
            this.setReturnValue(properties, returnData);
            Boolean isShow = paramDataJSONObject.getBoolean("isShow");
            // A null or false "isShow" leaves the form editable with its normal buttons.
            if (isShow != null && isShow) {
                // 数据在其他位置查看时，要隐藏确认、取消，只保留关闭按钮，并且不可填写
                this.getView().setEnable(Boolean.FALSE, "contentpanel");
                this.getView().setVisible(Boolean.FALSE, "btnok");
                // Renames the cancel button to a localized close caption by updating its "text"
                // metadata with a map from the current language to the text.
                Map<String, Object> ctrl = new HashMap<>(16);
                Map<String, String> name = new HashMap<>(16);
                String langKey = RequestContext.get().getLang().name();
                name.put(langKey, ResManager.loadKDString("关闭", "CostDimensionPlugin_3", "swc-pcs-formplugin", new Object[0]));
                ctrl.put("text", name);
                this.getView().updateControlMetadata("btncancel", ctrl);
            }
            return;
        }

        // 设置默认值规则数据
        Long costStruId = paramDataJSONObject.getLong("costStruId");
        Long costBizObjId = paramDataJSONObject.getLong("costBizObjId");
        // 通过单据id获取行上成本维度实体单据的id的配置信息,再循环单据行，把单据头或单据行的字段值缓存起来
        Map<Long, JSONArray> costDimensionEntIdIdRefDefRuleMap = CostCfgHelper.getDimensionEntIdIdRefDefRuleMap(costStruId, costBizObjId);
        // When no dimension has a default rule, all fields stay empty.
        if (!costDimensionEntIdIdRefDefRuleMap.isEmpty()) {
            this.setDefaultValue(properties, costDimensionEntIdIdRefDefRuleMap, paramDataJSONObject);
        }
    }

    /**
     * For each dimension property that has a rule list, evaluates the rules to a single string and
     * writes it to the field, converting basedata values to a record id first. Properties without
     * a rule list are left untouched.
     */
    private void setDefaultValue(DataEntityPropertyCollection properties,
        Map<Long, JSONArray> costDimensionEntIdIdRefDefRuleMap, JSONObject paramDataJSONObject) {
        for (IDataEntityProperty property : properties) {
            // 1、进行取默认值的属性前缀要过滤出来(特别basedata和text)
            String fieldName = property.getName();
            // 属性名有_id后缀的也要过滤掉(eg:basedata1053249813221679104_id，这个属性前缀也有basedata，所以得用_id后缀过滤掉)
            if (isSkipDefaultValue(fieldName)) {
                continue;
            }
            // 没有对应的默认值规则，也要跳过
            String dataKey = this.getDataKeyByPropType(property); // basedata和text后面的id数字
            // isSkipDefaultValue leaves only prefixed names without "_id", so the stripped key is
            // the numeric dimension id, e.g. "text1053249813221679104" gives 1053249813221679104.
            JSONArray defaultValArr = costDimensionEntIdIdRefDefRuleMap.get(Long.valueOf(dataKey));
            if (defaultValArr == null) {
                continue;
            }
            // 2、通过Arr，拿到拼接sql的propName、value=qFilter、value=fixedValue
            List<Map<String, Object>> propFilterMapList = this.getDefaultValRule(defaultValArr, paramDataJSONObject);
            // 3、遍历Map拼接sql取值并返回需要填充的值(没值就不设置)
            String resultVal = this.getDefaultValue(propFilterMapList, paramDataJSONObject);
            // 4、basedata的特别处理下，转成基础资料id便于赋值
            if (property instanceof BasedataProp) {
                // For basedata the rule value is a number or name, so it is resolved to the record
                // id before assignment.
                this.setBasedataPropValue(fieldName, dataKey, resultVal);
            } else {
                this.getModel().setValue(fieldName, resultVal);
            }
            this.getView().updateView(fieldName);
        }
    }

    /**
     * Tries the rules in order and returns the first non-empty value. A rule with no filter
     * returns its fixed value, or else reads propName from the record whose id is the parent
     * model's "source.id". A rule with a filter queries all matching records and uses only the one
     * whose id equals paramData "sourceId". Example: if rule 1 matches no row and rule 2 has fixed
     * value "F", the result is "F". Returns null if no rule yields a value.
     */
    private String getDefaultValue(List<Map<String, Object>> propFilterMapList, JSONObject paramDataJSONObject) {
        String resultVal = null;
        String entityName = paramDataJSONObject.getString("entityName");
        if (SWCStringUtils.isEmpty(entityName)) {
            LOGGER.error("entityName is empty...");
            return resultVal;
        }
        for (Map<String, Object> propFilterMap : propFilterMapList) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityName);
            String propName = (String) propFilterMap.get("propName");
            String fixedValue = (String) propFilterMap.get("fixedValue");
            QFilter qFilter = (QFilter) propFilterMap.get("qFilter");
            if (qFilter == null) {
                // 固定值配置、或属性未配置过滤规则，则遍历只有一个值，直接return
                if (SWCStringUtils.isNotEmpty(fixedValue)) {
                    return fixedValue;
                }
                if (SWCStringUtils.isNotEmpty(propName)) {
                    DynamicObject sourceObj = serviceHelper.queryOriginalOne(String.format("id,%s", propName),
                        Long.valueOf(getView().getParentView().getModel().getDataEntity().getLong("source.id")));
                    return sourceObj == null ? "" : sourceObj.getString(propName);
                }
                // A rule with no filter, fixed value or property contributes nothing and the next
                // rule is tried.
                continue;
            }
            // 存在过滤规则时，拼接sql取值参数
            String prop = SWCStringUtils.isEmpty(propName) ? "id" : "id," + propName;
            DynamicObject[] sourceObjArr = serviceHelper.queryOriginalArray(prop, new QFilter[] {qFilter});
            if (sourceObjArr.length == 0) {
                continue;
            }
            // 遍历查询到的sql对象数据，判定id外键(取sourceId而非父单据id)
            long sourceId = paramDataJSONObject.getLong("sourceId");
            for (DynamicObject sourceObj : sourceObjArr) {
                if (sourceId == sourceObj.getLong("id")) {
                    if (SWCStringUtils.isNotEmpty(fixedValue)) {
                        return fixedValue;
                    }
                    if (SWCStringUtils.isNotEmpty(propName)) {
                        resultVal = sourceObj.getString(propName);
                        break;
                    }
                }
            }
            // An empty string counts as no result, so the next rule is still tried.
            if (SWCStringUtils.isNotEmpty(resultVal)) {
                return resultVal;
            }
        }
        return resultVal;
    }

    /**
     * Converts each rule JSON into a map of fixedValue, propName and an optional qFilter, keeping
     * the rule order. The map is added to the list before the filter check, so a rule without
     * "defaultvalruleentval" still appears, with no qFilter. Elements after the first one that is
     * not a JSONObject are not converted.
     */
    private List<Map<String, Object>> getDefaultValRule(JSONArray defaultValArr, JSONObject paramDataJSONObject) {
        List<Map<String, Object>> propFilterMapList = new ArrayList<>(defaultValArr.size());
        String entityName = paramDataJSONObject.getString("entityName");
        if (SWCStringUtils.isEmpty(entityName)) {
            LOGGER.error("entityName is empty...");
            return propFilterMapList;
        }
        for (Object defaultValObj : defaultValArr) {
            if (!(defaultValObj instanceof JSONObject)) {
                break;
            }
            JSONObject defaultRuleObj = (JSONObject) defaultValObj;
            Map<String, Object> propFilterMap = new HashMap<>(3);
            propFilterMapList.add(propFilterMap);
            String fixedValue = defaultRuleObj.getString("fixedvalue");
            propFilterMap.put("fixedValue", fixedValue);
            propFilterMap.put("propName", defaultRuleObj.getString("objectproperties")); // 获取值
            // 获取行上默认值规则分录配置的，拼sql
            JSONObject defaultValRuleEntObj = defaultRuleObj.getJSONObject("defaultvalruleentval");
            if (defaultValRuleEntObj == null) {
                continue;
            }
            String filterCondition = defaultValRuleEntObj.getString("filterCondition");
            // The filter condition is parsed against the metadata of the entity named in
            // paramData, the same entity getDefaultValue queries.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            QFilter qFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, filterCondition);
            propFilterMap.put("qFilter", qFilter);

        }
        return propFilterMapList;
    }

    /**
     * Uses the dimension's display property to find the record of the dimension's form whose
     * number or name equals the resolved value, then stores its id.
     */
    private void setBasedataPropValue(String fieldName, String dataKey, String fixedValue) {
        DynamicObject dimensionObj = CostCfgHelper.queryDimensionById(dataKey);
        String displayProp = dimensionObj.getString("displayproperty");
        String entityNumber = CostCfgHelper.getFormNumber(dimensionObj);
        QFilter qFilter = this.getDisplayPropFilter(fixedValue, displayProp);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityNumber);
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("id", new QFilter[] {qFilter});
        // 资料查到则设置id值，查不到则设置0
        this.getModel().setValue(fieldName, dynamicObject == null ? 0 : dynamicObject.getLong("id"));
    }

    /**
     * Maps the display-property code to a filter: "1" matches number, "2" matches name, "3"
     * matches either, and any other code matches number. Example: "3" with "A01" gives number =
     * 'A01' OR name = 'A01'.
     */
    private QFilter getDisplayPropFilter(String fixedValue, String displayProp) {
        QFilter qFilter = null;
        switch (displayProp) {
            case "1": // 编码-编码值查询
                qFilter = new QFilter("number", "=", fixedValue);
                break;
            case "2": // 名称-名称值查询
                qFilter = new QFilter("name", "=", fixedValue);
                break;
            case "3": // 编码.名称
                qFilter = new QFilter("number", "=", fixedValue);
                qFilter.or(new QFilter("name", "=", fixedValue));
                break;
            default:
                qFilter = new QFilter("number", "=", fixedValue);
        }
        return qFilter;
    }

    /**
     * Restores values returned earlier, which are keyed by dimension id. Basedata values arrive as
     * "id||display" and only the id is kept, e.g. "123||Sales" becomes "123". A field whose key is
     * absent from returnData is set to null.
     */
    private void setReturnValue(DataEntityPropertyCollection properties, JSONObject returnData) {
        for (IDataEntityProperty property : properties) {
            String fieldName = property.getName();
            // 用于传递id的属性，跳过
            if (fieldName.contains("_id")) {
                continue;
            }
            String dataKey = this.getDataKeyByPropType(property);
            String dataVal = (String) returnData.get(dataKey);
            // 基础资料的值拼成：id||显示值，只取id部分
            if (dataVal != null && dataVal.contains("||")) {
                dataVal = dataVal.substring(0, dataVal.indexOf("||"));
            }
            this.getModel().setValue(fieldName, dataVal);
            this.getView().updateView(fieldName);
        }
    }

    /**
     * Reads the base entity metadata, lets the strategies build one field ap per dimension, and
     * collects them in a temporary flex panel only to render their control JSON. That JSON is then
     * sent as the items of the existing "contentpanel" control. paramData is read from the
     * FormShowParameter supplied as the event source.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(PAGE_SHOWDIMENSION, MetaCategory.Entity), MetaCategory.Entity);
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("dimensionFlex");
        // 获取打开本界面父级的参数
        FormShowParameter parameter = (FormShowParameter)e.getSource();
        JSONObject paramDataJSONObject = parameter.getCustomParam("paramData");
        Long costStruId = paramDataJSONObject.getLong("costStruId");
        Long costBizObjId = paramDataJSONObject.getLong("costBizObjId");
        String costType = paramDataJSONObject.getString("costType");
        // 通过单据id获取行上的基础资料id的配置信息 再循环单据行 动态创建字段apflex panel里
        List<FieldAp> baseDataFieldApList = this.batchDynamicCreateFieldAp(entityMetadata, costStruId, costBizObjId, costType);
        // Null means costStruId was empty; the panel is then sent with no items.
        if (baseDataFieldApList != null) {
            flexPanelAp.getItems().addAll(baseDataFieldApList);
        }
        Map<String, Object> mapPanel = new HashMap<>(16);
        mapPanel.put("id", "contentpanel");
        // Only the generated "items" are used; the temporary panel's own key is not sent.
        mapPanel.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(mapPanel);
    }

    /**
     * Clones the original entity type so that properties are added to a copy, then adds one
     * property per dimension through the strategy chosen by its value type. It uses the same
     * sorted dimension list as batchDynamicCreateFieldAp, so each property lines up with a
     * rendered field.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            LOGGER.error("getEntityType error", exp.getMessage());
        }
        // 获取打开本界面父级的参数
        JSONObject paramDataJSONObject = this.getView().getFormShowParameter().getCustomParam("paramData");
        Long costStruId = paramDataJSONObject.getLong("costStruId");
        Long costBizObjId = paramDataJSONObject.getLong("costBizObjId");
        String costType = paramDataJSONObject.getString("costType");
        // 按排序转换为数据实体类型
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, costBizObjId, costType);
        // Writes the dimension-id to display-property map that returnDataToParentPage reads back.
        setEntityNameRefDisplayPropToPageCache(dimensionObjList);
        for (DynamicObject dimensionObj : dimensionObjList) {
            String valueType = dimensionObj.getString("valuetype");
            CreateFieldApStrategy createFieldApStrategy = StrategyConstants.getCreateFieldApStrategyMap().get(valueType);
            createFieldApStrategy.createPro(dimensionObj, newMainType);
        }
        e.setNewEntityType(newMainType);
    }

    /**
     * The dynamic fields have no designed controls, so one is created on request from the key
     * prefix. Basedata edits get a fresh lookup filter from getQFilter each time; other keys keep
     * the base behaviour.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith(KEY_PREFIXBASEDATA)) {
            BasedataEdit basedataEdit = new BasedataEdit();
            basedataEdit.setKey(key);
            basedataEdit.setView(this.getView());
            basedataEdit.setFieldKey(key);
            QFilter qFilter = this.getQFilter(key);
            basedataEdit.setQFilter(qFilter);
            e.setControl(basedataEdit);
        } else if (key.startsWith(KEY_PREFIXTEXT)) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }

    /**
     * Required flags are set after binding, and only when costType is not "COST".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 成本类型不为COST时，把配置为必填的维度属性设为必填
        JSONObject paramDataJSONObject = this.getView().getFormShowParameter().getCustomParam("paramData");
        String costType = paramDataJSONObject.getString("costType");
        if (!"COST".equals(costType)) {
            this.setMustInput();
        }
    }

    /**
     * Marks a field required when its dimension id appears in the list of required dimension ids
     * for costStruId. Example: "basedata123" is required if "123" is in the list.
     */
    private void setMustInput() {
        JSONObject paramDataJSONObject = this.getView().getFormShowParameter().getCustomParam("paramData");
        Long costStruId = paramDataJSONObject.getLong("costStruId");
        List<String> dimensionIdList = CostAllotDetailHelper.queryIsRequiredDimensionIdList(costStruId);
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty prop : properties) {
            String propName = prop.getName();
            if (isSkipMustInput(propName)) {
                continue;
            }
            if (dimensionIdList.contains(this.getDataKeyByPropType(prop))) {
                // getControl goes through onGetControl, which supplies the edit control for
                // prefixed keys.
                FieldEdit fieldEdit = this.getControl(propName);
                fieldEdit.setMustInput(true);
            }
        }
    }

    /**
     * Handles close before the operation runs. If the model is unchanged, it returns Boolean.TRUE,
     * not the value JSON that confirm sends, and closes. Otherwise it asks first.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 关闭
        if (DONOTHING_CLOSE.equals(operateKey)) {
            // 提醒用户是否有修改
            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                this.showCloseConfirmDialog();
            } else {
                this.getView().returnDataToParent(Boolean.TRUE);
                this.getView().invokeOperation("close");
            }
        }
    }

    /**
     * Confirm is handled after its operation has run.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 获取操作标识
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case DONOTHING_CONFIRM:
                this.returnDataToParentPage();
                break;
            default:
                break;
        }
    }

    /**
     * Only a Yes answer to the close dialog resets the change flag, returns Boolean.TRUE and
     * closes the form; any other answer keeps the form open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        switch (e.getCallBackId()) {
            case DONOTHING_CLOSE:
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // Clears the change flag so the close operation invoked next does not ask
                    // again.
                    this.getModel().setDataChanged(Boolean.FALSE);
                    this.getView().returnDataToParent(Boolean.TRUE);
                    this.getView().invokeOperation("close");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects the filled dimension values in entity-type order. Basedata becomes "id||display",
     * where display is the number when the cached display property is "1" and the name otherwise;
     * text is sent as entered. A dotted display string is also built, with a space for each empty
     * field. Example: name "Sales", an empty text and "P1" give "Sales. .P1." and, once the last
     * dot is trimmed, "Sales. .P1".
     */
    private void returnDataToParentPage() {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        // true makes the JSON keep insertion order, so keys follow the field order.
        JSONObject pageFieldValJSON = new JSONObject(true);
        StringBuilder builder = new StringBuilder();
        // Stays true unless some basedata value or non-empty text value is found.
        boolean isAllNull = true; // 增加校验
        for (IDataEntityProperty prop : properties) {
            // 1、过滤出用于取值的属性
            String propName = prop.getName();
            if (isSkipMustInput(propName)) {
                continue;
            }
            Object value = this.getModel().getValue(propName);
            if (value == null) {
                builder.append(' ').append('.');
                continue;
            }
            // 2、返回需要赋值到成本核算汇总界面的行上的值
            String dataKey = this.getDataKeyByPropType(prop); // basedata和text后面的id数字
            if (value instanceof DynamicObject) { // basedata的赋值
                isAllNull = false;
                DynamicObject baseDataVal = (DynamicObject) value;
                // The page-cache keys are dimension ids written by
                // setEntityNameRefDisplayPropToPageCache.
                String baseDataId = propName.replace(KEY_PREFIXBASEDATA, "");
                String displayProp = this.getView().getPageCache().get(baseDataId);
                String baseDataName = "1".equals(displayProp) ? "number" : "name";
                String displayVal = baseDataVal.getString(baseDataName);
                String baseDataKeyVal = String.join("||", baseDataVal.getString("id"), displayVal);
                pageFieldValJSON.put(dataKey, baseDataKeyVal);
                builder.append(displayVal).append('.');
            } else if (!SWCStringUtils.isEmpty((String) value)) { // text的赋值
                isAllNull = false;
                pageFieldValJSON.put(dataKey, value);
                builder.append(value).append('.');
            } else {
                builder.append(' ').append('.');
            }
        }
        // Nothing is returned and the form stays open, so the user can fill in a value.
        if (isAllNull) { // 全部为空时，提示用户不能操作
            String errorMsg = ResManager.loadKDString("请至少填写一个人力成本维度值。", "CostDimensionPlugin_5", "swc-pcs-formplugin",
                new Object[0]);
            this.getView().showErrorNotification(errorMsg);
        } else {
            this.getView().returnDataToParent(pageFieldValJSON);
            // 把人力成本维度显示值缓存到父界面
            SWCPageCache parentViewPageCache = new SWCPageCache(this.getView().getParentView());
            parentViewPageCache.put("dimensionNameValCache",
                builder.length() > 0 ? builder.substring(0, builder.lastIndexOf(".")) : "");
            this.getView().close();
        }
    }

    /**
     * Shows the change description with the question; the DONOTHING_CLOSE callback id routes the
     * answer to confirmCallBack.
     */
    private void showCloseConfirmDialog() {
        String changeDesc = this.getModel().getChangeDesc();
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager
            .loadKDString("检测到您有更改内容，是否不保存直接退出？" + "\r\n" + "若不保存，将丢失这些更改。", "CostDimensionPlugin_0", "swc-pcs-formplugin", new Object[0]);
        this.getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Default, new ConfirmCallBackListener(DONOTHING_CLOSE, this));
    }

    /**
     * Removes the type's prefix from the property name, e.g. "basedata1053249813221679104" gives
     * "1053249813221679104". replace removes every occurrence of the prefix, not just the leading
     * one.
     */
    private String getDataKeyByPropType(IDataEntityProperty property) {
        String fieldName = property.getName();
        if (property instanceof BasedataProp) {
            return fieldName.replace(KEY_PREFIXBASEDATA, "");
        } else {
            return fieldName.replace(KEY_PREFIXTEXT, "");
        }
    }

    /**
     * Returns null after an error notification when costStruId is empty. Otherwise it returns one
     * field ap per dimension in sorted order, skipping dimensions whose strategy returns null.
     */
    private List<FieldAp> batchDynamicCreateFieldAp(EntityMetadata entityMetadata, Long costStruId, Long costBizObjId,
        String costType) {
        if (SWCObjectUtils.isEmpty(costStruId)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无维度组合信息。", "CostDimensionPlugin_1", "swc-pcs-formplugin", new Object[0]));
            return null;
        }
        List<FieldAp> fieldApList = new ArrayList<>(10);
        // 按排序转换为数据实体类型
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, costBizObjId, costType);
        for (DynamicObject dimensionObj : dimensionObjList) {
            String valueType = dimensionObj.getString("valuetype");
            CreateFieldApStrategy createFieldApStrategy = StrategyConstants.getCreateFieldApStrategyMap().get(valueType);
            FieldAp fieldAp = createFieldApStrategy.createField(entityMetadata, dimensionObj);
            if (fieldAp != null) {
                fieldApList.add(fieldAp);
            }
        }
        return fieldApList;
    }

    /**
     * Caches the display property of each basedata or assistant dimension, keyed by dimension id,
     * so that returnDataToParentPage can choose number or name. Nothing is written when there is
     * no such dimension.
     */
    private void setEntityNameRefDisplayPropToPageCache(List<DynamicObject> dimensionObjList) {
        Map<String, String> entityNameRefDisplayPropMap = new HashMap<>(dimensionObjList.size());
        for (DynamicObject dimensionObj : dimensionObjList) {
            String valueType = dimensionObj.getString("valuetype");
            if (!CostCfgHelper.VALUE_TYPE_BASEDATA.equals(valueType) && !CostCfgHelper.VALUE_TYPE_ASSISTANT.equals(valueType)) {
                continue;
            }
            String displayProp = dimensionObj.getString("displayproperty");
            String dimensionObjId = dimensionObj.getString("id");
            entityNameRefDisplayPropMap.put(dimensionObjId, displayProp);
        }
        if (entityNameRefDisplayPropMap.isEmpty()) {
            return;
        }
        this.getView().getPageCache().put(entityNameRefDisplayPropMap);
    }

    /**
     * Builds the basedata lookup filter: id != 0, plus the dimension's assistant filter. Then, for
     * each of name, number, status and enable that the target entity has, it adds name and number
     * not equal to a blank, status "C" or enable "1". The properties come from the current value's
     * type or, when the field is empty, from the dimension's form metadata. Example: an entity
     * with number and enable gives id != 0 AND number != ' ' AND enable = '1'.
     */
    private QFilter getQFilter(String key) {
        DynamicObject value = (DynamicObject) this.getModel().getValue(key);
        QFilter qFilter = new QFilter("id", "!=", 0L);
        DataEntityPropertyCollection properties;
        if (value == null) {
            String dimensionId = key.replace(KEY_PREFIXBASEDATA, "");
            DynamicObject dimensionObj = CostCfgHelper.queryDimensionById(dimensionId);
            // 带有基础资料的实体的Number
            String pageNumber = CostCfgHelper.getFormNumber(dimensionObj);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(pageNumber);
            properties = dataEntityType.getProperties();
        } else {
            properties = value.getDataEntityType().getProperties();
        }
        // 追加辅助过滤条件
        QFilter assistantQFilter = CostCfgHelper.setAssistantQFilter(key);
        if (assistantQFilter != null) {
            qFilter.and(assistantQFilter);
        }
        if (properties.containsKey("name")) {
            qFilter.and(new QFilter("name", "!=", " "));
        }
        if (properties.containsKey("number")) {
            qFilter.and(new QFilter("number", "!=", " "));
        }
        if (properties.containsKey("status")) {
            qFilter.and(new QFilter("status", "=", "C"));
        }
        if (properties.containsKey("enable")) {
            qFilter.and(new QFilter("enable", "=", "1"));
        }
        return qFilter;
    }

    /**
     * Keeps only prefixed dimension properties: "basedata123_id" and names without a prefix are
     * skipped, while "text45" is kept. returnDataToParentPage uses the same rule.
     */
    private boolean isSkipMustInput(String propName) {
        return propName.contains("_id") || !(propName.startsWith(KEY_PREFIXBASEDATA) || propName.startsWith(KEY_PREFIXTEXT));
    }

    /**
     * Same rule as isSkipMustInput, applied on the default-value path.
     */
    private boolean isSkipDefaultValue(String fieldName) {
        return fieldName.contains("_id") || !(fieldName.startsWith(KEY_PREFIXBASEDATA) || fieldName.startsWith(KEY_PREFIXTEXT));
    }

}
