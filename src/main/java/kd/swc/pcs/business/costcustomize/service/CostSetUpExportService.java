/*
 * Loads a task's set-up results, taking the task id from the form's "calTaskId" parameter and
 * narrowing to the selected rows when there are any. It builds an in-memory XLSX with Apache POI,
 * uploads it to the attachment file service and asks the client to download the returned URL. The
 * view must be a list view for the selection cast to work.
 */
package kd.swc.pcs.business.costcustomize.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports a task's set-up results (the selected ones, or all of the list's task) to an Excel file
 * the user downloads: one line per row of a result's split, with its salary file, salary item,
 * cost item, percentage and the value of each dimension of the structure.
 */
public class CostSetUpExportService {

    private static final String PROJECT = "swc-pcs-business";

    public void doExport(IFormView view) {
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("calTaskId");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        // The cast fails with a ClassCastException when the form is not a list view.
        Object[] selected = ((IListView) view).getSelectedRows().getPrimaryKeyValues();
        // With nothing selected, the filter keeps every result of the task.
        if (selected.length > 0) {
            filter.and(new QFilter("id", "in", Arrays.asList(selected)));
        }
        DynamicObject[] results = new SWCDataServiceHelper(CostSetUpHelper.SET_UP).query("*", new QFilter[] {filter});
        // Lines of one salary file stay together, ordered by salary item id. Arrays.sort on
        // objects is stable, so ties keep the query's order.
        Arrays.sort(results, Comparator.comparingLong((DynamicObject r) -> r.getLong("salaryfile.id"))
            .thenComparingLong(r -> r.getLong("salaryitem.id")));
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("成本分摊结构", "CostSetUpExportService_0", PROJECT));
            List<String> header = new ArrayList<>(Arrays.asList(
                ResManager.loadKDString("薪资档案", "CostSetUpExportService_1", PROJECT),
                ResManager.loadKDString("薪酬项目", "CostSetUpExportService_2", PROJECT),
                ResManager.loadKDString("成本项目", "CostSetUpExportService_3", PROJECT),
                ResManager.loadKDString("分摊比例(%)", "CostSetUpExportService_4", PROJECT)));
            // Dimension columns follow only the first sorted result's structure. With no results,
            // id 0 is passed and only the header line is written.
            long costStruId = results.length == 0 ? 0L : results[0].getLong("costadapter.coststru.id");
            List<DynamicObject> dimensionEntries = CostCommonHelper.getCostStruDimById(costStruId);
            // One column per dimension entry, in entry order, after the four fixed captions.
            dimensionEntries.forEach(entry -> header.add(entry.getString("costdimension.name")));
            line(sheet, header);
            for (DynamicObject result : results) {
                for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
                    List<String> cells = new ArrayList<>(Arrays.asList(result.getString("salaryfile.number"),
                        result.getString("salaryitem.name"), result.getString("costitem.name"),
                        entry.getBigDecimal("percentage").stripTrailingZeros().toPlainString()));
                    // One lookup per split row; a missing constant leaves that line's dimension
                    // cells blank but aligned.
                    DynamicObject setUpConst = CostSetUpHelper.querySetUpConstObjById(entry.getLong("defcostsetupconst.id"));
                    for (DynamicObject dimensionEntry : dimensionEntries) {
                        // The stored value sits in the column "segment" plus the storage set
                        // number, so number 3 reads "segment3".
                        cells.add(setUpConst == null ? "" : CostSetUpHelper.getDimensionShowValue(dimensionEntry.getDynamicObject(
                            "costdimension"), setUpConst.getString("segment" + dimensionEntry.getString("storageset.number"))));
                    }
                    line(sheet, cells);
                }
            }
            workbook.write(out);
            // The timestamp keeps repeated exports of one task at distinct paths, while the
            // download name stays fixed.
            String path = "/pcs/costsetup/" + calTaskId + "/costsetuprst_" + System.currentTimeMillis() + ".xlsx";
            String url = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem("costsetuprst.xlsx", path, new ByteArrayInputStream(out.toByteArray())));
            view.getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException e) {
            // An IOException from building or writing the workbook is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    private static void line(Sheet sheet, List<String> cells) {
        // Rows are created one after another from 0, so the physical row count is the next free
        // index: the header lands at 0 and the first data line at 1.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < cells.size(); i++) {
            // Null values become empty cells.
            row.createCell(i).setCellValue(cells.get(i) == null ? "" : cells.get(i));
        }
    }
}
