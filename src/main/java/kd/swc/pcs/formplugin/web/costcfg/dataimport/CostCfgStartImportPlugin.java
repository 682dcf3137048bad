/*
 * Runs a cost-settings Excel import from a dialog opened over a cost list view: the user uploads a
 * file, picks a cost adaption scheme, and starts the import. importData checks permission and
 * input, then handleCostCfgImport reads the file headers, lets an extension point replace them and
 * validates the first sheet. It then opens a modal progress dialog and starts one background task.
 * That task submits a CostCfgResolveThread that fills the config's data queue, while
 * importCostCfgData drains the queue in batches. Progress, totals and the success flag go through
 * the page cache that the progress dialog reads; closedCallBack returns the result to the parent
 * list on success.
 */
package kd.swc.pcs.formplugin.web.costcfg.dataimport;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService;
import kd.sdk.swc.pcs.common.events.CostCfgEvent;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostCfgImportExtService;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.dataimport.strategy.CostCfgImportStrategy;
import kd.swc.pcs.business.costcfg.service.CostCfgImportService;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.business.costthread.CostCfgResolveThread;
import kd.swc.pcs.common.constants.CostCfgImportConstants;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description: 开始导入插件
 */
public class CostCfgStartImportPlugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {

    protected final static Log logger = LogFactory.getLog(CostCfgStartImportPlugin.class);

    /** 国际化资源文件 */
    public static final String SWC_PCS_FORMPLUGIN = "swc-pcs-formplugin";

