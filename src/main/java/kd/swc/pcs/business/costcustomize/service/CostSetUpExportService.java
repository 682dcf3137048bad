package kd.swc.pcs.business.costcustomize.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

/**
 * Exports one payroll task's set-up results to an Excel file the user downloads: a line per result
 * row with the salary file, the salary item, one column per cost dimension and the percentage.
 */
public class CostSetUpExportService {

    private static final String PROJECT = "swc-pcs-business";

    public void doExport(IFormView view) {
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("calTaskId");
        DynamicObject[] setUpRsts = new SWCDataServiceHelper("pcs_costsetuprst").query("*",
            new QFilter[] {new QFilter("caltask", "=", calTaskId)});
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,number",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        List<String> head = new ArrayList<>(16);
        head.add(ResManager.loadKDString("薪资档案编号", "CostSetUpExportService_0", PROJECT));
        head.add(ResManager.loadKDString("薪资档案", "CostSetUpExportService_1", PROJECT));
        head.add(ResManager.loadKDString("薪酬项目", "CostSetUpExportService_2", PROJECT));
        head.add(ResManager.loadKDString("人力成本维度方案", "CostSetUpExportService_3", PROJECT));
        List<List<String>> lines = new ArrayList<>(16);
        List<String> dimensionNames = new ArrayList<>(8);
        for (DynamicObject setUpRst : setUpRsts) {
            DynamicObject costStru = setUpRst.getDynamicObject("costadapter").getDynamicObject("coststru");
            if (dimensionNames.isEmpty()) {
                costStru.getDynamicObjectCollection("dimensionentry")
                    .forEach(entry -> dimensionNames.add(entry.getString("costdimension.name")));
            }
            for (DynamicObject entry : setUpRst.getDynamicObjectCollection("entryentity")) {
                List<String> line = new ArrayList<>(16);
                line.add(setUpRst.getString("salaryfile.number"));
                line.add(setUpRst.getString("salaryfile.name"));
                line.add(setUpRst.getString("salaryitem.name"));
                line.add(setUpRst.getString("costadapter.name"));
                DynamicObject setUpConst = entry.getDynamicObject("defcostsetupconst");
                Map<String, String> shown = CostSetUpHelper.getDimensionShowValues(costStru,
                    CostSetUpHelper.getSegments(setUpConst));
                shown.values().forEach(value -> line.add(value == null ? "" : value));
                line.add(entry.getBigDecimal("percentage").toPlainString());
                lines.add(line);
            }
        }
        head.addAll(dimensionNames);
        head.add(ResManager.loadKDString("百分比", "CostSetUpExportService_4", PROJECT));
        String fileName = ResManager.loadKDString("成本分摊结构_{0}.xlsx", "CostSetUpExportService_5", PROJECT,
            task == null ? calTaskId : task.getString("number"));
        view.download(write(fileName, head, lines));
    }

    /** The workbook, kept in the temporary file cache; its url. */
    private static String write(String fileName, List<String> head, List<List<String>> lines) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("pcs_costsetuprst");
            int rowIndex = 0;
            List<List<String>> all = new ArrayList<>(lines.size() + 1);
            all.add(head);
            all.addAll(lines);
            for (List<String> line : all) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < line.size(); i++) {
                    row.createCell(i).setCellValue(line.get(i));
                }
            }
            book.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(out.toByteArray()), 7200);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
