// Stand-in for the host platform's ListDataProvider: gives a list the rows of one page (the host
// sets the rows the list's filters select).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {

    private List<DynamicObject> source = new ArrayList<>();

    public void setSource(List<DynamicObject> source) {
        this.source = source;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> page = source.subList(Math.min(start, source.size()), Math.min(start + limit, source.size()));
        return new DynamicObjectCollection(null, null, page);
    }
}
