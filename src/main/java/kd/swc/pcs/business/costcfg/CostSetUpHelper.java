package kd.swc.pcs.business.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The cost set-up constants (pcs_costsetupconst): a combination of dimension values of a cost
 * structure, one value per storage segment ("segment1"...), each stored as "id||display".
 */
public final class CostSetUpHelper {

    private CostSetUpHelper() {
    }

    /** The set-up constant with its structure and segments, or null when it does not exist. */
    public static DynamicObject querySetUpConstObjById(long id) {
        DynamicObject[] consts = new SWCDataServiceHelper("pcs_costsetupconst").query("id,coststru,segment1,segment2,segment3,segment4,segment5",
            new QFilter[] {new QFilter("id", "=", id)});
        return consts.length == 0 ? null : consts[0];
    }

    /** The id part of a stored segment value ("id||display"); the value itself when it has no display part. */
    public static String getIdVal(String segmentValue) {
        if (segmentValue == null || !segmentValue.contains("||")) {
            return segmentValue;
        }
        return segmentValue.substring(0, segmentValue.indexOf("||"));
    }
}
