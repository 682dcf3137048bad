/*
 * Serves the import flow from template to error file. downLoadTemplate writes header rows for the
 * chosen adaption, validatorImportData checks an uploaded sheet's key row against the same column
 * map, and importCostCfgData maps each batch of read rows onto column keys and groups them by
 * source. Each group is a CostCfgLines, which checks every line, then the group as a whole, and
 * either builds and saves one bill with a segment store per row or adds all its lines, each with
 * an errorMessage, to the config's error list. flushAll uploads the resulting error workbook, and
 * the config counts handled and saved rows.
 */
package kd.swc.pcs.business.costcfg.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.dataimport.strategy.CostCfgImportStrategy;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The cost-setting import: its template, the check of a file's columns, saving its lines as cost
 * settings, and the error file. The lines of one source make one cost setting of the list's
 * bill; when any of them is wrong, none of them is saved and each goes to the error file.
 */
public class CostCfgImportService {

    private static final Log LOGGER = LogFactory.getLog(CostCfgImportService.class);
    private static final String PROJECT = "swc-pcs-business";
    /**
     * Key under which each failed line carries its message into the config's error list.
     */
    private static final String ERROR = "errorMessage";
    /**
     * Upper bound of one proportion and the required total of each kind.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** The template of the start page's list bill and cost adaption, downloaded. */
    public void downLoadTemplate(IFormView view) {
        // 0 means no cost adaption was chosen on the start page; the template needs its columns,
        // so the user is told and nothing is built.
        long costAdaptionId = view.getModel().getDataEntity().getLong("costadaption.id");
        if (costAdaptionId == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先选择“人力成本维度方案”，再下载模板。", "CostCfgImportService_0", PROJECT));
            return;
        }
        IListView listView = (IListView) view.getParentView();
        Map<String, String> columns = CostCfgExportHelper.getExportColumnMap(listView.getBillFormId(), costAdaptionId);
        // The same must-input columns the import checks, handed to the header writer; the export
        // passes an empty list instead.
        List<String> mustInput = new ArrayList<>(CostCfgImportStrategy.getCostCfgAllMustInputColumn());
        XSSFWorkbook wb = new XSSFWorkbook();
        try {
            Sheet sheet = wb.createSheet(ResManager.loadKDString("成本设置", "CostCfgImportService_1", PROJECT));
            CostCfgExportHelper.writeHeadRows(sheet, columns, mustInput);
            String fileName = ResManager.loadKDString("{0}导入模板", "CostCfgImportService_2", PROJECT,
                listView.getFormShowParameter().getCaption());
            String url = upload(wb, fileName);
            // The client is told to download the uploaded file; on IOException the error is only
            // logged and nothing is downloaded.
            view.getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException e) {
            LOGGER.error("CostCfgImportService downLoadTemplate error", e);
        } finally {
            CostExportCommonHelper.closeSafely(wb);
        }
    }

    /** Checks that the sheet's key row holds the columns, in order, and that it has data; the error text or "". */
    public String validatorImportData(Map<String, String> headers, Sheet sheet) {
        // Row index 1, the second row, holds the column keys; each cell is read as its displayed
        // text and trimmed.
        Row keyRow = sheet.getRow(1);
        List<String> keys = new ArrayList<>(headers.size());
        DataFormatter formatter = new DataFormatter();
        for (int c = 0; keyRow != null && c < keyRow.getLastCellNum(); c++) {
            keys.add(formatter.formatCellValue(keyRow.getCell(c)).trim());
        }
        // Order counts: the keys must equal the header map's keys in its iteration order, so the
        // same columns rearranged, or a missing key row, are rejected.
        if (!keys.equals(new ArrayList<>(headers.keySet()))) {
            return ResManager.loadKDString("导入文件的列与所选人力成本维度方案的模板不一致，请重新下载模板。", "CostCfgImportService_3", PROJECT);
        }
        // getLastRowNum is zero-based, so this passes only when some row exists at index
        // HEADER_ROWS or beyond, past the header rows.
        if (sheet.getLastRowNum() < CostCfgExportHelper.HEADER_ROWS) {
            return ResManager.loadKDString("导入文件没有数据。", "CostCfgImportService_4", PROJECT);
        }
        // An empty string, not null, signals that the sheet may be imported.
        return "";
    }

