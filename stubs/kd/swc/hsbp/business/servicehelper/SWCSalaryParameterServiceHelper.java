// Stand-in for the vendor library's SWCSalaryParameterServiceHelper: the salary parameters, kept
// in the stand-in store (entity "hsbs_salaryparam": id, value as JSON text).
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Meta;
import standin.Store;

public final class SWCSalaryParameterServiceHelper {

    private static final String ENTITY = "hsbs_salaryparam";

    private SWCSalaryParameterServiceHelper() {
    }

    /** The parameter's values, or null when it was never set. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSalaryParam(long paramId) {
        DynamicObject param = Store.load(ENTITY, paramId);
        return param == null || param.getString("value") == null ? null : JSON.parseObject(param.getString("value"), Map.class);
    }

    public static void setSalaryParam(long paramId, Map<String, Object> values) {
        DynamicObject param = new DynamicObject(Meta.type(ENTITY));
        param.set("id", paramId);
        param.set("value", JSON.toJSONString(values));
        Store.save(param);
    }
}
