// Stand-in for the vendor library's SWCDataBaseList: the base of the module's base-data lists.
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
}
