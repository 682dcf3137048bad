// Stand-in for the host platform's HyperLinkClickEvent: a click on a field's hyperlink in a grid row.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private final String fieldName;

    /**
     * This stub drops the row index, unlike the platform's event, which returns it.
     */
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
