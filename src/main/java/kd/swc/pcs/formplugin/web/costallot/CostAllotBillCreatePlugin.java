/*
 * Runs the dialog that generates cost allocation bills. Before binding, it sets the calculation
 * date range to 1900-01-01 through 2999-12-31 and the organization to the request's org. It then
 * shows or hides the task and date range fields as the calculation mode changes. Changing the org
 * clears the adaption scheme and split rule, and choosing a scheme fills in its split rule. The F7
 * lookups are narrowed by permission and by earlier picks, so the org must be filled before the
 * scheme, and the scheme before tasks. On OK, after permission and required-field checks, the form
 * values are packed into a map and passed to CostBuildAllotBillService. On success the parent view
 * is notified and refreshed, and the dialog closes.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostSplitHelper;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 *  <p>人力成本分摊单生成表单插件
 */
public class CostAllotBillCreatePlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Used to trace the F7 filters applied in beforeF7Select and to record date parse failures in
     * getDate.
     */
    private static final Log logger = LogFactory.getLog(CostAllotBillCreatePlugin.class);

    private static final String BTN_OK = "btnok";

    /**
     * The calculation task field holds several selections; packageValue reads each row's task from
     * fbasedataid.
     */
    private static final String CAL_TASK = "caltask";

    /**
     * The date range control owns two model fields; their keys are always read through
     * DateRangeEdit rather than written out here.
     */
    private static final String DATE_RANGE_FIELD = "daterangefield";

    /**
     * 计算方式：不显示计算任务和计算时间段
     */
    private static final String CAL_TASK_ACCORD_ZERO = "0";
    /**
     * 计算方式：按日期区间
     */
    private static final String CAL_TASK_ACCORD_ONE = "1";

    /**
     * 计算方式：按日期区间
     */
    private static final String CAL_TASK_ACCORD_TWO = "2";
    /**
     * 计算方式：选择计算任务编码
     */
    private static final String CAL_TASK_ACCORD_THREE = "3";


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // A parent page is required because click posts its success message and refresh to
        // getParentView; without a parent that path would have no view to use.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String parentPageId =  showParameter.getParentPageId();
        // 没有父页面时不允许打开
        if (SWCStringUtils.isEmpty(parentPageId)) {
            e.setCancel(true);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The defaults are written before binding so that they appear on first display.
        super.beforeBindData(e);
        initDateRangeFieldValue();
        // Both filter fields start hidden whatever the initial mode is; they appear only once
        // propertyChanged receives a new calculation mode.
        getView().setVisible(Boolean.FALSE, new String[] {CAL_TASK, DATE_RANGE_FIELD});
    }

    /**
     * One listener instance serves all three F7 fields; beforeF7Select tells them apart by
     * property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 按钮注册监听
        this.addClickListeners(new String[] {BTN_OK});
        BasedataEdit costAdaptionBaseEdit = this.getView().getControl("costadaption");
        // 成本核算维度方案 添加过滤
        costAdaptionBaseEdit.addBeforeF7SelectListener(this);

        BasedataEdit calTaskBaseEdit = this.getView().getControl(CAL_TASK);
        // 计算任务 添加过滤
        calTaskBaseEdit.addBeforeF7SelectListener(this);

        BasedataEdit orgEdit = this.getView().getControl("org");
        // 人力成本管理组织 添加过滤
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // These are header fields, so only the first change row is read.
        ChangeData[] changeData = e.getChangeSet();
        switch (propertyName) {
            case "caltaskaccord":// 计算方式
                this.isShowByCalTaskAccord(changeData[0]);
                break;
            case "costadaption": // 成本核算维度方案
                this.setSplitBillRuleByAdaption(changeData[0]);
                break;
            case "org"://人力成本组织，需要清空成本核算维度方案
                // The scheme lookup is filtered by org, so a scheme picked under the old org may
                // not belong to the new one; the split rule depends on the scheme and is cleared
                // with it.
                this.getView().getModel().setValue("costadaption", null);
                this.getView().getModel().setValue("splitbillrule", null);
                break;
            default:
                break;
        }
    }

    // 根据 成本核算维度方案 设置 分摊规则
    private void setSplitBillRuleByAdaption(ChangeData changeData) {
        DynamicObject costAdaption = (DynamicObject) changeData.getNewValue();
        if (costAdaption == null) {
            return;
        }

        long costAdaptionId = costAdaption.getLong("id");
        DynamicObject splitBillRuleDy = CostSplitHelper.getSplitBillRuleByAdaptionId(costAdaptionId);
        if (splitBillRuleDy != null) {
            long splitBillRuleDyId = splitBillRuleDy.getLong("id");
            this.getModel().setValue("splitbillrule", splitBillRuleDyId);
        } else {
            // When the scheme has no rule, the field is cleared so a rule left from the previous
            // scheme does not stay.
            this.getModel().setValue("splitbillrule", null);
        }
    }

    // 根据 计算方式 设置 是否显示 过滤计算条件
    private void isShowByCalTaskAccord(ChangeData changeData) {
        String calTaskAccord = (String) changeData.getNewValue();
        switch (calTaskAccord) {
            case CAL_TASK_ACCORD_ZERO:
                // 计算任务 隐藏
                this.getView().setVisible(Boolean.FALSE, new String[] {CAL_TASK});
                // 计算时间段 隐藏
                this.getView().setVisible(Boolean.FALSE, new String[] {DATE_RANGE_FIELD});
                break;
            case CAL_TASK_ACCORD_ONE:
            case CAL_TASK_ACCORD_TWO:
                // 计算任务 隐藏
                this.getView().setVisible(Boolean.FALSE, new String[] {CAL_TASK});
                // 计算时间段 显示
                this.getView().setVisible(Boolean.TRUE, new String[] {DATE_RANGE_FIELD});
                break;
            case CAL_TASK_ACCORD_THREE:
                // 计算任务 显示
                this.getView().setVisible(Boolean.TRUE, new String[] {CAL_TASK});
                // 计算时间段 隐藏
                this.getView().setVisible(Boolean.FALSE, new String[] {DATE_RANGE_FIELD});
                break;
            default:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        switch (clkKey) {
            case BTN_OK:
                long userId = RequestContext.get().getCurrUserId();
                // pcs_allotbill：生成人力成本分摊单权限
                boolean hasPerm =
                    SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_allotbill", "220CQT8O4HUV");
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。",
                        "CostAllotBillCreatePlugin_2", "swc-pcs-formplugin", new Object[0]));
                    return;
                }
                // 表单数据有变更时不继续生成
                boolean ischanged = SWCPermissionServiceHelper.checkCancelDataRight(this.getView());
                if (ischanged){
                    return;
                }

                // 获取人力成本管理组织
                long hrOrgId = this.getView().getModel().getDataEntity().getLong("org.id");
                if (hrOrgId == 0L) {
                    String errorMsg = ResManager.loadKDString("请先选择“人力成本管理组织”。", "CostAllotBillCreatePlugin_6",
                        "swc-pcs-formplugin", new Object[0]);
                    this.getView().showTipNotification(errorMsg);
                    return;
                }

                // 获取 成本维度核算方案
                long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
                if (costAdaptionId == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“人力成本维度方案”。",
                        "CostAllotBillCreatePlugin_1", "swc-pcs-formplugin", new Object[0]));
                    return;
                }

                // 包装参数
                Map<String, Object> paramMap = this.packageValue(costAdaptionId);

                // 初始化 分摊单 服务类
                CostBuildAllotBillService costBuildAllotBillService = new CostBuildAllotBillService();

                // 生成 分摊单
                Map<String, Object> resultMap = costBuildAllotBillService.buildAllotBill(paramMap);

                // A non-empty errorMsg from the service is shown and the dialog stays open, so the
                // user can change the inputs and retry.
                String errorMsg = (String) resultMap.get("errorMsg");
                if (SWCStringUtils.isNotEmpty(errorMsg)) {
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }

                String message = ResManager.loadKDString("生成成功。", "CostAllotBillCreatePlugin_4", "swc-pcs-formplugin",
                    new Object[0]);
                // The message goes to the parent because this view closes two steps later. The
                // refresh lets the parent list show the new bills.
                this.getView().getParentView().showSuccessNotification(message);

                this.getView().getParentView().invokeOperation("refresh");

                this.getView().close();
                break;
            default:
                break;
        }

    }

    // 包装参数
    private Map<String, Object> packageValue(Long costAdaptionId) {
        // 获取计算方式
        String calTaskAccord = this.getView().getModel().getDataEntity().getString("caltaskaccord");

        Date startDate = null;
        Date endDate = null;
        if (!CAL_TASK_ACCORD_THREE.equals(calTaskAccord)) {
            DateRangeEdit headFieldEdit = this.getView().getControl(DATE_RANGE_FIELD);
            String headDateStart = headFieldEdit.getStartDateFieldKey();
            String headDateEnd = headFieldEdit.getEndDateFieldKey();
            // 计算时间段 开始日期
            startDate = (Date) this.getView().getModel().getValue(headDateStart);
            // 计算时间段 结束日期
            endDate = (Date) this.getView().getModel().getValue(headDateEnd);
        }

        // 获取计算任务
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue(CAL_TASK);

        // The list is sized to the row count because exactly one id is added per row.
        List<Long> calTaskIdList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
            // The task's primary key is cast directly to Long.
            Long calTaskId = (Long) baseDataObj.getPkValue();
            calTaskIdList.add(calTaskId);
        }

        // 获取分摊规则
        Long splitBillRuleId = this.getView().getModel().getDataEntity().getLong("splitbillrule.id");

        Map<String, Object> map = new HashMap<>(16);
        map.put("costadaptionid", costAdaptionId);
        map.put("splitbillruleid", splitBillRuleId);
        map.put("caltaskaccord", calTaskAccord);
        map.put("startdate", startDate);
        map.put("enddate", endDate);
        map.put("caltaskidlist", calTaskIdList);

        return map;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Return data is forwarded only when it has been set; when it is null, nothing reaches the
        // parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The current user is read once and shared by the org case and the data rule lookup.
        long currUserId = RequestContext.get().getCurrUserId();

        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "org":
                //  pcs_allotbill：生成人力成本分摊单权限
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("38", "1ANC8T4UC434",
                    "pcs_allotbill", "47150e89000000ac");
                // The range is limited only when a result exists and the user lacks permission on
                // every org. A null result or full org permission leaves the list open apart from
                // the data rule below.
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    event.getFormShowParameter().setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
                    logger.info("CostAllotBillCreatePlugin beforeF7Select :{}", hasPermOrgResult.getHasPermOrgs());
                }
                // 人力成本管理组织数据规则过滤
                this.addBaseDataF7Filter(event, currUserId, "pcs_allotbill", "org");
                break;
            case CAL_TASK:
                // 计算任务过滤
                this.addFilter(event);
                break;
            case "costadaption":// 核算维度方案过滤
                // 获取人力成本管理组织
                long hrOrgId = this.getView().getModel().getDataEntity().getLong("org.id");
                // 人力成本管理组织没填的时候，核算维度方案不能录
                if (hrOrgId == 0L) {
                    String errorMsg = ResManager.loadKDString("请先选择“人力成本管理组织”。", "CostAllotBillCreatePlugin_6",
                        "swc-pcs-formplugin", new Object[0]);
                    this.getView().showTipNotification(errorMsg);
                    event.setCancel(true);
                    return;
                }
                // 设置过滤
                // permfileid:  pcs_allotbill
                CostCfgHelper.addCostAdaptionBaseDataBuFilter(event, "pcs_allotbill", "costadapter", hrOrgId);
                break;
            default:
                break;
        }

        // Logged for the org and task cases and unknown keys. The scheme case reaches this line
        // only when an org is set, because its cancel path returns early.
        logger.info("CostAllotBillCreatePlugin beforeF7Select fieldKey:{},CustomFilters:{}", fieldKey,
            event.getCustomQFilters());

    }

    /**
     * The data rule filter is added only when the permission service returns one; a null result
     * adds no restriction.
     */
    private void addBaseDataF7Filter(BeforeF7SelectEvent event, long currUserId, String entityNumber, String key) {
        QFilter dataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
            entityNumber, key, "47150e89000000ac");
        if (dataRuleFilter != null) {
            event.addCustomQFilter(dataRuleFilter);
        }
    }

    /**
     * A task lookup needs a scheme first. If it has one, the user's data rule filter and an id
     * list filter are both added, so a task must satisfy both to be offered.
     */
    private void addFilter(BeforeF7SelectEvent event) {
        // 获取 成本维度核算方案
        long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
        if (costAdaptionId == 0L) {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“人力成本维度方案”。",
                "CostAllotBillCreatePlugin_1", "swc-pcs-formplugin", new Object[0]));
            return;
        }

        long currUserId = RequestContext.get().getCurrUserId();
        // 计算任务权限过滤
        this.addBaseDataF7Filter(event, currUserId, "pcs_allottask", "caltask");

        // 根据 成本核算维度方案 和 人力成本管理组织 过滤
        long hrOrgId = this.getView().getModel().getDataEntity().getLong("org.id");
        List<Long> calTaskIdList = queryCalTaskByAdapterAndOrgId(hrOrgId, costAdaptionId);
        event.addCustomQFilter(new QFilter("id", "in", calTaskIdList));

    }

    /**
     * Queries the allot task entity for rows that match both the org and the scheme, and collects
     * each row's task id. Duplicates are kept: rows pointing to tasks 101, 101 and 102 give [101,
     * 101, 102], which does not change an in filter.
     */
    private static List<Long> queryCalTaskByAdapterAndOrgId(long hrOrgId, long costAdaptionId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allottask");
        // hrorg：人力成本组织  costadapter：人力成本维度方案  caltask：计算任务
        QFilter qFilter = new QFilter("hrorg.id", "=", hrOrgId);
        qFilter.and(new QFilter("costadapter.id", "=", costAdaptionId));

        DynamicObject[] allotTaskDys = serviceHelper.query("id,caltask", new QFilter[] {qFilter});
        List<Long> calTaskIdList = new ArrayList<>(allotTaskDys.length);

        for (int i = 0; i < allotTaskDys.length; i++) {
            calTaskIdList.add(allotTaskDys[i].getLong("caltask.id"));
        }

        return calTaskIdList;
    }

    /**
     * The widest range is the default, so the date modes cover every date until the user narrows
     * it.
     */
    private void initDateRangeFieldValue() {
        DateRangeEdit headFieldEdit = this.getView().getControl(DATE_RANGE_FIELD);
        String headDateStart = headFieldEdit.getStartDateFieldKey();
        String headDateEnd = headFieldEdit.getEndDateFieldKey();
        Date minStartDate = this.getDate("1900-01-01");
        Date maxEndDate = this.getDate("2999-12-31");
        this.getModel().setValue(headDateStart, minStartDate);
        this.getModel().setValue(headDateEnd, maxEndDate);

        // The org defaults to the request's current org, which is later checked against the org F7
        // permissions.
        long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("org", orgId);
    }

    /**
     * A new formatter is made on each call. A parse failure is logged and returns null, and the
     * caller then writes that null into the date field.
     */
    private Date getDate(String dateStr) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            date = sdf.parse(dateStr);
        } catch (Exception e) {
            logger.error("SimpleDateFormat error");
        }
        return date;
    }
}
