/*
 * List of cost calculation reports. It sorts by newest finish, can preset the record-number quick
 * filter from a "recordids" JSON parameter, and swaps in a data provider that adds a computed
 * usetime column to each page of rows. Clicking a record number outside lookup mode reloads that
 * record, chooses caption and page_from by recordtype, and opens it read-only in a new main tab;
 * CostAllocationRecordEdit then uses page_from to name the tab.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;

/**
 * @Description 成本计算报告
 */
public class CostAllocationRecordList extends SWCDataBaseList {

	@Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 设置默认排序字段
        e.setOrderBy("finishtime desc,createtime desc,recordnumber asc");
    }
	
	@Override
    public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
		// Without quick-filter columns there is nothing to preset.
		if (fastFilterColumnsList == null || fastFilterColumnsList.isEmpty()) {
			return;
		}
		ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		for (FilterColumn fastFilterColumn : fastFilterColumnsList) {
			String fieldName = fastFilterColumn.getFieldName();
			if ("recordnumber".equals(fieldName)) {
				// The parameter holds record ids, but the quick filter matches record numbers, so
				// the ids are turned into numbers; ids with no matching record add nothing.
				String recordIdsStr = formShowParameter.getCustomParam("recordids");
				if (SWCStringUtils.isNotEmpty(recordIdsStr)) {
					Set<Long> recordIds = JSON.parseObject(recordIdsStr, Set.class);
					List<String> number = this.queryRecordNumberById(recordIds);
					fastFilterColumn.setDefaultValues(number.toArray());
				}
			}
		}
	}
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// Without this provider the list rows would have no usetime value.
		args.setListDataProvider(new CostAllocationRecordDataProviderImpl());
	}

	/**
	 * 成本计算列表的数据提供类
	 */
	static class CostAllocationRecordDataProviderImpl extends ListDataProvider {

		/**
		 * usetime is not a stored column. A simple property is added to this page's row type, then
		 * filled for each row from createtime and finishtime, as the edit form does.
		 */
		@Override
		public DynamicObjectCollection getData(int startRow, int pageSize) {
			// 获取单据列表数据
			DynamicObjectCollection rows = super.getData(startRow, pageSize);
			DynamicSimpleProperty property = new DynamicSimpleProperty();
			property.setName("usetime");
			rows.getDynamicObjectType().addProperty(property);
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject object = rows.get(i);
				String useTime = CostAllocationHelper.getUseTime(object.getDate("createtime"), object.getDate("finishtime"));
				object.set("usetime", useTime);
			}
			return rows;
		}
	}

	@Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// In lookup mode the click is left to the default behaviour.
		if (listShowParameter.isLookUp()) {
			return;
		}
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if (SWCStringUtils.equals("recordnumber", fieldName)) {
			BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
			Long recordPkId = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			this.clickNameHyperLink(recordPkId);
			// Cancelling keeps the platform from opening the record a second time.
			args.setCancel(true);
		}
	}

	/*
	点击成本计算报告编号超链接，打开报告详情页面
	 */
	private void clickNameHyperLink(Long recordPkId) {
		IListView listView = (IListView) this.getView();
		// The key is taken from the focused row, converted through its string form to a Long.
		Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
		SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
		QFilter filter = new QFilter("id", QCP.equals, pkId);
		DynamicObject costRecord = costRecordHelper.queryOne("id,recordtype", new QFilter[]{filter});
		// The record may have been deleted since the list loaded.
		if (SWCObjectUtils.isEmpty(costRecord)) {
			this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CostAllocationRecordList_0", "swc-pcs-formplugin", new Object[0]));
			return;
		}
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId("pcs_costrecord");
		// recordtype "1" opens as an allocation-task report with page_from "CostAllotTaskList";
		// every other value opens as an allocation-structure report.
		if (costRecord.getString("recordtype").equals("1")) {
			parameter.setCaption(ResManager.loadKDString("成本分摊计算报告", "CostAllocationRecordList_1", "swc-pcs-formplugin", new Object[0]));
			parameter.setCustomParam("page_from", "CostAllotTaskList");
		} else {
			parameter.setCaption(ResManager.loadKDString("分摊结构计算报告", "CostAllocationRecordList_2", "swc-pcs-formplugin", new Object[0]));
			parameter.setCustomParam("page_from", "CostAllocationList");
		}
		parameter.setPkId(costRecord.getLong("id"));
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// VIEW status opens the report read-only.
		parameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(parameter);
	}
	private List<String> queryRecordNumberById(Set<Long> recordIds) {
		SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
		QFilter filter = new QFilter("id", QCP.in, recordIds);
		DynamicObject[] costRecordDy = costRecordHelper.query("id,recordnumber", new QFilter[]{filter});
		// A null query result becomes an empty list, so no default numbers are preset.
		return costRecordDy == null ? new ArrayList() :
				Arrays.stream(costRecordDy).map(dy ->
				dy.getString("recordnumber")
			).collect(Collectors.toList());
	}
}
