// Stand-in for the host platform's IClientViewProxy: actions sent to the client (a download is
// recorded in what the view shows) and the client's entry state (the focused row).
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object value);

    EntryState getEntryState(String entryKey);

    /** Appends a row with its values to an entry grid on the client. */
    void appendRow(String entryKey, java.util.List<Object> values);

    /** Calls a method of a control on the client (e.g. an entry grid's "setCellLock"). */
    void invokeControlMethod(String key, String methodName, Object... args);
}
