// Stand-in for the host platform's PermCommonUtil: turns a filter grid's JSON into a QFilter.
// The JSON is {"filterRow": [{"fieldName": f, "compareType": cp, "value": [v, ...]}]}; the rows
// are joined with AND, a row with several values compares with "in".
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class PermCommonUtil {

    private PermCommonUtil() {
    }

    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType, String filterJson) {
        JSONArray rows = filterJson == null ? null : JSONObject.parseObject(filterJson).getJSONArray("filterRow");
        QFilter result = null;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONArray values = row.getJSONArray("value");
            QFilter next = values != null && values.size() > 1 ? new QFilter(row.getString("fieldName"), "in", values)
                : new QFilter(row.getString("fieldName"), row.getString("compareType"), values == null ? null : values.get(0));
            result = result == null ? next : result.and(next);
        }
        return result;
    }
}
