// Stand-in for the host platform: buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
