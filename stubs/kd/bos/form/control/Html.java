// Stand-in for the host platform's Html control: shows an HTML fragment (recorded by the view).
package kd.bos.form.control;

public class Html extends Control {

    public void setConent(String content) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).shown.add("html " + key + ": " + content);
        }
    }
}
