// Stand-in host machinery: the in-memory data store. Rows are kept flat per table (base data as
// ids, entries as lists of rows); reads give DynamicObjects typed by the entity read through.
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps rows in memory, one map per table name from Meta.table and keyed by long id, so entities
 * that share a table share rows. save flattens a DynamicObject first: an id of 0 gets the next
 * counter value above 1,000,000, nested objects become their primary-key values, entry collections
 * become lists of flat rows, and Integers become Longs. load, query and reference rebuild
 * DynamicObjects typed by the entity asked for. query filters by materialising every row of the
 * table, and delete removes the ids that query returns. The store's public methods except
 * load(Path), reference, newId, toLong and toDate synchronize on the class.
 */
public final class Store {

    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Fills the store from a data file's object: entity id -> array of rows. */
    public static synchronized void load(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                save(materialise(entity, (JSONObject) row));
            }
        }
    }

    /** Fills the store from a data file. */
    public static void load(java.nio.file.Path dataFile) {
        try {
            load(com.alibaba.fastjson.JSON.parseObject(new String(java.nio.file.Files.readAllBytes(dataFile),
                java.nio.charset.StandardCharsets.UTF_8)));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static DynamicObject materialise(String entity, Map<String, Object> row) {
        return fill(Meta.type(entity), row, null);
    }

    private static DynamicObject fill(DynamicObjectType type, Map<String, Object> row, DynamicObject parent) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object value = e.getValue();
            if (value instanceof List && type.isCollection(e.getKey())) {
                DynamicObjectType rowType = type.collectionType(e.getKey());
                DynamicObjectCollection rows = type.newCollection(e.getKey(), obj);
                for (Object child : (List<?>) value) {
                    rows.add(child instanceof Map ? fill(rowType, castMap(child), obj) : multiRow(rowType, child));
                }
                value = rows;
            }
            obj.set(e.getKey(), value instanceof JSONArray ? new ArrayList<>((JSONArray) value) : value);
        }
        return obj;
    }

    private static DynamicObject multiRow(DynamicObjectType rowType, Object id) {
        DynamicObject row = new DynamicObject(rowType);
        row.set("fbasedataid", id);
        row.set("fbasedataid_id", id);
        return row;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(Meta.table(entity), k -> new LinkedHashMap<>());
    }

    public static long newId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Saves a whole object (new rows get ids) and gives back its id. */
    public static synchronized long save(DynamicObject obj) {
        Map<String, Object> flat = flatten(obj);
        table(obj.getDataEntityType().getName()).put((Long) flat.get("id"), flat);
        return (Long) flat.get("id");
    }

    private static Map<String, Object> flatten(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        Map<String, Object> flat = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(flatten(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            flat.put(e.getKey(), value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
        return flat;
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        Map<String, Object> row = table(entity).get(toLong(id));
        return row == null ? null : materialise(entity, row);
    }

    /** A base-data reference: the stored row, or an object holding only the id. */
    public static DynamicObject reference(String entity, Object id) {
        if (id instanceof String && !((String) id).matches("-?\\d+")) {
            DynamicObject byNumber = new DynamicObject(Meta.type(entity));
            byNumber.set("id", id);
            return byNumber;
        }
        DynamicObject found = load(entity, id);
        if (found == null && toLong(id) != 0L) {
            found = new DynamicObject(Meta.type(entity));
            found.set("id", toLong(id));
        }
        return found;
    }

    public static synchronized List<DynamicObject> query(String entity, Collection<QFilter> filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : table(entity).values()) {
            DynamicObject obj = materialise(entity, row);
            if (QFilter.matchesAll(filters, obj)) {
                result.add(obj);
            }
        }
        return result;
    }

    public static synchronized int delete(String entity, Collection<QFilter> filters) {
        int n = 0;
        for (DynamicObject obj : query(entity, filters)) {
            table(entity).remove(obj.getLong("id"));
            n++;
        }
        return n;
    }

    public static long toLong(Object id) {
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getLong("id");
        }
        return id instanceof Number ? ((Number) id).longValue() : id == null || "".equals(id) ? 0L : Long.parseLong(id.toString());
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        try {
            String s = v.toString();
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + v, e);
        }
    }
}
