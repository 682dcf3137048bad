// Stand-in for the host platform's EntryGrid: an entry's grid; a hyperlink click makes its row
// current and tells the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void hyperLinkClick(String fieldName, int row) {
        ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    private final List<Control> items = new ArrayList<>();

    /** The column controls of the grid (those built at run time among them). */
    public List<Control> getItems() {
        return items;
    }
}
