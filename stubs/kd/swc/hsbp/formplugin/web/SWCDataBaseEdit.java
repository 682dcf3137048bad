// Stand-in for the vendor library's SWCDataBaseEdit: the base of the module's base-data forms.
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCDataBaseEdit extends AbstractFormPlugin {

    /** Registers the plug-in on the item clicks of the toolbars. */
    public void addItemClickListeners(String... keys) {
        // The stand-in host fires no toolbar item clicks; the plug-ins act on operations instead.
    }
}
