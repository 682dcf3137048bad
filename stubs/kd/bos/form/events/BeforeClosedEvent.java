// Stand-in for the host platform's BeforeClosedEvent.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * No setter here, so cancel stays false; the platform's setCancel(true) keeps the form open.
 */
public class BeforeClosedEvent extends EventObject {

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }
}
