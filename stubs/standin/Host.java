// Stand-in host machinery: the event driver. It opens forms with the plug-ins the metadata gives
// and fires their events in the platform's order, runs operations on the store, and carries the
// user's acts (click, set a value, F7, answer a confirmation). Opening and closing that plug-ins
// ask for run after the act that asked, as on the platform.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.column.AbstractColumnDesc;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.JobFormInfo;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public final class Host {

    /** The open views, oldest first; the last one is the one the user is on. */
    public static final List<FormView> VIEWS = new ArrayList<>();
    /** Every view opened since the last reset, open or closed. */
    public static final List<FormView> OPENED = new ArrayList<>();
    private static final Deque<Runnable> QUEUE = new ArrayDeque<>();
    private static int pageSequence;

    private Host() {
    }

    public static synchronized void reset() {
        VIEWS.clear();
        OPENED.clear();
        QUEUE.clear();
        Store.clear();
        kd.bos.entity.cache.AppCache.clear();
        kd.bos.mutex.DataMutex.clear();
        HRBackgroundTaskHelper.getInstance().clear();
    }

    public static FormView current() {
        return VIEWS.isEmpty() ? null : VIEWS.get(VIEWS.size() - 1);
    }

    public static void later(Runnable action) {
        QUEUE.add(action);
    }

    /** Runs one act of the user, then the opening and closing it asked for. */
    public static void step(Runnable act) {
        act.run();
        while (!QUEUE.isEmpty()) {
            QUEUE.poll().run();
        }
    }

    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        step(() -> openNow(parameter, null));
        return (ListView) current();
    }

    public static FormView openForm(FormShowParameter parameter) {
        step(() -> openNow(parameter, null));
        return current();
    }

    public static void openNow(FormShowParameter parameter, FormView parent) {
        parameter.setPageId("page" + (++pageSequence));
        parameter.setParentPageId(parent == null ? null : parent.getPageId());
        boolean list = parameter instanceof ListShowParameter;
        String entity = list ? ((ListShowParameter) parameter).getBillFormId() : entityOf(parameter.getFormId());
        FormView view = list ? new ListView((ListShowParameter) parameter, parent) : new FormView(parameter, parent, entity);
        JSONObject form = Meta.form(list ? entity : parameter.getFormId());
        JSONArray classes = form.getJSONArray(list ? "listPlugins" : "plugins");
        for (Object className : classes == null ? new JSONArray() : classes) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className, e);
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        model.addPropertyChangedListener(args -> view.getPlugins().forEach(p -> p.propertyChanged(args)));
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(IFormPlugin::initialize);
        view.getPlugins().forEach(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, parameter);
        view.getPlugins().forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (parent != null) {
                parent.shown.add("error: " + pre.getCancelMessage());
            }
            return;
        }
        VIEWS.add(view);
        OPENED.add(view);
        Object pk = parameter.getPkId();
        DynamicObject loaded = pk == null || list ? null : Store.load(entity, pk);
        model.beginInit();
        if (loaded != null) {
            model.setDataEntity(loaded);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            model.createNewData();
        }
        model.endInit();
        if (list) {
            listOpened((ListView) view);
        }
        if (loaded != null) {
            view.getPlugins().forEach(p -> p.afterLoadData(e));
        } else if (!list) {
            view.getPlugins().forEach(p -> p.afterCreateNewData(e));
        }
        model.setDataChanged(false);
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.getPlugins().forEach(p -> p.afterBindData(e));
    }

    private static String entityOf(String formId) {
        String entity = Meta.form(formId).getString("entity");
        return entity == null ? formId : entity;
    }

    public static void closeNow(FormView view) {
        if (view.closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        view.getPlugins().forEach(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        view.closed = true;
        VIEWS.remove(view);
        if (view instanceof ListView) {
            EventObject release = new EventObject(view);
            listPlugins(view).forEach(p -> p.pageRelease(release));
        }
        FormView parent = (FormView) view.getParentView();
        kd.bos.form.CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), view.returnedToParent);
            for (IFormPlugin plugin : new ArrayList<>(parent.getPlugins())) {
                if (callBack.isFor(plugin)) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    /** An operation: the plug-ins may cancel it before; it runs on the store; they hear after. */
    public static OperationResult operate(FormView view, String key, OperateOption option) {
        FormOperate operate = new FormOperate(key, option, view);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.getPlugins().forEach(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        List<DynamicObject> targets = new ArrayList<>();
        if (view instanceof ListView) {
            for (Object pk : ((ListView) view).selectedIds) {
                targets.add(Store.load(view.getEntityId(), pk));
            }
        } else {
            targets.add(view.getModel().getDataEntity());
        }
        String status = "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "unaudit".equals(key) ? "A" : null;
        for (DynamicObject target : targets) {
            if ("delete".equals(key)) {
                Store.delete(view.getEntityId(), Collections.singletonList(new QFilter("id", "=", target.getPkValue())));
            } else if ("save".equals(key) || status != null) {
                if (status != null) {
                    target.set("status", status);
                } else if (target.get("status") == null) {
                    target.set("status", "A");
                }
                Store.save(target);
                view.getFormShowParameter().setStatus(OperationStatus.EDIT);
            } else {
                continue;
            }
            result.getSuccessPkIds().add(target.getPkValue());
        }
        view.getModel().setDataChanged(false);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        view.getPlugins().forEach(p -> p.afterDoOperation(after));
        return result;
    }

    public static void click(FormView view, String key) {
        step(() -> view.getControl(key).click());
    }

    public static void setValue(FormView view, String key, Object value) {
        step(() -> view.getModel().setValue(key, value));
    }

    public static OperationResult[] invoke(FormView view, String key) {
        OperationResult[] result = new OperationResult[1];
        step(() -> result[0] = view.invokeOperation(key));
        return result;
    }

    /** The user opens a field's F7: the rows it offers, or null when a plug-in cancels it. */
    public static List<DynamicObject> f7(FormView view, String key) {
        BasedataEdit edit = view.getControl(key);
        String ref = view.getModel().getDataEntityType().refEntity(key) != null
            ? view.getModel().getDataEntityType().refEntity(key) : view.multiRef(key);
        IDataEntityProperty property = new BasedataProp(key, ref);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(ref);
        lookup.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, lookup);
        List<List<DynamicObject>> rows = new ArrayList<>();
        step(() -> {
            edit.fireBeforeF7Select(event);
            rows.add(event.isCancel() ? null : Store.query(ref, event.getCustomQFilters()));
        });
        return rows.get(0);
    }

    /** The user opens the F7 of a list's filter panel on a base-data field (as "source.id"). */
    public static List<DynamicObject> filterF7(ListView view, String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, fieldName);
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
            }
        }
        String ref = view.getModel().getDataEntityType().refEntity(fieldName.substring(0, fieldName.indexOf('.')));
        return Store.query(ref, event.getQfilters());
    }

    /** The rows a list shows: its plug-ins' filters applied to its bill's rows. */
    public static List<DynamicObject> rows(ListView view) {
        SetFilterEvent event = new SetFilterEvent(view, new ArrayList<>());
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
        for (FilterColumn column : view.filterColumns) {
            List<Object> values = new ArrayList<>(column.getDefaultValues());
            values.removeIf(v -> v == null || "".equals(v));
            if (!values.isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", values));
            }
        }
        return Store.query(view.getBillFormId(), filters);
    }

    /** The user answers the confirmation the view is showing. */
    public static void answer(FormView view, MessageBoxResult result) {
        kd.bos.form.ConfirmCallBackListener listener = view.pendingConfirm;
        view.pendingConfirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        step(() -> {
            for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                if (listener.getPlugin() == null || listener.getPlugin() == plugin) {
                    plugin.confirmCallBack(event);
                }
            }
        });
    }

    private static List<AbstractListPlugin> listPlugins(FormView view) {
        List<AbstractListPlugin> found = new ArrayList<>();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                found.add((AbstractListPlugin) plugin);
            }
        }
        return found;
    }

    /** A list's own opening events: createNewData, its filter panel and its columns. */
    private static void listOpened(ListView view) {
        BizDataEventArgs created = new BizDataEventArgs(view);
        listPlugins(view).forEach(p -> p.createNewData(created));
        List<FilterColumn> common = new ArrayList<>();
        for (Object field : Meta.form(view.getBillFormId()).getJSONArray("listFields") == null ? new JSONArray()
            : Meta.form(view.getBillFormId()).getJSONArray("listFields")) {
            common.add(new CommonFilterColumn(field.toString()));
        }
        FilterContainerInitArgs filters = new FilterContainerInitArgs(common);
        JSONArray fast = Meta.form(view.getBillFormId()).getJSONArray("fastFilters");
        for (Object field : fast == null ? new JSONArray() : fast) {
            filters.getFastFilterColumns().add(new FilterColumn(field.toString()));
        }
        listPlugins(view).forEach(p -> p.filterContainerInit(filters));
        view.filterColumns.clear();
        view.filterColumns.addAll(filters.getCommonFilterColumns());
        view.filterColumns.addAll(filters.getFastFilterColumns());
        List<IListColumn> columns = new ArrayList<>();
        for (FilterColumn field : common) {
            String key = field.getFieldName();
            columns.add(new IListColumn() {
                @Override
                public String getListFieldKey() {
                    return key;
                }

                @Override
                public void setFixed(boolean fixed) {
                    // the stand-in prints every column alike
                }
            });
        }
        BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs();
        listPlugins(view).forEach(p -> p.beforeCreateListDataProvider(provider));
        view.dataProvider = provider.getListDataProvider();
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        listPlugins(view).forEach(p -> p.beforeCreateListColumns(args));
        view.columns.clear();
        columns.forEach(c -> view.columns.add(c.getListFieldKey()));
    }

    /**
     * The rows a list shows as its grid does: a bill with an entry among its columns gives one row
     * per entry row (the entry key then holds that row), each cell formatted by the plug-ins'
     * packageData. The operation column ("operation" in the form's metadata) gives its visible items.
     */
    public static List<Map<String, Object>> grid(ListView view) {
        List<Map<String, Object>> grid = new ArrayList<>();
        JSONObject form = Meta.form(view.getBillFormId());
        JSONArray operations = form.getJSONArray("operation");
        List<DynamicObject> rows = rows(view);
        if (view.dataProvider != null) {
            view.dataProvider.setSource(rows);
            rows = view.dataProvider.getData(0, rows.size());
        }
        for (DynamicObject row : rows) {
            for (DynamicObject flat : flatten(row, view.columns)) {
                Map<String, Object> cells = new LinkedHashMap<>();
                cells.put("id", flat.getPkValue());
                for (String key : view.columns) {
                    PackageDataEvent event = new PackageDataEvent(new AbstractColumnDesc(key), flat, flat.get(key));
                    listPlugins(view).forEach(p -> p.packageData(event));
                    cells.put(key, event.getFormatValue());
                }
                if (operations != null) {
                    List<OperationColItem> items = new ArrayList<>();
                    operations.forEach(op -> items.add(new OperationColItem(op.toString())));
                    PackageDataEvent event = new PackageDataEvent(new ListOperationColumnDesc("operation"), flat, items);
                    listPlugins(view).forEach(p -> p.packageData(event));
                    StringBuilder shown = new StringBuilder();
                    items.stream().filter(OperationColItem::isVisible).forEach(i -> shown.append(shown.length() > 0 ? "," : "").append(i.getOperationKey()));
                    cells.put("operation", shown.toString());
                }
                grid.add(cells);
            }
        }
        return grid;
    }

    private static List<DynamicObject> flatten(DynamicObject row, List<String> columns) {
        String entryKey = null;
        for (String column : columns) {
            int dot = column.indexOf('.');
            if (dot > 0 && Meta.child(Meta.entity(row.getDataEntityType().getName()), column.substring(0, dot)) != null
                && Meta.entity(row.getDataEntityType().getName()).getJSONObject("entries") != null
                && Meta.entity(row.getDataEntityType().getName()).getJSONObject("entries").containsKey(column.substring(0, dot))) {
                entryKey = column.substring(0, dot);
            }
        }
        List<DynamicObject> flat = new ArrayList<>();
        if (entryKey == null || row.getDynamicObjectCollection(entryKey).isEmpty()) {
            flat.add(row);
            return flat;
        }
        JSONObject meta = (JSONObject) Meta.entity(row.getDataEntityType().getName()).clone();
        JSONArray fields = new JSONArray();
        if (meta.getJSONArray("fields") != null) {
            fields.addAll(meta.getJSONArray("fields"));
        }
        fields.addAll(columns);
        meta.put("fields", fields);
        for (DynamicObject entryRow : row.getDynamicObjectCollection(entryKey)) {
            DynamicObject copy = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(row.getDataEntityType().getName(), meta));
            row.values().forEach(copy::set);
            copy.set(entryKey, entryRow);
            flat.add(copy);
        }
        return flat;
    }

    /** The user clicks a link cell of a list row. */
    public static void hyperlink(ListView view, String fieldName, Object pk) {
        BillList billList = new BillList();
        billList.setKey("billlistap");
        billList.setFocusRowPkId(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk);
        view.putControl(billList);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, 0));
        step(() -> listPlugins(view).forEach(p -> p.billListHyperLinkClick(args)));
    }

    /** The view's running progress bars tick once, after the background work has ended. */
    public static void tick(FormView view, String key) {
        Background.awaitIdle();
        ProgressBar bar = view.getControl(key);
        step(bar::tick);
        view.shown.add("progress " + bar.getPercent() + "%: " + bar.getText());
    }

    /** The user clicks the float ball of the latest background job on the view. */
    public static void clickFloatBall(FormView view) {
        String taskId = null;
        for (String id : HRBackgroundTaskHelper.getInstance().getJobs().keySet()) {
            taskId = id;
        }
        JobFormInfo job = HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(taskId);
        String clickTask = taskId;
        step(() -> {
            try {
                AbstractBizTaskClick click = (AbstractBizTaskClick) Class.forName(job.getClickClassName()).getDeclaredConstructor().newInstance();
                click.click(clickTask, view);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
