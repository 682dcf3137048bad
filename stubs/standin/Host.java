// Stand-in host machinery: the event driver. It opens forms with the plug-ins the metadata gives
// and fires their events in the platform's order, runs operations on the store, and carries the
// user's acts (click, set a value, F7, answer a confirmation). Opening and closing that plug-ins
// ask for run after the act that asked, as on the platform.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
    /** The grid's key of a list's operation column (the metadata's "operationColumn"). */
    private static final String OPERATION = "operation";
    /** The close callback a plug-in set on the last lookup opened on a view. */
    private static final java.util.Map<FormView, kd.bos.form.CloseCallBack> LOOKUPS = new java.util.HashMap<>();

    private Host() {
    }

    public static synchronized void reset() {
        VIEWS.clear();
        OPENED.clear();
        QUEUE.clear();
        LOOKUPS.clear();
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
        if (parameter.getCaption() == null) {
            parameter.setCaption(Meta.form(parameter instanceof ListShowParameter
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId()).getString("caption"));
        }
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
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        view.getPlugins().forEach(p -> p.loadCustomControlMetas(metas));
        view.customControlMetas.addAll(metas.getItems());
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
            new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(model.getDataEntityType());
        view.getPlugins().forEach(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntityType(typeArgs.getNewEntityType());
        }
        VIEWS.add(view);
        OPENED.add(view);
        Object pk = parameter.getPkId();
        bind(view, pk == null || list ? null : Store.load(entity, pk), list);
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
        if ("deleteentry".equals(key) && !(view instanceof ListView)) {
            String entryKey = option.getVariableValue("entry", "entryentity");
            int row = view.getModel().getEntryCurrentRowIndex(entryKey);
            if (row >= 0) {
                view.getModel().deleteEntryRow(entryKey, row);
                ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(entryKey,
                    Math.min(row, view.getModel().getEntryRowCount(entryKey) - 1));
            }
        }
        if ("close".equals(key)) {
            view.close();
        }
        if ("new".equals(key) && view instanceof ListView) {
            FormShowParameter bill = new FormShowParameter();
            bill.setFormId(((ListView) view).getBillFormId());
            view.showForm(bill);
        }
        if (!(view instanceof ListView) && ("new".equals(key) || "refresh".equals(key))) {
            rebind(view, "new".equals(key));
        }
        if (view instanceof ListView && "refresh".equals(key)) {
            // a list's refresh drops the selection of rows that are gone
            ((ListView) view).selectedIds.removeIf(pk -> Store.load(view.getEntityId(), pk) == null);
        }
        List<DynamicObject> targets = new ArrayList<>();
        if (view instanceof ListView) {
            for (Object pk : ((ListView) view).selectedIds) {
                targets.add(Store.load(view.getEntityId(), pk));
            }
        } else {
            targets.add(view.getModel().getDataEntity());
        }
        List<AbstractOperationServicePlugIn> opPlugins = opPlugins(view.getEntityId(), key);
        for (DynamicObject target : targets) {
            if (Finance.operate(view.getEntityId(), key, target, result)) {
                continue;
            }
            if ("delete".equals(key)) {
                Store.delete(view.getEntityId(), Collections.singletonList(new QFilter("id", "=", target.getPkValue())));
            } else if ("save".equals(key) || statusAfter(key) != null) {
                if (!store(view.getEntityId(), key, target, result)) {
                    continue;
                }
                view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                // a stored record is no longer changed; no other operation clears the flag
                view.getModel().setDataChanged(false);
            } else if (!opPlugins.isEmpty()) {
                runOpPlugins(opPlugins, target);
            } else {
                continue;
            }
            result.getSuccessPkIds().add(target.getPkValue());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        view.getPlugins().forEach(p -> p.afterDoOperation(after));
        showErrors(view, result);
        return result;
    }

    /**
     * Stores a row by a save or a status operation, as a form's operation or one run without a form
     * (OperationServiceHelper): it is checked and gets the version fields first, the
     * operation plug-ins hear it, then the status is set; false when it is refused.
     */
    public static boolean store(String entity, String key, DynamicObject target, OperationResult result) {
        if (!beforeStore(entity, target, result)) {
            return false;
        }
        runOpPlugins(opPlugins(entity, key), target);
        String status = statusAfter(key);
        if (status != null) {
            target.set("status", status);
        } else if (target.get("status") == null) {
            target.set("status", "A");
        }
        Store.save(target);
        return true;
    }

    /** The bill status an operation sets: submit "B", audit "C", unaudit "A"; null for any other. */
    public static String statusAfter(String operationKey) {
        return "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : "unaudit".equals(operationKey) ? "A" : null;
    }

    /**
     * A save, submit or audit is refused when a required field ("required": field -> caption) is empty.
     * Else a history-versioned entity ("history") gets the version fields as the platform's history
     * model sets them (a new record is its own version, current, enabled, effective without end, and
     * from the day of the save unless the user gave its effective date).
     */
    private static boolean beforeStore(String entity, DynamicObject target, OperationResult result) {
        JSONObject meta = Meta.entity(entity);
        JSONObject required = meta.getJSONObject("required");
        for (String field : required == null ? Collections.<String>emptySet() : required.keySet()) {
            if (target.get(field) == null || "".equals(target.get(field))) {
                ValidateResult error = new ValidateResult();
                error.getAllErrorInfo().add(new OperateErrorInfo(target.getPkValue(), "请填写“" + required.getString(field) + "”。"));
                result.getValidateResult().getValidateErrors().add(error);
                result.setSuccess(false);
                return false;
            }
        }
        if (meta.getBooleanValue("history")) {
            if (target.getLong("id") == 0L) {
                target.set("id", Store.newId());
            }
            target.values().putIfAbsent("boid", target.getLong("id"));
            target.values().putIfAbsent("iscurrentversion", "1");
            target.values().putIfAbsent("enable", "1");
            target.values().putIfAbsent("bsed", Store.toDate(String.format("%tF", new Date())));
            target.values().putIfAbsent("bsled", Store.toDate("2999-12-31"));
        }
        return true;
    }

    /** The operation plug-ins the entity's metadata names for the operation ("opPlugins": key -> classes). */
    private static List<AbstractOperationServicePlugIn> opPlugins(String entity, String key) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONObject byKey = Meta.entity(entity).getJSONObject("opPlugins");
        JSONArray classes = byKey == null ? null : byKey.getJSONArray(key);
        for (Object className : classes == null ? new JSONArray() : classes) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(className.toString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + className, e);
            }
        }
        return plugins;
    }

    /** The operation plug-ins hear a row once its checks have passed, then as the work on it begins. */
    private static void runOpPlugins(List<AbstractOperationServicePlugIn> plugins, DynamicObject target) {
        DynamicObject[] rows = {target};
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(rows)));
        plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(rows)));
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
        String basedataRef = view.getModel().getDataEntityType().refEntity(key);
        String ref = basedataRef == null ? view.getModel().getDataEntityType().collectionType(key).refEntity("fbasedataid") : basedataRef;
        IDataEntityProperty property = new BasedataProp(key, ref);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(ref);
        lookup.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, lookup);
        if (edit.getQFilter() != null) {
            event.addCustomQFilter(edit.getQFilter());
        }
        List<List<DynamicObject>> rows = new ArrayList<>();
        step(() -> {
            edit.fireBeforeF7Select(event);
            List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
            filters.addAll(lookup.getListFilterParameter().getQFilters());
            rows.add(event.isCancel() ? null : Store.query(ref, filters));
        });
        LOOKUPS.remove(view);
        if (lookup.getCloseCallBack() != null) {
            LOOKUPS.put(view, lookup.getCloseCallBack());
        }
        return rows.get(0);
    }

    /**
     * The user opens the F7 of a list's filter panel on a base-data field (as "source.id", or a path
     * such as "caltask.payrollgroup.id"): the values of the column, as its filter
     * (filterColumnSetFilter) and the F7's (filterContainerBeforeF7Select) limit them.
     */
    public static List<DynamicObject> filterF7(ListView view, String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, fieldName);
        SetFilterEvent column = new SetFilterEvent(view, fieldName, event.getQfilters());
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterColumnSetFilter(column);
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
            }
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = view.getModel().getDataEntityType();
        String ref = null;
        for (String property : fieldName.substring(0, fieldName.lastIndexOf('.')).split("\\.")) {
            ref = type.refEntity(property);
            type = Meta.type(ref);
        }
        return Store.query(ref, event.getQfilters());
    }

    /**
     * The user searches in the list's filter panel with common filter values (field -> value): the
     * plug-ins hear it with the current common filter ("FieldName" and "Value" lists), then the
     * list shows the rows that match.
     */
    public static void search(ListView view, Map<String, Object> values) {
        Map<String, List<Object>> filter = new java.util.HashMap<>();
        filter.put("FieldName", new ArrayList<>(values.keySet()));
        filter.put("Value", new ArrayList<>());
        values.values().forEach(value -> filter.get("Value").add(String.valueOf(value)));
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(view, filter);
        step(() -> view.getPlugins().stream().filter(p -> p instanceof AbstractListPlugin)
            .forEach(p -> ((AbstractListPlugin) p).filterContainerSearchClick(args)));
        view.commonFilterValues.clear();
        view.commonFilterValues.putAll(values);
    }

    /** The rows a list shows: its plug-ins' filters applied to its bill's rows (a history-versioned bill's current ones). */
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
        if (Meta.entity(view.getEntityId()).getBooleanValue("history")) {
            // a history-versioned bill's list shows its current versions, as the platform's history list does
            filters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        view.commonFilterValues.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        String orderBy = event.getOrderBy() != null ? event.getOrderBy()
            : ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getOrderBy();
        kd.bos.mvc.list.ListDataProvider provider = provider(view, filters, orderBy);
        int pageSize = Meta.form(view.getBillFormId()).getIntValue("pagesize");
        if (pageSize <= 0) {
            return provider.getData(0, -1);
        }
        List<DynamicObject> shown = new ArrayList<>();
        for (int start = 0; start == 0 || shown.size() == start; start += pageSize) {
            shown.addAll(provider.getData(start, pageSize));
        }
        return shown;
    }

    /** The user answers the confirmation the view is showing. */
    public static void answer(FormView view, MessageBoxResult result) {
        kd.bos.form.ConfirmCallBackListener listener = view.pendingConfirm;
        view.pendingConfirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        step(() -> {
            for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                if (listener.isFor(plugin)) {
                    plugin.confirmCallBack(event);
                }
            }
        });
    }

    /**
     * The user picks a row in a field's F7: the row must be one the F7 offers. A plug-in that set a
     * close callback on the lookup hears the pick in closedCallBack; otherwise the field takes it.
     */
    public static boolean pick(FormView view, String key, Object id) {
        List<DynamicObject> offered = f7(view, key);
        if (offered == null || offered.stream().noneMatch(row -> row.getLong("id") == Store.toLong(id))) {
            return false;
        }
        kd.bos.form.CloseCallBack callBack = LOOKUPS.remove(view);
        if (callBack == null) {
            setValue(view, key, id);
            return true;
        }
        kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        picked.add(new kd.bos.entity.datamodel.ListSelectedRow(Store.toLong(id)));
        ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), picked);
        step(() -> {
            for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                if (callBack.isFor(plugin)) {
                    plugin.closedCallBack(event);
                }
            }
        });
        return true;
    }

    /**
     * A form's "new" or "refresh": new data, or the record of the show parameter's pk (else of
     * the model) loaded again from the store, then bound as on opening.
     */
    private static void rebind(FormView view, boolean create) {
        FormShowParameter parameter = view.getFormShowParameter();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        Object pk = parameter.getPkId() != null ? parameter.getPkId() : model.getDataEntity().getPkValue();
        DynamicObject loaded = create ? null : Store.load(view.getEntityId(), pk);
        // The entry rows are new: the states of the old rows (field#row) go with them.
        view.enabled.keySet().removeIf(key -> key.contains("#"));
        if (loaded == null) {
            parameter.setPkId(null);
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        bind(view, loaded, false);
    }

    /** Loaded data (or new data when there is none) put in the view's model, then bound, as on opening. */
    private static void bind(FormView view, DynamicObject loaded, boolean list) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        EventObject e = new EventObject(view);
        model.beginInit();
        if (loaded != null) {
            model.setDataEntity(loaded);
            view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        } else {
            model.createNewData();
            kd.bos.entity.datamodel.events.BizDataEventArgs created = new kd.bos.entity.datamodel.events.BizDataEventArgs(view);
            view.getPlugins().forEach(p -> p.createNewData(created));
            if (!list && created.getDataEntity() != null) {
                model.setDataEntity(created.getDataEntity());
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
    }

    /** The user clicks the node of a form's tree control. */
    public static void clickTreeNode(FormView view, String key, String nodeId) {
        kd.bos.form.control.TreeView tree = view.getControl(key);
        step(() -> tree.treeNodeClick(tree.parentOf(nodeId), nodeId));
    }

    /** A tick of a view's progress bar, once the background work started so far (and not held) has ended. */
    public static void tick(FormView view, String key) {
        Background.awaitUnheld();
        step(() -> ((ProgressBar) view.getControl(key)).tick());
    }

    /** The user uploads files (already in the file service, by url) through a view's control. */
    public static void upload(FormView view, String key, String... urls) {
        step(() -> ((kd.bos.form.control.Image) view.getControl(key)).upload(urls));
    }

    /** The list's data provider, the one a plug-in puts in place or the platform's own. */
    private static kd.bos.mvc.list.ListDataProvider provider(ListView view, List<QFilter> filters, String orderBy) {
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(view);
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        }
        kd.bos.mvc.list.ListDataProvider provider = args.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider()
            : args.getListDataProvider();
        provider.setQuery(view.getBillFormId(), filters, orderBy);
        return provider;
    }

    /**
     * The rows a list shows as its grid does, each as "id", then column key -> the value the
     * plug-ins' packageData gave, then "operation" (when the form has an operation column) -> the
     * keys of its visible items, comma-joined, a locked one marked "(locked)". A bill with an entry
     * among its columns ("entry.field") gives one row per entry row, the entry key then holding
     * that row.
     */
    public static List<Map<String, Object>> grid(ListView view) {
        List<kd.bos.list.IListColumn> columns = new ArrayList<>();
        JSONArray fields = Meta.form(view.getBillFormId()).getJSONArray("listFields");
        for (Object field : fields == null ? new JSONArray() : fields) {
            columns.add(new kd.bos.list.ListColumn(field.toString()));
        }
        kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(view, columns);
        List<AbstractListPlugin> plugins = new ArrayList<>();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                plugins.add((AbstractListPlugin) plugin);
                ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
            }
        }
        boolean operations = Meta.form(view.getBillFormId()).getJSONArray(OPERATION + "Column") != null;
        List<Map<String, Object>> grid = new ArrayList<>();
        for (DynamicObject row : entryRows(rows(view), columns)) {
            Map<String, Object> cells = new java.util.LinkedHashMap<>();
            cells.put("id", row.getPkValue());
            for (kd.bos.list.IListColumn column : columns) {
                kd.bos.entity.datamodel.events.PackageDataEvent event =
                    new kd.bos.entity.datamodel.events.PackageDataEvent(column, row, row.get(column.getListFieldKey()));
                plugins.forEach(p -> p.packageData(event));
                cells.put(column.getListFieldKey(), event.getFormatValue());
            }
            if (operations) {
                StringBuilder shown = new StringBuilder();
                operationItems(view, row).stream().filter(kd.bos.form.operatecol.OperationColItem::isVisible)
                    .forEach(item -> shown.append(shown.length() > 0 ? "," : "").append(item.getOperationKey())
                        .append(item.isLocked() ? "(locked)" : ""));
                cells.put(OPERATION, shown.toString());
            }
            grid.add(cells);
        }
        return grid;
    }

    /** The list's filter panel as it opens: the common filter fields the metadata lists and the plug-ins keep. */
    public static List<FilterColumn> filterColumns(ListView view) {
        return filterContainer(view).getCommonFilterColumns();
    }

    /**
     * The list's filter panel as the plug-ins build it: the common ("filterFields") and fast
     * ("fastFilters") filter fields of the metadata.
     */
    private static FilterContainerInitArgs filterContainer(ListView view) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(view);
        JSONArray fields = Meta.form(view.getBillFormId()).getJSONArray("filterFields");
        for (Object field : fields == null ? new JSONArray() : fields) {
            args.getCommonFilterColumns().add(new kd.bos.filter.CommonFilterColumn(field.toString()));
        }
        JSONArray fast = Meta.form(view.getBillFormId()).getJSONArray("fastFilters");
        for (Object field : fast == null ? new JSONArray() : fast) {
            args.getFastFilterColumns().add(new FilterColumn(field.toString()));
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        }
        return args;
    }

    /** The user clicks the hyperlink of a field in a row of an entry grid. */
    public static void hyperlink(FormView view, String entryKey, String fieldName, int row) {
        kd.bos.form.control.EntryGrid grid = view.getControl(entryKey);
        step(() -> grid.hyperLinkClick(fieldName, row));
    }

    /** The platform shows why an operation failed on its rows, unless a plug-in silenced it. */
    private static void showErrors(FormView view, OperationResult result) {
        if (!result.isShowMessage()) {
            return;
        }
        for (kd.bos.entity.validate.ValidateResult error : result.getValidateResult().getValidateErrors()) {
            error.getAllErrorInfo().forEach(info -> view.shown.add("error: " + info.getMessage()));
        }
    }


    /**
     * The rows as a list with entry columns ("entry.field") shows them: one per entry row, whose
     * entry key then holds that row.
     */
    private static List<DynamicObject> entryRows(List<DynamicObject> rows, List<kd.bos.list.IListColumn> columns) {
        List<DynamicObject> flat = new ArrayList<>();
        for (DynamicObject row : rows) {
            String entryKey = null;
            for (kd.bos.list.IListColumn column : columns) {
                String field = column.getListFieldKey();
                if (field.indexOf('.') > 0 && row.getDataEntityType().isCollection(field.substring(0, field.indexOf('.')))) {
                    entryKey = field.substring(0, field.indexOf('.'));
                }
            }
            if (entryKey == null || row.getDynamicObjectCollection(entryKey).isEmpty()) {
                flat.add(row);
                continue;
            }
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entryKey)) {
                DynamicObject copy = new DynamicObject(row.getDataEntityType());
                row.values().forEach(copy::set);
                copy.set(entryKey, entryRow);
                flat.add(copy);
            }
        }
        return flat;
    }

    /** A list opens with the values the plug-ins gave its filter panel's fast-filter columns. */
    private static void initList(ListView view) {
        for (FilterColumn column : filterContainer(view).getFastFilterColumns()) {
            if (!column.getDefaultValues().isEmpty()) {
                view.fastFilterValues.put(column.getFieldName(), column.getDefaultValues());
            }
        }
    }

    /** The user clicks a list cell shown as a link, on an entry row of the row with the primary key. */
    public static void hyperlink(ListView view, String fieldName, Object pk, Object entryPk) {
        pk = pk instanceof Number ? Store.toLong(pk) : pk;
        entryPk = entryPk instanceof Number ? Store.toLong(entryPk) : entryPk;
        view.focusRowPkId = pk;
        BillList billList = new BillList();
        billList.setKey("billlistap");
        billList.setView(view);
        billList.setCurrentSelectedRowInfo(new ListSelectedRow(pk, entryPk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(
            new BillListHyperLinkClickEvent(billList, fieldName, 0, billList.getCurrentSelectedRowInfo()));
        step(() -> {
            for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
                }
            }
        });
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

    /** A row's operation-column items (the form's "operationColumn") as the plug-ins package them. */
    public static List<kd.bos.form.operatecol.OperationColItem> operationItems(ListView view, DynamicObject row) {
        List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
        JSONArray keys = Meta.form(view.getBillFormId()).getJSONArray(OPERATION + "Column");
        for (Object key : keys == null ? new JSONArray() : keys) {
            items.add(new kd.bos.form.operatecol.OperationColItem(key.toString()));
        }
        kd.bos.entity.datamodel.events.PackageDataEvent event = new kd.bos.entity.datamodel.events.PackageDataEvent(
            new kd.bos.list.column.ListOperationColumnDesc(OPERATION), row, items);
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).packageData(event);
            }
        }
        return items;
    }
}
