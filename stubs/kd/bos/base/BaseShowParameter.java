// Stand-in for the host platform's BaseShowParameter: the show parameter of a bill or base-data
// form opened on one record.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
}
