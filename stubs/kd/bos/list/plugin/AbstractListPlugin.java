// Stand-in for the host platform's AbstractListPlugin: the base of list plug-ins, with the list
// events the stand-in host fires.
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import java.util.EventObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public void pageRelease(EventObject e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }
}
