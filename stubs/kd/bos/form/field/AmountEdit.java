// Stand-in for the host platform's AmountEdit: an amount field's control.
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {
}
