/*
 * Drives a dialog where the user picks payroll calculation tasks, optionally salary files, and a
 * generation strategy, so that cost allocation structures can be generated. Pressing OK validates
 * the input and rejects tasks whose cost allocation status is "2". It then builds a map from each
 * task to its salary file ids, caches it in the page cache and asks for confirmation. On Yes the
 * cached map and strategy are returned to the parent and the dialog closes. Changing the task
 * field drops tasks that have no cost adapter, and F7 lookups on both fields are narrowed by task
 * membership and data permission rules.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

public class CostGenerateSchemePlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    private final static Log logger = LogFactory.getLog(CostGenerateSchemePlugin.class);
    private final static String BTN_OK = "btnok";
    /**
     * 核算档案
     */
    public static final String KEY_SALARYFILE = "salaryfile";
    /**
     * 核算任务
     */
    public static final String KEY_CALTASK = "caltask";


    @Override
    public void initialize() {
        getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pcs_costsetuprst");
        getView().getFormShowParameter().setCustomParam("customHRPermItemId","47150e89000000ac");
        // The show parameter is cached again after the custom params are set, so the entity number
        // and permission item travel with the form for later requests.
        getView().cacheFormShowParameter();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 非成本分摊列表打开时，隐藏核算任务并带入传入的核算任务
        String billFormId = ((ListView) getView().getParentView()).getBillFormId();
        // A parent list of any other bill form passes its task in as the calTaskId custom param;
        // that task is set as a one-element multi-select value.
        if(!"pcs_costallocation".equals(billFormId)){
            getView().setVisible(false, new String[]{KEY_CALTASK});
            getModel().setValue(KEY_CALTASK, new Object[]{getView().getFormShowParameter().getCustomParam("calTaskId")});
        }
   }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{BTN_OK});

        BasedataEdit salaryfileEdit = getView().getControl(KEY_SALARYFILE);
        // This plugin listens on both basedata fields, and beforeF7Select tells the two apart by
        // property name.
        salaryfileEdit.addBeforeF7SelectListener(this);
        BasedataEdit calTaskEdit = getView().getControl(KEY_CALTASK);
        calTaskEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        // The checks run in a fixed order: task chosen, strategy chosen, then no task still
        // computing. The first check that fails shows its message and stops, so generateCostSetUp
        // only ever sees a non-empty task set and a strategy.
        if (BTN_OK.equals(clkKey)) {
            DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
            //核算任务
            MulBasedataDynamicObjectCollection calTaskDys = (MulBasedataDynamicObjectCollection) dynamicObject.get(KEY_CALTASK);
            if(calTaskDys==null  || calTaskDys.size() == 0){
                String message = ResManager.loadKDString("请选择“薪资核算任务”。", "CostGenerateSchemePlugin_6", "swc-pcs-formplugin", new Object[] {});
                getView().showTipNotification(message);
                return ;
            }
            //生成策略
              String generateStrategy = dynamicObject.getString("generatestrategy");
              if(generateStrategy==null || generateStrategy.isEmpty()){
                  String message = ResManager.loadKDString("请选择“生成策略”。", "CostGenerateSchemePlugin_0", "swc-pcs-formplugin", new Object[] {});
                  getView().showTipNotification(message);
                  return ;
              }
            // 正在计算中的核算任务，不允许生成
            Set<Long> calTaskIds = new HashSet<>(16);
            // Every selected task is visited before the blocked set is checked, so tasks that are
            // not blocked get their flag reset even when generation is then refused.
            for (DynamicObject calTaskDy : calTaskDys) {
                long calTaskId = calTaskDy.getLong("fbasedataid_id");
                DynamicObject costAllocationObj = CostAllocationHelper.queryCostAllocationByCalTaskId(calTaskId);
                if (costAllocationObj != null && "2".equals(costAllocationObj.getString("costtaskstatus"))) {
                    calTaskIds.add(calTaskId);
                } else {
                    // 重置缓存中的终止标识; a running task keeps a termination asked for it
                    AppCache.get("pcs").put(String.format(Locale.ROOT,"istermination_%s",calTaskId),"false");
                }
            }
            // One computing task blocks the whole request. Names are joined with '、', e.g. "Task
            // A、Task B".
            if(calTaskIds.size()>0){
                Map<Long, DynamicObject> tasks = CostCommonHelper.getCalPayrollTask(calTaskIds);
                StringBuilder sb = new StringBuilder();
                for (DynamicObject calTaskDy : tasks.values()) {
                    if (sb.length() >= 1) {
                        sb.append('、');
                    }
                    sb.append(calTaskDy.getString("name"));
                }
                String message = ResManager.loadKDString("核算任务 {0}：正在计算中，无法生成分摊结构。", "CostGenerateSchemePlugin_4", "swc-pcs-formplugin", new Object[]{ sb.toString()});
                getView().showErrorNotification(message);
                return ;
            }

            generateCostSetUp();
        }
    }

    /**
     * Works out which salary files each selected task would process, reports the tasks that cannot
     * take part, and then asks for confirmation before anything is returned.
     */
    private void generateCostSetUp() {
        DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
        // 生成策略
        String generateStrategy = dynamicObject.getString("generatestrategy");
        // 核算任务
        MulBasedataDynamicObjectCollection calTaskDys = (MulBasedataDynamicObjectCollection) dynamicObject.get(KEY_CALTASK);
        // 核算档案
        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue(KEY_SALARYFILE);
        // Holds the ids of the files the user picked; it stays empty when none were picked, and is
        // passed to the per-task file lookup as a restriction.
        List<Long> mulSalaryFileList = new ArrayList<>(rows.size());
        if(!rows.isEmpty()){
            for (DynamicObject row : rows) {
                DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
                Long baseDataId = baseDataObj.getLong("id");
                mulSalaryFileList.add(baseDataId);
            }
        }
        // 封装核算任务对应档案集合
        Map<Long, List<Long>> calTaskFileRlsMap = new HashMap<>(16);
        Set<Long> noDataCalTaskIds = new HashSet<>(16);
        Set<Long> noItemCalTaskIds = new HashSet<>(16);
        // 总数量
        int salaryFileCount = 0;
        for(DynamicObject calTaskDy : calTaskDys){
            // 核算任务
            long calTaskId = calTaskDy.getLong("fbasedataid_id");
            // 参与分摊的薪酬项目
            Map<Long, DynamicObject> salaryItemIdListByCalTaskId = CostAllotHelper.getSalaryItemIdListByCalTaskId(calTaskId);
            boolean isEmpty = salaryItemIdListByCalTaskId.isEmpty();
            // A task with no salary items taking part in cost allocation is skipped before its
            // files are looked up.
            if(isEmpty){
                noItemCalTaskIds.add(calTaskId);
                continue;
            }
            List<Long> salaryFileList = CalPersonHelper.getFileIdsByTask(calTaskId, mulSalaryFileList);
            // 除已存档案外
            if("3".equals(generateStrategy)){
                List<Long> existedSalaryFileIdList = CostSetUpHelper.getExistSalaryFileNumber(calTaskId,false);
                salaryFileList.removeAll(existedSalaryFileIdList);
            }
            // A task is reported as having no data when no file remains after the optional
            // exclusion.
            if(salaryFileList.isEmpty()){
                noDataCalTaskIds.add(calTaskId);
                continue;
            }
            calTaskFileRlsMap.put(calTaskId,salaryFileList);
            salaryFileCount += salaryFileList.size();
        }
        // 核算任务没有参与分摊的薪酬项目
        if(noItemCalTaskIds.size()> 0){
            Map<Long, DynamicObject> tasks = CostCommonHelper.getCalPayrollTask(noItemCalTaskIds);
            StringBuilder sb = new StringBuilder();
            for (DynamicObject calTaskDy : tasks.values()) {
                if (sb.length() >= 1) {
                    sb.append('、');
                }
                sb.append(calTaskDy.getString("name"));
            }
            String message = ResManager.loadKDString("核算任务 {0}：无法生成分摊结构，因为计算规则中无参与成本分摊的薪酬项目。", "CostGenerateSchemePlugin_7", "swc-pcs-formplugin", new Object[]{ sb.toString()});
            getView().showErrorNotification(message);
            return;
        }
        // 所选任务下没有符合条件的档案
        if(noDataCalTaskIds.size()> 0){
            Map<Long, DynamicObject> tasks = CostCommonHelper.getCalPayrollTask(noDataCalTaskIds);
            StringBuilder sb = new StringBuilder();
            for (DynamicObject calTaskDy : tasks.values()) {
                if (sb.length() >= 1) {
                    sb.append('、');
                }
                sb.append(calTaskDy.getString("name"));
            }
            String message = ResManager.loadKDString("核算任务 {0}：无法生成分摊结构，因为所选任务下没有符合条件的档案。", "CostGenerateSchemePlugin_8", "swc-pcs-formplugin", new Object[]{ sb.toString()});
            getView().showErrorNotification(message);
        }

        // If no task kept any file, nothing is cached and no confirmation is shown.
        if(calTaskFileRlsMap.size()==0){
            return;
        }
        // 数据封装
        Map<String, Object> returnData = new HashMap<>(16);
        // The parent reads the keys "calTaskFileRlsMap" and "generatesStrategy". The data is
        // serialized into the page cache because the confirm answer arrives in a later callback,
        // not within this call.
        returnData.put("calTaskFileRlsMap",calTaskFileRlsMap);
        returnData.put("generatesStrategy",generateStrategy);
        this.getPageCache().put("generateCostSetUp", SerializationUtils.serializeToBase64(returnData));
        // 确认框提示
        String format = ResManager.loadKDString("当前操作将处理%d条数据，是否确认？","CostAllocationHelper_3","swc-pcs-business",new Object[0]);

	    // The %d in the resource text takes the file count. The callback id must match the case in
	    // confirmCallBack.
	    this.getView().showConfirm(String.format(Locale.ROOT,format, salaryFileCount), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pcs_generateschemeconfirm"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes acts. Cancel leaves the dialog open, and the cached entry is overwritten on the
        // next OK.
        if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId){
                case "pcs_generateschemeconfirm":
                    String returnDataBase64 = this.getPageCache().get("generateCostSetUp");
                    Map<String,Object> returnData = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(returnDataBase64);
                    // The return data is set before close so that beforeClosed can pass it on to
                    // the parent.
                    this.getView().setReturnData(returnData);
                    this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = getView().getReturnData();
        // Return data is null when the dialog closes without a confirmed generation, and then
        // nothing is sent to the parent.
        if (returnData != null) {
            getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if(KEY_CALTASK.equals(propName)){
            // The new multi-select collection is pruned in place through its iterator, removing
            // tasks whose cost adapter lookup returns null.
            MulBasedataDynamicObjectCollection newCalTaskDys = (MulBasedataDynamicObjectCollection) changeSet[0].getNewValue();
            if(newCalTaskDys == null){
                return ;
            }
            // 没有成本适配器的核算任务
            Set<Long> calTaskIds = new HashSet<>(16);

            Iterator<DynamicObject> it = newCalTaskDys.iterator();
            while(it.hasNext()){
                DynamicObject newCalTaskDy = it.next();
                long calTaskId = newCalTaskDy.getLong("fbasedataid_id");

                Long costAdapterId = CostCommonHelper.queryCostAdapterIdByCalTaskId(calTaskId);
                if(costAdapterId == null){
                    calTaskIds.add(calTaskId);
                    it.remove();
                }
            }

            // The pruned collection is written back only when at least one task was removed;
            // otherwise the user's selection stands.
            if(calTaskIds.size()>0){
                Map<Long, DynamicObject> tasks = CostCommonHelper.getCalPayrollTask(calTaskIds);
                StringBuilder sb = new StringBuilder();
                for (DynamicObject calTaskDy : tasks.values()) {
                    if (sb.length() >= 1) {
                        sb.append('、');
                    }
                    sb.append(calTaskDy.getString("name"));
                }
                String message = ResManager.loadKDString("核算任务 {0}：无法生成分摊明细，因为所属薪资核算组没有对应的人力成本维度方案。", "CostGenerateSchemePlugin_5", "swc-pcs-formplugin", new Object[]{ sb.toString()});
                getView().showErrorNotification(message);

                IDataModel model = getModel();
                // The write-back is wrapped in beginInit/endInit so that setting the field does
                // not raise another property change into this method.
                model.beginInit();
                getView().getModel().setValue(KEY_CALTASK,newCalTaskDys);
                getView().updateView(KEY_CALTASK);
                model.endInit();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // 当前用户
        long currUserId = RequestContext.get().getCurrUserId();
        // Each lookup adds a custom filter, and a permission rule narrows it further when the rule
        // helper returns one.
        switch (fieldKey){
            //档案过滤
            case KEY_SALARYFILE:
                MulBasedataDynamicObjectCollection calTaskDys = (MulBasedataDynamicObjectCollection) this.getView().getModel().getDataEntity().get(KEY_CALTASK);
                // Files can only be chosen within tasks, so the lookup is cancelled until a task
                // is selected.
                if(calTaskDys==null || calTaskDys.size() == 0){
                    String message = ResManager.loadKDString("请先选择“核算任务”。", "CostGenerateSchemePlugin_2", "swc-pcs-formplugin", new Object[] {});
                    getView().showErrorNotification(message);
                    event.setCancel(true);
                    return;
                }
                List<Long> salaryFileList = new ArrayList<>(10);
                // File ids from all selected tasks are merged into one list for the "id in"
                // filter.
                for (DynamicObject calTaskDy : calTaskDys) {
                    long calTaskId = calTaskDy.getLong("fbasedataid_id");
                    salaryFileList.addAll(CalPersonHelper.getFileIdsByTask(calTaskId));
                }
                // When the selected tasks hold no files, the lookup is cancelled with a tip
                // instead of opening an empty list.
                if(salaryFileList.isEmpty()){
                    String message = ResManager.loadKDString("没有可以操作的数据。", "CostGenerateSchemePlugin_1", "swc-pcs-formplugin", new Object[] {});
                    getView().showTipNotification(message);
                    event.setCancel(true);
                    return;
                }
                QFilter idFilter = new QFilter("id", "in", salaryFileList);
                // 增加 人员范围过滤
                QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434", "pcs_costsetuprst", "salaryfile", "47150e89000000ac");
                if(salaryFileFilter != null){
                    idFilter.and(salaryFileFilter);
                }
                event.addCustomQFilter(idFilter);
                break;
            //薪资核算任务过滤
            case KEY_CALTASK:
                // The task lookup starts from the helper's task filter, and the permission rule is
                // combined with it by and.
                QFilter taskFilter = CostAllocationHelper.getTaskFilter();
                // 增加 人员范围过滤
                QFilter calTaskFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434", "pcs_costallocation", "caltask", "47150e89000000ac");
                if(calTaskFilter != null){
                    taskFilter.and(calTaskFilter);
                }
                event.addCustomQFilter(taskFilter);
                break;
            default:
        }
        // The logged filters are the custom filters collected on the event, which includes the one
        // added here.
        logger.info("CostGenerateSchemePlugin beforeF7Select fieldKey :{} CustomFilters :{}" ,fieldKey , event.getCustomQFilters());
    }
}
