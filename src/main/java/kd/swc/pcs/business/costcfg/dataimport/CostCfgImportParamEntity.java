/*
 * Holds what one cost-setting import run needs, shared by every batch: the cost adaption,
 * structure and cost-setting type ids, the bill form, the file url, and the per-column maps that
 * CostCfgImportService reads to turn a row's cells into checked dimension values. Fields keep the
 * collections passed in, not copies, so changes made through a getter's result reach every later
 * batch; only the column-name map can be replaced after construction.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What an import works with: the chosen cost adaption and its structure, the bill, the file, and
 * the columns with how to read them.
 */
public class CostCfgImportParamEntity {

    private final Long costAdaptionId;
    private final Long costStruId;
    private final Long costCfgTypeId;
    private final String url;
    private final String billFormId;
    private final String showDimName;
    private final List<String> mustInputColumn;
    /**
     * Kind code, such as COST, to the name written in the file; the import inverts it to read a
     * line's kind.
     */
    private final Map<String, String> costTypeNameMap;
    /**
     * Column key to header text; its iteration order gives each key's zero-based cell index when
     * rows are read, so reordering it changes which cell feeds which column.
     */
    private Map<String, String> columnKeyAndColumnNameMap;
    private final Map<String, Map<String, String>> columnKeyAndQueryMap;
    /**
     * Structure dimension rows by column key, sorted by seq and filtered per kind to decide which
     * segments a line may fill.
     */
    private final Map<String, DynamicObject> columnKeyAndDimensionDyMap;

    public CostCfgImportParamEntity(Long costAdaptionId, Long costStruId, Long costCfgTypeId, String url,
            String costAdaptionName, String billFormId, String showDimName, List<String> mustInputColumn,
            Map<String, String> costTypeNameMap, Map<String, String> columnKeyAndColumnNameMap,
            Map<String, Map<String, String>> columnKeyAndQueryMap, Map<String, DynamicObject> columnKeyAndDimensionDyMap,
            Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap) {
        this.costAdaptionId = costAdaptionId;
        this.costStruId = costStruId;
        this.costCfgTypeId = costCfgTypeId;
        this.url = url;
        this.billFormId = billFormId;
        this.showDimName = showDimName;
        this.mustInputColumn = mustInputColumn;
        this.costTypeNameMap = costTypeNameMap;
        this.columnKeyAndColumnNameMap = columnKeyAndColumnNameMap;
        this.columnKeyAndQueryMap = columnKeyAndQueryMap;
        this.columnKeyAndDimensionDyMap = columnKeyAndDimensionDyMap;
    }

    public Long getCostAdaptionId() {
        return costAdaptionId;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    public Long getCostCfgTypeId() {
        return costCfgTypeId;
    }

    public String getUrl() {
        return url;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getShowDimName() {
        return showDimName;
    }

    public List<String> getMustInputColumn() {
        return mustInputColumn;
    }

    public Map<String, String> getCostTypeNameMap() {
        return costTypeNameMap;
    }

    public Map<String, String> getColumnKeyAndColumnNameMap() {
        return columnKeyAndColumnNameMap;
    }

    public void setColumnKeyAndColumnNameMap(Map<String, String> columnKeyAndColumnNameMap) {
        this.columnKeyAndColumnNameMap = columnKeyAndColumnNameMap;
    }

    public Map<String, Map<String, String>> getColumnKeyAndQueryMap() {
        return columnKeyAndQueryMap;
    }

    public Map<String, DynamicObject> getColumnKeyAndDimensionDyMap() {
        return columnKeyAndDimensionDyMap;
    }
}
