package kd.swc.pcs.business.costallotbill.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Exports allotment bills to an Excel file the user downloads: one line per bill entry (bill
 * number, org, cost adapter, dimension values, amount, and the bill's total).
 */
public class CostAllotBillExportService {

    /** Exports the bills selected in the list. */
    public void doExport(IFormView view) {
        List<Long> billIds = new ArrayList<>();
        for (ListSelectedRow row : ((IListView) view).getSelectedRows()) {
            billIds.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
        }
        export(view, billIds);
    }

    /** Exports the bill open in the view. */
    public void exportOneBill(IFormView view) {
        List<Long> billIds = new ArrayList<>();
        billIds.add(view.getModel().getDataEntity().getLong("id"));
        export(view, billIds);
    }

    private static void export(IFormView view, List<Long> billIds) {
        if (billIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "CostAllotBillExportService_0", "swc-pcs-business"));
            return;
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("分配单", "CostAllotBillExportService_1", "swc-pcs-business"));
            String[] titles = {"分配单号", "人力成本管理组织", "成本维度方案", "成本维度组合值", "承担金额", "金额合计"};
            Row header = sheet.createRow(0);
            for (int i = 0; i < titles.length; i++) {
                header.createCell(i).setCellValue(titles[i]);
            }
            int rowIndex = 1;
            SWCDataServiceHelper bills = new SWCDataServiceHelper("pcs_allotbill");
            for (Long billId : billIds) {
                DynamicObject bill = bills.queryOne("*", billId);
                if (bill == null) {
                    continue;
                }
                for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                    Row row = sheet.createRow(rowIndex++);
                    row.createCell(0).setCellValue(bill.getString("billno"));
                    row.createCell(1).setCellValue(bill.getString("org.name"));
                    row.createCell(2).setCellValue(bill.getString("costadapter.name"));
                    row.createCell(3).setCellValue(entry.getString("costsetupconstval"));
                    row.createCell(4).setCellValue(entry.getBigDecimal("assuamount").doubleValue());
                    row.createCell(5).setCellValue(bill.getBigDecimal("amountsum").doubleValue());
                }
            }
            Path file = Files.createTempFile("allotbill-", ".xlsx");
            try (OutputStream out = Files.newOutputStream(file)) {
                workbook.write(out);
            }
            view.download(file.toString());
        } catch (IOException e) {
            throw new IllegalStateException("allotment bill export failed", e);
        }
    }
}