    /**
     * Registers for the three button clicks and for uploads from the btnupload image, so click and
     * upload below receive those events.
     */
    @Override public void initialize() {
        // 给按钮添加监听
        this.addClickListeners("btnok", "btndownload", "btnresetfile");
        final Image uploadImage = this.getControl("btnupload");
        uploadImage.addUploadListener(this);
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Hooks this plugin into F7 selection of the costadaption field only; beforeF7Select also
        // checks the property name before filtering.
        BasedataEdit costAdaptionEdit = this.getView().getControl("costadaption");
        costAdaptionEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // The file panel stays hidden until upload shows it; upload and resetFileInfo always
        // toggle filepanel and uploadpanel as a pair so exactly one is visible.
        this.getView().setVisible(Boolean.FALSE, new String[] {"filepanel"});
        // 默认控制关键字段锁定，逻辑写死
        this.getView().setEnable(Boolean.FALSE, new String[] {"keyfields"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The title copies the caption of the parent list form, the same caption used later for
        // the progress title and the error file name.
        String billName = getView().getParentView().getFormShowParameter().getCaption();
        Label title = this.getControl("title");
        title.setText(billName);
    }

    @Override
    public void click(final EventObject evt) {
        // Keys not listed here fall through to default and are ignored.
        switch (((Control) evt.getSource()).getKey()) {
            case "btnok":
                this.importData();
                break;
            case "btndownload":
                final CostCfgImportService service = new CostCfgImportService();
                service.downLoadTemplate(this.getView());
                break;
            case "btnresetfile":
                this.resetFileInfo();
                break;
            default:
                break;
        }
    }

    /**
     * add F7Select filter
     */
    @Override public void beforeF7Select(BeforeF7SelectEvent event) {
        final String propertyName = event.getProperty().getName();
        // Other F7 fields open without the permission filters built in addCostAdaptionFilter.
        if (HRStringUtils.equals("costadaption", propertyName)) {
            addCostAdaptionFilter(event);
            logger.info("CostCfgStartImportPlugin beforeF7Select CustomFilters :{}", event.getCustomQFilters());
        }
    }

    @Override
    public void upload(final UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is kept, and a later upload overwrites filename and
        // filepath; with no URLs nothing changes.
        if (urls.length > 0) {
            final IFormView view = this.getView();
            String url = (String) urls[0];
            view.setVisible(Boolean.TRUE, new String[] {"filepanel"});
            view.setVisible(Boolean.FALSE, new String[] {"uploadpanel"});
            final IDataModel model = this.getModel();
            // The file name is the text after the last slash, so an upload path of
            // dir/sub/cost.xlsx stores cost.xlsx.
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            model.setValue("filepath", url);
            logger.info("** costcfgimport upload url :{}", url);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        String actId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // A close without return data, such as the user cancelling the progress dialog, is
        // ignored.
        if (ObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        if ("pcs_costcfgimportprog".equals(actId)) {
            Map<String, String> returnData = (Map<String, String>) returnDataObj;
            final String isSuccess = returnData.get("issuccess");
            // Only an issuccess value of exactly "true" passes the map to the parent and closes
            // this dialog; "false" or a missing flag leaves it open so the user can retry.
            if ("true".equals(isSuccess)) {
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    private void resetFileInfo() {
        // Clearing filepath makes importData refuse to start until a new file is uploaded.
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.FALSE, new String[] {"filepanel"});
        this.getView().setVisible(Boolean.TRUE, new String[] {"uploadpanel"});
    }

    private void importData() {
        // Three checks run in order, permission, uploaded file, then a chosen scheme; each failing
        // one shows its own notification and stops before any file is read.
        final long userId = RequestContext.get().getCurrUserId();
        String billFormId = this.getBillFormId();
        boolean hasPerm =
            SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", billFormId, "4730fc9f000003ae");
        if (!hasPerm) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("没有操作权限。", "CostCfgStartImportPlugin_0", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        String url = this.getModel().getDataEntity().getString("filepath");
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请上传数据文件后操作。", "CostCfgStartImportPlugin_1", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
        if (costAdaptionId == 0L) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先填写“人力成本维度方案”，再开始导入。", "CostCfgStartImportPlugin_10", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        // Only exceptions thrown on this thread reach this catch, that is, failures before or
        // while scheduling the background task.
        try {
            this.handleCostCfgImport();
        } catch (Exception e) {
            logger.error("CostCfgStartImportPlugin importData error :", e);
            // Marks progress complete with issuccess "false", so the progress dialog, if already
            // open, sees a finished failed run.
            this.updateProgress("false");
            this.getView()
                .showErrorNotification(ResManager.loadKDString("导入异常，请联系管理员。", "CostCfgStartImportPlugin_11", SWC_PCS_FORMPLUGIN, new Object[0]));
        }

    }

    /**
     * 导入成本设置数据
     */
    private void handleCostCfgImport() {
        Workbook wb = null;
        InputStream in = null;
        try {
            // Opens the uploaded file from the attachment file service using the same filepath
            // that importData checked.
            final FileService fileService = FileServiceFactory.getAttachmentFileService();
            // 解析excel
            String url = this.getModel().getDataEntity().getString("filepath");
            in = fileService.getInputStream(url);
            // 解析数据
            wb = WorkbookFactory.create(in);
            // A null workbook ends the import silently, with no notification and no progress
            // dialog.
            if (wb == null) {
                return;
            }

            // 获取成本设置sheet的字段信息
            String billFormId = this.getBillFormId();
            long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
            // Column headers come from the same helper used for export, keyed by bill form and
            // scheme.
            Map<String, String> costCfgHeaders = CostCfgExportHelper.getExportColumnMap(billFormId, costAdaptionId);
            CostCfgImportExtService service = new CostCfgImportExtService();
            // The event receives a copy of the headers, so an extension edits its own map and
            // cannot change costCfgHeaders in place.
            CostCfgEvent event = new CostCfgEvent(billFormId, new LinkedHashMap<>(costCfgHeaders));
            HRPluginProxy<ICostCfgImportExtService> hrPluginProxy =
                HRPlugInProxyFactory.create(service, ICostCfgImportExtService.class,
                    "kd.sdk.swc.pcs.business.extpoint.costcfg.ICostCfgImportExtService#setCostCfgImportField", null);
            // callReplaceIfPresent runs setCostCfgImportField only when an extension implements
            // it; otherwise the event keeps the copied headers.
            hrPluginProxy.callReplaceIfPresent(proxy -> {
                proxy.setCostCfgImportField(event);
                return null;
            });
            LinkedHashMap<String, String> newCostCfgHeaders = event.getCostCfgHeaders();
            // An extension that leaves the headers empty does not blank out the columns; the
            // original headers are kept.
            if (!CollectionUtils.isEmpty(newCostCfgHeaders)) {
                costCfgHeaders = newCostCfgHeaders;
            }

            // Only the first sheet is validated and counted; other sheets are not read here.
            Sheet sheetAt = wb.getSheetAt(0);
            // validation
            final CostCfgImportService importService = new CostCfgImportService();
            // A non-empty message stops the import before the progress dialog opens, so no
            // background work starts.
            String errorMessage = importService.validatorImportData(costCfgHeaders, sheetAt);
            if (SWCStringUtils.isNotEmpty(errorMessage)) {
                this.getView().showErrorNotification(errorMessage);
                return;
            }
            // The dialog opens before the task starts, so progress 0 is already saved when the
            // task begins updating it.
            this.openImportProgressBar(this.getView());
            RequestContext requestContext = RequestContext.get();
            // The lambda needs an effectively final reference, and costCfgHeaders may have been
            // reassigned above.
            Map<String, String> finalCostCfgHeaders = costCfgHeaders;
            // total data rows, counted before the sheet's workbook is closed below
            int totalRows = sheetAt.getLastRowNum() - 1;
            // totalRows, computed just above, is lastRowNum minus one: a sheet whose last row
            // index is 101 gives 100, the count of rows from index 2 on. The task runs once on its
            // named pool while this request returns and the dialog polls progress.
            ThreadPools.executeOnce("IMPORT_COST_CFG_EXCEL_POOL_ASYNC", () -> {
                // Copies the caller's request context onto the worker thread so user-dependent
                // calls and getView use the same session.
                RequestContext.copyAndSet(requestContext);
                logger.info("CostCfgStartImportPlugin clearCache begin 1");
                // Removes values left by an earlier run before new ones are written.
                this.clearCache();
                final CostCfgImportConfig costCfgImportConfig = new CostCfgImportConfig();
                final CostCfgImportParamEntity costCfgImportParamEntity = this.initParamEntity();
                // Replaces the column map built inside initParamEntity with the headers after any
                // extension change, so import and error export use the validated columns.
                costCfgImportParamEntity.setColumnKeyAndColumnNameMap(finalCostCfgHeaders);
                costCfgImportConfig.setCostCfgImportParamEntity(costCfgImportParamEntity);
                logger.info("CostCfgStartImportPlugin initParamEntity end 2");

                costCfgImportConfig.setTotalRows(totalRows);

                // The resolver is the producer: it reads the file into the config's data queue and
                // sets its resolve-end flag, while this thread consumes the queue.
                final CostCfgResolveThread resolveTask = new CostCfgResolveThread(RequestContext.get(), costCfgImportConfig);
                CostExportConstants.COST_CFG_IMPORT_RESOLVE_POOL.submit(resolveTask);

                // import data
                logger.info("CostCfgStartImportPlugin importCostCfgData begin 2");
                // Blocks this worker thread until the queue is drained or the wait gives up; error
                // export and the final progress are written inside.
                this.importCostCfgData(costCfgImportConfig);
                logger.info("CostCfgStartImportPlugin handleCostCfgImport end 4");
            });

        } catch (Exception e) {
            logger.error("CostCfgStartImportPlugin handleCostCfgImport error :", e);
            // importData shows the failure and ends the progress.
            throw new KDException(e, new ErrorCode("CostCfgStartImportPlugin", e.getMessage()));
        } finally {
            // The async task does not read the sheet: its rows are counted above and the
            // resolver reads the file itself.
            CostExportCommonHelper.closeSafely(wb);
            // Closing here is fine for the async path, as the existing comment explains; streams
            // are closed even when validation or scheduling fails.
            CostExportCommonHelper.closeSafely(in);
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        final SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.remove("url");
        pageCache.remove("progress");
        pageCache.remove("issuccess");
        pageCache.saveChanges();
    }

    /**
     * 初始化导入参数
     */
    private CostCfgImportParamEntity initParamEntity() {
        // Called on the worker thread, so it reads the model values again rather than receiving
        // them from the request thread.
        String billFormId = this.getBillFormId();
        Long costCfgTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        String url = this.getModel().getDataEntity().getString("filepath");
        String costAdaptionName = this.getView().getModel().getDataEntity().getString("costadaption.name");
        Long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
        // The cost structure comes from the chosen adaption scheme, and its dimensions below
        // supply the segment columns.
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdaptionId);

        // 表头必录字段列表
        final List<String> mustInputColumn = CostCfgImportStrategy.getCostCfgAllMustInputColumn();
        // 获取成本类型数据 <变量名，变量名称>
        Map<String, String> costTypeNameMap = CostExportCommonHelper.getCostTypeNameMap();
        // 获取成本设置sheet的字段信息
        Map<String, String> columnKeyAndColumnNameMap = CostCfgExportHelper.getExportColumnMap(billFormId, costAdaptionId);
        // <columnKey, <srcField, queryField>>
        Map<String, Map<String, String>> columnKeyAndQueryMap = CostCfgImportHelper.initQueryDbNameAndTypeMap(billFormId, costAdaptionId);
        // 获取成本维度方案下维度 <columnKey, costStruDimDy>
        final DynamicObjectCollection costStruDimColl = CostCommonHelper.getCostStruDimById(costStruId);
        // All dimensions of the structure, keyed as segment columns; the next map holds only those
        // the cost type shows.
        Map<String, DynamicObject> columnKeyAndDimensionDyMap = getColumnKeyAndDimensionDyMap(costStruDimColl);
        // 获取需要展示的维度
        final DynamicObjectCollection needShowDimensionEntryColl =
            CostCfgHelper.getNeedShowDimensionColl(costCfgTypeId, "COST", costStruDimColl);
        // Built from the subset that getNeedShowDimensionColl returns for this cost type and the
        // COST category.
        Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap = getColumnKeyAndDimensionDyMap(needShowDimensionEntryColl);
        String showDimName = getShowDimName(needShowColumnKeyAndDimensionDyMap);
        return new CostCfgImportParamEntity(costAdaptionId, costStruId, costCfgTypeId, url, costAdaptionName, billFormId, showDimName,
            mustInputColumn, costTypeNameMap, columnKeyAndColumnNameMap, columnKeyAndQueryMap, columnKeyAndDimensionDyMap,
            needShowColumnKeyAndDimensionDyMap);
    }

    private String getShowDimName(final Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap) {
        String showDimName = "";
        // 没有设置维度不展示维度提示
        if (CollectionUtils.isEmpty(needShowColumnKeyAndDimensionDyMap)) {
            // With no dimensions to show, the name is an empty string and no dimension hint is
            // built.
            return showDimName;
        }

        Collection<DynamicObject> values = needShowColumnKeyAndDimensionDyMap.values();
        // Wraps the map values in a DynamicObjectCollection because the helper takes that type.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(values);
        return CostCfgImportHelper.getShowDimNameByShowDim(dynamicObjects);
    }

    private Map<String, DynamicObject> getColumnKeyAndDimensionDyMap(final DynamicObjectCollection costStruDimColl) {
        Map<String, DynamicObject> columnKeyAndDimensionDy = new HashMap<>(16);
        for (final DynamicObject dimensionDy : costStruDimColl) {
            String storageSetNumber = dimensionDy.getString("storageset.number");
            // The key is "segment" plus the storage set number, for example segment001; a repeated
            // number overwrites the earlier dimension.
            columnKeyAndDimensionDy.put("segment" + storageSetNumber, dimensionDy);
        }
        return columnKeyAndDimensionDy;
    }

    private void importCostCfgData(final CostCfgImportConfig conf) {
        try {
            // timeout counts consecutive empty polls and resets to 0 whenever a row arrives.
            int timeout = 0;
            final LinkedBlockingQueue<Map<Integer, String>> dataQueue = conf.getDataQueues();
            // Runs while the resolver is still working or rows remain queued, so rows queued just
            // before resolve end are still imported.
            while (!conf.isResolveEnd() || !dataQueue.isEmpty()) {
                // Gives up after six empty polls in a row; each poll waits up to a minute and is
                // followed by a five second sleep.
                if (timeout > 5) {
                    break;
                }
                // Waits before each poll so batches fill up instead of going one row at a time.
                this.isNeedSleep(conf);
                List<Map<Integer, String>> rowDataList = new ArrayList<>(10);
                // Takes one row, waiting up to one minute for the resolver.
                Map<Integer, String> rowDataMap = dataQueue.poll(1, TimeUnit.MINUTES);
                if (CollectionUtils.isEmpty(rowDataMap)) {
                    logger.info("...read...null");
                    timeout += 1;
                    this.sleep(5);
                    continue;
                }
                timeout = 0;
                // The polled row plus up to 499 drained rows make batches of at most 500.
                rowDataList.add(rowDataMap);
                // 每批最多 500 行
                dataQueue.drainTo(rowDataList, 499);
                // Empty row maps are dropped so blank Excel rows are not passed to the import
                // service.
                rowDataList = rowDataList.stream().filter(data -> !data.isEmpty()).collect(Collectors.toList());
                CostCfgImportService.importCostCfgData(conf, rowDataList);
                // Progress here stays below 100; only the final call after the loop marks it
                // complete.
                this.updateProgress(conf, false);
            }
            // Error rows are written before the final progress update, so the dialog sees 100 only
            // after that step.
            this.uploadErrorInfo(conf);
            this.updateProgress(conf, true);

        } catch (InterruptedException e) {
            // An interrupted poll ends the import without writing errors or the final progress.
            logger.error("CostCfgStartImportPlugin importCostCfgData error...", e);
        }
    }

    private void isNeedSleep(CostCfgImportConfig conf) {
        // Waits up to 20 seconds, in 5 checks of 4 seconds or 10 checks of 2 seconds, and returns
        // early once the queue is full enough or resolving has ended.
        int totalRows = conf.getTotalRows();
        // For 500 or more rows it waits for a full batch of 500; for 120 rows it waits until all
        // 120 are queued.
        if (totalRows >= 500) {
            for (int i = 0; i < 5; i++) {
                LinkedBlockingQueue<Map<Integer, String>> dataQueues = conf.getDataQueues();
                if (dataQueues.size() >= 500 || conf.isResolveEnd()) {
                    return;
                }
                this.sleep(4);
            }
        } else {
            for (int i = 0; i < 10; i++) {
                LinkedBlockingQueue<Map<Integer, String>> dataQueues = conf.getDataQueues();
                if (dataQueues.size() >= totalRows || conf.isResolveEnd()) {
                    return;
                }
                this.sleep(2);
            }
        }

    }

    private void sleep(int seconds) {
        try {
            // Interruption is logged and the caller continues without resetting the interrupt
            // flag.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            logger.error(e);
        }
    }

    private void updateProgress(String flag) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Sets progress to the full value together with the success flag; used both when no errors
        // remain and when the import fails.
        pageCache.put("progress", CostCfgImportConstants.DOUBLE_HUNDRED);
        pageCache.put("issuccess", flag);
        pageCache.saveChanges();
    }

    /**
     * excel error list
     *
     * @param conf
     */
    private void uploadErrorInfo(CostCfgImportConfig conf) {
        // 导入异常信息
        List<Map<String, Object>> costCfgErrorList = conf.getErrorList();
        // Entries without an errorMessage key are removed, so only rows that failed go into the
        // error file.
        if (!CollectionUtils.isEmpty(costCfgErrorList)) {
            Iterator<Map<String, Object>> iterator = costCfgErrorList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                if (!next.containsKey("errorMessage")) {
                    iterator.remove();
                }
            }
        }
        // No failed rows means success: the flag is set to "true" and no error file is built.
        if (CollectionUtils.isEmpty(costCfgErrorList)) {
            // 更新状态，准备关闭进度条
            this.updateProgress("true");
            return;
        }
        XSSFWorkbook workbook = null;
        SXSSFWorkbook wb = null;
        try {
            CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
            // 导入文件路径
            String url = costCfgImportParamEntity.getUrl();

            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The uploaded file is read again from the stored URL, the same path the resolver
            // uses.
            workbook = new XSSFWorkbook(fileService.getInputStream(url));
            // A streaming workbook keeps only a window of rows in memory, with the window size
            // taken from the export constants.
            wb = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE);
            // 表头
            Map<String, String> costCfgHeaders = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
            String costCfgSheetName = ResManager.loadKDString("成本设置", "CostCfgStartImportPlugin_12", SWC_PCS_FORMPLUGIN, new Object[0]);

            // 加入错误信息表头
            LinkedHashMap<String, String> errorCostCfgHeaders = addExportErrorHeader(costCfgHeaders);
            // 成本设置文件sheet
            SXSSFSheet costCfgSheet = this.createCostCfgSheet(wb, errorCostCfgHeaders, costCfgSheetName);
            logger.info("CostCfgStartImportPlugin write2ExportContent begin 6-3");
            // Error rows start at row 1, under the header row written by createCostCfgSheet.
            CostExportCommonHelper.write2ExportContent(costCfgSheet, 1, costCfgErrorList, errorCostCfgHeaders);
            logger.info("CostCfgStartImportPlugin write2ExportContent end 6-4");

            // 更新附件中文件
            String exportFileName = this.getExportErrorFileName();
            final CostCfgImportService service = new CostCfgImportService();
            // flushAll receives the workbook, the file name and this view.
            service.flushAll(wb, exportFileName, this.getView());
            logger.info("CostCfgStartImportPlugin flushAll end 6-4");
        } catch (Exception e) {
            // A failed error export is only logged; the caller still sets progress to 100
            // afterwards.
            logger.error("CostCfgStartImportPlugin uploadErrorInfo error： ", e);
        } finally {
            CostExportCommonHelper.closeSafely(workbook);
            CostExportCommonHelper.closeSafely(wb);
        }
    }

    private String getExportErrorFileName() {
        IFormView parentView = this.getView().getParentView();
        String billName = parentView.getFormShowParameter().getCaption();
        // Locale.ROOT keeps the formatting locale-independent; the caption fills the %s of the
        // localized pattern.
        return String.format(Locale.ROOT,
            ResManager.loadKDString("%s导入错误信息", "CostCfgStartImportPlugin_5", SWC_PCS_FORMPLUGIN, new Object[0]), billName);
    }

    private LinkedHashMap<String, String> addExportErrorHeader(Map<String, String> costCfgHeaders) {
        // The error message column comes first, followed by the import columns in the order the
        // source map iterates.
        LinkedHashMap<String, String> errorCostCfgHeaders = new LinkedHashMap<>(16);
        errorCostCfgHeaders.put("errorMessage", ResManager.loadKDString("错误信息", "CostCfgStartImportPlugin_6", SWC_PCS_FORMPLUGIN, new Object[0]));
        errorCostCfgHeaders.putAll(costCfgHeaders);
        return errorCostCfgHeaders;
    }

    private String getBillFormId() {
        IFormView parentView = this.getView().getParentView();
        // Precondition: this dialog must be opened from a list view, otherwise the cast fails.
        IListView listView = (IListView) parentView;
        return listView.getBillFormId();
    }

    /**
     * create sheet
     *
     * @param wb
     * @param costCfgHeaders
     * @param sheetName
     */
    private SXSSFSheet createCostCfgSheet(SXSSFWorkbook wb, Map<String, String> costCfgHeaders, String sheetName) {
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // A window of -1 keeps every row of this sheet in memory, overriding the streaming window
        // of the workbook.
        sheet.setRandomAccessWindowSize(-1);
        CostExportCommonHelper.write2ExportHead(sheet, costCfgHeaders);
        return sheet;
    }

    private void openImportProgressBar(final IFormView view) {
        final SWCPageCache pageCache = new SWCPageCache(view);
        // Saves progress 0 before the dialog opens, so it starts from zero rather than from a
        // previous run.
        pageCache.put("progress", CostCfgImportConstants.DOUBLE_ZERO);
        pageCache.saveChanges();
        final FormShowParameter para = new FormShowParameter();
        para.setFormId("pcs_costcfgimportprog");
        final IListView listView = (IListView) view.getParentView();
        String costCfgName = listView.getFormShowParameter().getCaption();
        para.setCustomParam("title", ResManager.loadKDString("{0}导入进度", "CostCfgStartImportPlugin_13", SWC_PCS_FORMPLUGIN, new Object[] {costCfgName}));
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The page id of this dialog is passed so the progress dialog receives the id of the page
        // whose cache the import updates.
        final String pageId = view.getPageId();
        para.setCustomParam("pageId", pageId);
        para.setCaption(ResManager.loadKDString("导入进度条", "CostCfgStartImportPlugin_14", SWC_PCS_FORMPLUGIN, new Object[0]));
        // 回调
        para.setCloseCallBack(new CloseCallBack(this, "pcs_costcfgimportprog"));
        // The progress dialog is modal, and closing it triggers closedCallBack with the
        // pcs_costcfgimportprog action id.
        view.showForm(para);
    }

    /**
     * Like updateProgress(String), this saves the values, so the progress dialog sees them.
     */
    private void updateProgress(final CostCfgImportConfig con, final boolean flag) {
        // Progress is finished rows over total, rounded to two decimals then scaled, for example
        // 37 of 120 gives 0.31 and so 31.
        int progress = 0;
        int total = con.getTotalRows();
        int finishCount = con.getDealRows();
        if (flag) {
            progress = 100;
        } else if (total != 0) {
            progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_HALF_UP)
                .multiply(new BigDecimal("100")).intValue();
            // Rounding can reach 100 early, as 1199 of 1200 rounds to 1.00; it is held at 99 until
            // the final call passes flag true.
            if (progress == 100) {
                progress = 99;
            }
        } else {
            // With a total of zero there is nothing to divide by, so progress counts as complete.
            progress = 100;
        }
        // Total and saved row counts go to the cache with the progress so the dialog can show
        // them.
        int saveExcelRows = con.getSaveExcelRows();
        final SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("progress", progress);
        pageCache.put("importexceltotalrow", total);
        pageCache.put("importexcelsaverow", saveExcelRows);
        pageCache.saveChanges();
    }

    private String getParentBillFormId() {
        IListView listView = (IListView) this.getView().getParentView();
        return listView.getBillFormId();
    }

    private void addCostAdaptionFilter(BeforeF7SelectEvent event) {
        // 列表界面formId
        String parentBillFormId = this.getParentBillFormId();
        // 获取当前用户ID
        long currUserId = RequestContext.get().getCurrUserId();
        // 获取【人力成本维度方案】数据权限设置的数据规则
        QFilter baseDataRuleFilter =
            SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434", parentBillFormId,
                "costadapter", "47156aff000000ac");

        // 获取【人力成本维度方案】管理业务单元权限
        HasPermOrgResult hasPermOrgResult =
            SWCPermissionServiceHelper.getPermOrgs("38", "1ANC8T4UC434", parentBillFormId,
                "47150e89000000ac");
        // Remains null when the user has all-org permission, permission data is missing, or the
        // permitted org list is empty.
        QFilter adaptionBaseDataBuFilter = null;
        // 管理业务单元限制
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            if (!CollectionUtils.isEmpty(hasPermOrgs)) {
                // Restricts lcs_costadaption base data to the permitted business units.
                adaptionBaseDataBuFilter = BaseDataServiceHelper.getBaseDataFilter("lcs_costadaption", hasPermOrgs, true);
            }
            // 成本结构过滤
            CostCfgHelper.addCostStruFilter(event, this.getView(), hasPermOrgs);
        }
        // The data rule filter is always passed; the business unit filter may be null.
        CostCfgHelper.addBaseDataAndBuFilter(event, baseDataRuleFilter, adaptionBaseDataBuFilter);
        logger.info("CostCfgStartImportPlugin addCostAdaptionFilter CustomFilters:{}", event.getCustomQFilters());
    }
}
