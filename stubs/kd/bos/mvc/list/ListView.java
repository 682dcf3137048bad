// Stand-in for the host platform's list view: a FormView over a bill's rows.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import java.util.ArrayList;
import java.util.List;

import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    /** The primary keys of the rows the user has selected. */
    public final List<Object> selectedIds = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, parameter.getBillFormId());
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** The columns the list shows, after the plug-ins' beforeCreateListColumns. */
    public final List<String> columns = new ArrayList<>();

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selectedIds) {
            rows.add(new ListSelectedRow(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk));
        }
        return rows;
    }

    /** The focused row: the first selected one. */
    @Override
    public Object getFocusRowPkId() {
        return selectedIds.isEmpty() ? null : getSelectedRows().get(0).getPrimaryKeyValue();
    }

    /** The data provider a plug-in installed, or null for the plain one. */
    public kd.bos.mvc.list.ListDataProvider dataProvider;

    /** The filter panel's fields with the defaults the plug-ins gave them; a default filters the rows. */
    public final List<kd.bos.filter.FilterColumn> filterColumns = new ArrayList<>();
}
