// Stand-in for the host platform's DynamicSimpleProperty: a plain property added to a type at run
// time.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {

    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