    /** Saves a batch of read rows: the lines of each source as one cost setting, or all of them as errors. */
    public static void importCostCfgData(CostCfgImportConfig conf, List<Map<Integer, String>> rows) {
        CostCfgImportParamEntity param = conf.getCostCfgImportParamEntity();
        // The i-th column key names cell index i, in the column-name map's order; cells at an
        // index past the last key are dropped.
        List<String> keys = new ArrayList<>(param.getColumnKeyAndColumnNameMap().keySet());
        Map<String, List<Map<String, Object>>> bySource = new LinkedHashMap<>(16);
        for (Map<Integer, String> row : rows) {
            Map<String, Object> line = new LinkedHashMap<>(keys.size());
            row.forEach((index, text) -> {
                if (index < keys.size()) {
                    line.put(keys.get(index), text);
                }
            });
            Object source = line.get(CostCfgExportHelper.COL_SOURCE_NUMBER);
            // Lines are grouped by source text within this batch only. A line with no source gets
            // its own key #n, n being the group count so far, so it fails alone. Example: sources
            // A, B, A make group A with two lines and group B with one.
            bySource.computeIfAbsent(source == null ? "#" + bySource.size() : source.toString(), k -> new ArrayList<>(4)).add(line);
        }
        for (List<Map<String, Object>> lines : bySource.values()) {
            new CostCfgLines(param, lines).importLines(conf);
        }
    }

    /** Writes the error workbook to the file service and puts its url into the view's page cache. */
    public void flushAll(SXSSFWorkbook wb, String fileName, IFormView view) {
        try {
            String url = upload(wb, fileName);
            SWCPageCache cache = new SWCPageCache(view);
            cache.put("url", url);
            cache.saveChanges();
        } catch (IOException e) {
            LOGGER.error("CostCfgImportService flushAll error", e);
        }
    }

    /**
     * Saves the segment store of a cost row from its dimension values (dimension id -> "id||display"
     * or text, as the dimension dialog returns them): a base-data value's id, or the text, in its
     * dimension's segment of the structure. Gives the store's id.
     */
    public static long saveSegStore(long costStruId, Map<String, ?> values) {
        // Each structure dimension found in the values fills segment plus its storage number, the
        // same column naming the import uses, and dimensions without a value stay unset. The store
        // is saved at once, on its own, before any bill refers to it.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CostCommonHelper.COST_SEG_STORE);
        DynamicObject segStore = helper.generateEmptyDynamicObject();
        segStore.set("coststru", costStruId);
        for (DynamicObject entry : CostCommonHelper.getCostStruDimById(costStruId)) {
            Object value = values.get(entry.getString("costdimension.id"));
            if (value != null) {
                segStore.set("segment" + entry.getString("storageset.number"), CostSetUpHelper.getIdVal(value.toString()));
            }
        }
        return helper.saveOne(segStore).getLong("id");
    }

    private static String upload(Workbook wb, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        // Adds .xlsx; the nanoTime directory keeps uploads with the same name at different paths.
        String name = fileName + ".xlsx";
        return FileServiceFactory.getAttachmentFileService().upload(
            new FileItem(name, "/pcs/import/" + System.nanoTime() + "/" + name, new ByteArrayInputStream(out.toByteArray())));
    }

    /** The lines of one source: checked, then saved as one cost setting or reported. */
    private static final class CostCfgLines {

        private final CostCfgImportParamEntity param;
        private final List<Map<String, Object>> lines;
        /**
         * Name in the file to kind code, the inverse of the param's map; if two kinds share a
         * name, the one iterated last wins.
         */
        private final Map<String, String> kindsByName = new HashMap<>(4);

        CostCfgLines(CostCfgImportParamEntity param, List<Map<String, Object>> lines) {
            this.param = param;
            this.lines = lines;
            param.getCostTypeNameMap().forEach((kind, name) -> kindsByName.put(name, kind));
        }

