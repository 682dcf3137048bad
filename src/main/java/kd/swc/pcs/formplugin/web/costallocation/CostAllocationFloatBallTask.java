package kd.swc.pcs.formplugin.web.costallocation;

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

/***
 * 成本分摊结构异步生成悬浮球后台任务
 *
 */
public class CostAllocationFloatBallTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(CostAllocationFloatBallTask.class);

    /**
     * Polls the shared progress cache once a second and reports it to the float ball until the
     * work reaches 100%, the status is 2, the cache entry is gone, the task is interrupted, or
     * progress stays unchanged for three hours.
     */
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String calTaskIdStr = (String) params.get("caltaskids");
        Set<Long> caltaskids = JSON.parseObject(calTaskIdStr, Set.class);
        int preProgress = 0;
        Date now;
        Date preChangeTime = new Date();

        do {
            int progress;
            CostAllocationProgressInfo progressInfo = CostProgressCommonHelper.getProgressByCalTaskIds(
                    "cache_costallocation_key_%s", caltaskids);
            if (progressInfo == null) {
                return;
            }

            int status = progressInfo.getStatus();
            progress = 0;
            int total = progressInfo.getTotal();
            int finishCount = progressInfo.getFinish();
            if (total != 0) {
                // Cuts the ratio down to two decimals before scaling, so progress moves in whole
                // steps and reaches 100 only when all is done; e.g. 2 of 3 gives 0.66, then 66. A
                // total of 0 keeps progress at 0.
                progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2,
                        BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
            }

            if (progress >= 100) {
                String desc = ResManager.loadKDString("生成成本分摊结构已完成", "CostAllocationFloatBallTask_0",
                        "swc-pcs-formplugin", new Object[0]);
                HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, params);
                logger.info(desc);
                return;
            }

            String desc = ResManager.loadKDString("生成成本分摊结构进度为：{0}%", "CostAllocationFloatBallTask_1", "swc-pcs-formplugin",
                    progress);
            logger.info(desc);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, params);
            this.feedbackProgress(progress);
            // Status 2 ends polling even below 100%, after the last value has been reported.
            if (status == CostProgressCommonHelper.STATUS_END) {
                return;
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                logger.error(ResManager.loadKDString("休眠失败：{0}", "CostAllocationFloatBallTask_2", "swc-pcs-formplugin", e.getMessage()));
                // A cancelled task stops polling and keeps its interrupt.
                Thread.currentThread().interrupt();
                return;
            }

            now = new Date();
            // The three-hour window restarts only when progress changes, not on every poll.
            if (progress != preProgress) {
                preProgress = progress;
                preChangeTime = now;
            }
            // 进度超过3小时无变化则结束
        } while (now.getTime() - preChangeTime.getTime() <= 10800000L);

    }
}
