// Stand-in for the host platform's OperationServiceHelper: runs an operation without a form on
// stored rows or data objects as a form's does (standin.Host.store: the checks, the operation
// plug-ins and the bill status an operation sets; finance operations as standin.Finance does them).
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
        for (Object pk : pks) {
            DynamicObject row = Store.load(entityNumber, pk);
            if (row != null && !Finance.operate(entityNumber, operationKey, row, result) && Host.statusAfter(operationKey) != null
                && Host.store(entityNumber, operationKey, row, result)) {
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
