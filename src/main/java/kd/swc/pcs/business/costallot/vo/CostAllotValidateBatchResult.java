/*
 * Holds one check result per payroll task of a batch, keyed by task id in the task map's iteration
 * order. From those results it derives the failed count, the tasks that passed and the failure
 * messages. Callers fetch a task's result with resultOf and mark it failed on that result; a
 * result whose flag is true counts as failed.
 */
package kd.swc.pcs.business.costallot.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The checks of the payroll tasks chosen for one generation: the tasks by id, in the order chosen,
 * and one result per task.
 */
public class CostAllotValidateBatchResult {

    private final Map<Long, DynamicObject> taskMap;
    private final Map<Long, CostAllotValidateResult> results = new LinkedHashMap<>();
    private String operateKey;

    /**
     * Pre-creates an unfailed result for every task, so a task nobody marks counts as passed; the
     * caller's map is kept as given.
     */
    public CostAllotValidateBatchResult(Map<Long, DynamicObject> taskMap) {
        this.taskMap = taskMap;
        for (Long taskId : taskMap.keySet()) {
            results.put(taskId, new CostAllotValidateResult());
        }
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public Map<Long, DynamicObject> getTaskMap() {
        return taskMap;
    }

    public DynamicObject taskOf(Long taskId) {
        return taskMap.get(taskId);
    }

    public CostAllotValidateResult resultOf(Long taskId) {
        // An id outside the task map gets a fresh unfailed result that is stored, so such lookups
        // never raise failSize.
        return results.computeIfAbsent(taskId, k -> new CostAllotValidateResult());
    }

    public boolean isAnyFail() {
        return failSize() > 0;
    }

    public int failSize() {
        int failed = 0;
        for (CostAllotValidateResult result : results.values()) {
            // Counts results whose flag is true, e.g. three tasks with two marked failed give 2.
            failed += result.isFlag() ? 1 : 0;
        }
        return failed;
    }

    /** The tasks that passed, in the chosen order. */
    public Map<Long, DynamicObject> successTaskMap() {
        Map<Long, DynamicObject> success = new LinkedHashMap<>();
        taskMap.forEach((taskId, task) -> {
            // Walks taskMap rather than results, so only chosen tasks can appear, in their chosen
            // order.
            if (!resultOf(taskId).isFlag()) {
                success.put(taskId, task);
            }
        });
        return success;
    }

    /** One message per failed task, named by the task. */
    public List<String> allMessagesWithDetails() {
        List<String> messages = new ArrayList<>();
        taskMap.forEach((taskId, task) -> {
            CostAllotValidateResult result = resultOf(taskId);
            // Only failed results give a message: the task's name first, then that result's
            // message.
            if (result.isFlag()) {
                messages.add(ResManager.loadKDString("核算任务 {0}：{1}", "CostAllotValidateBatchResult_0", "swc-pcs-business",
                    task.getString("name"), result.getMessage()));
            }
        });
        return messages;
    }
}
