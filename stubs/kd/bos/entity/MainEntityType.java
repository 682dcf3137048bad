// Stand-in for the host platform's MainEntityType: an entity's type.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, JSONObject meta) {
        super(name, meta);
    }

    /** A copy whose properties can be added to without touching the original. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return new MainEntityType(getName(), com.alibaba.fastjson.JSON.parseObject(meta().toJSONString(), com.alibaba.fastjson.parser.Feature.OrderedField));
    }
}
