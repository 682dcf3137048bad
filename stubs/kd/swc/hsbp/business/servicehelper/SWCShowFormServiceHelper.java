// Stand-in for the vendor library's SWCShowFormServiceHelper: the operation-result dialog.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class SWCShowFormServiceHelper {

    private SWCShowFormServiceHelper() {
    }

    /** A modal result dialog with the operation's name, the title and one line per message. */
    public static FormShowParameter getOperationResultParameter(String opName, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("swc_operationresult");
        parameter.setCaption(opName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", new ArrayList<>(messages));
        return parameter;
    }
}
