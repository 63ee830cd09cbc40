/*
 * Seeds openapi_statdata rows in the in-memory store, opens the call statistics list with
 * OpenApiReportPlugin and checks the four total labels, the point-line chart and the day/hour
 * listbox. Every seeded timestamp and every expected chart label comes from one captured instant
 * through at(), so the rows and the expectations agree within a test. openWithRows assigns the
 * view that text, assertChart and the listbox checks read, so it runs first in each test except
 * the empty-store one, which opens its own view.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormView;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.openapi.form.FormTestSupport;
import kd.bos.orm.MemoryStore;

/** The call statistics list over openapi_statdata; rows are seeded relative to the current time. */
public class OpenApiReportPluginTest extends FormTestSupport {

    /**
     * Captured once per test instance, so all rows and labels built from it within one test share
     * the same instant.
     */
    private final long now = System.currentTimeMillis();

    /** Epoch ms of the test's now (or that day's midnight) plus days and hours. */
    private long at(boolean today, int days, int hours) {
        // With today set, the time is first cut to midnight; then days and then hours are added,
        // e.g. at(true, -3, 8) is 08:00 three days back and at(false, 0, -1) is one hour before
        // now.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        if (today) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        c.add(Calendar.DAY_OF_YEAR, days);
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c.getTimeInMillis();
    }

    /**
     * Going by the assertions below, type 9 feeds the year label, type 7 the today/week/month
     * labels, type 1 the hour chart and type 2 the day chart.
     */
    private static void stat(int type, long thirdapp, long time, int cnt, int successcnt) {
        Map<String, Object> row = new HashMap<>();
        row.put("type", type);
        row.put("thirdapp", thirdapp);
        row.put("time", time);
        row.put("cnt", cnt);
        row.put("successcnt", successcnt);
        MemoryStore.insert("openapi_statdata", row);
    }

    /**
     * Uses the default locale and time zone; the patterns match the chart categories, "HH:00" for
     * hours and "MM-dd" for days.
     */
    private static String label(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(time);
    }

    private FormView view;

    private FormView openWithRows() {
        // The year figure comes from this row alone; its time of 0 plays no part in the
        // assertions.
        stat(9, 0, 0, 1234, 0);
        // Type 7 rows at 0, -3, -20 and -60 days give today 10, week 10+20=30, month 10+20+40=70;
        // the -60 day row is in none of them.
        stat(7, 0, at(true, 0, 8), 10, 0);
        stat(7, 0, at(true, -3, 8), 20, 0);
        stat(7, 0, at(true, -20, 8), 40, 0);
        stat(7, 0, at(true, -60, 8), 80, 0);
        // Hour rows: two apps one hour ago (5+3 calls, 4+3 successes) and app 3 three hours ago
        // (7/6).
        stat(1, 1, at(false, 0, -1), 5, 4);
        stat(1, 2, at(false, 0, -1), 3, 3);
        stat(1, 3, at(false, 0, -3), 7, 6);
        // Thirty hours back, so it is expected in no hour category.
        stat(1, 1, at(false, 0, -30), 100, 100);
        // Day rows: yesterday 50+20 calls and 45+20 successes; ten days back 30/29 for app 2.
        stat(2, 1, at(true, -1, 0), 50, 45);
        stat(2, 3, at(true, -1, 0), 20, 20);
        stat(2, 2, at(true, -10, 0), 30, 29);
        // Forty days back, so it is expected in no day category.
        stat(2, 2, at(true, -40, 0), 900, 900);
        // Seeding comes before openList because the assertions right after opening already see the
        // rows.
        view = form("openapi_statdata", new OpenApiReportPlugin());
        view.openList();
        return view;
    }

    private String text(String key) {
        return view.<Label>getControl(key).getText();
    }

    /**
     * Categories and both series of pointlinechartap are compared element by element, in order.
     */
    private void assertChart(List<String> categories, Integer[] cnt, Integer[] successcnt) {
        PointLineChart chart = view.getControl("pointlinechartap");
        assertEquals(categories, chart.getCategories());
        assertEquals(Arrays.asList(cnt), chart.getSeries().get("cnt"));
        assertEquals(Arrays.asList(successcnt), chart.getSeries().get("successcnt"));
    }

    /**
     * Arguments go oldest first to match the chart's category order, e.g. hours(3, 1).
     */
    private List<String> hours(int... hoursAgo) {
        return Arrays.stream(hoursAgo).mapToObj(h -> label(at(false, 0, -h), "HH:00")).collect(Collectors.toList());
    }

    private List<String> days(int... daysAgo) {
        return Arrays.stream(daysAgo).mapToObj(d -> label(at(true, -d, 0), "MM-dd")).collect(Collectors.toList());
    }

    @Test
    public void openShowsTotalsHourChartAndListbox() {
        openWithRows();
        // The year label shows 1234, not the type 7 rows added up, which would be 150.
        assertEquals(Arrays.asList("10", "30", "70", "1234"),
                Arrays.asList(text("labtoday"), text("labweek"), text("labmonth"), text("labyear")));
        assertChart(hours(3, 1), new Integer[] {7, 8}, new Integer[] {6, 7});
        Listbox box = view.getControl("listboxap");
        assertEquals("day,hour", box.getItems().stream().map(i -> i.getId()).collect(Collectors.joining(",")));
        assertEquals("hour", box.getActiveItem());
    }

    @Test
    public void switchesBetweenDayAndHour() {
        openWithRows();
        view.listboxClick("listboxap", "day");
        // Day chart: ten days back 30/29, yesterday 50+20=70 and 45+20=65.
        assertChart(days(10, 1), new Integer[] {30, 70}, new Integer[] {29, 65});
        view.listboxClick("listboxap", "hour");
        assertChart(hours(3, 1), new Integer[] {7, 8}, new Integer[] {6, 7});
    }

    @Test
    public void filterAppliesToTheChartsAndTheDayHourSwitch() {
        openWithRows();
        // Ids are passed as text while the rows hold numbers; dropping app 3 removes the
        // three-hours-ago category and cuts yesterday to 50/45.
        view.setListFilter("thirdapp", Arrays.asList("1", "2"));
        assertChart(hours(1), new Integer[] {8}, new Integer[] {7});
        assertEquals("hour", view.<Listbox>getControl("listboxap").getActiveItem());
        view.listboxClick("listboxap", "day");
        assertChart(days(10, 1), new Integer[] {30, 50}, new Integer[] {29, 45});
        // the totals are not filtered
        assertEquals("10", text("labtoday"));
        // a cleared filter shows all apps again
        view.setListFilter("thirdapp", Collections.emptyList());
        assertChart(hours(3, 1), new Integer[] {7, 8}, new Integer[] {6, 7});
    }

    @Test
    public void emptyStoreShowsZerosAndAnEmptyChart() {
        view = form("openapi_statdata", new OpenApiReportPlugin());
        view.openList();
        assertEquals("0,0,0,0", String.join(",", text("labtoday"), text("labweek"), text("labmonth"), text("labyear")));
        // An empty store gives no categories and empty series rather than zero-valued points.
        assertChart(Arrays.asList(), new Integer[0], new Integer[0]);
    }
}
