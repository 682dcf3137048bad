// Stand-in for the host platform's SessionManager: finds an open page's show parameter.
package kd.bos.mvc;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        for (FormView view : Host.OPENED) {
            if (view.getPageId().equals(pageId)) {
                return view.getFormShowParameter();
            }
        }
        return null;
    }
}
