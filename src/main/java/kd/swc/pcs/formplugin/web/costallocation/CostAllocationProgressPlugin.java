/*
 * Drives the progress page shown while cost allocation structures are being generated. After
 * binding, the progress bar is started, and each bar event reads the cached progress through
 * CostProgressCommonHelper. Operations from the buttons go through beforeDoOperation, which either
 * terminates the run or closes the page with return data asking the parent to show the result or
 * the record. Termination deletes generated allocation, setup-result and record rows, flags each
 * calc task in the "pcs" app cache, and stores a "btn_termination" page-cache flag. beforeClosed
 * reads that flag so that a closed, unfinished, non-scheduled run reopens its progress ball only
 * when the user did not terminate it.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 薪酬成本-成本分摊结构-进度页面  根据cache中显示的百分比信息，显示到进度条，刷新到界面，并实时更新缓存中百分比信息。
 **/
public class CostAllocationProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

	/**
	 * Key of the progress bar control, also handed to the helper as the control to update.
	 */
	private static final String COST_ALLOCATION_PROGRESS_FLEX = "costallocationprogress";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The bar's events reach onProgress only after this class is added as its progress
		// listener.
		this.addClickListeners("btn_min", "btn_termination", "btn_viewresult", "btn_viewrecord");
		ProgressBar progressBar = this.getView().getControl(COST_ALLOCATION_PROGRESS_FLEX);
		progressBar.addProgressListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		ProgressBar progressBar = this.getControl(COST_ALLOCATION_PROGRESS_FLEX);
		// 启动动态进度条
		progressBar.start();
		// This cache key pattern is also used by onProgress, beforeClosed and
		// terminationCostAllocation, so all four read the same cached progress entry.
		CostProgressCommonHelper.setShowProgressInfo("cache_costallocation_key_%s", COST_ALLOCATION_PROGRESS_FLEX, this.getView());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Any operation key not listed falls to the empty default and runs normally.
		switch (operateKey) {
			case "donothing_giveup":
				// 终止按钮，首先删除已生成的数据，然后结束进度条
				terminationCostAllocation();
				break;
			case "viewrecord":
				// The view operations pass their own key along so the parent can tell which view
				// was requested.
				viewCostAllocationRecord(operateKey);
				break;
			case "viewresult":
				viewCostAllocationResult(operateKey);
				break;
			default:

		}
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		Control control = (Control) progressEvent.getSource();
		String progressKey = control.getKey();
		// Only the allocation bar is handled; events from any other progress control are ignored.
		if (StringUtils.equals(progressKey, COST_ALLOCATION_PROGRESS_FLEX)) {
			// The localized label is loaded on every event and handed to the helper with the
			// event.
			String message = ResManager.loadKDString("生成成本分摊结构", "CostAllocationProgressPlugin_1", "swc-pcs-formplugin", new Object[0]);
			CostProgressCommonHelper.setCostProgressDetail("cache_costallocation_key_%s", message, progressEvent, this.getView());
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// calTaskIds stays the raw JSON string from the show parameters and is passed as-is when
		// the progress ball is reopened.
		String calTaskIds = this.getView().getFormShowParameter().getCustomParam("caltaskids");
		CostAllocationProgressInfo progress = CostProgressCommonHelper.getProgress("cache_costallocation_key_%s", this.getView());
		// With no cached progress there is nothing to refresh or reopen, but return data is still
		// forwarded below.
		if (progress != null) {
			openProgressBall(calTaskIds, progress);
		}
		// Within this class, return data is set only by the view-result and view-record handlers
		// just before close(), so it reaches the parent here.
		Object returnData = this.getView().getReturnData();
		if (returnData != null) {
			this.getView().returnDataToParent(returnData);
		}
	}

	/**
	 * After close, a finished run (STATUS_END) refreshes the parent; an unfinished one reopens a
	 * progress ball unless a sch_taskid parameter is present or the user terminated it on this
	 * page.
	 */
	private void openProgressBall(String calTaskIds, CostAllocationProgressInfo progress) {
		IFormView mainView = this.getView().getMainView();
		String taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
		// When the page was opened for a background task, its page id is removed from that task on
		// the main view before deciding what to show.
		if (SWCStringUtils.isNotEmpty(taskId)) {
			HRBackgroundTaskHelper.getInstance().removeProgressPageId(mainView, taskId);
		}
		int status = progress.getStatus();
		if (status == CostProgressCommonHelper.STATUS_END) {
			CostProgressCommonHelper.refreshParentView(this.getView());
		} else {
			Object schTaskIdObj = this.getView().getFormShowParameter().getCustomParam("sch_taskid");
			if (SWCObjectUtils.isEmpty(schTaskIdObj)) {
				// 非定时任务执行，关闭打开单据页面时，会重新打开进度条;
				// 点击终止按钮触发打开单据页面，不需要重新打开进度条
				String terminationFlag = this.getView().getPageCache().get("btn_termination");
				// An empty flag means termination never ran here, because
				// terminationCostAllocation stores "1" under this key.
				if (SWCStringUtils.isEmpty(terminationFlag)) {
					CostAllocationHelper.openProgressBallByCalTaskId(this.getView(), calTaskIds);
				}
			}
		}
	}

	/**
	 * Does nothing if there is no cached progress or its status is already STATUS_END. The order
	 * matters: generated data is deleted first, then the background task is confirmed ABORTED,
	 * then the flag is cached so beforeClosed won't reopen the ball, then the parent is refreshed
	 * and the page switches to its terminated look.
	 */
	private void terminationCostAllocation() {
		CostAllocationProgressInfo progress = CostProgressCommonHelper.getProgress("cache_costallocation_key_%s", this.getView());
		if (progress != null) {
			int status = progress.getStatus();
			if (status == CostProgressCommonHelper.STATUS_END) {
				// 已经完成计算，无需终止计算过程
				return;
			}
			// 检验是否已经生成了分摊结构，如果已经生成，那么需要删除掉已经生成的结构
			terminationGenerateCostUp();
			String taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
			if (SWCStringUtils.isNotEmpty(taskId)) {
				HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "ABORTED");
			}
			// This must be set before the page closes, because openProgressBall checks this key to
			// skip reopening.
			this.getView().getPageCache().put("btn_termination", "1");
			CostProgressCommonHelper.refreshParentView(this.getView());
			// Only the close button stays visible, so minimise, terminate and both view operations
			// can no longer be started on the aborted run.
			this.getView().setVisible(Boolean.TRUE, "btn_close");
			this.getView().setVisible(Boolean.FALSE, "btn_min", "btn_termination", "btn_viewresult", "btn_viewrecord");
			ProgressBar progressBar = this.getControl(COST_ALLOCATION_PROGRESS_FLEX);
			// Stopping the bar ends the events that drive onProgress.
			progressBar.stop();
			CostProgressCommonHelper.updateTerminationContent(this.getView());
			CostProgressCommonHelper.updateTerminationImage(this.getView());
		}
	}

	/**
	 * Permission is checked for the current user on pcs_costallocation. If it is refused, an error
	 * is shown and the page stays open. Otherwise the map is set as return data and close()
	 * triggers beforeClosed, which forwards it to the parent.
	 */
	private void viewCostAllocationResult(String operateKey) {
		long userId = RequestContext.get().getCurrUserId();
		boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_costallocation", "47150e89000000ac");
		if (!hasPerm) {
			this.getView().showErrorNotification(ResManager.loadKDString("没有“成本分摊结构”的“查询”权限，请联系管理员。", "CostAllocationProgressPlugin_8", "swc-pcs-formplugin", new Object[0]));
			return;
		}
		// Holds only two entries, "costallocationid" and "operationkey".
		Map<Object, Object> returnData = new HashMap(16);
		String costAllocationId = this.getView().getFormShowParameter().getCustomParam("costallocationid");
		returnData.put("costallocationid", costAllocationId);
		returnData.put("operationkey", operateKey);
		this.getView().setReturnData(returnData);
		this.getView().close();
	}

	/**
	 * Same flow as viewCostAllocationResult, but it uses a different permission item on the same
	 * entity and returns the record ids instead.
	 */
	private void viewCostAllocationRecord(String operateKey) {
		long userId = RequestContext.get().getCurrUserId();
		boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_costallocation", "220JN+6Q4R=I");
		if (!hasPerm) {
			this.getView().showErrorNotification(ResManager.loadKDString("没有“成本计算报告”的“查询”权限，请联系管理员。", "CostAllocationProgressPlugin_6", "swc-pcs-formplugin", new Object[0]));
			return;
		}
		Map<Object, Object> returnData = new HashMap(16);
		// Passed on as the unparsed JSON string from the show parameters.
		String costAllocationRecordDyIds = this.getView().getFormShowParameter().getCustomParam("costallocationrecordids");
		returnData.put("costallocationrecordids", costAllocationRecordDyIds);
		returnData.put("operationkey", operateKey);
		this.getView().setReturnData(returnData);
		this.getView().close();
	}

	/**
	 * Parses three JSON id arrays from the show parameters and keeps only allocations among
	 * costallocationids whose costtaskstatus is "2". If none match, nothing is deleted and no calc
	 * task is flagged.
	 */
	private void terminationGenerateCostUp() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String calTaskIdStr = this.getView().getFormShowParameter().getCustomParam("caltaskids");
		String costAllocationIdStr = formShowParameter.getCustomParam("costallocationids");
		String costAllocationRecordDyIdStr = formShowParameter.getCustomParam("costallocationrecordids");
		Set<Long> caltaskids = JSON.parseObject(calTaskIdStr, Set.class);
		Set<Long> costallocationids = JSON.parseObject(costAllocationIdStr, Set.class);
		Set<Long> costallocationrecordids = JSON.parseObject(costAllocationRecordDyIdStr, Set.class);
		// 删除所有的成本分摊结构
		QFilter costtaskstatusFilter = new QFilter("costtaskstatus", QCP.equals, "2");
		QFilter costAllocationIdFilter = new QFilter("id", QCP.in, costallocationids);
		SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
		DynamicObject[] costAllocationArr = costAllocationHelper.query("caltask.id", new QFilter[]{costtaskstatusFilter, costAllocationIdFilter});
		if (costAllocationArr != null && costAllocationArr.length != 0) {
			List<Long> waitDelAlloIds = Arrays.stream(costAllocationArr).map(dy ->
					dy.getLong("id")
			).collect(Collectors.toList());
			// 删除生成的分摊结构
			costAllocationHelper.delete(waitDelAlloIds.toArray());
			// Calc task ids come from the same matched allocations, so setup results and records
			// are limited to tasks whose allocation was just deleted.
			List<Long> waitDelCaltaskids = Arrays.stream(costAllocationArr).map(dy ->
					dy.getLong("caltask.id")
			).collect(Collectors.toList());
			// 删除生成的成本素材信息
			QFilter taskFilter = new QFilter("caltask", QCP.in, waitDelCaltaskids);
			SWCDataServiceHelper setUpRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
			setUpRstHelper.deleteByFilter(new QFilter[]{taskFilter});
			// 删除已经生成的成本计算报告
			QFilter recordIdFilter = new QFilter("id", QCP.in, costallocationrecordids);
			SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
			// Both filters apply, so a record is deleted only if its id is in
			// costallocationrecordids and its caltask is one of those tasks.
			costRecordHelper.deleteByFilter(new QFilter[]{taskFilter, recordIdFilter});
			// 将缓存中的终止标识设置为true
			IAppCache appCache = AppCache.get("pcs");
			// Every id from the caltaskids parameter is flagged, not only those whose allocations
			// were deleted. For id 1001 the key is "istermination_1001"; Locale.ROOT keeps the
			// formatting independent of the user's locale.
			for (Long calTaskId : caltaskids) {
				appCache.put(String.format(Locale.ROOT, "istermination_%s", calTaskId), "true");
			}
		}
	}
}
