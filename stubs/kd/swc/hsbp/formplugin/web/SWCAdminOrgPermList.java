// Stand-in for the vendor library's SWCAdminOrgPermList: the base of lists limited to permitted orgs.
package kd.swc.hsbp.formplugin.web;

public class SWCAdminOrgPermList extends SWCDataBaseList {
}
