package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * The columns of the cost-setting export and import files, and a cost setting's lines in them.
 * A file's sheet has two header rows: the titles, then the column keys; the data starts on the
 * third row. A line is one cost row of a setting: the source, the kind of row, one column per
 * dimension ("segment" + its storage number) and the proportion.
 */
public final class CostCfgExportHelper {

    public static final String COL_SOURCE_NUMBER = "source.number";
    public static final String COL_SOURCE_NAME = "source.name";
    public static final String COL_COST_TYPE = "costtype";
    public static final String COL_PROPORTION = "proportion";
    /** The rows before the data: titles and keys. */
    public static final int HEADER_ROWS = 2;
    private static final String PROJECT = "swc-pcs-business";

    private CostCfgExportHelper() {
    }

    /** Column key -> title, in the file's order, for the bill and the cost adaption's structure. */
    public static Map<String, String> getExportColumnMap(String billFormId, long costAdaptionId) {
        // LinkedHashMap keeps insertion order, which is the file's column order: source number,
        // source name, kind, the shown dimensions, then the proportion.
        Map<String, String> columns = new LinkedHashMap<>(16);
        columns.put(COL_SOURCE_NUMBER, ResManager.loadKDString("成本对象编码", "CostCfgExportHelper_0", PROJECT));
        columns.put(COL_SOURCE_NAME, ResManager.loadKDString("成本对象名称", "CostCfgExportHelper_1", PROJECT));
        columns.put(COL_COST_TYPE, ResManager.loadKDString("成本类型", "CostCfgExportHelper_2", PROJECT));
        Long costStruId = queryCostStruByAdapter(costAdaptionId);
        // When the adaption has no cost structure or is not found, the dimensions are looked up
        // with 0 as the structure id.
        DynamicObjectCollection dimensions = CostCommonHelper.getCostStruDimById(costStruId == null ? 0L : costStruId);
        Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        // A null kind keeps the dimensions shown for any kind, so the columns cover the cost entry
        // and the type entry of this bill's source type alike.
        for (DynamicObject entry : CostCfgHelper.getNeedShowDimensionColl(costTypeId, null, dimensions)) {
            // The key "segment" plus the storage number is the same key getSegmentTexts puts a
            // line's value under, so the value lands in its own column.
            columns.put("segment" + entry.getString("storageset.number"), entry.getString("costdimension.name"));
        }
        columns.put(COL_PROPORTION, ResManager.loadKDString("百分比(%)", "CostCfgExportHelper_3", PROJECT));
        return columns;
    }

    /** The cost structure of the cost adaption, or null. */
    public static Long queryCostStruByAdapter(Long costAdaptionId) {
        DynamicObject adaption = new SWCDataServiceHelper("lcs_costadaption").queryOne(costAdaptionId);
        return adaption == null ? null : adaption.getLong("coststru.id");
    }

    /** The kind of the type entry's rows: PRIORITY on the item bill, DEFAULT on the department bill. */
    public static String getTypeEntryCostType(String billFormId) {
        if ("pcs_costitemcfg".equals(billFormId)) {
            return "PRIORITY";
        }
        // Any other bill has no type entry to export, and getCostCfgLines then writes only the
        // cost entry's rows.
        return "pcs_costdeptcfg".equals(billFormId) ? "DEFAULT" : null;
    }

    /** Writes the two header rows: titles (with "*" before the must-input ones) and keys. */
    public static void writeHeadRows(Sheet sheet, Map<String, String> columns, List<String> mustInputColumns) {
        Map<String, String> titles = new LinkedHashMap<>(columns.size());
        // Only the title gets the "*"; the key stays as it is, so the key row and the lines still
        // match.
        columns.forEach((key, title) -> titles.put(key, mustInputColumns.contains(key) ? "*" + title : title));
        CostExportCommonHelper.write2ExportHead(sheet, titles);
        // Index 1 is the second header row, the one under the titles.
        Row keys = sheet.createRow(1);
        int column = 0;
        for (String key : columns.keySet()) {
            // Keys are written in the map's order, so column n holds the key whose title is in
            // column n.
            keys.createCell(column++).setCellValue(key);
        }
    }

    /** The lines of a cost setting: one per row of its cost entry and of its type entry. */
    public static List<Map<String, Object>> getCostCfgLines(DynamicObject costCfg, String billFormId) {
        DynamicObjectCollection dimensions = CostCommonHelper.getCostStruDimById(costCfg.getLong("costadapter.coststru.id"));
        Map<String, String> typeNames = CostExportCommonHelper.getCostTypeNameMap();
        List<Map<String, Object>> lines = new ArrayList<>(8);
        addLines(lines, costCfg, dimensions, "costcfgentryentity", typeNames.get("COST"));
        String typeEntryKind = getTypeEntryCostType(billFormId);
        if (typeEntryKind != null) {
            // The type entry's rows come after all the cost entry's rows.
            addLines(lines, costCfg, dimensions, "costcfgtypeentryentity", typeNames.get(typeEntryKind));
        }
        return lines;
    }

    private static void addLines(List<Map<String, Object>> lines, DynamicObject costCfg, DynamicObjectCollection dimensions,
            String entryKey, String typeName) {
        boolean costEntry = "costcfgentryentity".equals(entryKey);
        for (DynamicObject row : costCfg.getDynamicObjectCollection(entryKey)) {
            Map<String, Object> line = new HashMap<>(16);
            // Every line repeats the setting's source, so a setting with three rows gives three
            // lines with the same source number and name.
            line.put(COL_SOURCE_NUMBER, costCfg.getString("source.number"));
            line.put(COL_SOURCE_NAME, costCfg.getString("source.name"));
            line.put(COL_COST_TYPE, typeName);
            line.putAll(getSegmentTexts(row, costEntry ? "costsegstore" : "costtypesegstore",
                costEntry ? "hidekeyandvalue" : "hidetypekeyandvalue", dimensions));
            BigDecimal proportion = row.getBigDecimal(costEntry ? "calcostproportion" : "costcfgtypeproportion");
            // For example 50.00 becomes "50"; toPlainString keeps 100.00 as "100" rather than the
            // "1E+2" that stripTrailingZeros alone would give.
            line.put(COL_PROPORTION, proportion.stripTrailingZeros().toPlainString());
            lines.add(line);
        }
    }

    /**
     * A cost row's dimension values as shown: "segment&lt;n&gt;" -> text, from its segment store or,
     * for a row not stored that way, from the values the dimension dialog returned.
     */
    public static Map<String, String> getSegmentTexts(DynamicObject row, String segStoreKey, String hideKey,
            DynamicObjectCollection dimensions) {
        Map<String, String> texts = new HashMap<>(16);
        DynamicObject segStore = row.getDynamicObject(segStoreKey);
        String hidden = row.getString(hideKey);
        // An absent or empty value counts as no values returned.
        JSONObject returned = hidden == null || hidden.isEmpty() ? new JSONObject() : JSONObject.parseObject(hidden);
        for (DynamicObject entry : dimensions) {
            String segmentKey = "segment" + entry.getString("storageset.number");
            DynamicObject dimension = entry.getDynamicObject("costdimension");
            String text;
            // The segment store wins when the row has one; the returned values are read only when
            // it has none.
            if (segStore != null) {
                text = CostSetUpHelper.getDimensionShowValue(dimension, segStore.getString(segmentKey));
            } else {
                text = CostSetUpHelper.getNameVal(returned.getString(dimension.getString("id")));
            }
            // A dimension without a value gets no key, so its column stays unset in the line.
            if (text != null && !text.isEmpty()) {
                texts.put(segmentKey, text);
            }
        }
        return texts;
    }
}
