// Stand-in for the host platform: a point-line chart keeping its x labels and series.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PointLineChart extends Control {
    private List<String> categories = new ArrayList<>();
    private final Map<String, List<Number>> series = new LinkedHashMap<>();

    public void clearData() {
        categories = new ArrayList<>();
        series.clear();
    }

    public void setCategories(List<String> xLabels) {
        categories = xLabels;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void addSeries(String name, List<Number> values) {
        series.put(name, values);
    }

    public Map<String, List<Number>> getSeries() {
        return series;
    }

    public void refresh() {
    }
}
