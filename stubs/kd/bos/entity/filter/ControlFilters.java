// Stand-in for the host platform: the list's filters; holds the current one (null when none).
package kd.bos.entity.filter;

public class ControlFilters {
    private ControlFilter current;

    public ControlFilter getCurrentControlFilter() {
        return current;
    }

    public void setCurrentControlFilter(ControlFilter current) {
        this.current = current;
    }
}
