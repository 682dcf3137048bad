// The start: does the host's part for a scenario file. It loads the scenario's data into the
// stand-in store, sets the user and org of the run, applies the steps as a user would (open a
// form or list, select rows, set a field, open an F7, click, run an operation, answer a
// confirmation, switch to or close a view) and after each step prints what the views show.

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Background;
import standin.Host;
import standin.Meta;
import standin.Store;

/**
 * Keeps static bookkeeping across steps so that each report prints only what changed: counts of
 * shown messages and task feedback already printed, closes already announced, and the last status
 * and control texts printed.
 */
public class RunScenario {

    /**
     * Per view, how many entries of its shown list are already printed; report prints from this
     * index on.
     */
    private static final Map<FormView, Integer> PRINTED = new HashMap<>();
    /**
     * Views whose close was already printed; Set.add returns false on a second report, so each
     * close is printed once.
     */
    private static final Set<FormView> CLOSED = new HashSet<>();
    /**
     * Per background task id, how many of its feedback entries are already printed.
     */
    private static final Map<String, Integer> TASK_PRINTED = new HashMap<>();
    /**
     * Last printed status text per task id; a status line is printed only when it differs from
     * this.
     */
    private static final Map<String, String> TASK_STATUS = new HashMap<>();
    /** What each view's progress bars and labels last showed in the printout. */
    private static final Map<FormView, Map<String, String>> SHOWN_CONTROLS = new HashMap<>();

