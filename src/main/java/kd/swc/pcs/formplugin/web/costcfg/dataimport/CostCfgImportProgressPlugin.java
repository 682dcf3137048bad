/*
 * Drives a progress page for a cost-setting import by polling values in the parent view's page
 * cache: "progress", "url", "issuccess" and the total and saved row counts. The progress bar is
 * started after binding and calls onProgress on each tick, which shows the percentage. When the
 * import reaches completion, the bar holds at 99 for one tick, then the page either closes on
 * success or shows the error panel, the counts and a failure notice. The details button downloads
 * the error file at "url", and closing returns an "issuccess" flag to the parent.
 */
package kd.swc.pcs.formplugin.web.costcfg.dataimport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;
import kd.swc.pcs.common.constants.CostCfgImportConstants;

public class CostCfgImportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String KEY_BTNCLOSE = "btn_close";
    /**
     * 数字进度提示标签
     */
    private static final String NUM_CONTENT_LABEL = "numcontentlabel";

    /**
     * 注册点击事务
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加监听
        this.addClickListeners("btnok", "btndetails");
        // 注册监听，用于进度条完成后做一些动作
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        // Registering this plugin is what makes the bar call onProgress; without it the page never
        // reads the parent cache.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar progressBar = this.getControl("progressbarap");
        // Starts the polling; the title and content labels are filled right after.
        progressBar.start();
        this.setShowProgressInfo();
    }

    /**
     * 从父页面缓存获取progress
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        Double progress = cache.get("progress", Double.class);
        if (Objects.nonNull(progress)) {
            this.setProgress(progressEvent, progress);
        } else {
            // No progress has been written yet, so the bar stays at zero with a starting message.
            progressEvent.setProgress(0);
            progressEvent.setText(ResManager.loadKDString("正在开始，请稍候...", "CostCfgImportProgressPlugin_2", "swc-pcs-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String controlKey = source.getKey();
        switch (controlKey) {
            case "btndetails":
                this.clickErrorDetails();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        String url = cache.get("url", String.class);
        String isSuccess = cache.get("issuccess", String.class);
        Map<String, String> returnData = new HashMap<>(1);
        // Failure means a non-empty error file url or an explicit "false". With neither set, for
        // example both absent, the parent receives "true".
        if (SWCStringUtils.isNotEmpty(url) || "false".equals(isSuccess)) {
            returnData.put("issuccess", "false");
        } else {
            returnData.put("issuccess", "true");
        }
        this.getView().returnDataToParent(returnData);
    }

    private void clickErrorDetails() {
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        String url;
        url = cache.get("url", String.class);
        if (SWCStringUtils.isNotEmpty(url)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // The client is told to download the error file at url, then this page closes.
            clientViewProxy.addAction("download", url);
            this.getView().close();
        } else {
            this.getView().showMessage(ResManager.loadKDString("日志数据不存在。", "CostCfgImportProgressPlugin_3", "swc-pcs-formplugin", new Object[0]));
        }
    }

    private void setProgress(ProgressEvent progressEvent, Double progress) {
        // Example: a cached value of 42.5 gives the text "42.5%" and the bar position 42, since
        // intValue truncates.
        String text = progress + "%";
        // 进度完成时，导入成功则关闭页面，失败则显示失败图标和错误信息
        if (progress >= CostCfgImportConstants.DOUBLE_HUNDRED) {

            IPageCache pageCache = this.getView().getPageCache();
            String isClose = pageCache.get("isclose");
            // isclose lives in this page's own cache. On the first completed tick it is unset, so
            // the bar shows 99 and the flag is set. This means url and issuccess are read only one
            // tick after progress first reaches completion.
            if ("1".equals(isClose)) {
                SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
                String url = cache.get("url", String.class);
                String isSuccess = cache.get("issuccess", String.class);
                //导入失败
                if (SWCStringUtils.isNotEmpty(url) || "false".equals(isSuccess)) {
                    //显示有异常信息
                    this.setImportResultNum();
                    CostProgressCommonHelper.updateImportFailImage(this.getView());
                    this.getView().setVisible(Boolean.TRUE, "errorinfopanel", KEY_BTNCLOSE, NUM_CONTENT_LABEL);
                    this.getView().setVisible(Boolean.FALSE, "contentlabel");
                    text = ResManager.loadKDString("完成", "CostCfgImportProgressPlugin_1", "swc-pcs-formplugin", new Object[0]);
                    progressEvent.setProgress(CostCfgImportConstants.DOUBLE_HUNDRED.intValue());
                    progressEvent.setText(text);
                    this.getView().showErrorNotification(ResManager.loadKDString("导入失败", "CostCfgImportProgressPlugin_4", "swc-pcs-formplugin", new Object[0]));
                } else {//成功
                    // On success the page closes without showing a final full bar.
                    this.getView().close();
                }
            } else {
                // The text is not set here, so the earlier percentage text stays on the bar for
                // this tick.
                progressEvent.setProgress(CostCfgImportConstants.DOUBLE_NINETY_NINE.intValue());
                pageCache.put("isclose", "1");
            }
        } else {
            progressEvent.setProgress(progress.intValue());
            progressEvent.setText(text);
        }
        // The content label is refreshed on every path, including after a close call, with the raw
        // cached value.
        String content = ResManager.loadKDString("正在导入({0}%)", "CostCfgImportProgressPlugin_5", "swc-pcs-formplugin", progress);
        Label contentLabel = this.getControl("contentlabel");
        contentLabel.setText(content);
    }

    /**
     * 导入情况
     */
    private void setImportResultNum() {
        SWCPageCache parentCache = new SWCPageCache(this.getView().getParentView());
        Integer total = parentCache.get("importexceltotalrow", Integer.class);
        Integer saveExcelRows = parentCache.get("importexcelsaverow", Integer.class);
        // Both counts must be in the parent cache, because the failed count is computed by
        // unboxing them. For example, 10 rows with 7 saved reads 10, 7 and 3.
        String message = ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条。", "CostCfgImportProgressPlugin_6", "swc-pcs-formplugin", total, saveExcelRows, total - saveExcelRows);
        Label label = this.getControl(NUM_CONTENT_LABEL);
        label.setText(message);
    }

    private void setShowProgressInfo() {
        // The title comes from the opener's "title" custom param.
        String title = this.getView().getFormShowParameter().getCustomParam("title");
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(title);
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        Double progress = cache.get("progress", Double.class);
        if (Objects.isNull(progress)) {
            progress = CostCfgImportConstants.DOUBLE_ZERO;
        }
        String content = ResManager.loadKDString("正在导入({0}%)", "CostCfgImportProgressPlugin_5", "swc-pcs-formplugin", progress);
        Label contentLabel = this.getControl("contentlabel");
        contentLabel.setText(content);
        // The error panel, close button and count label stay hidden until a failed import shows
        // them.
        this.getView().setVisible(Boolean.FALSE, "errorinfopanel", KEY_BTNCLOSE, NUM_CONTENT_LABEL);
    }
}
