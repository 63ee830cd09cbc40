// Stand-in for the host platform: kind of a message dialog.
package kd.bos.form;

public enum MessageTypes {
    Default
}
