// Stand-in for the host platform's BaseShowParameter: a bill or base-data form opened by its pk.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
}
