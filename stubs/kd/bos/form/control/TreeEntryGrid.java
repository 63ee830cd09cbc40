// Stand-in for the host platform: an entry grid showing rows as a tree (pid).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
