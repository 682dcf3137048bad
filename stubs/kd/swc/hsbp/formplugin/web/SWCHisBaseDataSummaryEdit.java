// Stand-in for the vendor library's SWCHisBaseDataSummaryEdit: the base of the summary forms of
// historical base data; nothing of it is called here.
package kd.swc.hsbp.formplugin.web;

public class SWCHisBaseDataSummaryEdit extends SWCDataBaseEdit {
}
