// Stand-in for the host platform's MulBasedataEdit: the control of a multi-base-data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
