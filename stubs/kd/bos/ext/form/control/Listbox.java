// Stand-in for the host platform: a list box keeping its items, active item and click listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private String activeItem;
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addItems(List<ListboxItem> newItems) {
        items.addAll(newItems);
    }

    public List<ListboxItem> getItems() {
        return items;
    }

    public void activeItem(String itemId) {
        activeItem = itemId;
    }

    public String getActiveItem() {
        return activeItem;
    }

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void listboxClick(ListboxEvent e) {
        activeItem = e.getItemId();
        for (ListboxClickListener l : listeners) {
            l.listboxClick(e);
        }
    }
}
