// Stand-in for the host platform: show parameter of a bill/base-data form.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
}
