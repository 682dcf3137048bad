/*
 * Drives the edit form for a cost item configuration and its quality records, which share one form
 * and a left tree of qualities keyed by parent id. Binding first sets cost item parameters through
 * CostItemQualityService, then shows either the cost item fields or the quality fields depending
 * on whether qualityname is filled. The left add button opens pcs_costitemcfgqualityadd modally;
 * its returned values are written to the page cache before the new operation is invoked. Save,
 * submit, audit and confirmchange validate the quality and copy the chosen group values into
 * groupvalue. Successful saves and deletes rebuild the tree.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostItemCfgQualityHelper;
import kd.swc.pcs.business.costcfg.service.CostItemQualityService;

/**
 * Registers itself as tree-node-click and F7 listener, so the platform calls treeNodeClick and
 * beforeF7Select on this same instance.
 */
public class CostItemCfgQualityEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, TreeNodeClickListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = this.getView().getControl("treeview");
		// The form must contain a control keyed treeview, since the result is used without a null
		// check.
		treeView.addTreeNodeClickListener(this);
		this.addClickListeners("leftadd");
		// Attaches this class to the group value base data fields; see addBeforeF7Listener for
		// which keys.
		addBeforeF7Listener();
	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 先设置成本项目参数
		CostItemQualityService service = new CostItemQualityService(this.getView());
		// Runs on every bind, before the conditional parent and left panel initialization below.
		service.setCostItemCfgInfo();
		// 资格名称不为空、上级不为0或非新增态时，初始化父节点和左侧面板
		String qualityName = this.getModel().getDataEntity().getString("qualityname");
		long parentId = this.getModel().getDataEntity().getLong("parentid");
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// Only a fresh add with no quality name and parentid 0 skips this; opening any saved
		// record, or adding a quality under a parent, runs the initialization.
		if(SWCStringUtils.isNotEmpty(qualityName) || parentId != 0 || !OperationStatus.ADDNEW.equals(status)) {
			// 初始化父节点ID
			service.initParentId();
			// 初始化左侧面板成本项目质量信息
			service.initLeftCostCfgQualityInfo();
		}
		// 如果ID不为空，则设置为编辑状态。
		long id = this.getModel().getDataEntity().getLong("id");
		// A nonzero id means the record is persisted, so the view is forced into edit status
		// whatever status it was opened with.
		if (id != 0) {
			this.getView().setStatus(OperationStatus.EDIT);
		}
		// 状态为A时显示保存按钮
		String costCfgStatus = this.getModel().getDataEntity().getString("status");
		// Only status A makes the save button visible; for other statuses its visibility is left
		// as the form defines it.
		if ("A".equals(costCfgStatus)) {
            this.getView().setVisible(Boolean.TRUE,new String[] { "bar_save" });
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 判断成本项目质量名称是否存在值 不存在则可见成本项目
		String qualityName = this.getModel().getDataEntity().getString("qualityname");
		// An empty quality name means the page shows the cost item itself rather than one of its
		// qualities.
		if (SWCStringUtils.isEmpty(qualityName)) {
			//新增态和已存在的成本项目不可见成本项目质量  历史维度不可见成本项目质量
			setCostItemEnableAndVisible();
		} else {
			//新增质量和编辑质量可见成本项目质量
			setCostItemQualityEnableAndVisible();
		}
		CostItemQualityService service = new CostItemQualityService(this.getView());
		// Applied after the field visibility in both branches.
		service.setLeftPanelVisible();
		
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("leftadd".equals(key)) {
			openCostItemCfgQualityForm();
		}
	}
	
	@Override
	public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
		// 在点击基本资料字段前要根据 资格分组维度 来进行过滤维度。所以必须先选择资格分组维度
		String qualityGroup = this.getView().getModel().getDataEntity().getString("qualitydim" + ".index");
		if (SWCStringUtils.isEmpty(qualityGroup)) {
			beforeF7SelectEvent.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“资格分组维度”。", "CostItemCfgQualityEdit_1", "swc-pcs-formplugin"));
		}
		long parentId = this.getView().getModel().getDataEntity().getLong("parentid");
		// Loads the records stored under the same parent so that cost items they already use can
		// be hidden.
		DynamicObject[] costItemCfgDys = CostItemCfgQualityHelper.selectCostItemCfgList(parentId);
		if (costItemCfgDys.length == 0) {
			return;
		}
		CostItemQualityService service = new CostItemQualityService(this.getView());
		List<Long> costItemIdList = service.getCostItemIdList(costItemCfgDys);
		if (costItemIdList.isEmpty()) {
			return;
		}
		// Example: if records under the parent already use cost items 101 and 102, the F7 list
		// shows every item except those two.
		QFilter qfilter = new QFilter("id", "not in", costItemIdList);
		beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qfilter));
	}
	
	/**
	 * Delegates the node id and the raw event to the service, which decides how the click is
	 * handled.
	 */
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = (String) evt.getNodeId();
		CostItemQualityService service = new CostItemQualityService(this.getView());
		service.clickTreeNode(nodeId, evt);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 取到当前操作的属性标识
		String key = e.getProperty().getName();
		// Only a change of the grouping dimension is handled; other property changes are ignored
		// here.
		if (StringUtils.equals("qualitydim", key)) {
			// 获取旧的资格分组维度值的id
			DynamicObject oldQualityDimDy = (DynamicObject) e.getChangeSet()[0].getOldValue();
			if (oldQualityDimDy != null) {
				long qualityId = oldQualityDimDy.getLong("id");
				int oldQualityGroup = CostItemCfgQualityHelper.getQualityGroupIndex(qualityId);
				// Clears the value field of the previous dimension, e.g. an old dimension with
				// index 3 clears basedataid3, so a stale group value cannot be saved with the new
				// dimension.
				this.getView().getModel().setValue("basedataid" + oldQualityGroup, null);
			}
			// 获取新的资格分组维度值的id
			DynamicObject newQualityDimDy = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newQualityDimDy != null) {
				long qualityId = newQualityDimDy.getLong("id");
				// 获取新的分组维度
				int newQualityDimIndex = CostItemCfgQualityHelper.getQualityGroupIndex(qualityId);
				// 设置资格分组值对应的维度是否可见
				CostItemQualityService service = new CostItemQualityService(this.getView());
				// Shows the value field that matches the new dimension index.
				service.setQualityBaseDataVisible(newQualityDimIndex);
			}
		}
	}
	

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		switch (opKey) {
		case "save":
		case "submit":
		case "audit":
		case "confirmchange":
			// Validation is skipped when an earlier handler already cancelled the operation.
			if (!args.isCancel()) {
				validateIsNeedCancel(args);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		CostItemQualityService service = new CostItemQualityService(this.getView());
		switch (operateKey) {
		case "save":
		case "submit":
		case "audit":
			boolean success = e.getOperationResult().isSuccess();
			// The tree is rebuilt only when the operation succeeded.
			if (success) {
				afterSaveOrSubmitSuccessDo();
			}
			break;
		case "donothing_delete":
			// 点击 树Root节点 操作
			service.clickTreeRoot();
			service.clearCacheAndRebuildLeftTree();
			service.focusRootTreeNode();
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
		case "clicktreenodecallback":
			// Yes loads the node stored under clickOtherTreeNode; any other answer keeps focus on
			// the current tree node.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				confirmTreeNodeCallBackForYes();
			} else {
				CostItemQualityService service = new CostItemQualityService(this.getView());
				service.focusTreeNode();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actId = closedCallBackEvent.getActionId();
		switch (actId) {
		case "qualityaddcloseback":
			qualityAddCloseBack(closedCallBackEvent);
			break;
		default:
			break;
		}
	}

	private void qualityAddCloseBack(ClosedCallBackEvent closedCallBackEvent) {
		// The return data is null when the add form closes without returning values, and then no
		// new record is started.
		Map<String,Object> returnData = (Map<String,Object>) closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		// 保存返回数据到缓存，再执行新增
		SWCPageCache swcPageCache = new SWCPageCache(this.getView());
		swcPageCache.put("costAdapter", returnData.get("costAdapter"));
		swcPageCache.put("sourceType", returnData.get("sourceType"));
		swcPageCache.put("source", returnData.get("source"));
		swcPageCache.put("qualityName", returnData.get("qualityName"));
		swcPageCache.put("qualityNumber", returnData.get("qualityNumber"));
		swcPageCache.put("qualityBsed", returnData.get("qualityBsed"));
		swcPageCache.put("qualityDimId", returnData.get("qualityDimId"));
		swcPageCache.put("qualityDimIndex", returnData.get("qualityDimIndex"));
		// Marks the current selection as an added quality that is not yet saved.
		swcPageCache.put("selectNodeId","addnotsave");
		swcPageCache.put("costStru", returnData.get("costStru"));
		swcPageCache.put("createOrg", returnData.get("createOrg"));
		// Runs after every cache write, so the values are already in the cache when the new record
		// is created.
		this.getView().invokeOperation("new");
	}
	
	private void confirmTreeNodeCallBackForYes() {
		SWCPageCache swcPageCache = new SWCPageCache(this.getView());
		// Node id placed in the cache before the confirmation box was shown.
		String nodeId = swcPageCache.get("clickOtherTreeNode", String.class);
		CostItemQualityService service = new CostItemQualityService(this.getView());
		// 重新加载数据
		service.loadById(nodeId);
		// 清空缓存并重建左侧树
		service.clearCacheAndRebuildLeftTree();
	}
	
	private void afterSaveOrSubmitSuccessDo() {
		CostItemQualityService service = new CostItemQualityService(this.getView());
		// Clears the service cache before treeNode is read below.
		service.cleanCache();
		SWCPageCache swcPageCache = new SWCPageCache(this.getView());
		String treeNodeStr = swcPageCache.get("treeNode", String.class);
		// 保存后 重建tree
		if (SWCStringUtils.isEmpty(treeNodeStr)) {
			DynamicObject costItemDy = this.getModel().getDataEntity();
			String costItemDyId = costItemDy.getString("id");
			swcPageCache.put("parentId", costItemDyId);
			swcPageCache.put("selectNodeId", costItemDyId);
			swcPageCache.put("keyRoot", costItemDyId);
			swcPageCache.put("qualityDimId", costItemDy.getLong("qualitydim.id"));
			service.clearCacheAndRebuildLeftTree();
		}
		service.setLeftPanelVisible();
	}
	
	
	private void openCostItemCfgQualityForm() {
		//打开表单逻辑
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pcs_costitemcfgqualityadd");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The callback id qualityaddcloseback is routed by closedCallBack to qualityAddCloseBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, "qualityaddcloseback"));
		this.getView().showForm(showParameter);
	}
	
	private void setCostItemEnableAndVisible() {
		long id = getModel().getDataEntity().getLong("id");
		// Quality fields are hidden for an unsaved cost item (id 0) and on history pages.
		if(id == 0 || BaseDataHisHelper.isHisPage(this.getView())) {
			getView().setVisible(Boolean.FALSE, new String[] { "costitemcfgquality", "qualityname", "qualitynumber" });
		}else {
     		//非历史时 已存在成本项目数据  则显示成本项目
     		setExistDbCostItemVisible();						
		}
	}


	/**
	 * Shows the saved cost item: quality fields and the delete-self button are hidden, name and
	 * number are shown, and the tree focuses its node.
	 */
	private void setExistDbCostItemVisible() {
		//质量隐藏
		getView().setVisible(Boolean.FALSE,new String[]{"costitemcfgquality","bar_deleteself","qualityname","qualitynumber"});
		getView().setVisible(Boolean.TRUE,new String[] {"name","number"});
		//定位树节点
		CostItemQualityService service = new CostItemQualityService(getView());
	    service.focusTreeNode();
		
	}


	private void setCostItemQualityEnableAndVisible() {
		// 质量存在数据
		// 再设置成本项目质量参数
		CostItemQualityService service = new CostItemQualityService(this.getView());
		// The returned dimension index drives both which value field is visible and the enablement
		// of the group fields.
		int qualityDimIndex = service.fillCostCfgQualityInfo();
		// 设置资格分组值对应的维度是否可见
		service.setQualityBaseDataVisible(qualityDimIndex);
		service.focusTreeNode();
		service.setQualityGroupEnable(qualityDimIndex);
		long id = getView().getModel().getDataEntity().getLong("id");
		// The delete-self button is shown only for a quality that has not been saved yet (id 0).
		if(id == 0) {
			getView().setVisible(Boolean.TRUE, new String[]{"bar_deleteself"});
		}else {
			getView().setVisible(Boolean.FALSE,new String[]{"bar_deleteself"});
		}
		getView().setVisible(Boolean.TRUE,new String[]{"costitemcfgquality","qualityname","qualitynumber","name","number"});
	}
	

	/**
	 * 校验资格设置，通过后将分组条件填充至分组值
	 */
	private void validateIsNeedCancel(BeforeDoOperationEventArgs args) {
		DynamicObject costItemCfgQualityDy = this.getView().getModel().getDataEntity();
		String qualityName = costItemCfgQualityDy.getString("qualityname");
		if (SWCStringUtils.isEmpty(qualityName)) {
			return;
		}
		// 资格分组维度值不能为空
		long qualityDimId = costItemCfgQualityDy.getLong("qualitydim" + ".id");
		if (qualityDimId == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请设置“成本资格”。","CostItemCfgQualityEdit_8","swc-pcs-formplugin"));
			args.setCancel(true);
			return;
		}
		// 分组条件不能为空
		if (validatorGroupValueIsEmpty(args, costItemCfgQualityDy)) {
			return;
		}
		// 获取资格分组维度序号
		int qualityDimIndex = costItemCfgQualityDy.getInt("qualitydim" + ".index");
		if (qualityDimIndex == 0) {
			return;
		}
		// 校验资格分组维度是否一致
		if (validatorDimAndCityValue(args)) {
			return;
		}
		// 将分组条件填充至分组值中。
		fillGroupValue(qualityDimIndex);

	}
	
	/**
	 * Cancels only when more than one record exists under the parent and none of them uses the
	 * current dimension. Example: existing dimensions 7 and 7 with current 9 cancels; a single
	 * existing 7 with current 9 passes.
	 */
	private boolean validatorDimAndCityValue(BeforeDoOperationEventArgs args) {
		long parentId = this.getView().getModel().getDataEntity().getLong("parentid");
		if (parentId == 0) {
			return true;
		}
		DynamicObject[] costItemCfgDys = CostItemCfgQualityHelper.selectCostItemCfgList(parentId);
		List<Long> qualityDimIdList = new ArrayList<>(16);
		for (DynamicObject costItemQualityDy : costItemCfgDys) {
			long queryQualityDimId = costItemQualityDy.getLong("qualitydim.id");
			qualityDimIdList.add(queryQualityDimId);
		}
		long viewQualityDimId = this.getView().getModel().getDataEntity().getLong("qualitydim.id");
		// 已有的分组维度中不包含当前维度时提示错误信息
		if (qualityDimIdList.size() > 1 && !qualityDimIdList.contains(viewQualityDimId)) {
			this.getView().showTipNotification(ResManager.loadKDString("资格分组维度不一致。","CostItemCfgQualityEdit_6","swc-pcs-formplugin"));
			args.setCancel(true);
			return true;
		}
		return false;
	}


	private boolean validatorGroupValueIsEmpty(BeforeDoOperationEventArgs args, DynamicObject costItemCfgQualityDy) {
		int qualityDimIndex = costItemCfgQualityDy.getInt("qualitydim" + ".index");
		if (qualityDimIndex == 0) {
			return true;
		}
		// Example: dimension index 4 reads field basedataid4.
		String key = "basedataid" + qualityDimIndex;
		// 分组条件如果为空，会报异常。因为没有获取到。所以判断一下使用
		Object obj = costItemCfgQualityDy.get(key);
		// A single base data value is null-checked, while a multi-select value must have at least
		// one row; a null value matches neither branch and passes.
		if (obj instanceof DynamicObject) {
			DynamicObject baseDataDy = costItemCfgQualityDy.getDynamicObject(key);
			if (baseDataDy == null) {
				this.getView().showTipNotification(ResManager.loadKDString("“分组条件”不能为空。","CostItemCfgQualityEdit_5","swc-pcs-formplugin"));
				args.setCancel(true);
				return true;
			}
		} else if (obj instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = costItemCfgQualityDy.getDynamicObjectCollection(key);
			if (rows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("“分组条件”不能为空。","CostItemCfgQualityEdit_5","swc-pcs-formplugin"));
				args.setCancel(true);
				return true;
			}
		}
		return false;
	}


	private void fillGroupValue(int qualityDimIndex) {
		DynamicObject dynamicObject = this.getModel().getDataEntity();
		String key = "basedataid" + qualityDimIndex;
		// Index 6 is stored as a boolean, so groupvalue becomes the text true or false.
		if (6 == qualityDimIndex) {
			this.getModel().getDataEntity().set("groupvalue", String.valueOf(dynamicObject.getBoolean(key)));
		} else {
			String baseData = "basedataid" + qualityDimIndex;
			// Other indexes are multi-select rows whose fbasedataid ids are joined by commas, e.g.
			// ids 11 and 12 give 11,12; no rows give an empty string.
			DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(baseData);
			List<Long> idList = new ArrayList<>(rows.size());
			String collect = "";
			for (int i = 0; i < rows.size(); i++) {
				// 获取基础资料多选中的值
				DynamicObject baseDataObj = rows.get(i).getDynamicObject("fbasedataid");
				Long baseDataId = baseDataObj.getLong("id");
				idList.add(baseDataId);
				// 再将该id转换称字符串
				collect = idList.stream().map(String::valueOf).collect(Collectors.joining(","));
			}
			this.getModel().getDataEntity().set("groupvalue", collect);
		}
	}
	
	/**
	 * 给基础资料F7添加监听事件
	 */
	private void addBeforeF7Listener() {
		// Covers basedataid1 to basedataid11 except 6, which fillGroupValue reads as a boolean, so
		// ten fields get the listener.
		for (int i = 1; i <= 11; i++) {
			if (i != 6) {
				String baseDataKey = "basedataid" + String.valueOf(i);
				BasedataEdit baseEdit = this.getView().getControl(baseDataKey);
				baseEdit.addBeforeF7SelectListener(this);
			}
		}
	}
	
}
