package kd.swc.pcs.business.costcommon;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The progress of cost generation runs (set-up results, allotment details): each payroll task's
 * run keeps a CostAllocationProgressInfo in the "pcs" app cache under the key pattern with the
 * task id; a progress dialog shows the sum over its tasks.
 */
public final class CostProgressCommonHelper {

    /** Status of a run that has ended. */
    public static final int STATUS_END = 2;

    private CostProgressCommonHelper() {
    }

    /** The progress summed over the tasks, or null when none of them has a run. */
    public static CostAllocationProgressInfo getProgressByCalTaskIds(String keyPattern, Collection<?> calTaskIds) {
        CostAllocationProgressInfo sum = null;
        boolean allEnded = true;
        for (Object calTaskId : calTaskIds) {
            CostAllocationProgressInfo one = SWCAppCache.get("pcs").get(String.format(Locale.ROOT, keyPattern, calTaskId),
                CostAllocationProgressInfo.class);
            if (one == null) {
                continue;
            }
            if (sum == null) {
                sum = new CostAllocationProgressInfo();
            }
            sum.setTotal(sum.getTotal() + one.getTotal());
            sum.setFinish(sum.getFinish() + one.getFinish());
            sum.setFail(sum.getFail() + one.getFail());
            allEnded &= one.getStatus() == STATUS_END;
        }
        if (sum != null) {
            sum.setStatus(allEnded ? STATUS_END : 1);
        }
        return sum;
    }

    /** The progress of the tasks of the dialog (custom param "caltaskids", a JSON list). */
    public static CostAllocationProgressInfo getProgress(String keyPattern, IFormView view) {
        String calTaskIds = (String) view.getFormShowParameter().getCustomParam("caltaskids");
        if (calTaskIds == null) {
            return null;
        }
        Set<?> ids = JSON.parseObject(calTaskIds, Set.class);
        return getProgressByCalTaskIds(keyPattern, ids);
    }

    /** Shows the dialog's progress as it is when the dialog opens. */
    public static void setShowProgressInfo(String keyPattern, String progressBarKey, IFormView view) {
        CostAllocationProgressInfo progress = getProgress(keyPattern, view);
        ProgressBar bar = view.getControl(progressBarKey);
        bar.setPercent(percent(progress), progress == null ? "" : text("", progress));
    }

    /** One tick of the dialog's bar: the percent done and a text; at the end the result buttons show. */
    public static void setCostProgressDetail(String keyPattern, String message, ProgressEvent event, IFormView view) {
        CostAllocationProgressInfo progress = getProgress(keyPattern, view);
        if (progress == null) {
            return;
        }
        int percent = percent(progress);
        event.setProgress(percent);
        event.setText(text(message, progress));
        if (progress.getStatus() == STATUS_END || percent >= 100) {
            ((ProgressBar) event.getSource()).stop();
            view.setVisible(Boolean.TRUE, "btn_viewresult", "btn_viewrecord");
            view.setVisible(Boolean.FALSE, "btn_termination");
        }
    }

    private static int percent(CostAllocationProgressInfo progress) {
        if (progress == null || progress.getTotal() == 0) {
            return progress != null && progress.getStatus() == STATUS_END ? 100 : 0;
        }
        return (progress.getFinish() + progress.getFail()) * 100 / progress.getTotal();
    }

    private static String text(String message, CostAllocationProgressInfo progress) {
        return ResManager.loadKDString("{0}：共{1}条，成功{2}条，失败{3}条。", "CostProgressCommonHelper_0", "swc-pcs-business",
            message, progress.getTotal(), progress.getFinish(), progress.getFail());
    }

    /** Refreshes the list the dialog was opened from. */
    public static void refreshParentView(IFormView view) {
        IFormView parent = view.getParentView();
        if (parent != null) {
            parent.invokeOperation("refresh");
        }
    }

    /** The dialog says the run was terminated. */
    public static void updateTerminationContent(IFormView view) {
        Label content = view.getControl("progresscontent");
        content.setText(ResManager.loadKDString("已终止。", "CostProgressCommonHelper_1", "swc-pcs-business"));
    }

    /** The dialog shows the terminated image in place of the running one. */
    public static void updateTerminationImage(IFormView view) {
        view.setVisible(Boolean.FALSE, "runningimage");
        view.setVisible(Boolean.TRUE, "terminationimage");
    }
}
