package kd.swc.pcs.business.costallotbill.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The allotment bills (pcs_allotbill) made from allotment details.
 */
public final class CostAllotBillHelper {

    private CostAllotBillHelper() {
    }

    /** The details among the ids that are on a bill (with their bill and the person's org). */
    public static DynamicObject[] getCostAllotBillByAllotDetaiIdList(List<Long> detailIds) {
        return new SWCDataServiceHelper("pcs_allotdetail").query("allotbill,personorg",
            new QFilter[] {new QFilter("id", "in", detailIds), new QFilter("allotbill", "is not null")});
    }
}
