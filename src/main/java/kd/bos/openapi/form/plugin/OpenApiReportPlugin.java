/*
 * Builds an API call statistics page: four labels show call totals for today, the last 7 days, the
 * last 30 days and the year, and a point-line chart switches between hourly and daily series. Each
 * refresh calls get30DayAnd24HourAndYearData first, which replaces the three cached fields; then
 * drawChart reads those fields. All reads go to the openapi_statdata entity and pick rows by their
 * type value. List filters reach the charts two ways: setFilter passes them on directly, and a
 * listbox click rebuilds them from the current control filter. The totals labels ignore list
 * filters.
 */
package kd.bos.openapi.form.plugin;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.form.util.CustomChartHelper;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiReportPlugin extends AbstractListPlugin implements ListboxClickListener {

	/**
	 * Every load failure is logged here and not rethrown. The page then shows zeros or the last
	 * loaded data instead of failing.
	 */
	private static final Log log = LogFactory.getLog(OpenApiReportPlugin.class);

	private static final String CNT = "cnt";

	public static final String TYPE = "type";

	public static final String TIME = "time";

	private static final String FORM_LOG = "openapi_statdata";

	private static final String KEY_LAB_TODAY = "labtoday";

	private static final String KEY_LAB_WEEK = "labweek";

	private static final String KEY_LAB_MONTH = "labmonth";

	private static final String KEY_LAB_YEAR = "labyear";

	private static final String KEY_POINTLINECHARTAP = "pointlinechartap";

	private static final String KEY_LISTBOXAP = "listboxap";

	private static final String MONTH = "month";

	private static final String DAY = "day";

	private static final String HOUR = "hour";

	/**
	 * Replaced with a new list on each successful load. The initial empty list means a chart drawn
	 * before any load has no points.
	 */
	private List<DynamicObject> apiData30Day = new ArrayList<>(1);

	private List<DynamicObject> apiData24Hour = new ArrayList<>(1);

	/**
	 * Holds the single row of type 9 with time 0, or null when no such row exists; in that case
	 * the year label shows 0.
	 */
	private DynamicObject apiDataYear = null;

	@Override
	public void registerListener(EventObject e) {
		// Routes clicks on the day/hour listbox to listboxClick.
		super.registerListener(e);

		Listbox box = this.getView().getControl(KEY_LISTBOXAP);
		box.addListboxClickListener(this);
	}

	/**
	 * 加载调用统计数据，初始化统计标签、图表和列表项
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		try {
			// Loads with no extra filter. If this throws, the cached fields keep their previous
			// values and the hourly chart below draws from them.
			get30DayAnd24HourAndYearData(null);
		} catch (Exception ex) {
			log.error("error:", ex);
		}

		int today = 0;
		int week = 0;
		int month = 0;
		int year = 0;

		try {
			// Each total sums type-7 rows from the start point onward. Going back 6 days gives
			// today plus 6 earlier days (7 days), and going back 29 days gives 30 days.
			today = getSumDayByDate(new Date());
			week = getSumDayByDate(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -6));
			// If any of these three queries throws, the remaining counts stay at 0, but the labels
			// are still set.
			month = getSumDayByDate(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -29));
		} catch (Exception ex) {
			log.error("error:", ex);
		}

		if (apiDataYear != null) {
			year = apiDataYear.getInt(CNT);
		}

		Label labtoday = this.getView().getControl(KEY_LAB_TODAY);
		labtoday.setText(today + "");
		Label labweek = this.getView().getControl(KEY_LAB_WEEK);
		labweek.setText(week + "");
		Label labmonth = this.getView().getControl(KEY_LAB_MONTH);
		labmonth.setText(month + "");
		Label labyear = this.getView().getControl(KEY_LAB_YEAR);
		labyear.setText(year + "");

		PointLineChart customchart = this.getControl(KEY_POINTLINECHARTAP);

		CustomChartHelper chartHelper = new CustomChartHelper();
		// The hourly series is the default view. The hour item activated in setFilter matches
		// this.
		chartHelper.drawChart(customchart, apiData24Hour, 1);

		Listbox box = this.getView().getControl(KEY_LISTBOXAP);
		ListboxItem dayItem = new ListboxItem(DAY, ResManager.loadKDString("日", "OpenApiReportPlugin_0",
				"bos-open-formplugin"));
		ListboxItem hourItem = new ListboxItem(HOUR,
				ResManager.loadKDString("时", "OpenApiReportPlugin_1", "bos-open-formplugin"));
		List<ListboxItem> itemlist = new ArrayList<>(2);
		itemlist.add(dayItem);
		itemlist.add(hourItem);
		box.addItems(itemlist);

	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// An empty filter list goes down the null branch. That behaves the same as an empty array,
		// because the loader checks both null and length.
		QFilter[] qfs = e.getQFilters().toArray(new QFilter[e.getQFilters().size()]);
		if (qfs.length > 0) {
			try {
				get30DayAnd24HourAndYearData(qfs);
			} catch (Exception ex) {
				log.error("error:", ex);
			}
		} else {
			try {
				get30DayAnd24HourAndYearData(null);
			} catch (Exception ex) {
				log.error("error:", ex);
			}
		}

		PointLineChart customchart = this.getControl(KEY_POINTLINECHARTAP);

		CustomChartHelper chartHelper = new CustomChartHelper();
		chartHelper.drawChart(customchart, apiData24Hour, 1);

		Listbox box = this.getView().getControl(KEY_LISTBOXAP);
		// Keeps the listbox selection in step with the hourly chart just drawn, whichever item was
		// selected before.
		box.activeItem(HOUR);
	}

	/**
	 * 切换按日/按小时的统计图表
	 */
	public void listboxClick(ListboxEvent arg) {

		PointLineChart customchart = this.getControl(KEY_POINTLINECHARTAP);

		CustomChartHelper chartHelper = new CustomChartHelper();

		try {
			ControlFilter currentControlFilter = this.getControlFilters().getCurrentControlFilter();
			if (currentControlFilter == null) {
				get30DayAnd24HourAndYearData(null);
			} else {
				// Keeps only Long or String filter values and parses Strings as longs; values of
				// other types are dropped. A non-numeric String throws NumberFormatException,
				// which the ParseException handler below does not catch.
				List<Long> thirdIds = currentControlFilter.getValue().stream()
						.filter(o -> o instanceof Long || o instanceof String)
						.map(o -> o instanceof Long ? (Long) o : Long.parseLong((String) o))
						.collect(Collectors.toList());
				// Rebuilds a single "in" filter on the control's field, so the chart matches what
				// setFilter last applied.
				QFilter[] qFilters = new QFilter(currentControlFilter.getFieldName(), QCP.in, thirdIds).toArray();
				get30DayAnd24HourAndYearData(qFilters);
			}

		} catch (ParseException e) {
			log.error("error:", e);
		}

		if (arg.getItemId().equals(DAY)) {
			chartHelper.drawChart(customchart, apiData30Day, 7);
		} else if (arg.getItemId().equals(HOUR)) {
			chartHelper.drawChart(customchart, apiData24Hour, 1);
		}

		// Needed so the redrawn series shows on the client after a click.
		customchart.refresh();
	}

	private void get30DayAnd24HourAndYearData(QFilter[] qfs) throws ParseException {
		// The start is 23 hours before now, passed through getDateWithoutMinute, so the window
		// spans the current hour plus the 23 before it.
		Date timeBefore24Hour = DateUtil.getDateWithoutMinute(DateUtil.getDateAdd(new Date(), Calendar.HOUR, -23));
		QFilterUtil.FilterSet qFilters = QFilterUtil.builder().put(TYPE, QCP.equals, 1)
				.put(TIME, QCP.large_equals, timeBefore24Hour.getTime());

		if (null != qfs && qfs.length > 0) {
			for (QFilter qFilter : qfs) {
				// Caller filters are added on top of the fixed type and time conditions; they do
				// not replace them.
				qFilters.put(qFilter);
			}

		}
		QFilter[] qFilters24Hour = qFilters.build();
		DynamicObjectCollection datas = QueryServiceHelper.query(FORM_LOG, "time,cnt,type,successcnt,cost",
				qFilters24Hour, "time desc");
		apiData24Hour = datas.stream().collect(Collectors.toList());

		// The start is 29 days back, passed through getDateWithoutHour, so the window covers today
		// plus 29 earlier days.
		Date timeBefore30Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -29));
		QFilterUtil.FilterSet qFiltersOf30Day = QFilterUtil.builder()
				.put(TYPE, QCP.equals, 2)
				.put(TIME, QCP.large_equals, timeBefore30Day.getTime());
		if (null != qfs && qfs.length > 0) {
			for (QFilter qFilter : qfs) {
				qFiltersOf30Day.put(qFilter);
			}

		}
		QFilter[] qFilters30Day = qFiltersOf30Day.build();
		datas = QueryServiceHelper.query(FORM_LOG, "time,cnt,type,successcnt,cost", qFilters30Day, "time desc");
		apiData30Day = datas.stream().collect(Collectors.toList());

		// The year row ignores caller filters and uses only the fixed type and time values.
		QFilter[] qFiltersYear = QFilterUtil.builder()
				.put(TYPE, QCP.equals, 9)
				.put(TIME, QCP.equals, 0).build();
		apiDataYear = QueryServiceHelper.queryOne(FORM_LOG, "time,cnt,type,successcnt,cost", qFiltersYear);
	}

	/**
	 * 汇总指定日期起的调用次数
	 */
	private int getSumDayByDate(Date date) throws ParseException {
		// The start of the sum comes from DateUtil.getTimeAt8AM for the given date. Rows at or
		// after that millisecond value are included, and no upper bound is applied.
		Long timeAt8AM = DateUtil.getTimeAt8AM(date);
		QFilterUtil.FilterSet qFilter = QFilterUtil.builder().put(TYPE, QCP.equals, 7)
				.put(TIME, QCP.large_equals, timeAt8AM);

		QFilter[] qFilters = qFilter.build();

		DynamicObjectCollection datas = QueryServiceHelper.query(FORM_LOG, "time,cnt", qFilters, "time desc");
		// No matching rows yields 0 instead of an empty-stream sum.
		if (CollectionUtil.isNotEmpty(datas)) {
			return datas.stream().mapToInt(it -> it.getInt(CNT)).sum();
		}
		return 0;
	}
}
