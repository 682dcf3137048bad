// Stand-in for the host platform's OperationServiceHelper: runs an operation on data of an entity
// in the stand-in store (submit, audit, unaudit set the status; delete removes).
package kd.bos.servicehelper.operation;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        String status = "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : "unaudit".equals(operateKey) ? "A" : null;
        for (Object pk : pks) {
            DynamicObject obj = Store.load(entity, pk);
            if (obj == null) {
                continue;
            }
            if ("delete".equals(operateKey)) {
                Store.delete(entity, Collections.singletonList(new QFilter("id", "=", obj.getPkValue())));
            } else if (status != null) {
                obj.set("status", status);
                Store.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
