// Stand-in for the host platform's Label: a text on a form.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).shown.add("label " + key + ": " + text);
        }
    }

    public String getText() {
        return text;
    }
}
