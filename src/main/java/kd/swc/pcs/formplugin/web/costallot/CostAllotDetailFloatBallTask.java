/*
 * A background task that polls cost allocation detail progress for a set of calculation tasks
 * about once a second and reports it as a percentage. Each round reads progress for the caltaskids
 * param, which is given as JSON, then sends the percentage both through HRBackgroundTaskHelper and
 * through the task's own feedbackProgress. Polling ends when no progress info is found, when the
 * percentage reaches 100, when the status is STATUS_END, when the sleep is interrupted, or when
 * progress stops changing.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

public class CostAllotDetailFloatBallTask extends CommonBizTask {
    private static final Log logger = LogFactory.getLog(CostAllotDetailFloatBallTask.class);

    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        String calTaskIdStr = (String)params.get("caltaskids");
        Set<Long> caltaskids = JSON.parseObject(calTaskIdStr, Set.class);
        int preProgress = 0;
        Date preChangeTime = new Date();

        // 进度超过3小时无变化时结束轮询
        while(true) {
            // Progress is looked up with a cache key pattern formatted per calculation task id;
            // null means nothing is tracked, and the task ends at once.
            CostAllocationProgressInfo progressInfo = CostProgressCommonHelper.getProgressByCalTaskIds("cache_costallotdetail_key_%s", caltaskids);
            if (progressInfo == null) {
                return;
            }

            int status = progressInfo.getStatus();
            int progress = 0;
            int total = progressInfo.getTotal();
            int finishCount = progressInfo.getFinish();
            if (total != 0) {
                // Cuts finish/total down to two decimals (DOWN, mode 1) before scaling, so 100% is
                // reached only when all is done, e.g. 2 of 3 gives 0.66 and so 66%. A zero total
                // stays at 0%.
                progress = (new BigDecimal(String.valueOf(finishCount))).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
            }

            String desc;
            // Completion sends one final feedback through the helper only, then ends.
            if (progress >= 100) {
                desc = ResManager.loadKDString("生成成本分摊明细已完成", "CostAllotDetailFloatBallTask_0", "swc-pcs-formplugin");
                HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, params);
                logger.info(desc);
                return;
            }

            desc = ResManager.loadKDString("生成成本分摊明细进度为：{0}%", "CostAllotDetailFloatBallTask_1", "swc-pcs-formplugin", progress);
            logger.info(desc);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, params);
            this.feedbackProgress(progress);
            // STATUS_END stops polling even below 100%, after this round's progress has been
            // reported.
            if (status == CostProgressCommonHelper.STATUS_END) {
                return;
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                logger.error(ResManager.loadKDString("休眠失败：{0}", "CostAllotDetailFloatBallTask_2", "swc-pcs-formplugin", e.getMessage()));
                // A cancelled task stops polling and keeps its interrupt.
                Thread.currentThread().interrupt();
                return;
            }

            Date now = new Date();
            // The stall clock resets only when the percentage changes; for example, a reading that
            // stays at 40% ends the loop once more than 10,800,000 ms pass without change.
            if (progress != preProgress) {
                preProgress = progress;
                preChangeTime = now;
            }

            if (now.getTime() - preChangeTime.getTime() > 10800000L) {
                break;
            }
        }

    }
}
