// Stand-in for the vendor library's HRLog: exports the rows of a log entity that the filters select
// to an Excel file (one column per field) and offers it to the user as a download.
package kd.hr.hbp.common.log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class HRLog {

    private final String logEntity;

    HRLog(String logEntity) {
        this.logEntity = logEntity;
    }

    /** Writes the log file and hands it to the plug-in's view under the action id's download. */
    public void export(AbstractFormPlugin plugin, String actionId, String fields, QFilter[] filters, String fileName) {
        String[] columns = fields.split(",");
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(logEntity);
            Row head = sheet.createRow(0);
            for (int i = 0; i < columns.length; i++) {
                head.createCell(i).setCellValue(columns[i]);
            }
            int rowIndex = 1;
            for (DynamicObject log : Store.query(logEntity, Arrays.asList(filters))) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < columns.length; i++) {
                    row.createCell(i).setCellValue(String.valueOf(log.get(columns[i])));
                }
            }
            Path file = Files.createTempDirectory("hrlog").resolve(fileName == null ? logEntity + ".xlsx" : fileName);
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
            plugin.getView().download(file.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The export's dialog closed: the file it returned is downloaded. */
    public void exportCallBack(ClosedCallBackEvent event, IFormView view) {
        if (event.getReturnData() != null) {
            view.download(String.valueOf(event.getReturnData()));
        }
    }
}
