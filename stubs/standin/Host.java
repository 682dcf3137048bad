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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.filter.FilterColumn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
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
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public final class Host {

    /** The open views, oldest first; the last one is the one the user is on. */
    public static final List<FormView> VIEWS = new ArrayList<>();
    /** Every view opened since the last reset, open or closed. */
    public static final List<FormView> OPENED = new ArrayList<>();
    private static final Deque<Runnable> QUEUE = new ArrayDeque<>();
    private static int pageSequence;

    static {
        // the spreadsheet library logs through log4j, which has no provider in this run
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private Host() {
    }

    public static synchronized void reset() {
        VIEWS.clear();
        OPENED.clear();
        QUEUE.clear();
        Background.reset();
        kd.bos.mutex.DataMutex.clear();
        kd.bos.entity.cache.AppCache.clear();
        Store.clear();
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
            BizDataEventArgs bizData = new BizDataEventArgs();
            view.getPlugins().forEach(p -> p.createNewData(bizData));
            if (bizData.getDataEntity() != null) {
                model.setDataEntity(bizData.getDataEntity());
            }
        }
        model.endInit();
        if (loaded != null) {
            view.getPlugins().forEach(p -> p.afterLoadData(e));
        } else if (!list) {
            view.getPlugins().forEach(p -> p.afterCreateNewData(e));
        }
        model.setDataChanged(false);
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.getPlugins().forEach(p -> p.afterBindData(e));
        if (list) {
            initList((ListView) view);
        }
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
        view.getPlugins().forEach(p -> p.pageRelease(new EventObject(view)));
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
        String ref = view.getModel().getDataEntityType().isMultiBasedata(key)
            ? view.getModel().getDataEntityType().collectionType(key).refEntity("fbasedataid")
            : view.getModel().getDataEntityType().refEntity(key);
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
        view.fastFilterValues.forEach((field, values) -> filters.add(new QFilter(field, "in", values)));
        List<DynamicObject> rows = Store.query(view.getBillFormId(), filters);
        sort(rows, event.getOrderBy());
        if (view.dataProvider == null) {
            return rows;
        }
        view.dataProvider.setRows(Meta.type(view.getBillFormId()), rows);
        return view.dataProvider.getData(0, rows.size());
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

    /** A list's filter panel (its fast-filter columns from the metadata) and its data provider. */
    private static void initList(ListView view) {
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray fast = Meta.form(view.getBillFormId()).getJSONArray("fastFilters");
        for (Object field : fast == null ? new JSONArray() : fast) {
            columns.add(new FilterColumn(field.toString()));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(columns);
        BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(init);
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(provider);
            }
        }
        for (FilterColumn column : columns) {
            if (column.getDefaultValues() != null && column.getDefaultValues().length > 0) {
                view.fastFilterValues.put(column.getFieldName(), column.getDefaultValues());
            }
        }
        view.dataProvider = provider.getListDataProvider();
    }

    /** The user clicks a list cell shown as a link, on the row with the primary key. */
    public static void hyperlink(ListView view, String fieldName, Object pk) {
        hyperlink(view, fieldName, pk, null);
    }

    /** The user clicks a list cell shown as a link, on an entry row of the row with the primary key. */
    public static void hyperlink(ListView view, String fieldName, Object pk, Object entryPk) {
        view.focusRowPkId = pk;
        BillList billList = new BillList();
        billList.setKey("billlistap");
        billList.setView(view);
        billList.setCurrentSelectedRowInfo(new ListSelectedRow(pk, entryPk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(
            new BillListHyperLinkClickEvent(billList, fieldName, billList.getCurrentSelectedRowInfo()));
        step(() -> {
            for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
                }
            }
        });
    }

    /** One poll of a progress bar of the view. */
    public static void tick(FormView view, String key) {
        step(() -> ((ProgressBar) view.getControl(key)).tick());
    }

    /** The user clicks a background task in the task centre, over the view. */
    public static void taskClick(FormView view, String taskId) {
        Background.TaskRecord record = Background.task(taskId);
        AbstractBizTaskClick click;
        try {
            click = (AbstractBizTaskClick) Class.forName(record.jobInfo.getClickClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(record.jobInfo.getClickClassName(), e);
        }
        click.init(taskId, view.getMainView());
        step(() -> click.click(view));
    }

    /** Orders rows as a list's "field asc, field desc" order asks. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        java.util.Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            java.util.Comparator<DynamicObject> one = (a, b) -> {
                Object x = a.get(words[0]) instanceof DynamicObject ? a.getLong(words[0]) : a.get(words[0]);
                Object y = b.get(words[0]) instanceof DynamicObject ? b.getLong(words[0]) : b.get(words[0]);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1
                    : x instanceof Number && y instanceof Number ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                    : x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
                return desc ? -c : c;
            };
            order = order.thenComparing(one);
        }
        rows.sort(order);
    }

    /** A row's operation-column items (the form's "operationColumn") as the plug-ins package them. */
    public static List<kd.bos.form.operatecol.OperationColItem> operationItems(ListView view, DynamicObject row) {
        List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
        JSONArray keys = Meta.form(view.getBillFormId()).getJSONArray("operationColumn");
        for (Object key : keys == null ? new JSONArray() : keys) {
            items.add(new kd.bos.form.operatecol.OperationColItem(key.toString()));
        }
        kd.bos.entity.datamodel.events.PackageDataEvent event = new kd.bos.entity.datamodel.events.PackageDataEvent(
            new kd.bos.list.column.ListOperationColumnDesc(), row, items);
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).packageData(event);
            }
        }
        return items;
    }
}
