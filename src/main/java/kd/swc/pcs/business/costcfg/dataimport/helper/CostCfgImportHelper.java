package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * How the import finds the base data its columns name.
 */
public final class CostCfgImportHelper {

    /** The entity a column's text is looked up in. */
    public static final String KEY_ENTITY = "entity";
    /** The fields (comma separated) the text may match. */
    public static final String KEY_FIELDS = "fields";
    /** For assistant data of a group: the group the value must belong to. */
    public static final String KEY_GROUP = "group";

    private CostCfgImportHelper() {
    }

    /**
     * Column key -> how to look up its text: the source column in the bill's source entity by
     * number, each base-data dimension column in its base data by number, name or either, as the
     * dimension shows it.
     */
    public static Map<String, Map<String, String>> initQueryDbNameAndTypeMap(String billFormId, long costAdaptionId) {
        // Linked, so the source entry comes first and the dimension entries follow the structure's
        // order.
        Map<String, Map<String, String>> queries = new LinkedHashMap<>(16);
        // Assumes the bill has a base-data property named "source". Sources are matched by number
        // only.
        BasedataProp source = (BasedataProp) EntityMetadataCache.getDataEntityType(billFormId).getProperties().get("source");
        Map<String, String> sourceQuery = new HashMap<>(2);
        sourceQuery.put(KEY_ENTITY, source.getBaseEntityId());
        sourceQuery.put(KEY_FIELDS, "number");
        queries.put(CostCfgExportHelper.COL_SOURCE_NUMBER, sourceQuery);
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdaptionId);
        // A missing structure is passed on as 0 rather than null.
        for (DynamicObject entry : CostCommonHelper.getCostStruDimById(costStruId == null ? 0L : costStruId)) {
            DynamicObject dimension = entry.getDynamicObject("costdimension");
            // Text dimensions get no query entry; their cells are kept as typed.
            if (!CostCfgHelper.isBaseDataDimension(dimension)) {
                continue;
            }
            Map<String, String> query = new HashMap<>(4);
            query.put(KEY_ENTITY, CostCfgHelper.getFormNumber(dimension));
            String display = dimension.getString("displayproperty");
            // "1" matches by number, "2" by name, and any other value by either. The import splits
            // this on "," and joins the parts with OR.
            query.put(KEY_FIELDS, "1".equals(display) ? "number" : "2".equals(display) ? "name" : "number,name");
            // Restricts the lookup to a group only for assistant data with a group set. The id is
            // stored as text and read back with Long.valueOf.
            if (CostCfgHelper.VALUE_TYPE_ASSISTANT.equals(dimension.getString("valuetype"))
                && dimension.getLong("assistantgroup.id") != 0L) {
                query.put(KEY_GROUP, dimension.getString("assistantgroup.id"));
            }
            // Must equal the column key the export writes and the import reads for this dimension.
            queries.put("segment" + entry.getString("storageset.number"), query);
        }
        return queries;
    }

    /** The names of the dimensions, in their sequence, joined with "、". */
    public static String getShowDimNameByShowDim(DynamicObjectCollection dimensionEntries) {
        // Sorts a copy so the caller's collection keeps its order.
        List<DynamicObject> sorted = new ArrayList<>(dimensionEntries);
        sorted.sort(Comparator.comparingLong(entry -> entry.getLong("seq")));
        List<String> names = new ArrayList<>(sorted.size());
        for (DynamicObject entry : sorted) {
            names.add(entry.getString("costdimension.name"));
        }
        return String.join("、", names);
    }
}
