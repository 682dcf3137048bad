// Stand-in for the host platform's MainEntityType: an entity's type.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, JSONObject meta) {
        super(name, meta);
    }
}
