// Stand-in for the host platform's EntryFieldAp: the layout of a column of an entry grid (key,
// caption, kind of field edit, locked, required, hidden).
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntryFieldAp {

    private String key;
    private String name;
    private String type;
    private boolean lock;
    private boolean mustInput;
    private boolean hidden;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The kind of field edit, e.g. BasedataEdit or TextEdit. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("name", name);
        control.put("type", type);
        control.put("lock", lock);
        control.put("mustInput", mustInput);
        control.put("hidden", hidden);
        return control;
    }
}
