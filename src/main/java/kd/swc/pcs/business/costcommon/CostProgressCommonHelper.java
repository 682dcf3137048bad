package kd.swc.pcs.business.costcommon;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;

/**
 * The progress of the cost generations (allocation structures, allotment details): each generation
 * keeps a {@link CostAllocationProgressInfo} per payroll task in the "pcs" application cache under
 * a key pattern such as "cache_costallocation_key_%s"; the progress dialogs and the float-ball tasks
 * read the sum over their tasks. An import's progress dialog shows a picture when it fails.
 */
public final class CostProgressCommonHelper {

    /** The application cache region of the progress. */
    public static final String CACHE_REGION = "pcs";
    /** The progress dialogs' picture. */
    public static final String KEY_IMAGE = "imageap";
    /** The picture of a failed import. */
    public static final String IMAGE_IMPORT_FAIL = "/icons/pc/other/import_fail.png";
    /** Progress status of a generation that is running, and of one that has ended. */
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_END = 2;

    private static final String PROJECT = "swc-pcs-business";

    private CostProgressCommonHelper() {
    }

    /** Shows the failure picture on an import progress dialog. */
    public static void updateImportFailImage(IFormView view) {
        Image image = view.getControl(KEY_IMAGE);
        image.setUrl(IMAGE_IMPORT_FAIL);
    }

    /** Publishes a task's progress under the key pattern. */
    public static void putProgress(String keyPattern, long calTaskId, int total, int finish, int fail, int status) {
        CostAllocationProgressInfo progress = new CostAllocationProgressInfo();
        progress.setTotal(total);
        progress.setFinish(finish);
        progress.setFail(fail);
        progress.setStatus(status);
        // For example, pattern "cache_costallocation_key_%s" and task 1001 give
        // "cache_costallocation_key_1001". Locale.ROOT keeps the key the same whatever the user's
        // locale.
        AppCache.get(CACHE_REGION).put(String.format(Locale.ROOT, keyPattern, calTaskId), progress);
    }

    /** Whether the user ended the task's generation: "true" under the termination key pattern. */
    public static boolean isTerminated(String terminationKeyPattern, long calTaskId) {
        // Only the exact string "true" ends the task. A missing entry means it is still going.
        return "true".equals(AppCache.get(CACHE_REGION).get(String.format(Locale.ROOT, terminationKeyPattern, calTaskId), String.class));
    }

    /** The summed progress of the tasks, or null when none of them has any. */
    public static CostAllocationProgressInfo getProgressByCalTaskIds(String keyPattern, Set<Long> calTaskIds) {
        return sum(keyPattern, calTaskIds);
    }

    private static CostAllocationProgressInfo sum(String keyPattern, Collection<?> calTaskIds) {
        IAppCache cache = AppCache.get(CACHE_REGION);
        CostAllocationProgressInfo total = null;
        boolean allEnded = true;
        // Null ids count as no tasks and give null.
        for (Object calTaskId : calTaskIds == null ? Collections.emptyList() : calTaskIds) {
            CostAllocationProgressInfo one = cache.get(String.format(Locale.ROOT, keyPattern, calTaskId),
                CostAllocationProgressInfo.class);
            // A task without an entry adds nothing and does not keep the sum running.
            if (one == null) {
                continue;
            }
            if (total == null) {
                total = new CostAllocationProgressInfo();
            }
            total.setTotal(total.getTotal() + one.getTotal());
            total.setFinish(total.getFinish() + one.getFinish());
            total.setFail(total.getFail() + one.getFail());
            // One task that has not ended keeps the whole sum running.
            allEnded &= one.getStatus() == STATUS_END;
        }
        if (total != null) {
            // For example, {10 total, 4 done, 1 failed, ended} plus {20, 5, 0, running} gives {30,
            // 9, 1, running}.
            total.setStatus(allEnded ? STATUS_END : STATUS_RUNNING);
        }
        return total;
    }

