// Stand-in host machinery: reads the module's metadata (src/main/resources/metadata.json):
// the plug-ins each form id loads, the kind of its non-field controls, and for each entity its
// table, base-data fields, entries and multi-base-data fields.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Metadata comes from one JSON resource read once per process and cached, unlike the platform,
 * which keeps form and entity metadata in its own metadata store.
 */
public final class Meta {

    private static JSONObject all;

    private Meta() {
    }

    private static synchronized JSONObject all() {
        if (all == null) {
            try (InputStream in = Meta.class.getResourceAsStream("/metadata.json")) {
                all = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return all;
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject section(String section, String key) {
        JSONObject found = all().getJSONObject(section).getJSONObject(key);
        return found == null ? new JSONObject() : found;
    }

    public static JSONObject form(String formId) {
        return section("forms", formId);
    }

    public static JSONObject entity(String entity) {
        return section("entities", entity);
    }

    public static DynamicObjectType type(String entity) {
        return new DynamicObjectType(entity, entity(entity));
    }

    /** The table an entity's rows live in: several bills may share one. */
    public static String table(String entity) {
        String table = entity(entity).getString("table");
        return table == null ? entity : table;
    }

    /** The row metadata of an entry or multi-base-data property, or null. */
    public static JSONObject child(JSONObject entityMeta, String property) {
        JSONObject entries = entityMeta.getJSONObject("entries");
        if (entries != null && entries.containsKey(property)) {
            return entries.getJSONObject(property);
        }
        JSONObject multi = entityMeta.getJSONObject("multibasedata");
        if (multi != null && multi.containsKey(property)) {
            JSONObject row = new JSONObject();
            row.put("basedata", new JSONObject().fluentPut("fbasedataid", multi.getString(property)));
            return row;
        }
        return null;
    }
}
