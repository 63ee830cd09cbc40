/*
 * Fills a point-line chart from call-statistics rows: the rows are sorted by time, grouped under a
 * formatted time label, summed per label, and written as the categories and two series in label
 * order.
 */
package kd.bos.openapi.form.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.PointLineChart;

/**
 * 调用统计折线图：调用次数(cnt)与成功次数(successcnt)，按时间升序
 */
public class CustomChartHelper {

	public static final String SERIES_CNT = "cnt";
	public static final String SERIES_SUCCESSCNT = "successcnt";

	/**
	 * @param chart 折线图
	 * @param rows  统计数据（time、cnt、successcnt）
	 * @param n     1 按小时（HH:00），7 按天（MM-dd）
	 */
	public void drawChart(PointLineChart chart, List<DynamicObject> rows, int n) {
		List<DynamicObject> sorted = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
		// The input list is copied, so sorting leaves the caller's list unchanged; null yields an
		// empty chart.
		sorted.sort(Comparator.comparingLong(row -> row.getLong("time")));
		// 同一时间标签的多行（如多个第三方应用）合计
		SimpleDateFormat format = new SimpleDateFormat(n == 1 ? "HH:00" : "MM-dd");
		// Insertion order keeps the labels ascending after the sort; with daily labels, rows of
		// 01-05 09:00 and 01-05 15:00 add into one 01-05 point.
		Map<String, int[]> byLabel = new LinkedHashMap<>();
		for (DynamicObject row : sorted) {
			int[] sum = byLabel.computeIfAbsent(format.format(new Date(row.getLong("time"))), k -> new int[2]);
			sum[0] += row.getInt(SERIES_CNT);
			sum[1] += row.getInt(SERIES_SUCCESSCNT);
		}
		List<Number> cnt = new ArrayList<>(byLabel.size());
		List<Number> successCnt = new ArrayList<>(byLabel.size());
		for (int[] sum : byLabel.values()) {
			cnt.add(sum[0]);
			successCnt.add(sum[1]);
		}
		// Earlier data is cleared first, so only these categories and series remain.
		chart.clearData();
		chart.setCategories(new ArrayList<>(byLabel.keySet()));
		chart.addSeries(SERIES_CNT, cnt);
		chart.addSeries(SERIES_SUCCESSCNT, successCnt);
	}
}