    /**
     * Reads the scenario path from the first argument, or falls back to the default file, then
     * runs every step in order, printing each step with its null values kept before applying it.
     */
    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args.length > 0 ? args[0] : "example/dept-cost-setting.json");
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        Object data = scenario.get("data");
        // The data entry may be one file name or an array of them; fluentAdd wraps a single value
        // so both forms loop alike, and each name is resolved next to the scenario file.
        for (Object dataFile : data instanceof JSONArray ? (JSONArray) data : new JSONArray().fluentAdd(data)) {
            Store.load(file.resolveSibling(dataFile.toString()));
        }
        // getLongValue yields 0 when the key is absent, so a scenario without user or org runs
        // with id 0.
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        RequestContext.get().setOrgId(scenario.getLongValue("org"));
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("== step " + (i + 1) + ": " + JSON.toJSONString(step, SerializerFeature.WriteMapNullValue));
            // The number of views opened so far; report prints only the views opened from this
            // index on, e.g. 2 before a step that opens one prints the view at index 2.
            int before = Host.OPENED.size();
            apply(step);
            report(before);
        }
    }

    /**
     * Applies one step by the first of its keys found in the order below, so a step with several
     * keys only does that key's action; "row" is checked after "link", so a step with both is a
     * link. view is the current view taken before the step, and a step with no known key does
     * nothing.
     */
    private static void apply(JSONObject step) {
        FormView view = Host.current();
        if (step.containsKey("open")) {
            String formId = step.getString("open");
            // A list with params goes through openForm with a ListShowParameter so its custom
            // params reach the list; a plain list goes through openList.
            if (step.getBooleanValue("list") && step.containsKey("params")) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId(formId);
                parameter.setCustomParams(step.getJSONObject("params"));
                Host.openForm(parameter);
            } else if (step.getBooleanValue("list")) {
                Host.openList(formId);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(formId);
                // The pk is passed as given, null when the step has none.
                parameter.setPkId(step.get("pk"));
                if (step.containsKey("params")) {
                    parameter.setCustomParams(step.getJSONObject("params"));
                }
                Host.openForm(parameter);
            }
        } else if (step.containsKey("select")) {
            ((ListView) view).selectedIds.clear();
            // Values that are not "row…" strings, such as a number, are added as the id itself;
            // "row" with no digits fails in parseInt.
            for (Object pk : step.getJSONArray("select")) {
                // "rowN": the id of the N-th grid row (from 0)
                ((ListView) view).selectedIds.add(pk instanceof String && ((String) pk).startsWith("row")
                    ? Host.grid((ListView) view).get(Integer.parseInt(((String) pk).substring(3))).get("id") : pk);
            }
        } else if (step.containsKey("set")) {
            // Moves the entry's current row first so the value below is set on that row; a missing
            // "row" gives 0, the first row.
            if (step.containsKey("entry")) {
                ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(step.getString("entry"), step.getIntValue("row"));
            }
            // A "date" key wins over "value" and is parsed into a Date by Store.toDate.
            Host.setValue(view, step.getString("set"), step.containsKey("date") ? Store.toDate(step.getString("date")) : step.get("value"));
        } else if (step.containsKey("f7")) {
            // A null result means the F7 was cancelled rather than opened empty.
            List<DynamicObject> rows = Host.f7(view, step.getString("f7"));
            System.out.println("  F7 " + step.getString("f7") + " offers: " + (rows == null ? "(cancelled)" : names(rows)));
        } else if (step.containsKey("pick")) {
            // picked tells whether the F7 offered the value and took it.
            boolean picked = Host.pick(view, step.getString("pick"), step.get("value"));
            System.out.println("  F7 " + step.getString("pick") + (picked ? " picked " : " does not offer ") + step.get("value"));
        } else if (step.containsKey("filterf7")) {
            System.out.println("  filter F7 " + step.getString("filterf7") + " offers: "
                + names(Host.filterF7((ListView) view, step.getString("filterf7"))));
        } else if (step.containsKey("search")) {
            // The filter panel is printed again after the search so its defaults can be compared
            // with the earlier printout.
            Host.search((ListView) view, step.getJSONObject("search"));
            printFilterPanel((ListView) view);
        } else if (step.containsKey("click")) {
            Host.click(view, step.getString("click"));
        } else if (step.containsKey("op")) {
            Host.invoke(view, step.getString("op"));
        } else if (step.containsKey("answer")) {
            Host.answer(view, MessageBoxResult.valueOf(step.getString("answer")));
        } else if (step.containsKey("switch")) {
            // Scans every open view; when several have the entity id, the last one wins, and when
            // none does the current view is used.
            for (FormView open : Host.VIEWS) {
                if (step.getString("switch").equals(open.getEntityId())) {
                    view = open;
                }
            }
            // Removing and adding again moves the chosen view to the end of Host.VIEWS.
            Host.VIEWS.remove(view);
            Host.VIEWS.add(view);
        } else if (step.containsKey("link") && !(view instanceof ListView)) {
            // On a form, the link is a cell of an entry grid, given by entry key, field and row.
            Host.hyperlink(view, step.getString("entry"), step.getString("link"), step.getIntValue("row"));
        } else if (step.containsKey("link")) {
            // On a list, "row" picks a grid row whose id becomes the pk; without it the step's
            // "pk" is used.
            Map<String, Object> row = step.containsKey("row") ? Host.grid((ListView) view).get(step.getIntValue("row")) : null;
            Object pk = row != null ? row.get("id") : step.get("pk");
            // With a row, "entry" is an index into the stored bill's entryentity rows, e.g. 1
            // gives the pk of the second row; otherwise "entrypk" is passed as given.
            Object entryPk = row != null && step.containsKey("entry")
                ? Store.load(view.getEntityId(), pk).getDynamicObjectCollection("entryentity").get(step.getIntValue("entry")).getPkValue()
                : step.get("entrypk");
            Host.hyperlink((ListView) view, step.getString("link"), pk, entryPk);
        } else if (step.containsKey("close")) {
            // The close runs through Host.step like the host's other actions.
            Host.step(view::close);
        } else if (step.containsKey("treenode")) {
            // The tree control key defaults to "treeview".
            Host.clickTreeNode(view, step.containsKey("tree") ? step.getString("tree") : "treeview", step.getString("treenode"));
        } else if (step.containsKey("tick")) {
            // After the tick, every progress bar and label text is printed and stored in
            // SHOWN_CONTROLS, so report prints them again only when they change.
            Host.tick(view, step.getString("tick"));
            FormView ticked = view;
            controlTexts(view).forEach((key, text) -> {
                SHOWN_CONTROLS.computeIfAbsent(ticked, v -> new HashMap<>()).put(key, text);
                System.out.println("  " + key + ": " + text);
            });
        } else if (step.containsKey("upload")) {
            // The uploaded workbook is built from the step's rows on top of the view's last
            // download.
            Host.upload(view, step.getString("upload"), uploadWorkbook(view, step.getString("name"), step.getJSONArray("rows")));
        } else if (step.containsKey("row")) {
            ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(step.getString("row"), step.getIntValue("index"));
        } else if (step.containsKey("hold")) {
            Background.hold();
        } else if (step.containsKey("release")) {
            Background.release();
        } else if (step.containsKey("await")) {
            Background.awaitIdle();
        } else if (step.containsKey("taskclick")) {
            String taskId = step.getString("taskclick");
            // "last" means the last task id in the iteration order of Background.TASKS; with no
            // tasks, get(-1) throws.
            Host.taskClick(view, "last".equals(taskId) ? new ArrayList<>(Background.TASKS.keySet()).get(Background.TASKS.size() - 1) : taskId);
        } else if (step.containsKey("user")) {
            // Changes the acting user in the middle of the run, e.g. for a second user's approval.
            RequestContext.get().setCurrUserId(step.getLongValue("user"));
        }
    }

    /**
     * Prints, in this order: new task feedback and changed task status, the views opened during
     * the step, new messages and closes of every view ever opened, then the state of the current
     * view.
     */
    private static void report(int openedBefore) {
        for (Background.TaskRecord task : Background.TASKS.values()) {
            // Reads the feedback under its own lock so that the printed range and the stored count
            // agree.
            synchronized (task.feedback) {
                int printed = TASK_PRINTED.getOrDefault(task.taskId, 0);
                // E.g. 2 printed before and 5 now: entries 2 to 4 are printed and 5 is stored.
                for (String feedback : task.feedback.subList(printed, task.feedback.size())) {
                    System.out.println("  background task " + task.taskId + " \"" + task.jobInfo.getCaption() + "\" reports " + feedback);
                }
                TASK_PRINTED.put(task.taskId, task.feedback.size());
            }
            String status = task.status + (task.progressFormOpen ? ", progress form open" : "");
            // Map.put returns the previous status, null the first time, so a task's first status
            // is always printed and an unchanged one never is.
            if (!status.equals(TASK_STATUS.put(task.taskId, status))) {
                System.out.println("  background task " + task.taskId + " \"" + task.jobInfo.getCaption() + "\": " + status);
            }
        }
        for (int i = openedBefore; i < Host.OPENED.size(); i++) {
            FormShowParameter p = Host.OPENED.get(i).getFormShowParameter();
            System.out.println("  opened " + Host.OPENED.get(i).getEntityId() + " \"" + p.getCaption() + "\" params " + p.getCustomParams());
            // Each panel that the plug-ins built is printed with its items, or its columns when it
            // has no items.
            for (Map<String, Object> panel : Host.OPENED.get(i).customControlMetas) {
                System.out.println("  built " + panel.get("id") + ": " + (panel.get("items") != null ? panel.get("items") : panel.get("columns")));
            }
            // The filter panel is printed only for lists that have filter columns.
            if (Host.OPENED.get(i) instanceof ListView && !Host.filterColumns((ListView) Host.OPENED.get(i)).isEmpty()) {
                printFilterPanel((ListView) Host.OPENED.get(i));
            }
        }
        // Goes over every view ever opened, closed ones too, so messages shown just before a close
        // are still printed.
        for (FormView view : Host.OPENED) {
            int printed = PRINTED.getOrDefault(view, 0);
            for (String shown : view.shown.subList(printed, view.shown.size())) {
                System.out.println("  " + view.getEntityId() + " shows " + shown);
                if (shown.startsWith("download: ")) {
                    printWorkbook(shown.substring("download: ".length()));
                }
            }
            PRINTED.put(view, view.shown.size());
            // view.closed is checked each report, but CLOSED.add lets the close line appear only
            // once.
            if (view.closed && CLOSED.add(view)) {
                System.out.println("  closed " + view.getEntityId() + (view.returnedToParent == null ? "" : ", returned " + view.returnedToParent));
            }
        }
        FormView current = Host.current();
        // A current list prints its disabled keys and then each grid row as its id followed by the
        // other values in the row map's order.
        if (current instanceof ListView) {
            System.out.println("  list " + current.getEntityId() + ":");
            StringBuilder disabled = new StringBuilder();
            current.enabled.forEach((key, enabled) -> disabled.append(enabled ? "" : " " + key));
            if (disabled.length() > 0) {
                System.out.println("  disabled:" + disabled);
            }
            for (Map<String, Object> row : Host.grid((ListView) current)) {
                StringBuilder line = new StringBuilder("    " + row.get("id"));
                row.forEach((key, value) -> {
                    if (!"id".equals(key)) {
                        line.append(" | ").append(value);
                    }
                });
                System.out.println(line);
            }
        } else if (current != null) {
            // A current form prints its data entity, with references shown by name and collections
            // as lists.
            System.out.println("  form " + current.getEntityId() + ": " + describe(current.getModel().getDataEntity()));
            StringBuilder shownKeys = new StringBuilder();
            // Only visible keys are listed; a field edit that must be filled gets a trailing *.
            current.visible.forEach((key, shown) -> {
                Control control = current.getControl(key);
                shownKeys.append(shown ? " " + key + (control instanceof FieldEdit && ((FieldEdit) control).isMustInput() ? "*" : "") : "");
            });
            if (shownKeys.length() > 0) {
                System.out.println("  shown (* required):" + shownKeys);
            }
            StringBuilder lockedKeys = new StringBuilder();
            // Lists every key whose enabled flag is false.
            current.enabled.forEach((key, enabled) -> lockedKeys.append(enabled ? "" : " " + key));
            if (lockedKeys.length() > 0) {
                System.out.println("  locked (field#row):" + lockedKeys);
            }
            controlTexts(current).forEach((key, text) -> {
                // A control text is printed only when it differs from the one last printed for
                // this view, including texts printed by a tick step.
                if (!text.equals(SHOWN_CONTROLS.computeIfAbsent(current, v -> new HashMap<>()).put(key, text))) {
                    System.out.println("  " + key + ": " + text);
                }
            });
        }
    }

    /** The list's filter panel as the plug-ins build it: its common filter fields, each with its defaults. */
    private static void printFilterPanel(ListView view) {
        // Each filter field is followed by its default values as JSON, or by nothing when it has
        // none.
        StringBuilder filters = new StringBuilder();
        Host.filterColumns(view).forEach(column -> filters.append(' ').append(column.getFieldName())
            .append(column.getDefaultValues().isEmpty() ? "" : "=" + JSON.toJSONString(column.getDefaultValues())));
        System.out.println("  filter panel:" + filters);
    }

    /** What the view's progress bars and labels show, by control key. */
    private static Map<String, String> controlTexts(FormView view) {
        // A LinkedHashMap keeps the order of the form metadata's control keys; a form without
        // "controls" gives an empty map.
        Map<String, String> texts = new java.util.LinkedHashMap<>();
        JSONObject controls = Meta.form(view.getFormShowParameter().getFormId()).getJSONObject("controls");
        for (String key : controls == null ? new HashSet<String>() : controls.keySet()) {
            Control control = view.getControl(key);
            if (control instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) control;
                // E.g. percent 40, text null, not started gives "40%  (stopped)".
                texts.put(key, bar.getPercent() + "% " + (bar.getText() == null ? "" : bar.getText())
                    + (bar.isStarted() ? "" : " (stopped)"));
            } else if (control instanceof Label && ((Label) control).getText() != null) {
                texts.put(key, ((Label) control).getText());
            }
        }
        return texts;
    }

    /**
     * Joins every property of the object as key=value; references show by name and collections by
     * their rows' names.
     */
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
        // E.g. name "Sales" and pk 12 give "Sales(12)"; without a name only "12".
        return obj.get("name") == null ? String.valueOf(obj.getPkValue()) : obj.get("name") + "(" + obj.getPkValue() + ")";
    }

    private static String names(List<DynamicObject> rows) {
        StringBuilder sb = new StringBuilder("[");
        for (DynamicObject row : rows) {
            // Rows whose type refers to an entity through fbasedataid show that referenced object;
            // other rows show their name or, without one, every property.
            sb.append(sb.length() > 1 ? ", " : "").append(row.getDataEntityType().refEntity("fbasedataid") != null ? name(row.getDynamicObject("fbasedataid")) : describeOrName(row));
        }
        return sb.append(']').toString();
    }

    private static String describeOrName(DynamicObject row) {
        return row.get("name") != null ? name(row) : describe(row);
    }

    /** The sheets and rows of a downloaded workbook. */
    private static void printWorkbook(String url) {
        // Reads the workbook from the attachment file service; DataFormatter gives each cell as
        // its displayed text.
        try (org.apache.poi.ss.usermodel.Workbook wb = org.apache.poi.ss.usermodel.WorkbookFactory.create(
            kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            org.apache.poi.ss.usermodel.DataFormatter formatter = new org.apache.poi.ss.usermodel.DataFormatter();
            for (org.apache.poi.ss.usermodel.Sheet sheet : wb) {
                System.out.println("    sheet " + sheet.getSheetName() + ":");
                for (org.apache.poi.ss.usermodel.Row row : sheet) {
                    StringBuilder line = new StringBuilder("     ");
                    for (org.apache.poi.ss.usermodel.Cell cell : row) {
                        line.append(" | ").append(formatter.formatCellValue(cell));
                    }
                    System.out.println(line);
                }
            }
        } catch (java.io.IOException e) {
            // A read failure is printed instead of thrown, so the scenario goes on.
            System.out.println("    (unreadable: " + e + ")");
        }
    }

    /**
     * A workbook to upload: the rows added to the view's last download (the template the user
     * fills), or alone when it downloaded none; stored in the file service, its url given back.
     */
    private static String uploadWorkbook(FormView view, String name, JSONArray rows) {
        kd.bos.fileservice.FileService files = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService();
        // Scans all shown messages and keeps the last download, so the newest template is the one
        // filled.
        String template = null;
        for (String shown : view.shown) {
            template = shown.startsWith("download: ") ? shown.substring("download: ".length()) : template;
        }
        try (org.apache.poi.ss.usermodel.Workbook wb = template == null ? new org.apache.poi.xssf.usermodel.XSSFWorkbook()
            : org.apache.poi.ss.usermodel.WorkbookFactory.create(files.getInputStream(template))) {
            // A fresh XSSFWorkbook has no sheets, so one is created; otherwise the first sheet is
            // filled.
            org.apache.poi.ss.usermodel.Sheet sheet = wb.getNumberOfSheets() == 0 ? wb.createSheet() : wb.getSheetAt(0);
            // Rows go after the template's last row, e.g. a header at row 0 makes the first new
            // row 1; a new workbook starts at 0.
            int next = template == null ? 0 : sheet.getLastRowNum() + 1;
            for (int r = 0; r < rows.size(); r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(next + r);
                JSONArray cells = rows.getJSONArray(r);
                for (int c = 0; c < cells.size(); c++) {
                    // Every cell is written as text, and a null cell becomes an empty string.
                    row.createCell(c).setCellValue(cells.getString(c) == null ? "" : cells.getString(c));
                }
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            wb.write(out);
            // The path includes System.nanoTime so that two uploads with the same name get
            // different paths.
            return files.upload(new kd.bos.fileservice.FileItem(name, "/upload/" + System.nanoTime() + "/" + name,
                new java.io.ByteArrayInputStream(out.toByteArray())));
        } catch (java.io.IOException e) {
            // A write failure is rethrown unchecked and ends the run.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
