// Stand-in for the host platform's BasedataEdit: a base-data field's control, whose F7 (the
// lookup list) fires the registered BeforeF7SelectListeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        for (BeforeF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(event);
        }
    }

    private kd.bos.orm.query.QFilter qFilter;

    /** The filter the field's lookup always applies. */
    public void setQFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }
}
