package kd.swc.pcs.business.costcommon;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Writing the cost exports' sheets, and the cost kinds' names.
 */
public final class CostExportCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(CostExportCommonHelper.class);
    private static final String PROJECT = "swc-pcs-business";

    private CostExportCommonHelper() {
    }

    /** Closes quietly; null is fine. */
    public static void closeSafely(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        // A failed close is logged, not thrown, so closing in a finally block cannot hide the
        // first exception.
        try {
            closeable.close();
        } catch (Exception e) {
            LOGGER.error("closeSafely error", e);
        }
    }

    /** The cost kinds of a cost setting's rows: variable -> name. */
    public static Map<String, String> getCostTypeNameMap() {
        // The order COST, PRIORITY, DEFAULT is kept for the export.
        Map<String, String> names = new LinkedHashMap<>(4);
        names.put("COST", ResManager.loadKDString("成本设置", "CostExportCommonHelper_0", PROJECT));
        names.put("PRIORITY", ResManager.loadKDString("优先成本设置", "CostExportCommonHelper_1", PROJECT));
        names.put("DEFAULT", ResManager.loadKDString("兜底成本设置", "CostExportCommonHelper_2", PROJECT));
        return names;
    }

    /** Row 0: the columns' titles, in the headers' order. */
    public static void write2ExportHead(Sheet sheet, Map<String, String> headers) {
        Row row = sheet.createRow(0);
        int column = 0;
        // Columns follow the map's iteration order. Content uses the same map's keys, so both must
        // use one ordered map for titles and values to line up.
        for (String title : headers.values()) {
            row.createCell(column++).setCellValue(title);
        }
    }

    /** One row per map from the start row, each value under its header key's column. */
    public static void write2ExportContent(Sheet sheet, int startRow, List<Map<String, Object>> rows,
            Map<String, String> headers) {
        int rowIndex = startRow;
        for (Map<String, Object> values : rows) {
            Row row = sheet.createRow(rowIndex++);
            int column = 0;
            for (String key : headers.keySet()) {
                Object value = values.get(key);
                // Missing keys and nulls become empty cells. Every value is written as text.
                row.createCell(column++).setCellValue(value == null ? "" : String.valueOf(value));
            }
        }
    }
}
