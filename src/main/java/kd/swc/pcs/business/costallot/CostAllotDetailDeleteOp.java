package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * The delete of the detail list (donothing_delete): the chosen details that are not on a bill
 * yet go, with their adjustment records; the list then refreshes.
 */
public class CostAllotDetailDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Every chosen pk is passed on; the helper itself leaves out details already on a bill.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> allotDetailIds = new ArrayList<>();
        for (DynamicObject detail : e.getDataEntities()) {
            allotDetailIds.add(detail.getPkValue());
        }
        CostAllotDetailHelper.deleteAllotDetails(allotDetailIds);
    }
}