        void importLines(CostCfgImportConfig conf) {
            // values stays index-aligned with lines, with one entry even for a failed line,
            // because save reads values.get(i) for lines.get(i).
            List<Map<String, String>> values = new ArrayList<>(lines.size());
            String groupError = null;
            boolean lineError = false;
            for (Map<String, Object> line : lines) {
                Map<String, String> dimensionValues = new LinkedHashMap<>(8);
                // Every line is checked before any group check, so each bad line gets its own
                // message.
                String error = checkLine(line, dimensionValues);
                if (error != null) {
                    line.put(ERROR, error);
                    lineError = true;
                }
                values.add(dimensionValues);
            }
            DynamicObject source = null;
            // Group checks run only when all lines passed, in this order: the source exists, it
            // has no setting yet, the proportions add up. The first failure becomes the group's
            // message.
            if (!lineError) {
                source = querySource();
                groupError = source == null ? msg("成本对象“{0}”不存在。", "CostCfgImportService_5", sourceNumber())
                    : existsCostCfg(source) ? msg("成本对象“{0}”已有成本设置。", "CostCfgImportService_6", sourceNumber())
                    : checkProportions();
            }
            if (lineError || groupError != null) {
                for (Map<String, Object> line : lines) {
                    // putIfAbsent keeps a line's own message; the other lines get the group
                    // message, or a note that another line of the same source failed.
                    line.putIfAbsent(ERROR, groupError != null ? groupError
                        : msg("同一成本对象的其他行有错误。", "CostCfgImportService_7"));
                    conf.getErrorList().add(line);
                }
            } else {
                save(source, values);
                conf.addSaveExcelRows(lines.size());
            }
            // Handled rows count every line, saved or not; saved rows were counted above only on
            // success.
            conf.addDealRows(lines.size());
        }

        private String sourceNumber() {
            // All lines of a group share the source text they were grouped by, so the first line
            // stands for them all.
            return String.valueOf(lines.get(0).get(CostCfgExportHelper.COL_SOURCE_NUMBER));
        }

        private String text(Map<String, Object> line, String key) {
            Object value = line.get(key);
            return value == null ? "" : value.toString();
        }

        /** The line's own checks; fills the dimension values (dimension id -> "id||display" or text). */
        private String checkLine(Map<String, Object> line, Map<String, String> dimensionValues) {
            // Only must-input keys present in the column-name map are checked, and the first empty
            // one is reported.
            for (String key : param.getMustInputColumn()) {
                if (param.getColumnKeyAndColumnNameMap().containsKey(key) && text(line, key).isEmpty()) {
                    return msg("“{0}”不能为空。", "CostCfgImportService_8", param.getColumnKeyAndColumnNameMap().get(key));
                }
            }
            String kind = kindsByName.get(text(line, CostCfgExportHelper.COL_COST_TYPE));
            // The kind must be a known name and either COST or this bill's own type-entry kind, so
            // a type kind belonging to another bill is refused.
            if (kind == null || !"COST".equals(kind) && !kind.equals(CostCfgExportHelper.getTypeEntryCostType(param.getBillFormId()))) {
                return msg("成本类型“{0}”不适用于此成本设置。", "CostCfgImportService_9", text(line, CostCfgExportHelper.COL_COST_TYPE));
            }
            BigDecimal proportion = proportion(line);
            // Accepts 0 < p ≤ 100: 100 passes, while 0, -5, 100.01 and non-numbers fail.
            if (proportion == null || proportion.signum() <= 0 || proportion.compareTo(HUNDRED) > 0) {
                return msg("百分比须为大于0且不超过100的数字。", "CostCfgImportService_10");
            }
            // The resolved kind is stored under #kind, where checkProportions and save read it
            // back instead of resolving the name again.
            line.put("#kind", kind);
            List<String> required = CostAllotDetailHelper.queryIsRequiredDimensionIdList(param.getCostStruId());
            for (DynamicObject entry : shownDimensions(kind)) {
                String key = "segment" + entry.getString("storageset.number");
                DynamicObject dimension = entry.getDynamicObject("costdimension");
                String value = text(line, key);
                if (value.isEmpty()) {
                    // An empty segment is an error only for a required dimension on a non-COST
                    // line; COST lines may leave any shown dimension empty.
                    if (!"COST".equals(kind) && required.contains(dimension.getString("id"))) {
                        return msg("“{0}”不能为空。", "CostCfgImportService_8", dimension.getString("name"));
                    }
                    continue;
                }
                if (CostCfgHelper.isBaseDataDimension(dimension)) {
                    DynamicObject baseData = queryBaseData(param.getColumnKeyAndQueryMap().get(key), value);
                    if (baseData == null) {
                        return msg("“{0}”的值“{1}”不存在。", "CostCfgImportService_11", dimension.getString("name"), value);
                    }
                    // A base-data cell becomes its id, the separator and its display value, the
                    // form the dimension dialog returns; other dimensions keep the raw text.
                    value = baseData.getString("id") + CostSetUpHelper.SEGMENT_SEPARATOR + CostCfgHelper.getDisplayValue(dimension, baseData);
                }
                dimensionValues.put(dimension.getString("id"), value);
            }
            // At least one shown dimension must hold a value; the message names the dimensions.
            if (dimensionValues.isEmpty()) {
                return msg("请至少填写一个人力成本维度值（{0}）。", "CostCfgImportService_12", param.getShowDimName());
            }
            return null;
        }

