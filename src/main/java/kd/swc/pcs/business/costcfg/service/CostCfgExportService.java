/*
 * Runs the list's cost-setting export off the request thread. doExport fixes the primary keys,
 * resets the page cache, opens the progress dialog and then hands export to a one-shot pool task.
 * export loads the settings and groups them by cost adaption, one sheet each, filling lines
 * through CostCfgExportHelper. It then uploads the workbook and reports progress and the url
 * through the same page cache the dialog reads.
 */
package kd.swc.pcs.business.costcfg.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.common.constants.CostCfgImportConstants;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Exports a cost-setting list to an Excel file in the background: the selected settings, or all
 * the list's settings (their current versions) when none is selected, one sheet per cost adaption, one line per cost row.
 * The list's page cache carries the progress (0..100) and, at the end, the file's url, which the
 * export progress dialog follows.
 */
public class CostCfgExportService {

    /** The export progress dialog (CostCommonProgressPlugin). */
    public static final String PROGRESS_FORM = "pcs_costexportprogress";

    private static final Log LOGGER = LogFactory.getLog(CostCfgExportService.class);

    public void doExport(IFormView listView) {
        IListView list = (IListView) listView;
        String billFormId = list.getBillFormId();
        // Selected keys are copied on the request thread; an empty list later means export every
        // current setting.
        List<Object> pks = new ArrayList<>(16);
        if (!list.getSelectedRows().isEmpty()) {
            for (Object pk : list.getSelectedRows().getPrimaryKeyValues()) {
                pks.add(pk);
            }
        }
        String caption = listView.getFormShowParameter().getCaption();
        SWCPageCache cache = new SWCPageCache(listView);
        // A previous run's url is cleared and progress reset and saved before the dialog opens, so
        // it starts at 0 and cannot pick up an old file.
        cache.remove("url");
        cache.put("progress", CostCfgImportConstants.DOUBLE_ZERO);
        cache.saveChanges();
        openProgress(listView, caption);
        // The caller's request context is captured here and installed in the pool thread by
        // copyAndSet, so the queries and upload in export run under it.
        RequestContext context = RequestContext.get();
        ThreadPools.executeOnce("EXPORT_COST_CFG_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(context);
            export(listView, billFormId, pks, caption);
        });
    }

    private void openProgress(IFormView listView, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog title is the list caption filled into {0}.
        parameter.setCustomParam("title", ResManager.loadKDString("{0}导出", "CostCfgExportService_0", "swc-pcs-business", caption));
        listView.showForm(parameter);
    }

    private void export(IFormView listView, String billFormId, List<Object> pks, String caption) {
        SWCPageCache cache = new SWCPageCache(listView);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        List<DynamicObject> costCfgs = new ArrayList<>(16);
        if (pks.isEmpty()) {
            // With nothing selected, every current version of this bill's source type is exported
            // and older versions are skipped.
            QFilter filter = new QFilter("sourcetype", "=", CostCommonHelper.getCostCfgTypeIdByFormId(billFormId))
                .and(new QFilter("iscurrentversion", "=", "1"));
            for (DynamicObject costCfg : helper.query("*", new QFilter[] {filter})) {
                costCfgs.add(costCfg);
            }
        } else {
            for (Object pk : pks) {
                costCfgs.add(helper.queryOne(pk));
            }
        }
        // The LinkedHashMap keeps the order in which adaptions first appear, which becomes the
        // sheet order.
        Map<Long, List<DynamicObject>> byAdaption = new LinkedHashMap<>(4);
        for (DynamicObject costCfg : costCfgs) {
            byAdaption.computeIfAbsent(costCfg.getLong("costadapter.id"), k -> new ArrayList<>(16)).add(costCfg);
        }
        // A streaming workbook keeping a window of 100 rows in memory per sheet, which is why it
        // is closed in the finally block.
        SXSSFWorkbook wb = new SXSSFWorkbook(100);
        try {
            int done = 0;
            for (Map.Entry<Long, List<DynamicObject>> group : byAdaption.entrySet()) {
                Map<String, String> columns = CostCfgExportHelper.getExportColumnMap(billFormId, group.getKey());
                // Every setting in a group shares the adaption, so the first one's adaption name
                // names the sheet.
                SXSSFSheet sheet = wb.createSheet(group.getValue().get(0).getString("costadapter.name"));
                CostCfgExportHelper.writeHeadRows(sheet, columns, new ArrayList<>(0));
                List<Map<String, Object>> lines = new ArrayList<>(16);
                for (DynamicObject costCfg : group.getValue()) {
                    lines.addAll(CostCfgExportHelper.getCostCfgLines(costCfg, billFormId));
                    // Progress counts settings across all sheets, not per sheet: with 4 settings
                    // it goes 25, 50, 75, 100, each step saved so the dialog sees it.
                    cache.put("progress", ++done * 100.0d / costCfgs.size());
                    cache.saveChanges();
                }
                CostExportCommonHelper.write2ExportContent(sheet, CostCfgExportHelper.HEADER_ROWS, lines, columns);
            }
            // With no settings one empty sheet is added, named after the caption or sheet, so the
            // file still has a sheet.
            if (byAdaption.isEmpty()) {
                wb.createSheet(caption == null ? "sheet" : caption);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            String fileName = caption + ".xlsx";
            // The millisecond timestamp in the path keeps exports with the same caption at
            // different paths.
            String url = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(fileName, "/pcs/export/" + System.currentTimeMillis() + "/" + fileName,
                    new ByteArrayInputStream(out.toByteArray())));
            // The url is set only after a successful upload; the finally block saves it with the
            // last progress.
            cache.put("url", url);
        } catch (IOException e) {
            LOGGER.error("CostCfgExportService export error", e);
        } finally {
            // Runs after an IOException too: the workbook is closed and progress forced to 100, in
            // which case the cache holds no url.
            CostExportCommonHelper.closeSafely(wb);
            cache.put("progress", CostCfgImportConstants.DOUBLE_HUNDRED);
            cache.saveChanges();
        }
    }
}
