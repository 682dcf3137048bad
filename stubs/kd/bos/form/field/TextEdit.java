// Stand-in for the host platform's TextEdit: a text field's control.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
