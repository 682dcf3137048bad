// Stand-in for the host platform's form view: the show parameter, the model, the page cache,
// the controls by key, visible/enabled state, and a record of what the view shows (messages,
// confirmations, return data) that the stand-in host prints.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import standin.Host;
import standin.Meta;

public class FormView implements IFormView {

    private final FormShowParameter parameter;
    private final FormView parent;
    private final AbstractFormDataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    /** What the view has shown, in order: notifications, messages, confirmations. */
    public final List<String> shown = new ArrayList<>();
    public ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    public Object returnedToParent;
    public boolean closed;

    public FormView(FormShowParameter parameter, FormView parent, String entity) {
        this.parameter = parameter;
        this.parent = parent;
        this.model = new AbstractFormDataModel(entity);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = pluginControl(key);
            if (control == null) {
                control = newControl(key);
            }
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The control the metadata names for the key: its kind, or a field's edit. */
    private Control newControl(String key) {
        JSONObject kinds = Meta.form(parameter.getFormId()).getJSONObject("controls");
        String kind = kinds == null ? null : kinds.getString(key);
        if (kind != null) {
            for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container."}) {
                try {
                    return (Control) Class.forName(pkg + kind).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    // not in this package
                }
            }
            throw new IllegalStateException("unknown control kind " + kind);
        }
        if (model.getDataEntityType().refEntity(key) != null) {
            return new BasedataEdit();
        }
        if (model.getDataEntityType().isMultiBasedata(key)) {
            return new kd.bos.form.field.MulBasedataEdit();
        }
        return model.getDataEntityType().getProperties().containsKey(key) ? new FieldEdit() : null;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void put(Map<String, String> values) {
                pageCache.putAll(values);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnedToParent = data;
    }

    @Override
    public void close() {
        Host.later(() -> Host.closeNow(this));
    }

    @Override
    public void showForm(FormShowParameter child) {
        Host.later(() -> Host.openNow(child, this));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Host.operate(this, operateKey, option);
    }

    @Override
    public void cacheFormShowParameter() {
        // the show parameter lives as long as the view here
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    /**
     * These three updateView overloads are empty here, while on the platform they push the model's
     * values to the client for the whole form, one control or one entry cell.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showTipNotification(String message) {
        shown.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        shown.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        shown.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        shown.add("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        shown.add("confirm: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        shown.add("confirm: " + message);
        pendingConfirm = listener;
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    /** The control metadata the plug-ins built at run time (loadCustomControlMetas). */
    public final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    /** The control metadata the plug-ins changed at run time, by control key. */
    public final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();

    /** A key without a designed control: the plug-ins may give one (onGetControl). */
    private Control pluginControl(String key) {
        kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
        for (IFormPlugin plugin : plugins) {
            plugin.onGetControl(args);
        }
        return args.getControl();
    }

    /**
     * Only IClientViewProxy is served here and any other service class gives null, while the
     * platform's view also serves other services.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass != kd.bos.form.IClientViewProxy.class) {
            return null;
        }
        return (T) new kd.bos.form.IClientViewProxy() {
            @Override
            public void addAction(String action, Object value) {
                shown.add(action + ": " + value);
            }

            @Override
            public kd.bos.form.EntryState getEntryState(String entryKey) {
                return new kd.bos.form.EntryState(model.getEntryCurrentRowIndex(entryKey));
            }

            @Override
            public void appendRow(String entryKey, List<Object> values) {
                shown.add("row appended to " + entryKey + ": " + values);
            }

            @Override
            public void invokeControlMethod(String key, String methodName, Object... args) {
                // Only setCellLock is acted on, as enabled state per field and row; any other
                // method call is dropped here, while the platform passes each one on to the client
                // control.
                if ("setCellLock".equals(methodName)) {
                    for (int row : (int[]) args[0]) {
                        for (String field : (String[]) args[1]) {
                            enabled.put(field + "#" + row, !(Boolean) args[2]);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    /** The main (root) view of the session the form belongs to. */
    @Override
    public IFormView getMainView() {
        FormView main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in host shows every view's state as it changes
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes types,
        ConfirmCallBackListener listener) {
        shown.add("confirm: " + message);
        pendingConfirm = listener;
    }

    @Override
    public void download(String url) {
        shown.add("download: " + url);
    }
}
