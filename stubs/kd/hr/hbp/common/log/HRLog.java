// Stand-in for the vendor library's HRLog: exports the rows of a log entity that the filters select
// to an Excel file (one column per field), kept in the temporary file cache, and offers it to the
// user as a download.
package kd.hr.hbp.common.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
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
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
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
            book.write(out);
            plugin.getView().download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                fileName == null ? logEntity + ".xlsx" : fileName, new ByteArrayInputStream(out.toByteArray()), 7200));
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
