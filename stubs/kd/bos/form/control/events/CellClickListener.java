// Stand-in for the host platform: listens to entry grid cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
