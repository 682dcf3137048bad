// Stand-in for the vendor library's SWCShowFormServiceHelper: the parameter of the form that lists
// an operation's result (the operation's name, a summary and one line per failure), and whether a
// record still exists.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import standin.Store;

public final class SWCShowFormServiceHelper {

    private SWCShowFormServiceHelper() {
    }

    public static FormShowParameter getOperationResultParameter(String operationName, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setCaption(operationName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages);
        return parameter;
    }

    public static boolean isExists(long id, String entityName) {
        return Store.load(entityName, id) != null;
    }
}
