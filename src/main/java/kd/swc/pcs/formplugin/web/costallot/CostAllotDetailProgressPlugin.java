/*
 * Drives the modal progress form shown while cost allocation details are generated for one or more
 * calculation tasks. After data binding the progress bar starts, and each progress tick hands a
 * localized message and the cache key pattern "cache_costallotdetail_key_%s" to
 * CostProgressCommonHelper, which reads the progress object cached for the task. The termination,
 * record-view and result-view operations all read the "taskOfRecordId" map (cost record id to
 * calculation task id) from the form's custom parameters. The two view operations set return data
 * and close the form. beforeClosed then forwards that data to the parent and may reopen a progress
 * ball, unless termination has set the "btn_termination" flag in the page cache.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

import org.apache.commons.lang3.StringUtils;

public class CostAllotDetailProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Key of the progress bar control; the same key is also used for the bar's start/stop calls
     * and the progress display.
     */
    private  static final String COST_ALLOT_DETAIL_PROGRESS_FLEX = "costallocationprogress";


    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Clicks on these buttons are registered here, and their operations reach this plugin
        // through beforeDoOperation by operation key.
        addClickListeners("btn_min", "btn_termination", "btn_viewresult","btn_viewrecord");
        ProgressBar progressBar = this.getView().getControl(COST_ALLOT_DETAIL_PROGRESS_FLEX);
        // Without this registration onProgress would never be called, so the bar would start but
        // never update.
        progressBar.addProgressListener(this);
    }

    /**
     * 表单绑定界面参数后触发
     *
     * @param event
     */
    @Override
    public void afterBindData(EventObject event) {
        ProgressBar progressBar = getControl(COST_ALLOT_DETAIL_PROGRESS_FLEX);
        // Starting the bar is what makes the client send periodic progress events to onProgress.
        progressBar.start();
        // 显示进度信息
        CostProgressCommonHelper.setShowProgressInfo("cache_costallotdetail_key_%s", COST_ALLOT_DETAIL_PROGRESS_FLEX, getView());
    }

    /**
     * 控件事件监听
     *
     * @param progressEvent 事件
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        // 控件标识
        String progressKey = control.getKey();
        // Only the progress bar registered above is handled; events from any other control are
        // ignored.
        if (StringUtils.equals(progressKey, "costallocationprogress")) {
            String message =  ResManager.loadKDString("生成成本分摊明细", "CostAllotDetailProgressPlugin_1", "swc-pcs-formplugin", new Object[0]);
            // 设置进度条
            CostProgressCommonHelper.setCostProgressDetail("cache_costallotdetail_key_%s", message, progressEvent, getView());
        }
    }

    /**
     * 操作前插件事件
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only these three operation keys are handled; every other operation passes through
        // untouched.
        switch (operateKey) {
            // 终止
            case "donothing_giveup":
                terminationCostAllotDetail();
                break;
            //单据查看
            case "viewrecord":
                viewCostAllotDetailRecord(operateKey);
                break;
            //结果查询
            case "viewresult":
                viewCostAllotDetailResult(operateKey);
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Read before the progress check because openProgressBall needs the calculation task ids
        // when the task is still running.
        String calTaskIds = this.getView().getFormShowParameter().getCustomParam("caltaskids");
        CostAllocationProgressInfo progress = CostProgressCommonHelper.getProgress("cache_costallotdetail_key_%s", getView());
        // If nothing is cached for the task, no progress ball is opened and the parent is not
        // refreshed from here.
        if (progress != null) {
            openProgressBall(calTaskIds, progress);
        }
        // Return data exists only when a view operation set it before closing, so a plain close
        // sends nothing to the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     *
     * @param calTaskIds  计算任务id
     * @param progress    后台服务进度对象
     */
    private void openProgressBall(String calTaskIds, CostAllocationProgressInfo progress) {
        // The background task's progress page id is detached from the main view first, so the task
        // no longer points at this closing form.
        IFormView mainView = this.getView().getMainView();
        //后台任务标识
        String taskId = getView().getFormShowParameter().getCustomParam("taskId");
        if(SWCStringUtils.isNotEmpty(taskId)){
            HRBackgroundTaskHelper.getInstance().removeProgressPageId(mainView, taskId);
        }
        int status = progress.getStatus();
        // A finished task only refreshes the parent list; any other status may leave a progress
        // ball open for the running work.
        if (status == CostProgressCommonHelper.STATUS_END) {
            CostProgressCommonHelper.refreshParentView(this.getView());
        }else {
            Object schTaskIdObj = this.getView().getFormShowParameter().getCustomParam("sch_taskid");
            // No progress ball is opened when the form was opened with a "sch_taskid" parameter.
            if(SWCObjectUtils.isEmpty(schTaskIdObj)){
                String terminationFlag = this.getView().getPageCache().get("btn_termination");
                // The flag is set by terminationCostAllotDetail, so a terminated run closes
                // without reopening a progress ball.
                if(SWCStringUtils.isEmpty(terminationFlag)) {
                    CostAllotDetailHelper.openProgressBallByCalTaskId(getView(), calTaskIds);
                }
            }
        }
    }

    /**
     * 跳转到成本分摊明细结果查询列表
     * */
    private void viewCostAllotDetailResult(String operateKey) {
        // The current user needs the fixed query permission on "pcs_allottask"; without it an
        // error is shown and the form stays open.
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(
                userId, "1ANC8T4UC434", "pcs_allottask", "47150e89000000ac");
        if (!hasPerm) {
            getView().showErrorNotification(ResManager.loadKDString("没有“成本分摊明细”的“查询”权限，请联系管理员。"
                    , "CostAllotDetailProgressPlugin_7", "swc-pcs-formplugin", new Object[0]));
            return;
        }else {
            Map<?, ?> taskOfRecordId = getView().getFormShowParameter().getCustomParam("taskOfRecordId");
            // The map values are calculation task ids; each is converted to Long to build the "in"
            // filter on the "caltask" field.
            List<Long> taskIds = taskOfRecordId.values().stream().map(ele -> ObjectConverter.convert(ele, Long.class, true)).collect(Collectors.toList());
            QFilter taskFilter = new QFilter("caltask", "in", taskIds);
            SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
            // Only ids are queried; every allocation task whose calculation task is in the list is
            // included, so the result may hold more or fewer ids than there are map entries.
            DynamicObject[] allotTasks = allotTaskHelper.query("id", new QFilter[]{taskFilter});
            List<Long> costAllotDetailIds = Arrays.stream(allotTasks).map(ele -> ele.getLong("id")).collect(Collectors.toList());
            Map<Object, Object> returnData = new HashMap<>(16);
            // The parent reads these ids together with "operationkey" to decide which list to
            // open.
            returnData.put("costAllotDetailId", costAllotDetailIds);
            returnData.put("operationkey", operateKey);
            getView().setReturnData(returnData);
            getView().close();
        }
    }

    /**
     * 跳转到成本计算单据列表
     * */
    private void viewCostAllotDetailRecord(String operateKey){
        long userId = RequestContext.get().getCurrUserId();
        // This record view checks a different permission item from the result view on the same
        // form.
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(
                userId, "1ANC8T4UC434", "pcs_allottask", "220JN+6Q4R=I");
        if (!hasPerm) {
            getView().showErrorNotification(ResManager.loadKDString("没有“成本计算报告”的“查询”权限，请联系管理员。"
                    , "CostAllotDetailProgressPlugin_3", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        Map<?, ?> taskOfRecordId = getView().getFormShowParameter().getCustomParam("taskOfRecordId");
        Map<Object, Object> returnData = new HashMap<>(16);
        // An empty or missing map still closes the form, returning an empty id list instead of
        // failing.
        if(CollectionUtils.isEmpty(taskOfRecordId)){
            returnData.put("costallotdetailrecordids", Lists.newArrayList());
        }else{
            // Here the map keys, the cost record ids, are returned, unlike the result view, which
            // uses the values.
            List<Long> costAllotDetailRecordIds = taskOfRecordId.keySet().stream().map(ele -> ObjectConverter.convert(ele, Long.class, true)).collect(Collectors.toList());
            returnData.put("costallotdetailrecordids", costAllotDetailRecordIds);
        }
        returnData.put("operationkey", operateKey);
        getView().setReturnData(returnData);
        getView().close();
    }

    /**
     * 终止成本分摊明细生成
     * */
    private void terminationCostAllotDetail() {
        // Each entry maps a cost record id (key) to a calculation task id (value), and both are
        // parsed as Long. A task that is already finished is skipped, and the later entries
        // are still checked.
        Map<?, ?> taskOfRecordId = getView().getFormShowParameter().getCustomParam("taskOfRecordId");
        for (Map.Entry<?, ?> entry : taskOfRecordId.entrySet()) {
            String costAllotDetailRecordId = String.valueOf(entry.getKey());
            String calTaskId = String.valueOf(entry.getValue());
            // The key is built with Locale.ROOT, so a calculation task id of 123 gives
            // "cache_costallotdetail_key_123"; an entry with no cached progress is skipped without
            // being terminated.
            CostAllocationProgressInfo progress = SWCAppCache.get("pcs").get(String.format(Locale.ROOT, "cache_costallotdetail_key_%s", calTaskId),
                CostAllocationProgressInfo.class);
            if (progress != null) {
                int status = progress.getStatus();
                if (status == CostProgressCommonHelper.STATUS_END) {
                    continue;
                }
                int total = progress.getTotal();
                int finishCount = progress.getFinish();
                int failCount = progress.getFail();
                // All items are processed when finished plus failed equals total, for example
                // total 10, finish 7, fail 3, so there is nothing left to stop.
                if (total == finishCount + failCount) {
                    continue;
                }
                // 终止执行
                terminationGenerateCostUp(Long.valueOf(calTaskId), Long.valueOf(costAllotDetailRecordId));
                //后台任务标识
                String taskId = getView().getFormShowParameter().getCustomParam("taskId");
                if (SWCStringUtils.isNotEmpty(taskId)) {
                    // 结束任务（终止）
                    HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "ABORTED");
                }
                // This flag tells openProgressBall not to reopen a progress ball when the form
                // closes after termination.
                this.getView().getPageCache().put("btn_termination", "1");
                // 刷新列表
                CostProgressCommonHelper.refreshParentView(this.getView());
                // After termination only the close button remains, so the user cannot terminate or
                // view results a second time from this form.
                getView().setVisible(true, "btn_close");
                getView().setVisible(false, "btn_min", "btn_termination", "btn_viewresult","btn_viewrecord");
                ProgressBar progressBar = this.getControl(COST_ALLOT_DETAIL_PROGRESS_FLEX);
                // Stopping the bar ends the progress events, and the termination text and image
                // then replace the progress display.
                progressBar.stop();
                CostProgressCommonHelper.updateTerminationContent(getView());
                CostProgressCommonHelper.updateTerminationImage(getView());
            }
        }
    }

    /**
     * Rolls back one calculation task: its allocation tasks and details are deleted, the matching
     * cost record is deleted, and "isdetailtermination_<calTaskId>" is set to "true" in the "pcs"
     * application cache.
     */
    private void terminationGenerateCostUp(Long calTaskId, Long costAllotDetailRecordId) {
        List<Long> pkIds = Collections.singletonList(calTaskId);
        //删除成本分摊任务及明细
        CostAllotDetailHelper.deleteAllotTaskAndDetail(pkIds);
        //删除成本计算单据列表当前的成本计算报告
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        costRecordHelper.deleteOne(costAllotDetailRecordId);
        IAppCache appCache = AppCache.get("pcs");
        appCache.put(String.format(Locale.ROOT, "isdetailtermination_%s", calTaskId), "true");
    }

}
