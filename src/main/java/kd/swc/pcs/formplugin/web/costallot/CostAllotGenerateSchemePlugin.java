/*
 * Collects payroll calculation tasks, an organization, a generation strategy and salary files in a
 * dialog, validates them, and hands the eligible calculated-person ids back to the opening form
 * for cost-allocation detail generation. The layout depends on the parent view. When the parent is
 * the pcs_allottask list, several tasks are picked under an org. Otherwise a single task id
 * arrives as the custom parameter calTaskId, and the strategy and salary files are shown. Clicking
 * OK builds an ordered task map, runs the validator for the current mode and then batch
 * validation; dealBatchResult then reports failures, opens a setup-changed dialog whose close
 * callback resumes the flow, or calls transferDataView, which stores the payload in the page cache
 * and asks for confirmation before confirmCallBack returns it.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.util.MultiLangHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateBatchResult;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;

/**
 * Acts both as the form plugin and as the F7 listener for the salaryfile, caltasks and org
 * lookups, so one beforeF7Select switch serves all three fields.
 */
public class CostAllotGenerateSchemePlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(CostAllotGenerateSchemePlugin.class);
    /**
     * Key of the confirm button; the same string is registered as a click target in
     * registerListener and checked in click.
     */
    private static final String BTN_OK = "btnok";

    public static final String KEY_CALTASK1 = "caltask";

    /**
     * Key of the multi-select base data field holding the chosen tasks; its rows expose
     * fbasedataid and fbasedataid_id, which click reads and whose property type closedCallBack
     * uses to load tasks.
     */
    public static final String KEY_CALTASKS = "caltasks";
    /**
     * Task type value excluded from the task lookup in beforeF7Select.
     */
    private static final String TASK_TYPE_HIS = "2";

    @Override
    public void initialize() {
        getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pcs_allotdetail");
        getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        // Called after both setCustomParam calls so the cached show parameter includes the two
        // values set just above.
        getView().cacheFormShowParameter();
    }

    @Override
    public void beforeBindData(EventObject args) {
        //判断当前是否从薪酬分摊任务列表打开
        boolean flag = this.isCostAllotTaskView();
        // The two modes mirror each other: in task-list mode caltasks and org are shown, enabled
        // and required while generatestrategy is hidden and optional; in the other mode the
        // reverse holds.
        getView().setVisible(flag, KEY_CALTASKS, "org");
        getView().setEnable(flag, KEY_CALTASKS, "org");
        getView().setVisible(!flag, "generatestrategy", "salaryfile");
        getView().setEnable(!flag, "generatestrategy");
        FieldEdit calTask = this.getView().getControl(KEY_CALTASKS);
        calTask.setMustInput(flag);
        FieldEdit org = this.getView().getControl("org");
        org.setMustInput(flag);
        FieldEdit strategy = this.getView().getControl("generatestrategy");
        strategy.setMustInput(!flag);
        // Runs last, so its strategy-based visibility and enablement of salaryfile override the
        // salaryfile visibility set a few lines above.
        this.setSalaryFileKeyStatus();
    }

    /**
     * 注册按钮/字段监听事件
     */
    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // generatestrategy is registered for clicks, but click only reacts to btnok.
        this.addClickListeners(new String[]{BTN_OK, "generatestrategy"});
        BasedataEdit salaryfileEdit = this.getView().getControl("salaryfile");
        // All three lookups route to this plugin's beforeF7Select, which branches on the property
        // name.
        salaryfileEdit.addBeforeF7SelectListener(this);

        BasedataEdit calTaskEdit = this.getView().getControl(KEY_CALTASKS);
        calTaskEdit.addBeforeF7SelectListener(this);

        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 控件属性值变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        String key = property.getName();
        switch (key) {
            case "org":
                ChangeData[] changeSet = args.getChangeSet();
                Object oldValue = changeSet[0].getOldValue();
                Object newValue = changeSet[0].getNewValue();
                // Only a real change clears the chosen tasks, because tasks are filtered by org in
                // beforeF7Select; selecting the same org again keeps them.
                if (!SWCObjectUtils.equals(newValue, oldValue)) {
                    // 组织变更时，清空已选的核算任务
                    this.getModel().setValue(KEY_CALTASKS, null);
                    this.getView().updateView(KEY_CALTASKS);
                }
                break;
            case "generatestrategy":
                // Re-evaluates salaryfile visibility, enablement and required flag whenever the
                // strategy changes.
                this.setSalaryFileKeyStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent args) {
        // Whatever was stored with setReturnData, such as the isChange map built in
        // closedCallBack, is pushed to the parent before closing; with no return data nothing is
        // sent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Read once for every lookup, though only the caltasks branch passes it to the data
        // permission rule.
        long currUserId = RequestContext.get().getCurrUserId();
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "salaryfile":
                //取页面参数中的calTaskId，没有则提示先选择核算任务
                long calTaskId = getView().getFormShowParameter().getCustomParam("calTaskId");
                // A zero id means no task was passed in, so the lookup is cancelled rather than
                // opening an unrestricted file list.
                if (0 == calTaskId) {
                    //提示语：请先选择“薪资核算任务”。
                    String message = ResManager.loadKDString("请先选择“薪资核算任务”。", "CostAllotGenerateSchemePlugin_1", "swc-pcs-formplugin", new Object[0]);
                    getView().showErrorNotification(message);
                    event.setCancel(true);
                    return;
                }
                // The picker is limited to the file ids the helper returns for the task; an empty
                // list cancels the lookup with a tip instead of opening an empty picker.
                List<Long> salaryFileList = CostAllotDetailHelper.getFileIdsByTask(calTaskId);
                if (salaryFileList.isEmpty()) {
                    //提示语：当前核算任务下没有符合生成分摊明细的薪资档案。
                    String message = ResManager.loadKDString("当前核算任务下没有符合生成分摊明细的薪资档案。", "CostAllotGenerateSchemePlugin_2", "swc-pcs-formplugin", new Object[0]);
                    getView().showTipNotification(message);
                    event.setCancel(true);
                    return;
                }
                // The number of eligible files is kept in the page cache as a string under
                // salaryFileCount.
                getView().getPageCache().put("salaryFileCount",String.valueOf(salaryFileList.size()));
                QFilter idFilter = new QFilter("id","in",salaryFileList);
                event.addCustomQFilter(idFilter);
                break;
            case KEY_CALTASKS:
                // Tasks are scoped to the selected org; an org id of 0 means none is chosen, so
                // the lookup is cancelled.
                long orgId = this.getModel().getDataEntity().getLong("org.id");
                if (orgId == 0) {
                    //请填写“算发薪管理组织”
                    String message = ResManager.loadKDString("请填写“算发薪管理组织”。", "CostAllotGenerateSchemePlugin_3", "swc-pcs-formplugin", new Object[0]);
                    this.getView().showTipNotification(message);
                    event.setCancel(true);
                    return;
                }
                QFilter taskFilter = new QFilter("org.id", "=",orgId);
                // Collects payroll scenes whose after-calculation scheme has costallot set; if no
                // such scene exists, no scene condition is added and tasks of any scene under the
                // org stay selectable.
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
                QFilter filter = new QFilter("schemeaftercal.costallot","=",Boolean.TRUE);
                DynamicObjectCollection sceneObjs = helper.queryOriginalCollection("id",new QFilter[]{filter});
                if(!SWCListUtils.isEmpty(sceneObjs)){
                    List<Long> sceneIdList = sceneObjs.stream().map(single -> (single.getLong("id"))).collect(Collectors.toList());
                    taskFilter.and("payrollscenev.id","in",sceneIdList);
                }
                event.addCustomQFilter(taskFilter);
                // Excludes tasks in the create, uncalculated, disused and calculation-processing
                // states, then tasks whose tasktype equals TASK_TYPE_HIS.
                event.addCustomQFilter(new QFilter("taskstatus","not in",new String[]{CalPayrollTaskStateEnum.CREATE.getCode(),
                        CalPayrollTaskStateEnum.UNCAL.getCode(),CalPayrollTaskStateEnum.DISUSED.getCode(),CalPayrollTaskStateEnum.CALPROCESSING.getCode()}));
                event.addCustomQFilter(new QFilter("tasktype","!=",TASK_TYPE_HIS));
                //增加核算任务权限控制
                QFilter calTaskFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,"1ANC8T4UC434","pcs_allottask", "caltask", "47150e89000000ac");
                logger.info("costAllotGenerate salaryFile:{}", JSON.toJSONString(calTaskFilter));
                if(calTaskFilter!=null){
                    event.addCustomQFilter(calTaskFilter);
                }
                break;
            case "org":
                // Org choices are limited to the payroll calculation set the permission helper
                // returns for pcs_allottask; a null set adds no org filter.
                Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434","pcs_allottask", "47150e89000000ac");
                logger.info("costAllotGenerate org payRollCalSet:{}", JSON.toJSONString(payRollCalSet));
                if(payRollCalSet!=null){
                    QFilter payRollCalFilter = new QFilter("id","in",payRollCalSet);
                    event.addCustomQFilter(payRollCalFilter);
                }
                break;
            default:
                break;
        }
        logger.info("CostAllotGenerateSchemePlugin beforeF7Select fieldKey:{},CustomFilters:{}",fieldKey,event.getCustomQFilters());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        // Only btnok is handled; clicks coming from generatestrategy fall through without effect.
        if (BTN_OK.equals(clkKey)) {
            boolean flag = isCostAllotTaskView();
            DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
            DynamicObjectCollection salaryFileCollection = this.getView().getModel().getDataEntity().getDynamicObjectCollection("salaryfile");
            String strategy = this.getView().getModel().getDataEntity().getString("generatestrategy");
            DynamicObjectCollection calTasks = dynamicObject.getDynamicObjectCollection(KEY_CALTASKS);
            Map<Long, DynamicObject> taskMap;
            // Outside task-list mode with no task rows, the single task comes from calTaskId and
            // is loaded through the reference type of the fbasedataid property, so it has the same
            // shape as rows picked in caltasks.
            if(calTasks.isEmpty() && !flag){
                Long calTaskId = ObjectConverter.convert(getView().getFormShowParameter().getCustomParam("calTaskId"), Long.class, true);
                BasedataProp property = (BasedataProp) calTasks.getDynamicObjectType().getProperty("fbasedataid");
                DynamicObject calTask = getModel().loadReferenceData(property.getDynamicComplexPropertyType(), calTaskId);
                // A null load means the task cannot be found; the error is shown, the model is
                // marked changed and the click stops.
                if (calTask == null) {
                    getView().showErrorNotification(ResManager.loadKDString("当前核算任务已被删除或者失效。", "CostAllotGenerateSchemePlugin_9", "swc-pcs-formplugin", new Object[0]));
                    getModel().setDataChanged(true);
                    return;
                }
                // A LinkedHashMap is used here too, so the single-task case has the same ordered
                // map type as the multi-task case.
                taskMap = new LinkedHashMap<>(2);
                taskMap.put(calTaskId,calTask);
            }else {
                // Rows are keyed by task id in selection order, and a duplicate id keeps the first
                // row; for example, rows with ids 11, 12, 11 give keys 11 then 12.
                taskMap = calTasks.stream().collect(Collectors.toMap(ele -> ele.getLong("fbasedataid_id"),
                        ele -> ele.getDynamicObject("fbasedataid"),(k1, k2)->k1, LinkedHashMap::new));
            }

            // Each validator returns true after it has already shown an error, which ends the
            // click here.
            if(flag){
                if (validatorFromAllotTask(dynamicObject, taskMap)) {
                    return;
                }
            }else {
                if(validatorFromAllotDetail(salaryFileCollection,strategy,taskMap)){
                    return;
                }
            }
            AllotDetailHelper allotDetailHelper=new AllotDetailHelper();
            // The batch result wraps the ordered task map and gets a fresh random operate key on
            // each click; validateCostAllotDetails fills in the per-task results that
            // dealBatchResult reads next.
            CostAllotValidateBatchResult batchResult = new CostAllotValidateBatchResult(taskMap);
            batchResult.setOperateKey(UUID.randomUUID().toString());
            logger.info("validateCostAllotDetails begin 1-3");
            allotDetailHelper.validateCostAllotDetails(batchResult);
            logger.info("validateCostAllotDetails end 1-4");
            dealBatchResult(batchResult);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes result for the callback id set in transferDataView returns data; any other
        // answer leaves the dialog open.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if ("pcs_generateschemeconfirm".equals(callBackId)) {
                IPageCache pageCache = getView().getPageCache();
                // The map was serialized into this cache key by transferDataView just before the
                // confirm box was shown, so this callback depends on that earlier write.
                Map<String, Object> map = SerializationUtils.fromJsonString(pageCache.get("pcs_generateschemeconfirm_calPersonInfo"), Map.class);
                // 返回数据给上一页面
                getView().returnDataToParent(map);
                getView().close();
            }
        }
    }

    /**
     * 批量生成分摊结构校验结果展示
     * @param batchResult 校验结果
     */
    private void dealBatchResult(CostAllotValidateBatchResult batchResult) {
        // Any failed task stops the whole run. A single message is shown as a notification.
        // Several messages open an operation-result form whose title counts all tasks and the
        // failed ones; for example, 5 tasks with 2 failures give a title with 5 and 2.
        if(batchResult.isAnyFail()){
            List<String> messages = batchResult.allMessagesWithDetails();
            if (!CollectionUtils.isEmpty(messages)) {
                if (messages.size() == 1) {
                    getView().showErrorNotification(messages.get(0));
                } else {
                    String title = ResManager.loadKDString("本次共操作{0}条数据，其中{1}条未通过校验。", "CostAllotGenerateSchemePlugin_40", "swc-pcs-formplugin", batchResult.getTaskMap().size(),batchResult.failSize());
                    String opName = ResManager.loadKDString("生成分摊明细", "CostAllotGenerateSchemePlugin_41", "swc-pcs-formplugin", new Object[0]);
                    FormShowParameter parameter = SWCShowFormServiceHelper.getOperationResultParameter(opName, title, messages);
                    getView().showForm(parameter);
                }
            }
            // Returns even when the message list is empty, so a failure without text shows nothing
            // and goes no further.
            return;
        }

        // Among the passing tasks, those whose result code is CODE_SETUP_CHANGED are gathered. If
        // any exist, both id sets are cached for closedCallBack and a chooser dialog is shown
        // instead of continuing.
        Map<Long, DynamicObject> successTaskMap = batchResult.successTaskMap();
        Map<Long, DynamicObject> taskSetUpdateMap = Maps.newHashMapWithExpectedSize(successTaskMap.size());
        for (Map.Entry<Long, DynamicObject> entry : successTaskMap.entrySet()) {
            CostAllotValidateResult taskRes = batchResult.resultOf(entry.getKey());
            if (SWCStringUtils.equals(CostAllotValidateResult.CODE_SETUP_CHANGED, taskRes.getCode())) {
                DynamicObject task = batchResult.taskOf(entry.getKey());
                taskSetUpdateMap.put(entry.getKey(), task);
            }
        }
        if(!taskSetUpdateMap.isEmpty()){
            getPageCache().put("successTaskIds", SerializationUtils.toJsonString(successTaskMap.keySet()));
            getPageCache().put("setUpdateTaskIds", SerializationUtils.toJsonString(taskSetUpdateMap.keySet()));
            showSetupIsChangedTipDialog(taskSetUpdateMap);
        }else {
            logger.info("transferDataView begin 1-5");
            // With no setup changes, all passing tasks go straight to person collection and
            // confirmation.
            transferDataView(successTaskMap);
            logger.info("transferDataView end 1-6");
        }
    }

    /**
     * 计算口径从明细界面，对数据进行校验
     */
    private boolean validatorFromAllotDetail(DynamicObjectCollection salaryFileCollection, String strategy, Map<Long, DynamicObject> taskMap) {
        // Only strategy 2 needs checks here; any other strategy passes straight through.
        boolean costGenerateFlag = SWCStringUtils.equals("2", strategy);
        if (costGenerateFlag) {
            if (CollectionUtils.isEmpty(salaryFileCollection)) {
                //提示语：请填写“薪资档案”
                getView().showErrorNotification(ResManager.loadKDString("请填写“薪资档案”。", "CostAllotGenerateSchemePlugin_5", "swc-pcs-formplugin", new Object[0]));
                getModel().setDataChanged(true);
                return true;
            }
            // File ids from the multi-select rows are checked against the first entry of taskMap,
            // the only task this mode processes.
            List<Long> mulSalaryFileList = new ArrayList<>(salaryFileCollection.size());
            for(DynamicObject row : salaryFileCollection){
                DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
                Long baseDataId = baseDataObj.getLong("id");
                mulSalaryFileList.add(baseDataId);
            }
            DynamicObject[] costSetupArr = CostAllotHelper.queryCostSetUpArr(taskMap.entrySet().iterator().next().getKey(),mulSalaryFileList);
            // An empty array means none of the chosen files has a cost allocation setup for the
            // task, so generation is refused.
            if (ArrayUtils.isEmpty(costSetupArr)) {
                //所选薪资档案均未生成分摊结构，不能生成分摊明细。
                getView().showErrorNotification(ResManager.loadKDString("所选薪资档案均未生成分摊结构，不能生成分摊明细。", "CostAllotGenerateSchemePlugin_7", "swc-pcs-formplugin", new Object[0]));
                getModel().setDataChanged(true);
                return true;
            }
        }
        return false;
    }

    /**
     * 分摊任务启动界面调用
     */
    private boolean validatorFromAllotTask(DynamicObject dynamicObject, Map<Long, DynamicObject> taskMap) {
        // An empty task map gets a targeted message: a missing org is reported first, otherwise a
        // missing task.
        if (CollectionUtils.isEmpty(taskMap)) {
            if (dynamicObject.get("org") == null) {
                //请填写“算发薪管理组织”
                getView().showErrorNotification(ResManager.loadKDString("请填写“算发薪管理组织”。", "CostAllotGenerateSchemePlugin_3", "swc-pcs-formplugin", new Object[0]));
                getModel().setDataChanged(true);
                return true;
            }
            //请先选择“薪资核算任务”
            getView().showErrorNotification(ResManager.loadKDString("请先选择“薪资核算任务”。", "CostAllotGenerateSchemePlugin_1", "swc-pcs-formplugin", new Object[0]));
            getModel().setDataChanged(true);
            return true;
        }

        //记住终止状态
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            // For each task, the pcs application cache entry isdetailtermination_ plus the task id
            // is overwritten with false before generation continues.
            AppCache.get("pcs").put("isdetailtermination_" + entry.getKey(), "false");
        }
        return false;
    }

    /**
     * 展示核算人员
     * @param taskMap 核算任务
     */
    private void transferDataView(Map<Long, DynamicObject> taskMap) {
        // Builds the return payload and a map from task id to calculated-person ids, and counts
        // those persons. In task-list mode, tasks are dropped in two passes: first those flagged
        // by validateCalPersonStatus, then those with no calculated persons. Each dropped name is
        // grouped under its failure message. In the other mode only the single task goes through
        // dealOneTask.
        boolean flag = isCostAllotTaskView();
        Map<String,Object> map = packageResult(taskMap);

        Map<Long,List<Long>> calPersonIdMap = Maps.newHashMapWithExpectedSize(taskMap.size());
        int totalCount = 0;
        String split = MultiLangHelper.getMultiLangSlightDelimiter();
        //无法生成分摊结构，因为所选任务下没有符合条件的档案。
        String noFileMsg = ResManager.loadKDString("无法生成分摊结构，因为所选任务下没有符合条件的档案。",
                "CostAllotGenerateSchemePlugin_42", "swc-pcs-formplugin", new Object[0]);
        // The copy is taken before the iterator removals below, which change the caller's taskMap
        // itself; dealTaskMessage needs the full set to count and name every task, including the
        // dropped ones.
        Map<Long, DynamicObject> taskMapCopy = Maps.newHashMap(taskMap);
        // Keyed by message text; each value collects task names, each followed by the delimiter,
        // which dealTaskMessage later trims from the end.
        Map<String, StringBuilder> tasksOfMessage = Maps.newHashMapWithExpectedSize(taskMap.size());
        if(flag){
            logger.info("getFileIdsByTask begin 1-7");
            Iterator<Map.Entry<Long, DynamicObject>> iterator = taskMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, DynamicObject> entry = iterator.next();
                CostAllotValidateResult res=new CostAllotValidateResult();
                // The task-list path passes true as the third argument, while the single-task path
                // in dealOneTask passes false.
                AllotDetailHelper.validateCalPersonStatus(entry.getKey(),res,true);
                if(res.isFlag()){
                    iterator.remove();
                    // Tasks failing with the same message share one builder; for example, tasks A
                    // and B with message M give M mapped to A, split, B, split.
                    StringBuilder builder = tasksOfMessage.computeIfAbsent(res.getMessage(), ky -> new StringBuilder());
                    builder.append(entry.getValue().getString("name")).append(split);
                }
            }

            if (!CollectionUtils.isEmpty(taskMap)) {
                // One query fetches calculated persons for all remaining tasks, using strategy 1
                // and no file filter, and the results are grouped by caltask.id.
                DynamicObject[] calPersons = AllotDetailHelper.queryCalPersonIdsByCalTaskId(taskMap.keySet(), null,"1");
                for(DynamicObject calPerson : calPersons){
                    List<Long> calPersonIds = calPersonIdMap.computeIfAbsent(calPerson.getLong("caltask.id"), ky -> Lists.newArrayListWithExpectedSize(calPersons.length));
                    calPersonIds.add(calPerson.getLong("id"));
                }
                logger.info("getFileIdsByTask end 1-8");

                iterator = taskMap.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<Long, DynamicObject> entry = iterator.next();
                    List<Long> calPersonIds = calPersonIdMap.get(entry.getKey());
                    // Tasks with no person are removed and listed under noFileMsg, and the rest
                    // add their size to totalCount; for example, tasks with 3 and 4 persons give
                    // totalCount 7.
                    if (CollectionUtils.isEmpty(calPersonIds)) {
                        iterator.remove();
                        StringBuilder builder = tasksOfMessage.computeIfAbsent(noFileMsg, ky -> new StringBuilder());
                        builder.append(entry.getValue().getString("name")).append(split);
                    }else {
                        totalCount += calPersonIds.size();
                    }
                }
            }

        }else {
            // dealOneTask shows its own error and returns an empty map when the task fails, so an
            // empty result ends here without a confirm box.
            Map<Long, Long> calPersonIdToFileIdMap = dealOneTask(taskMap, (String) map.get("generatestrategy"), map, noFileMsg);
            if (CollectionUtils.isEmpty(calPersonIdToFileIdMap)) {
                return;
            }
            totalCount = calPersonIdToFileIdMap.size();
            // The single task's entry holds all its person ids, and totalCount is the number of
            // distinct person ids left after strategy filtering.
            calPersonIdMap.put(taskMap.entrySet().iterator().next().getKey(),Lists.newArrayList(calPersonIdToFileIdMap.keySet()));
        }
        // Runs only when some task was dropped; dealTaskMessage returns false once it has shown
        // that every task failed.
        if (!tasksOfMessage.isEmpty()) {
            boolean isContinue = dealTaskMessage(taskMapCopy, calPersonIdMap, split, noFileMsg, tasksOfMessage);
            if(!isContinue){
                return;
            }
        }

        // Holds, per task id, the list of person ids, while calpersoncount holds their total.
        map.put("calPersonCountMap",calPersonIdMap);
        map.put("calpersoncount",totalCount);
        // 弹出确认框，确认后将满足要求的核算人员返回给上游
        IPageCache pageCache = getView().getPageCache();
        // Must be written before showConfirm, because confirmCallBack reads this cache key to
        // return the map to the parent.
        pageCache.put("pcs_generateschemeconfirm_calPersonInfo", SerializationUtils.toJsonString(map));
        String format = ResManager.loadKDString("当前操作将处理{0}条数据，是否确认？", "CostAllotTaskList_3", "swc-pcs-formplugin", new Object[]{totalCount});
        this.getView().showConfirm(format, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pcs_generateschemeconfirm"));
    }

    private Map<String,Object> packageResult(Map<Long, DynamicObject> taskMap) {
        Map<String,Object> map=new HashMap<>(16);
        // keySet is a live view, so removals made later in transferDataView show up when the map
        // is serialized. The map must not be empty, or next() throws.
        map.put("caltaskids", taskMap.keySet());
        map.put("caltaskid", taskMap.keySet().iterator().next());
        String strategy = this.getView().getModel().getDataEntity().getString("generatestrategy");
        map.put("generatestrategy", strategy);
        return map;
    }

    /**
     * Checks the first task's person status, then queries eligible persons; either failure shows
     * an error prefixed with the task name and returns an empty map.
     */
    private Map<Long, Long> dealOneTask(Map<Long, DynamicObject> taskMap, String strategy, Map<String, Object> map, String noFileMsg) {
        Map.Entry<Long, DynamicObject> entry = taskMap.entrySet().iterator().next();
        Long calTaskId = entry.getKey();
        String calTaskName = entry.getValue().getString("name");
        CostAllotValidateResult res = new CostAllotValidateResult();
        AllotDetailHelper.validateCalPersonStatus(calTaskId, res, false);
        if(res.isFlag()) {
            String msg = ResManager.loadKDString("核算任务 {0}：{1}",
                    "CostAllotGenerateSchemePlugin_51",
                    "swc-pcs-formplugin", calTaskName, res.getMessage());
            getView().showErrorNotification(msg);
            return Maps.newHashMapWithExpectedSize(0);
        }
        //根据核算任务，查询符合条件的核算人员id
        Map<Long, Long> calPersonIdToFileIdMap = queryCalPersonIdToFileMap(calTaskId, strategy, map);
        if (CollectionUtils.isEmpty(calPersonIdToFileIdMap)) {
            String msg = ResManager.loadKDString("核算任务 {0}：{1}",
                    "CostAllotGenerateSchemePlugin_51",
                    "swc-pcs-formplugin", calTaskName, noFileMsg);
            getView().showErrorNotification(msg);
            return Maps.newHashMapWithExpectedSize(0);
        }
        return calPersonIdToFileIdMap;
    }

    /**
     * 核算任务是集合情况下的提示文案
     * @param taskMap 传入的核算任务
     * @param calPersonIdMap 核算任务对应的核算人员id
     * @param split 分隔符
     * @param noFileMsg 无法生成分摊结构的提示
     * @param tasksOfMessage 失败原因与对应的核算任务名称
     * @return 是否继续处理
     */
    private boolean dealTaskMessage(Map<Long, DynamicObject> taskMap, Map<Long, List<Long>> calPersonIdMap, String split, String noFileMsg, Map<String, StringBuilder> tasksOfMessage) {
        logger.info("Trace By Riley: dealTaskMessage - 1");
        // An empty calPersonIdMap means every task failed. With one shared reason, the trimmed
        // name list goes into one notification. Otherwise each reason becomes a line in an
        // operation-result form whose title reports all tasks as failed. Returns false so the
        // caller stops.
        if (calPersonIdMap.isEmpty()) {
            logger.info("Trace By Riley: dealTaskMessage - 2");
            // 均无法生成
            if (tasksOfMessage.size() == 1) {
                // 无法生成的原因一致
                logger.info("Trace By Riley: dealTaskMessage - 3");
                Map.Entry<String, StringBuilder> entry = tasksOfMessage.entrySet().iterator().next();
                StringBuilder calTaskName = entry.getValue();
                // Removes the delimiter appended after the last name; the builder always ends with
                // one, because each append adds a name and then split.
                calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
                String msg = ResManager.loadKDString("核算任务 {0}：{1}",
                        "CostAllotGenerateSchemePlugin_51",
                        "swc-pcs-formplugin", calTaskName, entry.getKey());
                getView().showErrorNotification(msg);
            } else {
                logger.info("Trace By Riley: dealTaskMessage - 4");
                List<String> msgList = Lists.newArrayListWithExpectedSize(tasksOfMessage.size());
                for (Map.Entry<String, StringBuilder> entry : tasksOfMessage.entrySet()) {
                    StringBuilder calTaskName = entry.getValue();
                    calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
                    String msg = ResManager.loadKDString("核算任务 {0}：{1}",
                            "CostAllotGenerateSchemePlugin_51",
                            "swc-pcs-formplugin", calTaskName, entry.getKey());
                    msgList.add(msg);
                }
                String title = ResManager.loadKDString("本次共操作{0}条数据，其中{1}条未通过校验。",
                        "CostAllotGenerateSchemePlugin_40", "swc-pcs-formplugin",
                        taskMap.size(), taskMap.size());
                String opName = ResManager.loadKDString("生成分摊明细",
                        "CostAllotGenerateSchemePlugin_41", "swc-pcs-formplugin", new Object[0]);
                FormShowParameter parameter = SWCShowFormServiceHelper.getOperationResultParameter(opName, title, msgList);
                getView().showForm(parameter);
            }
            return false;
        }
        // Some tasks survived, so the names of tasks without an entry in calPersonIdMap are joined
        // and shown as a tip under noFileMsg. Tasks dropped by the status check also lack entries
        // and are listed here too. Processing then continues.
        logger.info("Trace By Riley: dealTaskMessage - 5");
        // 有任务能生成
        StringBuilder calTaskName = new StringBuilder();
        for (Map.Entry<Long, DynamicObject> entry : taskMap.entrySet()) {
            List<Long> calPersonIds = calPersonIdMap.get(entry.getKey());
            if (CollectionUtils.isEmpty(calPersonIds)) {
                //拼接中文的分隔符
                calTaskName.append(entry.getValue().getString("name")).append(split);
            }
        }
        if(calTaskName.length() > 0){
            logger.info("Trace By Riley: dealTaskMessage - 6");
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            String msg = ResManager.loadKDString("核算任务 {0}：{1}",
                    "CostAllotGenerateSchemePlugin_51",
                    "swc-pcs-formplugin", calTaskName, noFileMsg);
            getView().showTipNotification(msg);
        }

        return true;
    }

    /**
     * 根据核算任务，查询符合条件的核算人员id
     * @param calTaskId 核算任务id
     * @param strategy 生成策略
     * @param map 用于继续传递的参数
     * @return 核算人员Id与薪资档案Id的映射
     */
    private Map<Long, Long> queryCalPersonIdToFileMap(Long calTaskId, String strategy, Map<String, Object> map) {
        // salaryFileList stays null unless strategy is 2 and files are chosen; null means the
        // person query is not limited by file.
        List<Long> salaryFileList = null;
        DynamicObjectCollection salaryFileCollection = this.getView().getModel().getDataEntity().getDynamicObjectCollection("salaryfile");
        if(SWCStringUtils.equals("2", strategy) && !CollectionUtils.isEmpty(salaryFileCollection)){
            salaryFileList = Lists.newArrayListWithExpectedSize(salaryFileCollection.size());
            for(DynamicObject row : salaryFileCollection){
                DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
                // Only rows whose base data is the current version are kept; if none qualify, an
                // empty list is passed on rather than null.
                if(baseDataObj.getBoolean("iscurrentversion")){
                    Long baseDataId = baseDataObj.getLong("id");
                    salaryFileList.add(baseDataId);
                }
            }
            // The filtered file ids also go into the payload returned to the parent.
            map.put("salaryfile", salaryFileList);
        }

        //直接根据核算任务，查询“核算人员id”与“薪资档案id”
        DynamicObject[] calPersons = AllotDetailHelper.queryCalPersonIdsByCalTaskId(Collections.singletonList(calTaskId),salaryFileList, strategy);
        if (ArrayUtils.isEmpty(calPersons)) {
            //提示语：无法生成分摊明细，因为所选核算任务下没有已审核且分摊状态不为已生成的核算记录。
            String message = ResManager.loadKDString("无法生成分摊明细，因为所选核算任务下没有已审核且分摊状态不为已生成的核算记录。", "CostAllotGenerateSchemePlugin_36", "swc-pcs-formplugin", new Object[0]);
            getView().showErrorNotification(message);
            return Maps.newHashMapWithExpectedSize(0);
        }

        //一条数据对应一个薪资档案Id
        Map<Long, Long> calPersonIdToFileIdMap = Arrays.stream(calPersons).collect(Collectors.toMap(ele -> ele.getLong("id"), ele -> ele.getLong("salaryfile.id"), (k1,k2)->k1));

        // For strategy 3, persons whose file id is among the values getExistSalaryFileNumber
        // returns for the task are removed; for example, persons 1 to f1 and 2 to f2 with existing
        // {f2} leave only 1 to f1.
        if(SWCStringUtils.equals("3", strategy)){
            Set<Long> existedSalaryFileIdList = Sets.newHashSet(AllotDetailHelper.getExistSalaryFileNumber(calTaskId));
            calPersonIdToFileIdMap.entrySet().removeIf(entry -> existedSalaryFileIdList.contains(entry.getValue()));
        }
        return calPersonIdToFileIdMap;
    }

    /**
     * 存在分摊结构变化的核算任务时，弹出提示框
     * @param taskSetUpdateMap 分摊结构有变化的核算任务
     */
    private void showSetupIsChangedTipDialog(Map<Long, DynamicObject> taskSetUpdateMap) {
        // The setup-changed dialog receives only task names through costcaltask; its close
        // callback uses action id pcs_allotoperationresult and is handled in closedCallBack.
        List<String> calTaskList = new ArrayList<>(taskSetUpdateMap.size());
        for(Map.Entry<Long, DynamicObject> entry : taskSetUpdateMap.entrySet()){
            calTaskList.add(entry.getValue().getString("name"));
        }

        FormShowParameter parameter = new FormShowParameter();
        // 展示类型
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 不显示页面标题
        parameter.setShowTitle(false);
        parameter.setCustomParam("costcaltask", calTaskList);
        parameter.setFormId("pcs_allotoperationresult");
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_allotoperationresult"));
        getView().showForm(parameter);
    }

    /**
     * 设置薪资档案的必填与可见性
     */
    private void setSalaryFileKeyStatus() {
        String strategy = getView().getModel().getDataEntity().getString("generatestrategy");
        // Strategy 2 is the only value that shows, enables and requires salaryfile; any other
        // value, including empty, hides it.
        final Boolean flag = SWCStringUtils.equals("2", strategy);
        getView().setEnable(flag, "salaryfile");
        getView().setVisible(flag, "salaryfile");

        FieldEdit salaryFile = this.getView().getControl("salaryfile");
        salaryFile.setMustInput(flag);
    }

    /**
     * 是否从薪酬分摊任务打开此页面
     */
    private boolean isCostAllotTaskView() {
        // Task-list mode is detected only when the parent is a ListView whose bill form id is
        // pcs_allottask; any other parent, or none, yields false.
        IFormView parentView = this.getView().getParentView();
        boolean flag = false;
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            flag = SWCStringUtils.equals("pcs_allottask", billFormId);
        }
        return flag;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        // Only map return data is handled; closing the setup dialog without such data does
        // nothing.
        if(!(returnData instanceof  Map)){
            return;
        }
        if ("pcs_allotoperationresult".equals(actionId)) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            String radioGroupField=(String) map.get("radiogroupfield");
            // Choice 1 stores isChange together with the setup-changed task ids as return data,
            // where beforeClosed reads it, and closes the form.
            if(SWCStringUtils.equals("1", radioGroupField)){
                Map<String, Object> resultMap = new HashMap<>(16);
                List<?> setUpdateTaskIds = SerializationUtils.fromJsonStringToList(getPageCache().get("setUpdateTaskIds"), Long.class);
                resultMap.put("isChange", "true");
                resultMap.put("setUpdateTaskIds", setUpdateTaskIds);
                getView().setReturnData(resultMap);
                getView().close();
            }else {
                // 取缓存中校验通过的核算任务id
                List<?> taskIds =  SerializationUtils.fromJsonStringToList(getPageCache().get("successTaskIds"), Long.class);
                if(CollectionUtils.isEmpty(taskIds)){
                    return;
                }
                Long[] taskIdArr = new Long[taskIds.size()];
                // Each cached id is converted to Long so the array can be passed to the batch
                // load.
                for(int i=0;i < taskIds.size();i++){
                    taskIdArr[i] = ObjectConverter.convert(taskIds.get(i), Long.class, true);
                }
                DynamicObjectCollection calTasks = this.getModel().getDataEntity().getDynamicObjectCollection(KEY_CALTASKS);
                BasedataProp property = (BasedataProp) calTasks.getDynamicObjectType().getProperty("fbasedataid");
                // Tasks are loaded in one batch through the reference type of the caltasks
                // fbasedataid property, the same type click uses for the single-task path.
                Map<Object, DynamicObject> calTaskMap = getModel().loadReferenceDataBatch(property.getDynamicComplexPropertyType(), taskIdArr);
                Map<Long, DynamicObject> taskMap = Maps.newHashMapWithExpectedSize(calTaskMap.size());
                // If none of the ids can be loaded, nothing more happens.
                if (CollectionUtils.isEmpty(calTaskMap)) {
                    return;
                }

                for(Map.Entry<Object, DynamicObject> entry : calTaskMap.entrySet()){
                    taskMap.put(ObjectConverter.convert(entry.getKey(), Long.class, true) , entry.getValue());
                }
                // The rebuilt map is a HashMap, so task order here need not follow the selection
                // order kept by click.
                transferDataView(taskMap);
            }
        }
    }
}
