// Stand-in for the host platform's BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** Base data that one of the orgs created (the base data's business units, made plain). */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg.id", "in", orgIds);
    }
}
