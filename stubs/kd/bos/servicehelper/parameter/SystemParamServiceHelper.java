// Stand-in for the host platform's SystemParamServiceHelper: an app's system parameter, read from
// the run's data (standin_param rows: name, value).
package kd.bos.servicehelper.parameter;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** The parameter's value, or null when it is not set. */
    public static Object getParameter(String appId, String key) {
        for (DynamicObject param : Store.query("standin_param", Collections.singletonList(new QFilter("name", "=", key)))) {
            return param.get("value");
        }
        return null;
    }
}
