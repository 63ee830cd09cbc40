// Stand-in for the host platform: a tab page keeping its caption.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TabPage extends Control {
    private String text;

    public void setText(LocaleString text) {
        this.text = text == null ? null : text.toString();
    }

    public String getText() {
        return text;
    }
}
