// Stand-in for the vendor library's CalPersonHelper: the salary files of a payroll task's
// calculation persons (rows of hsas_calperson).
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class CalPersonHelper {

    private CalPersonHelper() {
    }

    public static List<Long> getFileIdsByTask(Long calTaskId) {
        return getFileIdsByTask(calTaskId, Collections.emptyList());
    }

    /** The task's salary files, only those among the given ones when any are given. */
    public static List<Long> getFileIdsByTask(Long calTaskId, List<Long> salaryFileIds) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        if (salaryFileIds != null && !salaryFileIds.isEmpty()) {
            filter.and(new QFilter("salaryfile", "in", salaryFileIds));
        }
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject calPerson : Store.query("hsas_calperson", Collections.singletonList(filter))) {
            long fileId = calPerson.getLong("salaryfile.id");
            if (!fileIds.contains(fileId)) {
                fileIds.add(fileId);
            }
        }
        return fileIds;
    }
}
