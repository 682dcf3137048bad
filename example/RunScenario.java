// The start: does the host's part for a scenario file. It loads the scenario's data into the
// stand-in store, sets the user and org of the run, applies the steps as a user would (open a
// form or list, select rows, set a field, open an F7, click, run an operation, answer a
// confirmation, switch to or close a view) and after each step prints what the views show.

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Background;
import standin.Host;
import standin.Meta;
import standin.Store;

public class RunScenario {

    private static final Map<FormView, Integer> PRINTED = new HashMap<>();
    private static final Set<FormView> CLOSED = new HashSet<>();

    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args.length > 0 ? args[0] : "example/dept-cost-setting.json");
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        Object data = scenario.get("data");
        for (Object dataFile : data instanceof JSONArray ? (JSONArray) data : new JSONArray().fluentAdd(data)) {
            Store.load(JSON.parseObject(new String(Files.readAllBytes(file.resolveSibling(dataFile.toString())), StandardCharsets.UTF_8)));
        }
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        RequestContext.get().setOrgId(scenario.getLongValue("org"));
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("== step " + (i + 1) + ": " + JSON.toJSONString(step, SerializerFeature.WriteMapNullValue));
            int before = Host.OPENED.size();
            apply(step);
            report(before);
        }
    }

    private static void apply(JSONObject step) {
        FormView view = Host.current();
        if (step.containsKey("open")) {
            String formId = step.getString("open");
            if (step.getBooleanValue("list")) {
                Host.openList(formId);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(formId);
                parameter.setPkId(step.get("pk"));
                if (step.containsKey("params")) {
                    parameter.setCustomParams(step.getJSONObject("params"));
                }
                Host.openForm(parameter);
            }
        } else if (step.containsKey("select")) {
            ((ListView) view).selectedIds.clear();
            ((ListView) view).selectedIds.addAll(step.getJSONArray("select"));
        } else if (step.containsKey("set")) {
            if (step.containsKey("row")) {
                ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(step.getString("entry"), step.getIntValue("row"));
            }
            Host.setValue(view, step.getString("set"), step.get("value"));
        } else if (step.containsKey("f7")) {
            List<DynamicObject> rows = Host.f7(view, step.getString("f7"));
            System.out.println("  F7 " + step.getString("f7") + " offers: " + (rows == null ? "(cancelled)" : names(rows)));
        } else if (step.containsKey("filterf7")) {
            System.out.println("  filter F7 " + step.getString("filterf7") + " offers: "
                + names(Host.filterF7((ListView) view, step.getString("filterf7"))));
        } else if (step.containsKey("click")) {
            Host.click(view, step.getString("click"));
        } else if (step.containsKey("op")) {
            Host.invoke(view, step.getString("op"));
        } else if (step.containsKey("answer")) {
            Host.answer(view, MessageBoxResult.valueOf(step.getString("answer")));
        } else if (step.containsKey("switch")) {
            for (FormView open : Host.VIEWS) {
                if (step.getString("switch").equals(open.getEntityId())) {
                    view = open;
                }
            }
            Host.VIEWS.remove(view);
            Host.VIEWS.add(view);
        } else if (step.containsKey("close")) {
            Host.step(view::close);
        } else if (step.containsKey("link")) {
            Host.hyperlink((ListView) view, step.getString("link"), step.get("pk"));
        } else if (step.containsKey("tick")) {
            Host.tick(view, step.getString("tick"));
        } else if (step.containsKey("ball")) {
            Host.clickFloatBall(view);
        } else if (step.containsKey("background")) {
            if ("hold".equals(step.getString("background"))) {
                Background.hold();
            } else {
                Background.release();
                Background.awaitIdle();
            }
        } else if (step.containsKey("user")) {
            RequestContext.get().setCurrUserId(step.getLongValue("user"));
        }
    }

    private static void report(int openedBefore) {
        for (int i = openedBefore; i < Host.OPENED.size(); i++) {
            FormShowParameter p = Host.OPENED.get(i).getFormShowParameter();
            System.out.println("  opened " + Host.OPENED.get(i).getEntityId() + " \"" + p.getCaption() + "\" params " + p.getCustomParams());
        }
        for (FormView view : Host.OPENED) {
            int printed = PRINTED.getOrDefault(view, 0);
            for (String shown : view.shown.subList(printed, view.shown.size())) {
                System.out.println("  " + view.getEntityId() + " shows " + shown);
            }
            PRINTED.put(view, view.shown.size());
            if (view.closed && CLOSED.add(view)) {
                System.out.println("  closed " + view.getEntityId() + (view.returnedToParent == null ? "" : ", returned " + view.returnedToParent));
            }
        }
        FormView current = Host.current();
        if (current instanceof ListView) {
            System.out.println("  list " + current.getEntityId() + ":");
            if (!((ListView) current).columns.isEmpty()) {
                for (Map<String, Object> row : Host.grid((ListView) current)) {
                    System.out.println("    " + row.values().toString().replace(", ", " | ").replaceAll("^\\[|\\]$", ""));
                }
                return;
            }
            for (DynamicObject row : Host.rows((ListView) current)) {
                StringBuilder line = new StringBuilder("    " + row.getPkValue());
                for (Object field : Meta.form(current.getEntityId()).getJSONArray("listFields")) {
                    line.append(" | ").append(row.get(field.toString()));
                }
                System.out.println(line);
            }
        } else if (current != null) {
            System.out.println("  form " + current.getEntityId() + ": " + describe(current.getModel().getDataEntity()));
            StringBuilder shownKeys = new StringBuilder();
            current.visible.forEach((key, shown) -> {
                Control control = current.getControl(key);
                shownKeys.append(shown ? " " + key + (control instanceof FieldEdit && ((FieldEdit) control).isMustInput() ? "*" : "") : "");
            });
            if (shownKeys.length() > 0) {
                System.out.println("  shown (* required):" + shownKeys);
            }
        }
    }

    private static String describe(DynamicObject obj) {
        StringBuilder sb = new StringBuilder("{");
        for (String key : obj.values().keySet()) {
            Object value = obj.get(key);
            sb.append(sb.length() > 1 ? ", " : "").append(key).append('=')
                .append(value instanceof DynamicObject ? name((DynamicObject) value)
                    : value instanceof DynamicObjectCollection ? names((DynamicObjectCollection) value) : value);
        }
        return sb.append('}').toString();
    }

    private static String name(DynamicObject obj) {
        return obj.get("name") == null ? String.valueOf(obj.getPkValue()) : obj.get("name") + "(" + obj.getPkValue() + ")";
    }

    private static String names(List<DynamicObject> rows) {
        StringBuilder sb = new StringBuilder("[");
        for (DynamicObject row : rows) {
            sb.append(sb.length() > 1 ? ", " : "").append(row.getDataEntityType().refEntity("fbasedataid") != null ? name(row.getDynamicObject("fbasedataid")) : describeOrName(row));
        }
        return sb.append(']').toString();
    }

    private static String describeOrName(DynamicObject row) {
        return row.get("name") != null ? name(row) : describe(row);
    }
}
