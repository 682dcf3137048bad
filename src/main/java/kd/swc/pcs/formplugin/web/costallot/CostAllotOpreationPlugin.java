/*
 * Backs a dialog that lists calculation task names passed in the "costcaltask" custom parameter
 * and lets the user pick one radio option. Before binding, the names are written into an HTML
 * control as numbered lines. The OK button returns the chosen "radiogroupfield" value, and
 * beforeClosed forwards that return data to the parent view.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringEscapeUtils;

public class CostAllotOpreationPlugin extends AbstractListPlugin {

    private static final String BTN_OK = "btnok";

    /**
     * Key of the HTML control that receives the task name list.
     */
    private static final String TIPS_HTML = "tipshtml";


    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        addClickListeners(BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> costCalTaskList = formShowParameter.getCustomParam("costcaltask");
        buildFailMessage(costCalTaskList);
    }



    /**
     * A null or empty list leaves the builder empty, so the HTML control keeps whatever content it
     * already had.
     */
    private void buildFailMessage(List<String> costCalTaskList) {
        // 结果
        Html validateFailHtml = this.getControl(TIPS_HTML);
        StringBuilder desc = new StringBuilder();
        if (costCalTaskList != null && costCalTaskList.size() > 0) {
            String endDiv = "</span></div>";
            String startDiv = "<div style='margin-left:40px;margin-bottom:10px;'><span style='font-size:14px;color:#666666'>";
            int i = 1;
            for (String caltaskName : costCalTaskList) {
                // Each entry is numbered from 1, giving "（1）name", "（2）name" and so on; the name
                // is shown as text, its markup escaped.
                desc.append(startDiv).append(String.format(Locale.ROOT, "（%s）", i++)).append(StringEscapeUtils.escapeHtml4(caltaskName)).append(endDiv);
            }
        }
        // Content is set only when at least one name was added.
        if (SWCStringUtils.isNotEmpty(desc.toString())) {
            validateFailHtml.setConent(desc.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        // Clicks from other controls are ignored; only OK returns data and closes.
        if (BTN_OK.equals(clkKey)) {
            // 当前数据
            DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
            Map<String, Object> map = new HashMap<>(16);
            // Only the radio value is returned, as a string under the same field key.
            map.put("radiogroupfield", dynamicObject.getString("radiogroupfield"));
            this.getView().setReturnData(map);
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent args) {
        // Closing without OK leaves the return data null, so nothing is sent to the parent.
        Object returnData = getView().getReturnData();
        if (returnData != null) {
            getView().returnDataToParent(returnData);
        }
    }

}
