// Stand-in for the host platform: a reference (F7) field keeping its must-input flag and before-F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private boolean mustInput;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : listeners) {
            l.beforeF7Select(e);
        }
    }
}
