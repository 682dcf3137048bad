// Stand-in for the vendor library's SWCDataBaseEdit: the base of the module's base-data forms.
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCDataBaseEdit extends AbstractFormPlugin {
}