        private BigDecimal proportion(Map<String, Object> line) {
            try {
                // Empty or non-numeric text throws NumberFormatException and yields null, which
                // checkLine reports as a bad percentage.
                return new BigDecimal(text(line, CostCfgExportHelper.COL_PROPORTION));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** The structure's dimension rows shown for the bill's cost type and the kind, in sequence. */
        private List<DynamicObject> shownDimensions(String kind) {
            DynamicObjectCollection all = new DynamicObjectCollection();
            all.addAll(param.getColumnKeyAndDimensionDyMap().values());
            // Rows are sorted by seq before filtering, so the shown order, and with it the order
            // of displayText's parts, follows the structure's sequence.
            all.sort((a, b) -> Long.compare(a.getLong("seq"), b.getLong("seq")));
            return CostCfgHelper.getNeedShowDimensionColl(param.getCostCfgTypeId(), kind, all);
        }

        private DynamicObject queryBaseData(Map<String, String> query, String text) {
            QFilter filter = null;
            // Each field becomes an equality test OR-ed with the others: fields number,name and
            // text X match number = X or name = X.
            for (String field : query.get(CostCfgImportHelper.KEY_FIELDS).split(",")) {
                QFilter next = new QFilter(field, "=", text);
                filter = filter == null ? next : filter.or(next);
            }
            // Assistant data is limited to the dimension's group when one was set.
            QFilter group = query.containsKey(CostCfgImportHelper.KEY_GROUP)
                ? new QFilter("group", "=", Long.valueOf(query.get(CostCfgImportHelper.KEY_GROUP))) : null;
            DynamicObject[] found = new SWCDataServiceHelper(query.get(CostCfgImportHelper.KEY_ENTITY))
                .query("id,number,name", group == null ? new QFilter[] {filter} : new QFilter[] {filter, group});
            // If several records match, the first one returned is used.
            return found.length == 0 ? null : found[0];
        }

        private DynamicObject querySource() {
            return queryBaseData(param.getColumnKeyAndQueryMap().get(CostCfgExportHelper.COL_SOURCE_NUMBER), sourceNumber());
        }

        /**
         * Any existing setting with the same type, adaption and source blocks the import, whatever
         * its version.
         */
        private boolean existsCostCfg(DynamicObject source) {
            QFilter filter = new QFilter("sourcetype", "=", param.getCostCfgTypeId());
            filter.and(new QFilter("costadapter", "=", param.getCostAdaptionId()));
            filter.and(new QFilter("source", "=", source.getLong("id")));
            return new SWCDataServiceHelper(param.getBillFormId()).query("id", new QFilter[] {filter}).length > 0;
        }

        /** Each kind's lines add up to 100; without splitting one cost line; one line of the other kind. */
        private String checkProportions() {
            Map<String, BigDecimal> totals = new LinkedHashMap<>(4);
            Map<String, Integer> counts = new HashMap<>(4);
            for (Map<String, Object> line : lines) {
                String kind = (String) line.get("#kind");
                // Proportions are non-null here because every line passed checkLine.
                totals.merge(kind, proportion(line), BigDecimal::add);
                counts.merge(kind, 1, Integer::sum);
            }
            DynamicObject sourceType = new SWCDataServiceHelper("pcs_costsourcetype").queryOne(param.getCostCfgTypeId());
            // Several COST lines are a split, refused when the source type disallows it; if the
            // type is not found, no split check is made.
            if (counts.getOrDefault("COST", 0) > 1 && sourceType != null && !sourceType.getBoolean("isallowedsplit")) {
                return msg("{0}不支持成本分拆。", "CostCfgImportService_13", sourceType.getString("name"));
            }
            for (Map.Entry<String, BigDecimal> total : totals.entrySet()) {
                String name = param.getCostTypeNameMap().get(total.getKey());
                // Only COST may have several lines; any other kind may appear once.
                if (!"COST".equals(total.getKey()) && counts.get(total.getKey()) > 1) {
                    return msg("只允许设置一个{0}。", "CostCfgImportService_14", name);
                }
                // compareTo ignores scale, so 60 plus 40.00 passes; a total of 99.50 is shown as
                // 99.5.
                if (total.getValue().compareTo(HUNDRED) != 0) {
                    return msg("{0}的百分比合计为{1}%，须为100%。", "CostCfgImportService_15", name,
                        total.getValue().stripTrailingZeros().toPlainString());
                }
            }
            return null;
        }

        private void save(DynamicObject source, List<Map<String, String>> values) {
            // The adaption supplies the new setting's create org.
            DynamicObject adaption = new SWCDataServiceHelper("lcs_costadaption").queryOne(param.getCostAdaptionId());
            SWCDataServiceHelper helper = new SWCDataServiceHelper(param.getBillFormId());
            DynamicObject costCfg = helper.generateEmptyDynamicObject();
            costCfg.set("sourcetype", param.getCostCfgTypeId());
            costCfg.set("source", source.getLong("id"));
            costCfg.set("costadapter", param.getCostAdaptionId());
            costCfg.set("coststru", param.getCostStruId());
            costCfg.set("createorg", adaption.getLong("createorg.id"));
            costCfg.set("status", "A");
            for (int i = 0; i < lines.size(); i++) {
                String kind = (String) lines.get(i).get("#kind");
                boolean cost = "COST".equals(kind);
                // COST lines go to the cost entry, other kinds to the type entry, each row with
                // its proportion, display text and segment store.
                DynamicObject row = costCfg.getDynamicObjectCollection(cost ? "costcfgentryentity" : "costcfgtypeentryentity").addNew();
                row.set(cost ? "calcostproportion" : "costcfgtypeproportion", proportion(lines.get(i)));
                row.set(cost ? "coststrucfgvalue" : "coststrutypecfgvalue", displayText(kind, values.get(i)));
                // Each row's segment store is saved here, before the bill's own save operation
                // runs.
                row.set(cost ? "costsegstore" : "costtypesegstore", saveSegStore(param.getCostStruId(), values.get(i)));
            }
            // One save operation for the whole setting, after all its rows and their segment
            // stores exist.
            OperationServiceHelper.executeOperate("save", param.getBillFormId(), new DynamicObject[] {costCfg}, OperateOption.create());
        }

        /** The values joined with "." in the dimensions' sequence, an empty one as " ". */
        private String displayText(String kind, Map<String, String> values) {
            List<String> texts = new ArrayList<>(8);
            for (DynamicObject entry : shownDimensions(kind)) {
                String value = values.get(entry.getString("costdimension.id"));
                // Example: shown dimensions A, B, C with values only for A and C give A's name, a
                // dot, a space, a dot, C's name.
                texts.add(value == null ? " " : CostSetUpHelper.getNameVal(value));
            }
            return String.join(".", texts);
        }

        private static String msg(String text, String key, Object... args) {
            // Loads the localized text from this project's resources and fills {0}, {1} from args.
            return ResManager.loadKDString(text, key, PROJECT, args);
        }
    }
}
