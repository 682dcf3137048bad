/*
 * Edit-form logic for a record that maps a salary item under a payroll group (source), within a
 * pay calculation org (payrollcal) and an HR org, to a cost item. The plugin registers itself as
 * the F7 listener on five lookup fields, and beforeF7Select narrows each list using fields already
 * filled, cancelling with a tip when a prerequisite is empty, so users must pick payrollcal, then
 * source, then salaryitem, then costitem. propertyChanged clears the dependent fields when an
 * upstream field changes. confirmCallBack later writes the value kept in the page cache back to
 * the field named by the callback id.
 */
package kd.swc.pcs.formplugin.web.costmap;

import java.util.Date;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * 薪资核算组关联映射编辑页面
 */
public class CostPayRollGroupMapEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(CostPayRollGroupMapEdit.class);

	/**
	 * One service instance is shared by every handler here for mapping-object lookup,
	 * dependent-field clearing, existing-item queries and parent refresh.
	 */
	private CostItemMapService costItemMapService = new CostItemMapService();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The same plugin instance serves all five fields; beforeF7Select tells them apart by
		// property name.
		BasedataEdit hrOrgEdit = this.getView().getControl("hrorg");
		hrOrgEdit.addBeforeF7SelectListener(this);
		//关联组织
		BasedataEdit payRollCalEdit = this.getView().getControl("payrollcal");
		payRollCalEdit.addBeforeF7SelectListener(this);
		//薪资核算组
		BasedataEdit sourceEdit = this.getView().getControl("source");
		sourceEdit.addBeforeF7SelectListener(this);
		//薪酬项目
		BasedataEdit salaryItemEdit = this.getView().getControl("salaryitem");
		salaryItemEdit.addBeforeF7SelectListener(this);
		//成本经济项目
		BasedataEdit costItemEdit = this.getView().getControl("costitem");
		costItemEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// New records are stamped with the mapping-object id for hsas_payrollgrp. The list plugin
		// filters on this same id, so a new record shows in that list.
		long costMapObjId = this.costItemMapService.getCostMapObjId(
				"hsas_payrollgrp");
		getView().getModel().setValue("mapobj", costMapObjId);
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String salaryItemName = this.getView().getModel().getDataEntity().getString("salaryitem.name");
		// The tab title gets the chosen salary item's name as its suffix.
		UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), salaryItemName);
	}
	
	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);	
		boolean isHisVersionFlag = BaseDataHisHelper.isHisPage(this.getView());
		// On a history-version page the key fields are locked and the revise button is hidden, so
		// old versions cannot be edited through this form.
		if (isHisVersionFlag) {
			this.getView().setEnable(Boolean.FALSE, "salaryitem", 
					"hrorg",	"payrollcal", "source");
			this.getView().setVisible(Boolean.FALSE, "bar_revise");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Each downstream F7 filter reads the upstream values, so the cascade keeps a downstream
		// choice from outliving the value it was filtered by. Only salaryitem clears costitem
		// directly instead of going through the service.
		switch (key){
			case "payrollcal" :
				//改变关联组织时，清空薪资核算组、薪酬项目、成本经济项目
				this.costItemMapService.orgChange(e, "source", this.getView());
				this.costItemMapService.orgChange(e, "salaryitem", this.getView());
				this.costItemMapService.orgChange(e, "costitem", this.getView());
				break;
			case "source":
				//改变薪资核算组时，清空薪酬项目、成本经济项目
				this.costItemMapService.orgChange(e, "salaryitem", this.getView());
				this.costItemMapService.orgChange(e, "costitem", this.getView());
				break;
			case "hrorg":
				//改变人力业务单元时，清空成本经济项目
				this.costItemMapService.orgChange(e, "costitem", this.getView());
				break;
			case "salaryitem":
				//改变薪酬项目时，清空成本经济项目
				getView().getModel().setValue("costitem", null);
				break;
			default:
				break;
		}
	}

	/**
	 * 根据业务过滤项目
	 * 过滤掉已经关联过的数据
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String baseDataName = beforeF7SelectEvent.getProperty().getName();
		switch (baseDataName){
			case "salaryitem":
				//薪酬项目
				addSalaryItemF7Filter(beforeF7SelectEvent);
				break;
			case "source":
				//薪资核算组
				ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// Besides the org filter, addSourceFilter sets a close callback keyed "source",
				// which routes the picker's close to closedCallBack.
				this.addSourceFilter(beforeF7SelectEvent, baseDataName, param);
				break;
			case "payrollcal":
				// Limits the list to pay calculation orgs the user holds through the given
				// permission item. When the helper returns null, no filter is added and the list
				// is unrestricted.
				Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434",
						"pcs_costpayrollgroupmap", "47150e89000000ac");
				if (payRollCalSet != null) {
					QFilter payRollCalFilter = new QFilter("id", "in", payRollCalSet);
					beforeF7SelectEvent.addCustomQFilter(payRollCalFilter);
				}
				break;
			case "hrorg":
				ListShowParameter params = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// No filter is added for hrorg; only a close callback keyed "hrorg" is set, so
				// closing the picker reaches closedCallBack.
				params.setCloseCallBack(new CloseCallBack(this, baseDataName));
				break;
			case "costitem":
				//成本经济项目
				addCostItemF7Filter(beforeF7SelectEvent);
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Date firstbsed = getView().getModel().getDataEntity().getDate("source.firstbsed");
		Date bsed = getView().getModel().getDataEntity().getDate("bsed");
		// Runs for every operation, not just save. A bsed that falls on a day before the group's
		// first effective date cancels it with a tip. The check is skipped when either date is
		// empty.
		if (firstbsed != null && bsed != null  && SWCDateTimeUtils.dayBefore(bsed, firstbsed) ) {
			this.getView().showTipNotification(
					ResManager.loadKDString("生效日期应晚于或等于薪资核算组的最早生效日期。", "CostPayRollGroupMapEdit_13", "swc-pcs-formplugin", new Object[0]));
			args.setCancel(true);
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The service refreshes the parent view from the operation result.
		costItemMapService.updateParentView(args,this.getView());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String billName = getModel().getDataEntityType().getName();
		// The service is only called when the form's entity is pcs_costpayrollgroupmap. This class
		// name is passed along with the view.
		if ("pcs_costpayrollgroupmap".equals(billName)) {
			this.costItemMapService.costMapCloseCallBack(closedCallBackEvent, this.getView(),
					CostPayRollGroupMapEdit.class.getName());
		}
	}

	/**
	 * 点击“是”后，清空关联的字段数据
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only a Yes answer acts. Dependent fields are cleared first, then the cached newValue is
		// written to the field named by the callback id. For example, a Yes on "source" clears
		// salaryitem and then sets source to the cached id. A missing cache entry sets that field
		// to null.
		if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
			String callBackId = messageBoxClosedEvent.getCallBackId();
			if ("payrollcal".equals(callBackId)){
				this.getView().getModel().setValue("source",null);
				this.getView().getModel().setValue("salaryitem",null);
			}
			else if ("hrorg".equals(callBackId)){
				this.getView().getModel().setValue("costitem",null);
			}
			else if ("source".equals(callBackId)){
				this.getView().getModel().setValue("salaryitem",null);
			}
			SWCPageCache swcPageCache = new SWCPageCache(getView());
			Long newValue = swcPageCache.get("newValue", Long.class);
			getView().getModel().setValue(callBackId,newValue);
		}
	}

	/**
	 * 薪酬项目增加过滤
	 * 1. 国家为薪资核算组的国家，或区域类型为全局
	 * 2. 数据类型为 1020
	 * 3. 过滤掉已经被使用的项目
	 */
	private void addSalaryItemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
		// An id of 0 means the field is empty. The pay calculation org is checked before the
		// payroll group, so the user is told about the first missing field.
		long payRollCalOrgId = this.getView().getModel().getDataEntity().getLong("payrollcal.id");
		if (payRollCalOrgId == 0L) {
			String errorMsg = ResManager.loadKDString("请先选择“算发薪管理组织”。", "CostPayRollGroupMapEdit_2", "swc-pcs-formplugin",
					new Object[0]);
			this.getView().showTipNotification(errorMsg);
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		long payrollGroupId = this.getView().getModel().getDataEntity().getLong("source.id");
		if (payrollGroupId == 0L) {
			String errorMsg = ResManager.loadKDString("请先选择“薪资核算组”。", "CostPayRollGroupMapEdit_14", "swc-pcs-formplugin",
					new Object[0]);
			this.getView().showTipNotification(errorMsg);
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		// The record's id, or boid when id is 0, goes to the service with the HR org, pay
		// calculation org and group ids to find salary items already mapped.
		long id = this.getView().getModel().getDataEntity().getLong("id");
		if (id == 0L) {
			id = this.getView().getModel().getDataEntity().getLong("boid");
		}
		long hrOrgId = this.getView().getModel().getDataEntity().getLong("hrorg.id");
		//已经设置过salaryItemId
		Set<Long> calExistSalaryItemIdList = this.costItemMapService.getGroupDBExistSalaryItemIdList(hrOrgId,
				payRollCalOrgId, payrollGroupId, id, "hsas_payrollgrp");

		//数据类型 && 薪资核算组的国家 && 过滤掉已经被使用的项目
		QFilter qFilter = new QFilter("datatype",
				"=", 1020L);
		long countryId = this.getView().getModel().getDataEntity().getLong("source.country.id");
		qFilter.and(new QFilter("country.id", "=", countryId));
		if(!calExistSalaryItemIdList.isEmpty()) {
			qFilter.and(new QFilter("id", "not in", calExistSalaryItemIdList));
		}

		QFilter areaTypeFilter = new QFilter("areatype", "=",
				"1");
		//全局标识
		areaTypeFilter.and(new QFilter("id", "not in", calExistSalaryItemIdList));
		areaTypeFilter.and(new QFilter("datatype", "=", 1020L));
		qFilter.or(areaTypeFilter);
		logger.info("CostPayRollGroupMapEdit addSalaryItemF7Filter : {}", qFilter );
		beforeF7SelectEvent.addCustomQFilter(qFilter);
	}

	//薪资核算组过滤
	private void addSourceFilter(BeforeF7SelectEvent beforeF7SelectEvent, String baseDataName, ListShowParameter param) {
		// The org filter goes into the list's filter parameters rather than the event's custom
		// filters. The tip cancels the picker before any filter is built.
		long payRollCalId = getModel().getDataEntity().getLong("payrollcal.id");
		if (payRollCalId == 0L) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先填写“算发薪管理组织”。", "CostPayRollGroupMapEdit_10", "swc-pcs-formplugin", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		//按算发薪管理组织过滤
		QFilter bizOrgFilter = new QFilter("org.id", "=", payRollCalId);
		logger.info("CostPayRollGroupMapEdit addSourceFilter : {}", bizOrgFilter);
		param.getListFilterParameter().getQFilters().add(bizOrgFilter);
		param.setCloseCallBack(new CloseCallBack(this, baseDataName));
	}

	/**
	 * 成本经济项目 filter
	 * 按薪酬项目的区域类型过滤：全局项目只取全局的，否则取同一国家的
	 */
	private void addCostItemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
		long payrollGroupId = this.getView().getModel().getDataEntity().getLong("source.id");
		if (payrollGroupId == 0L) {
			String errorMsg = ResManager.loadKDString("请先选择“薪资核算组”。", "CostPayRollGroupMapEdit_14", "swc-pcs-formplugin",
					new Object[0]);
			this.getView().showTipNotification(errorMsg);
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		long salaryItemId = this.getView().getModel().getDataEntity().getLong("salaryitem.id");
		if (salaryItemId == 0L) {
			String errorMsg = ResManager.loadKDString("请先选择“薪酬项目”。", "CostPayRollGroupMapEdit_15", "swc-pcs-formplugin",
					new Object[0]);
			this.getView().showTipNotification(errorMsg);
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		// Salary item areatype "1" limits cost items to areatype "1". Areatype "2" limits them to
		// the salary item's country. Any other value, including empty, adds no filter.
		String areaType = this.getView().getModel().getDataEntity().getString("salaryitem.areatype");
		if ("1".equals(areaType)) {
			QFilter areaTypeQFilter = new QFilter("areatype", "=", "1");
			beforeF7SelectEvent.addCustomQFilter(areaTypeQFilter);
		} else if ("2".equals(areaType)) {
			long countryId = this.getView().getModel().getDataEntity().getLong("salaryitem.country.id");
			QFilter qFilter = new QFilter("country", "=", countryId);
			beforeF7SelectEvent.addCustomQFilter(qFilter);
		}
	}
}
