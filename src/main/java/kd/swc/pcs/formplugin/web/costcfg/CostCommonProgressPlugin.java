/*
 * Runs a progress dialog for an export. It reads a percentage that the parent page keeps in its
 * cache and shows it on a progress bar and two labels. When the export is done, it sends the
 * file's URL to the client for download and closes itself. registerListener hooks the bar,
 * afterBindData starts polling and sets the title and first text, and each onProgress tick reads
 * the parent cache again. Completion spans two ticks, coordinated through an "isclose" flag in
 * this dialog's own page cache.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.common.constants.CostCfgImportConstants;

public class CostCommonProgressPlugin extends AbstractFormPlugin implements ProgresssListener{
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The bar has to be registered here, before binding, so that its polling ticks reach
		// onProgress.
		ProgressBar progressBar = getView().getControl("progressbarap");
		progressBar.addProgressListener(this);
	}

	public void afterBindData(EventObject e) {
		ProgressBar progressBar = this.getControl("progressbarap");
		progressBar.start();
		setShowProgressInfo();
	}

	public void onProgress(ProgressEvent progressEvent) {
		// The parent view owns the "progress" and "url" entries; this dialog only reads them.
		SWCPageCache cache = new SWCPageCache(getView().getParentView());
		Double progress = cache.get("progress", Double.class);
		if (Objects.nonNull(progress)) {
			setProgress(progressEvent,progress);
		}else {
			// Until the parent writes a progress value, the bar stays at 0 and shows a starting
			// message.
			progressEvent.setProgress(0);
			progressEvent.setText(ResManager.loadKDString("正在开始，请稍候...", "CostCommonProgressPlugin_3", "swc-pcs-formplugin", new Object[0]));
		}
	}

	private void setProgress(ProgressEvent progressEvent,Double progress) {
		// For example, a cached 42.5 gives the text "42.5%" and a bar value of 42, because
		// intValue truncates.
		String text = progress+"%";
		if(progress >= CostCfgImportConstants.DOUBLE_HUNDRED) {
			IPageCache pageCache = this.getView().getPageCache();
			// first time at 100%: hold at 99 and mark for closing; next tick triggers download and closes
			String isClose = pageCache.get("isclose");
			if("1".equals(isClose)) {
				SWCPageCache cache = new SWCPageCache(getView().getParentView());
				String url = cache.get("url", String.class);
				// A blank URL skips the download, but the view still closes below.
				if (StringUtils.isNotBlank(url)) {
					text = ResManager.loadKDString("完成", "CostCommonProgressPlugin_2", "swc-pcs-formplugin", new Object[0]);
					IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
					clientViewProxy.addAction("download", url);
					// Resetting progress to DOUBLE_HUNDRED makes the label below show that value
					// rather than any larger cached figure.
					progress = CostCfgImportConstants.DOUBLE_HUNDRED;
					progressEvent.setProgress(progress.intValue());
					progressEvent.setText(text);
				}
				this.getView().close();
			}else {
				progressEvent.setProgress(CostCfgImportConstants.DOUBLE_NINETY_NINE.intValue());
				pageCache.put("isclose", "1");
			}
		}else {
			progressEvent.setProgress(progress.intValue());
			progressEvent.setText(text);
		}
		// The label uses the cached progress as it is, so while the bar is held at 99 it can still
		// show the full cached percentage.
		String content = ResManager.loadKDString("正在导出({0}%)","CostCommonProgressPlugin_1", "swc-pcs-formplugin", new Object[] {progress});
		Label contentLabel = this.getControl("contentlabel");
		contentLabel.setText(content);
	}

	private void setShowProgressInfo() {
		String title = this.getView().getFormShowParameter().getCustomParam("title");
		Label titleLabel = this.getControl("titlelabel");
		titleLabel.setText(title);
		SWCPageCache cache = new SWCPageCache(getView().getParentView());
		Double progress = cache.get("progress", Double.class);
		// A missing cache entry shows the label as zero percent.
		if (progress == null) {
			 progress = CostCfgImportConstants.DOUBLE_ZERO;
		}
		String content = ResManager.loadKDString("正在导出({0}%)", "CostCommonProgressPlugin_1", "swc-pcs-formplugin", new Object[]{progress});
		Label contentLabel = this.getControl("contentlabel");
		contentLabel.setText(content);
	}
}