    /** The progress of the tasks in the view's custom param "caltaskids" (a JSON array). */
    public static CostAllocationProgressInfo getProgress(String keyPattern, IFormView view) {
        String calTaskIds = (String) view.getFormShowParameter().getCustomParam("caltaskids");
        // Parsed JSON ids may be Integer or Long. Both format through %s to the same key, which is
        // why sum takes any element type.
        return calTaskIds == null ? null : sum(keyPattern, JSON.parseArray(calTaskIds));
    }

    /** The percentage done (finished and failed of all), 0 to 100. */
    private static int percent(CostAllocationProgressInfo progress) {
        if (progress == null || progress.getTotal() == 0) {
            // A total of 0 avoids dividing. It shows 100 once ended, and 0 otherwise or with no
            // progress.
            return progress != null && progress.getStatus() == STATUS_END ? 100 : 0;
        }
        // Rounded down, so 9 done plus 1 failed of 30 gives 33.
        return new BigDecimal(progress.getFinish() + progress.getFail()).multiply(new BigDecimal(100))
            .divide(new BigDecimal(progress.getTotal()), 0, BigDecimal.ROUND_DOWN).intValue();
    }

    private static String text(String message, CostAllocationProgressInfo progress, int percent) {
        // Failed rows count as done in the text.
        int done = progress == null ? 0 : progress.getFinish() + progress.getFail();
        int total = progress == null ? 0 : progress.getTotal();
        return ResManager.loadKDString("{0}：{1}/{2}，{3}%", "CostProgressCommonHelper_0", PROJECT, message, done, total,
            percent);
    }

    /**
     * The dialog as it opens: the progress so far, and its buttons for a running or ended
     * generation; the bar's next tick gives its text (and stops it once all is done).
     */
    public static void setShowProgressInfo(String keyPattern, String progressBarKey, IFormView view) {
        CostAllocationProgressInfo progress = getProgress(keyPattern, view);
        int percent = percent(progress);
        ProgressBar progressBar = view.getControl(progressBarKey);
        progressBar.setPercent(percent);
        // No progress yet shows the ended buttons. The bar is not stopped here; its tick does
        // that.
        showButtons(view, progress == null || progress.getStatus() == STATUS_END, null);
    }

    /** One tick of the dialog's bar: the percentage and text, and the ended state once all is done. */
    public static void setCostProgressDetail(String keyPattern, String message, ProgressEvent event, IFormView view) {
        CostAllocationProgressInfo progress = getProgress(keyPattern, view);
        int percent = percent(progress);
        event.setProgress(percent);
        event.setText(text(message, progress, percent));
        if (progress == null || progress.getStatus() == STATUS_END) {
            // The bar is stopped so it makes no more ticks once everything has ended.
            showButtons(view, true, (ProgressBar) event.getSource());
        }
    }

    private static void showButtons(IFormView view, boolean ended, ProgressBar progressBar) {
        view.setVisible(ended, "btn_viewresult", "btn_viewrecord", "btn_close");
        view.setVisible(!ended, "btn_min", "btn_termination");
        if (ended && progressBar != null) {
            progressBar.stop();
        }
    }

    /** Refreshes the list the dialog was opened from. */
    public static void refreshParentView(IFormView view) {
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refresh");
            // This sends the parent's refresh along with this dialog's response.
            view.sendFormAction(parentView);
        }
    }

    /** The dialog's text after the user ended the generation. */
    public static void updateTerminationContent(IFormView view) {
        Label content = view.getControl("progresscontent");
        content.setText(ResManager.loadKDString("已终止生成，本次生成的数据已删除。", "CostProgressCommonHelper_1", PROJECT));
    }

    /** The dialog's picture after the user ended the generation. */
    public static void updateTerminationImage(IFormView view) {
        Image image = view.getControl("progressimage");
        image.setUrl("/icons/pc/other/termination_100_100.png");
    }
}
