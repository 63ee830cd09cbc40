// Stand-in for the host platform: an entry grid keeping its selected rows and cell-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<CellClickListener> listeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows;
    }

    public void addCellClickListener(CellClickListener listener) {
        listeners.add(listener);
    }

    public void cellClick(CellClickEvent e) {
        for (CellClickListener l : listeners) {
            l.cellClick(e);
        }
    }
}
