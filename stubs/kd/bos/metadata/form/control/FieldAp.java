// Stand-in for the host platform's FieldAp: the layout of a field on a form (key, caption,
// whether it must be filled).
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldAp {

    private String key;
    private String name;
    private String type;
    private boolean mustInput;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The kind of field edit, e.g. BasedataEdit or TextEdit. */
    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("name", name);
        control.put("type", type);
        control.put("mustInput", mustInput);
        return control;
    }
}
