// Stand-in for the vendor library's UpdateTabNameHelper: a form's tab caption, here the caption of
// its show parameter (the form id when it has none), with a suffix appended, or given whole.
package kd.swc.hsbp.business.tab;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public final class UpdateTabNameHelper {

    private UpdateTabNameHelper() {
    }

    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        if (suffix == null || suffix.isEmpty()) {
            return;
        }
        FormShowParameter parameter = view.getFormShowParameter();
        String caption = parameter.getCaption() == null ? parameter.getFormId() : parameter.getCaption();
        parameter.setCaption(caption + " - " + suffix);
    }

    /** The tab caption becomes the value of the form's field (a bill's number). */
    public static void updateTabName(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        if (value != null && !value.toString().isEmpty()) {
            view.getFormShowParameter().setCaption(value.toString());
        }
    }

    public static void updateTabNameByWholeValue(IFormView view, String tabName) {
        view.getFormShowParameter().setCaption(tabName);
    }
}
