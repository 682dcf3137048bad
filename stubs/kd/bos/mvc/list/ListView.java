// Stand-in for the host platform's list view: a FormView over a bill's rows.
package kd.bos.mvc.list;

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

    /** The rows are read from the store whenever shown; the refresh is recorded. */
    @Override
    public void refresh() {
        shown.add("list refreshed");
    }

    @Override
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (Object pk : selectedIds) {
            kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(standin.Store.toLong(pk));
            kd.bos.dataentity.entity.DynamicObject bill = standin.Store.load(getBillFormId(), pk);
            row.setBillNo(bill == null ? null : bill.getString("billno"));
            rows.add(row);
        }
        return rows;
    }

    /** The primary key of the row the user last clicked (else the first selected row is focused). */
    public Object focusRowPkId;
    /** The start values the plug-ins gave the filter panel's fast-filter columns. */
    public final java.util.Map<String, List<Object>> fastFilterValues = new java.util.LinkedHashMap<>();
    /** The common filter values of the user's last search in the filter panel. */
    public final java.util.Map<String, Object> commonFilterValues = new java.util.LinkedHashMap<>();

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId != null ? focusRowPkId : selectedIds.isEmpty() ? null : selectedIds.get(0);
    }

    /** The row the user acts on: the focused one, or else the first selected. */
    @Override
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        Object pk = focusRowPkId != null ? focusRowPkId : selectedIds.isEmpty() ? null : selectedIds.get(0);
        return new kd.bos.entity.datamodel.ListSelectedRow(pk);
    }
}
