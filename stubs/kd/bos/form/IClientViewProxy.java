// Stand-in for the host platform's IClientViewProxy: actions sent to the client (a download is
// recorded in what the view shows) and the client's entry state (the focused row).
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object value);

    EntryState getEntryState(String entryKey);
}
