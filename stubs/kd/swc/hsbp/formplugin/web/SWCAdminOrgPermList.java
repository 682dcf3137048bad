// Stand-in for the vendor library's SWCAdminOrgPermList: the base of lists whose rows follow the
// user's organisation permissions (the plug-ins add the filters themselves).
package kd.swc.hsbp.formplugin.web;

public class SWCAdminOrgPermList extends SWCDataBaseList {
}
