// Stand-in for the host platform's FlexPanelAp: a panel's layout with its field items.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.control.FieldAp;

public class FlexPanelAp {

    private String key;
    private final List<FieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<FieldAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        List<Map<String, Object>> children = new ArrayList<>();
        for (FieldAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
