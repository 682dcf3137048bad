/*
 * Runs on a worker thread as the producer for the import's data queue, holding only the caller's
 * request context and the import config. The config is the only state it shares with the queue's
 * consumer. That consumer sees rows in sheet order, then the end flag, then the empty-map
 * sentinel.
 */
package kd.swc.pcs.business.costthread;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the import file's data rows (after the two header rows) into the import's queue, each as
 * column index -> text (blank rows are skipped), then marks reading as ended and queues an empty
 * map so that a reader waiting on the queue wakes up.
 */
public class CostCfgResolveThread implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(CostCfgResolveThread.class);

    private final RequestContext requestContext;
    private final CostCfgImportConfig config;

    public CostCfgResolveThread(RequestContext requestContext, CostCfgImportConfig config) {
        this.requestContext = requestContext;
        this.config = config;
    }

    @Override
    public void run() {
        // Installs a copy of the caller's request context so that calls from this pool thread run
        // under it.
        RequestContext.copyAndSet(requestContext);
        InputStream in = null;
        Workbook wb = null;
        try {
            in = FileServiceFactory.getAttachmentFileService().getInputStream(config.getCostCfgImportParamEntity().getUrl());
            wb = WorkbookFactory.create(in);
            Sheet sheet = wb.getSheetAt(0);
            // Renders each cell as its formatted display text rather than its raw value.
            DataFormatter formatter = new DataFormatter();
            // getLastRowNum is zero-based and inclusive, hence the <= test.
            for (int r = CostCfgExportHelper.HEADER_ROWS; r <= sheet.getLastRowNum(); r++) {
                Map<Integer, String> values = new HashMap<>(16);
                Row row = sheet.getRow(r);
                if (row != null) {
                    // Iterating a row skips undefined cells; keying by column index keeps gaps
                    // between columns intact.
                    for (Cell cell : row) {
                        String text = formatter.formatCellValue(cell).trim();
                        if (!text.isEmpty()) {
                            values.put(cell.getColumnIndex(), text);
                        }
                    }
                }
                if (!values.isEmpty()) {
                    config.getDataQueues().put(values);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown, and rows already queued stay queued.
            LOGGER.error("CostCfgResolveThread error", e);
        } finally {
            CostExportCommonHelper.closeSafely(wb);
            CostExportCommonHelper.closeSafely(in);
            // Done in finally so the consumer gets the end signal even after a failure.
            config.setResolveEnd(true);
            config.getDataQueues().offer(new HashMap<>(0));
        }
    }
}
