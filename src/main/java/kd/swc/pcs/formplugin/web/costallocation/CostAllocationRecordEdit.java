/*
 * Detail form for a cost calculation report. Before binding it fills the derived usetime field,
 * labels a report with costtaskstatus "2" as still generating, and names the tab by origin plus
 * record number. The downloadfile operation checks a view-report permission chosen by recordtype,
 * then lets only the report's creator export log rows whose processid equals this report's id.
 * That export comes back through closedCallBack under the "pcs_log_call_back" action id.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.log.HRLog;
import kd.hr.hbp.common.log.HRLogFactory;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;

/**
 * @Description  薪酬成本-成本计算报告开发类
 **/
public class CostAllocationRecordEdit extends SWCDataBaseEdit {

	/**
	 * Bound to the pcs_costlog entity; the same instance runs the export and handles its callback.
	 */
	private static final HRLog HR_LOG = HRLogFactory.getLog("pcs_costlog", CostAllocationRecordEdit.class);

	private static final Log logger = LogFactory.getLog(CostAllocationRecordEdit.class);


	@Override
    public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
		// usetime is derived from createtime and finishtime by the same helper the report list
		// uses for each row.
		String useTime = CostAllocationHelper.getUseTime(dynamicObject.getDate("createtime"), dynamicObject.getDate("finishtime"));
		dynamicObject.set("usetime", useTime);
		String costTaskStatus = dynamicObject.getString("costtaskstatus");
		if ("2".equals(costTaskStatus)) {
			Label exportFileName = this.getView().getControl("btnexportfilename");
			exportFileName.setText(ResManager.loadKDString("薪资成本分摊结构生成中", "CostAllocationRecordEdit_0", "swc-pcs-formplugin", new Object[0]));
		}
		// 更新单据页签名称
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String pageFrom = formShowParameter.getCustomParam("page_from");
		String prefix = "";
		// The report list sets "CostAllotTaskList" for recordtype "1"; any other or missing value
		// gets the allocation-structure prefix.
		if ("CostAllotTaskList".equals(pageFrom)) {
			// 成本分摊任务进入单据详情页面
			prefix = ResManager.loadKDString("成本分摊计算报告", "CostAllocationRecordList_1", "swc-pcs-formplugin", new Object[0]);
		} else {
			prefix = ResManager.loadKDString("分摊结构计算报告", "CostAllocationRecordList_2", "swc-pcs-formplugin", new Object[0]);
		}
		String suffix = this.getModel().getDataEntity().getString("recordnumber");
		// For record number 0001 the tab reads the prefix, then " - ", then 0001.
		String tabName = prefix  + " - " + suffix;	// 注意空格
		// 设置tab页名称
		UpdateTabNameHelper.updateTabNameByWholeValue(this.getView(), tabName);
		// Setting usetime above changes the model, so the flag is reset to keep the derived value
		// from counting as a user edit.
		this.getModel().setDataChanged(false);
	}


	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		switch (opKey) {
			case "downloadfile":
				DynamicObject userObj = (DynamicObject) this.getModel().getValue("creator");
				long createId = userObj.getLong("id");
				long curUserId = RequestContext.get().getCurrUserId();
				String recordType = this.getModel().getDataEntity().getString("recordtype");
				// recordtype "0" checks the view-report item on pcs_costallocation; any other
				// value checks the same item on pcs_allottask.
				if ("0".equals(recordType)) {
					// 分摊结构计算报告的查看报告权限
					if (!SWCPermissionServiceHelper.hasPerm("1ANC8T4UC434", "pcs_costallocation", "35OHNI8+F7/Z")) {
						this.getView().showErrorNotification(ResManager.loadKDString("没有“分摊结构计算任务”的“查看报告”权限，请联系管理员。", "CostAllocationRecordEdit_2", "swc-pcs-formplugin", new Object[0]));
						return;
					}
				} else {
					if (!SWCPermissionServiceHelper.hasPerm("1ANC8T4UC434", "pcs_allottask", "35OHNI8+F7/Z")) {
						this.getView().showErrorNotification(ResManager.loadKDString("没有“成本分摊任务”的“查看报告”权限，请联系管理员。", "CostAllocationRecordEdit_3", "swc-pcs-formplugin", new Object[0]));
						return;
					}
				}

				// Even with permission, only the report's creator may download; anyone else gets a
				// plain message.
				if (createId == curUserId) {
					String id = this.getModel().getDataEntity().getString("id");
					QFilter processIdFilter = new QFilter("processid", QCP.equals, id);
					String filename = this.getModel().getDataEntity().getString("filename");
					try {
						// Exports the opdate and logmessage_tag columns under the report's
						// filename; a failure is logged and shown instead of being rethrown.
						HR_LOG.export(this, "pcs_log_call_back", "opdate,logmessage_tag", new QFilter[]{processIdFilter}, filename);
					} catch (Exception ex) {
						logger.error("downloadfile error", ex);
						this.getView().showErrorNotification(ex.getMessage());
					}
				} else {
					this.getView().showMessage("No permission!");
				}
				break;
			default:

		}
	}

	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
		String actId = e.getActionId();
		switch (actId) {
			case "pcs_log_call_back":
				// Only the export action is handled here; other callbacks fall through.
				HR_LOG.exportCallBack(e, this.getView());
				break;
			default:

		}
	}
}
