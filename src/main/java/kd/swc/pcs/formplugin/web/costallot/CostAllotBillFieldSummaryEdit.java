package kd.swc.pcs.formplugin.web.costallot;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

/**
 * 单据类：维护分配单信息
 */
public class CostAllotBillFieldSummaryEdit extends SWCHisBaseDataSummaryEdit {
}
