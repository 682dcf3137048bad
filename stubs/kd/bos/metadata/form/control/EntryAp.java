// Stand-in for the host platform's EntryAp: the layout of an entry grid and its columns; it gives
// the client metadata of the grid and, at run time, the column controls (field edits).
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;

public class EntryAp {

    private String key;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp item : items) {
            columns.add(item.createControl());
        }
        control.put("columns", columns);
        return control;
    }

    public Container buildRuntimeControl() {
        Container container = new Container();
        container.setKey(key);
        for (EntryFieldAp item : items) {
            FieldEdit edit = "BasedataEdit".equals(item.getType()) ? new BasedataEdit() : new FieldEdit();
            edit.setKey(item.getKey());
            container.getItems().add(edit);
        }
        return container;
    }
}
