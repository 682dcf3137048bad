// Stand-in for the vendor library's BaseDataHisHelper: a base-data page shows the current version
// unless it was opened for history versions (custom param "hisinfolist" or option
// "showhisversion", as the history lists are opened).
package kd.swc.hsbp.business.historynew;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    public static boolean isHisPage(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        return "hisinfolist".equals(params.get("hisinfolist")) || "showhisversion".equals(params.get("option"));
    }

    public static boolean isCurrPage(IFormView view) {
        return !isHisPage(view);
    }

    /**
     * Keeps a query to current versions: history versions are rows whose "iscurrentversion" is
     * "0"; rows saved without the flag count as current.
     */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "!=", "0"));
    }
}
