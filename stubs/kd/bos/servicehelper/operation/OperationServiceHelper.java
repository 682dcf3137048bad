// Stand-in for the host platform's OperationServiceHelper: runs an operation on stored rows
// without a form (submit, audit and unaudit set the bill status as standin.Host.statusAfter gives
// it; finance operations as standin.Finance does them), or stores data objects by an operation as
// a form's does (standin.Host.store).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Finance;
import standin.Host;
import standin.Store;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        String status = Host.statusAfter(operationKey);
        for (Object pk : pks) {
            DynamicObject row = Store.load(entityNumber, pk);
            if (row == null || Finance.operate(entityNumber, operationKey, row, result)) {
                continue;
            }
            if (status != null) {
                row.set("status", status);
                Store.save(row);
                result.getSuccessPkIds().add(row.getPkValue());
            }
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : dataEntities) {
            if (Host.store(entityNumber, operationKey, row, result)) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
        }
        return result;
    }
}
