// Stand-in for the host platform's DecimalEdit: a decimal field's control.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
