// Stand-in for the vendor library's SWCSalaryParameterServiceHelper: the salary parameters, kept as
// rows of standin_salaryparam (paramid, value as JSON) in the stand-in store.
package kd.swc.hsbp.business.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public final class SWCSalaryParameterServiceHelper {

    private static final String PARAMS = "standin_salaryparam";

    private SWCSalaryParameterServiceHelper() {
    }

    private static List<DynamicObject> rows(Long paramId) {
        return Store.query(PARAMS, Collections.singletonList(new QFilter("paramid", "=", paramId)));
    }

    /** The parameter's values, or null when it was never set. */
    public static Map<String, Object> getSalaryParam(Long paramId) {
        List<DynamicObject> rows = rows(paramId);
        return rows.isEmpty() ? null : JSON.parseObject(rows.get(0).getString("value"));
    }

    public static void setSalaryParam(Long paramId, Map<String, Object> values) {
        List<DynamicObject> rows = rows(paramId);
        DynamicObject row = rows.isEmpty() ? new DynamicObject(Meta.type(PARAMS)) : rows.get(0);
        row.set("paramid", paramId);
        row.set("value", JSON.toJSONString(values));
        Store.save(row);
    }
}
