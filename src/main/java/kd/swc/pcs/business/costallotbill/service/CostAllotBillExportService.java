/*
 * Builds an Excel workbook of allotment bills in memory and hands the user a download link to it.
 * Two entry points gather the bills: the bill open in a form, or the bills selected in a list,
 * which are re-read from the database. Both pass them to one writer, which fills a single sheet: a
 * header row, then one row for each bill entry. Each row repeats the bill's number, organisation,
 * cost adapter, total and finance status beside the entry's dimension value and amount.
 */
package kd.swc.pcs.business.costallotbill.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports allotment bills to an Excel file that the user downloads: one line per bill entry with
 * the bill's number, organisation, cost adapter, total and finance status, and the entry's
 * dimension values and amount.
 */
public class CostAllotBillExportService {

    private static final String PROJECT = "swc-pcs-business";

    /** Exports the bill open in the form. */
    public void exportOneBill(IFormView view) {
        List<DynamicObject> bills = new ArrayList<>(1);
        // Takes the form's current data entity as it is, without reading the bill again, and names
        // the file after its billno.
        bills.add(view.getModel().getDataEntity());
        download(view, bills, view.getModel().getDataEntity().getString("billno"));
    }

    /** Exports the bills selected in the list. */
    public void doExport(IFormView view) {
        List<Long> billIds = new ArrayList<>(16);
        for (ListSelectedRow row : ((IListView) view).getSelectedRows()) {
            // Converts each primary key through its text form, so any numeric key type becomes a
            // Long.
            billIds.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
        }
        // With nothing selected, the user only gets a tip: no query runs and no file is made.
        if (billIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "CostAllotBillExportService_0", PROJECT));
            return;
        }
        DynamicObject[] bills = new SWCDataServiceHelper(CostAllotBillHelper.ALLOT_BILL).query("id,billno,org,costadapter,amountsum,financingstatus,entryentity",
            new QFilter[] {new QFilter("id", "in", billIds)});
        List<DynamicObject> billList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billList.add(bill);
        }
        // All list exports share this one fixed file name, whatever the number of bills.
        download(view, billList, "allotbills");
    }

    private static void download(IFormView view, List<DynamicObject> bills, String name) {
        // The workbook and the byte buffer are both closed when the block ends, including when
        // writing fails.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("分配单", "CostAllotBillExportService_1", PROJECT));
            String[] headers = {ResManager.loadKDString("单据编号", "CostAllotBillExportService_2", PROJECT),
                ResManager.loadKDString("人力成本管理组织", "CostAllotBillExportService_3", PROJECT),
                ResManager.loadKDString("人力成本维度方案", "CostAllotBillExportService_4", PROJECT),
                ResManager.loadKDString("合计金额", "CostAllotBillExportService_5", PROJECT),
                ResManager.loadKDString("财务状态", "CostAllotBillExportService_6", PROJECT),
                ResManager.loadKDString("成本维度值", "CostAllotBillExportService_7", PROJECT),
                ResManager.loadKDString("金额", "CostAllotBillExportService_8", PROJECT)};
            // Row 0 holds the seven headers, so data rows start at index 1.
            Row header = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                header.createCell(i).setCellValue(headers[i]);
            }
            int rowIndex = 1;
            // A bill without entries adds no row; a bill with three entries writes its bill
            // columns on three rows.
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                    Row row = sheet.createRow(rowIndex++);
                    row.createCell(0).setCellValue(bill.getString("billno"));
                    row.createCell(1).setCellValue(bill.getString("org.name"));
                    row.createCell(2).setCellValue(bill.getString("costadapter.name"));
                    // amountsum and assuamount must be non-null, because doubleValue is called on
                    // them directly.
                    row.createCell(3).setCellValue(bill.getBigDecimal("amountsum").doubleValue());
                    // Writes the stored status code (A or B), not a display text.
                    row.createCell(4).setCellValue(bill.getString("financingstatus"));
                    row.createCell(5).setCellValue(entry.getString("costsetupconstval"));
                    row.createCell(6).setCellValue(entry.getBigDecimal("assuamount").doubleValue());
                }
            }
            // Serialises the whole workbook into memory first, then passes it to the temporary
            // file cache as a stream.
            workbook.write(out);
            // Stores the bytes under the name with .xlsx appended and gets back the URL that the
            // view then downloads.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".xlsx",
                new ByteArrayInputStream(out.toByteArray()), 7200);
            view.download(url);
        } catch (IOException e) {
            // Rethrows write failures unchecked, so the public export methods need no throws
            // clause.
            throw new UncheckedIOException(e);
        }
    }
}
