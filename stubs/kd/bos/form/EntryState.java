// Stand-in for the host platform's entry state on the client: the focused row (-1 for none).
package kd.bos.form;

public class EntryState {

    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
