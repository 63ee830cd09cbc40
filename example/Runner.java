/*
 * Runs a script of user actions against form plug-ins and prints each action with what followed.
 * main reads the file named by the first argument, skips blank and # lines, and hands each line to
 * run, which dispatches on the first word. Most actions act on the view of the form last opened by
 * open; data rows go to the MemoryStore, and serve starts KapiServer. After each line, news prints
 * only what the view recorded since the previous line, using the seen counters and the last
 * returned text, which open resets. Actions that drive the view fail with an error line until a
 * form is open.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;

/**
 * The start: plays the host's part. Reads a script of user actions (one a line, see README.md), drives the
 * form plug-ins through the stand-in host and prints what the host would show.
 */
public class Runner {
    /**
     * Getter names tried by reflection on each printed control; a control lacking one is skipped,
     * and a value is printed only when it is non-null and not an empty collection or map.
     */
    private static final String[] CONTROL_GETTERS = {"getText", "getActiveTab", "getComboItems", "getNodes", "getItems",
            "getActiveItem", "isMustInput", "getSelectRows", "getCategories", "getSeries"};
    private static FormView view;
    /**
     * One counter per list in news, in the same order (notifications, messages, confirms, shown
     * forms, downloads, operations); each holds how many entries were already printed.
     */
    private static int[] seen = new int[6];
    /**
     * The returned-data text last printed, so news prints it again only when it changes; "null" is
     * what text gives for no data.
     */
    private static String returned = "null";

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // The raw line goes along with its tokens because some actions take the rest of
                // the line, inner spaces included, as one value.
                run(line, line.split("\\s+"));
            } catch (Throwable e) {
                // A reflective call wraps the plug-in's exception, so its cause is printed
                // instead; a failing line does not stop the script.
                System.out.println("! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            // news also runs after a failed line, so whatever the view recorded before the
            // exception is still shown.
            if (view != null) {
                news();
            }
        }
        KapiServer.stop();
    }

    private static void run(String line, String[] t) throws Exception {
        switch (t[0]) {
            case "prop": System.setProperty(t[1], rest(line, 2)); break;
            // Quoted now/today tokens become epoch milliseconds before the JSON is parsed, then
            // the row is inserted and its pk printed.
            case "data": out("pk " + MemoryStore.insert(t[1], JSON.parseObject(now(rest(line, 2)))).getPkValue()); break;
            case "open": case "load": case "copy": open(t); break;
            case "set": set(t); break;
            // Row indexes are comma-separated with no spaces, since only the third token is read:
            // "select entry 0,2".
            case "select": view.selectRows(t[1], Arrays.stream(t[2].split(",")).mapToInt(Integer::parseInt).toArray()); break;
            case "click": view.clickControl(t[1]); break;
            case "item": view.clickItem(t[1]); break;
            case "op": view.invokeOperation(t[1]); break;
            case "confirm": view.confirmResult(t[1], MessageBoxResult.valueOf(t[2])); break;
            // The returned value is optional and parsed like a set value, so "closed key {"a":1}"
            // passes a map.
            case "closed": view.formClosed(t[1], t.length > 2 ? value(rest(line, 2)) : null); break;
            case "tree": view.treeNodeClick(t[1], t[2]); break;
            case "listbox": view.listboxClick(t[1], t[2]); break;
            // Without a third token the filter list is empty; both branches pass a mutable
            // ArrayList.
            case "filter": view.setListFilter(t[1], t.length > 2 ? new ArrayList<>(Arrays.asList(t[2].split(","))) : new ArrayList<>()); break;
            case "f7": view.f7(t[1], t[2]); break;
            case "close": view.close(); break;
            case "call": call(t); break;
            case "serve": out("serving " + KapiServer.start()); break;
            case "print": print(t); break;
            default: throw new IllegalArgumentException("unknown action: " + t[0]);
        }
    }

    /** open|load|copy formId plugin [pk] [param=value ...]; plugin "-" for none; parent=<formId> sets a parent view. */
    private static void open(String[] t) throws Exception {
        // The plug-in class is loaded by name and built with its no-argument constructor.
        Object plugin = "-".equals(t[2]) ? null : Class.forName(t[2]).newInstance();
        // A list plug-in gets a ListShowParameter and is later opened with openList; any other
        // plug-in, or none, gets a BaseShowParameter.
        FormShowParameter param = plugin instanceof AbstractListPlugin ? new ListShowParameter() : new BaseShowParameter();
        param.setFormId(t[1]);
        FormView parent = null;
        // load and copy take a pk in t[3], so their key=value tokens start one place later than
        // for open.
        for (int i = "open".equals(t[0]) ? 3 : 4; i < t.length; i++) {
            // A token without = gives indexOf -1 and substring(0, -1) throws, so every extra token
            // must be key=value.
            String k = t[i].substring(0, t[i].indexOf('=')), v = t[i].substring(t[i].indexOf('=') + 1);
            if ("parent".equals(k)) {
                FormShowParameter pp = new FormShowParameter();
                pp.setFormId(v);
                // The parent view carries only the given form id; no plug-in is attached to it.
                parent = new FormView(pp);
            } else {
                // page parameters come as text, as from a url; a JSON object or list is passed parsed
                param.setCustomParam(k, v.startsWith("{") || v.startsWith("[") ? JSON.parse(v) : v);
            }
        }
        FormView f = new FormView(param);
        if (parent != null) {
            f.setParentView(parent);
        }
        if (plugin != null) {
            f.addPlugin(plugin);
        }
        if ("load".equals(t[0])) {
            // A pk of "this" is read from the form open before this line, since view still points
            // to it here.
            f.openLoad(pk(t[3]));
        } else if ("copy".equals(t[0])) {
            f.openCopy(pk(t[3]));
        } else if (plugin instanceof AbstractListPlugin) {
            f.openList();
        } else {
            f.openNew();
        }
        // view switches only after opening succeeded; if opening throws, the earlier form stays
        // current.
        view = f;
        // The caption is read after opening, so a caption set on the parameter while opening is
        // printed too.
        if (param.getCaption() != null) {
            out("caption: " + param.getCaption());
        }
        // A new view starts with empty record lists, so all six counters restart at zero.
        seen = new int[6];
        returned = "null";
    }

    /** set field value [row]: the value may hold spaces; a trailing integer after it is the row. */
    private static void set(String[] t) {
        int row = -1, end = t.length;
        // Only with more than three tokens is a trailing integer taken as the row: "set qty 5"
        // sets 5 on the header, "set qty 5 2" sets 5 in row 2.
        if (t.length > 3 && t[t.length - 1].matches("\\d+")) {
            row = Integer.parseInt(t[--end]);
        }
        // Row -1 means the header field; the joined value text is parsed as JSON when it can be.
        view.userSetValue(t[1], value(String.join(" ", Arrays.copyOfRange(t, 2, end))), row);
    }

    /** call class method [args]: static, or on a new instance; args are model, view, control:<key>, args (operation event) or JSON / text. */
    private static void call(String[] t) throws Exception {
        Class<?> c = Class.forName(t[1]);
        // Every public method, inherited ones included, with the given name and argument count is
        // a candidate; the first whose arguments all convert is invoked, so overloads are chosen
        // by which conversion succeeds.
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(t[2]) || m.getParameterCount() != t.length - 3) {
                continue;
            }
            Object[] a = new Object[m.getParameterCount()];
            try {
                for (int i = 0; i < a.length; i++) {
                    a[i] = arg(t[i + 3], m.getGenericParameterTypes()[i], m.getParameterTypes()[i]);
                }
            } catch (RuntimeException e) {
                // A conversion error moves on to the next candidate; only when none fits is
                // NoSuchMethodException thrown below.
                continue;
            }
            // Instance methods run on a fresh object from the no-argument constructor.
            Object target = Modifier.isStatic(m.getModifiers()) ? null : c.newInstance();
            Object r = m.invoke(target, a);
            out(m.getReturnType() == void.class ? "ok" : "= " + text(r));
            for (int i = 0; i < a.length; i++) {
                // Each event argument is checked after the call; a plug-in that set cancel on it
                // prints "cancelled".
                if (a[i] instanceof BeforeDoOperationEventArgs && ((BeforeDoOperationEventArgs) a[i]).isCancel()) {
                    out("cancelled");
                } else if (m.getReturnType() == void.class && t[i + 3].startsWith("{")) {
                    out("arg " + (i + 1) + " = " + text(a[i])); // a JSON object argument as the call left it
                }
            }
            return;
        }
        throw new NoSuchMethodException(t[1] + "." + t[2] + " with " + (t.length - 3) + " args");
    }

    private static Object arg(String s, Type type, Class<?> cls) {
        if ("model".equals(s)) {
            return view.getModel();
        } else if ("view".equals(s)) {
            return view;
        } else if ("args".equals(s)) {
            // A fresh operation event bound to the current view; call reads its cancel flag
            // afterwards.
            return new BeforeDoOperationEventArgs(view);
        } else if (s.startsWith("entry:")) {
            return view.getModel().getEntryEntity(s.substring(6));
        } else if (s.startsWith("control:")) {
            return view.getControl(s.substring(8));
        } else if (cls == String.class) {
            return s;
        }
        Object v = value(s);
        // A parsed value already of the exact, non-generic parameter class passes as is; otherwise
        // it is round-tripped through JSON into the generic type, so [1,2] can fill a List<Long>,
        // and a value that will not convert throws, which sends call to its next candidate.
        return cls.isInstance(v) && type == cls ? v : JSON.parseObject(JSON.toJSONString(v), type);
    }

    /** print [field|entry ...]; without args the whole data and the recorded view state. */
    private static void print(String[] t) throws Exception {
        DynamicObject data = view.getModel().getDataEntity();
        Map<String, Object> map = data.toMap();
        Set<String> entries = data.getDynamicObjectType().getEntryKeys();
        // Named keys are printed in the given order; without any, every key of the data map is
        // printed in map order.
        List<String> keys = t.length > 1 ? Arrays.asList(t).subList(1, t.length) : new ArrayList<>(map.keySet());
        for (String k : keys) {
            // Entry keys print a row count, then one line per row.
            if (entries.contains(k)) {
                List<?> rows = (List<?>) map.get(k);
                out(k + ": " + rows.size() + " rows");
                for (Object row : rows) {
                    out("  " + text(row));
                }
            } else if ("visible".equals(k) || "enabled".equals(k)) {
                out(k + ": " + text("visible".equals(k) ? view.getVisible() : view.getEnabled()));
            } else if (k.startsWith("control:")) {
                control(k.substring(8));
            } else {
                // Keys absent from the data map fall back to the model's getValue.
                out(k + " = " + text(map.containsKey(k) ? map.get(k) : view.getModel().getValue(k)));
            }
        }
        // With named keys only those are printed; the recorded view state follows only a bare
        // print.
        if (t.length > 1) {
            return;
        }
        out("notifications: " + text(view.getNotifications()));
        out("messages: " + view.getMessages().size());
        view.getMessages().forEach(m -> out(brief(m)));
        out("confirms: " + text(view.getConfirms()));
        for (FormShowParameter p : view.getShownForms()) {
            out("form: " + form(p));
        }
        out("returned: " + text(view.getReturnedData()));
        out("downloads: " + text(view.getDownloads()));
        out("visible: " + text(view.getVisible()));
        out("enabled: " + text(view.getEnabled()));
        // Every control declared for the open form id is printed through control.
        for (String key : DynamicObjectType.of(view.getFormShowParameter().getFormId()).getControls().keySet()) {
            control(key);
        }
    }

    /** Prints the state a control keeps (text, active tab, combo items, ...). */
    private static void control(String key) throws Exception {
        Control c = view.getControl(key);
        for (String g : CONTROL_GETTERS) {
            try {
                // Getters are looked up on the runtime class, so a subclass' own getters are
                // found; a missing one throws NoSuchMethodException and is skipped, while any
                // other failure propagates.
                Object v = c.getClass().getMethod(g).invoke(c);
                if (v != null && !(v instanceof Collection && ((Collection<?>) v).isEmpty()) && !(v instanceof Map && ((Map<?, ?>) v).isEmpty())) {
                    out("control " + key + "." + g + " = " + text(v));
                }
            } catch (NoSuchMethodException e) {
                // the control has no such state
            }
        }
    }

    /** Prints what the view recorded since the previous action. */
    private static void news() {
        // This order must match prefix and the seen counters index by index.
        List<?>[] lists = {view.getNotifications(), view.getMessages(), view.getConfirms(), view.getShownForms(), view.getDownloads(), view.getOperations()};
        String[] prefix = {"", "", "confirm ", "form: ", "download: ", "operation: "};
        for (int i = 0; i < lists.length; i++) {
            // Each list prints from its first unseen entry, and seen[i] ends equal to its size.
            for (; seen[i] < lists[i].size(); seen[i]++) {
                Object o = lists[i].get(seen[i]);
                out(prefix[i] + (o instanceof FormShowParameter ? form((FormShowParameter) o) : brief(o.toString())));
            }
        }
        String r = text(view.getReturnedData());
        if (!r.equals(returned)) {
            out("returned: " + (returned = r));
        }
    }

    /** A message with its first lines of detail (a stack trace is cut). */
    private static String brief(String s) {
        String[] lines = s.split("\n");
        // Up to four lines pass unchanged; a ten-line text keeps four and ends with "... 6 more
        // lines".
        return lines.length <= 4 ? s : String.join("\n", Arrays.copyOf(lines, 4)) + "\n  ... " + (lines.length - 4) + " more lines";
    }

    private static String form(FormShowParameter p) {
        // Form id, the caption in quotes when set, then the custom parameters as JSON.
        String s = p.getFormId() + (p.getCaption() == null ? " " : " \"" + p.getCaption() + "\" ") + text(p.getCustomParams());
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            // a list shows the bill's stored records that pass its filters
            ListShowParameter l = (ListShowParameter) p;
            List<Object> shown = new ArrayList<>();
            // A record is shown only when every filter of the list parameter accepts it; with no
            // filters every row of the bill table is shown.
            MemoryStore.rows(l.getBillFormId()).stream().filter(r -> l.getListFilterParameter().getQFilters().stream().allMatch(f -> f.test(r)))
                    .forEach(r -> shown.add(r.getPkValue() + " " + r.getString("number")));
            s += " list " + l.getBillFormId() + " " + l.getListFilterParameter().getQFilters() + " = " + text(shown);
        }
        return s;
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).toMap();
        } else if (v instanceof Collection && !((Collection<?>) v).isEmpty() && ((Collection<?>) v).iterator().next() instanceof DynamicObject) {
            List<Object> rows = new ArrayList<>();
            ((Collection<?>) v).forEach(o -> rows.add(((DynamicObject) o).toMap()));
            v = rows;
        }
        // Strings print bare, without JSON quotes; dates print formatted rather than as
        // milliseconds.
        return v instanceof String ? (String) v : JSON.toJSONString(v, SerializerFeature.WriteDateUseDateFormat);
    }

    /** JSON when it parses (numbers, true/false, objects, lists, quoted text), else the text; "null" is null. */
    private static Object value(String s) {
        try {
            // OrderedField keeps object keys in the order written, so printed maps follow the
            // script.
            return JSON.parse(s, Feature.OrderedField);
        } catch (RuntimeException e) {
            return s;
        }
    }

    /** "now" or "today" (midnight) with offsets like -3h, +8h, -6d, -30m, quoted in a data line, become epoch ms. */
    private static String now(String json) {
        // The whole quoted token is replaced, quotes included, so "now-3h" becomes a bare number
        // in the JSON.
        Matcher m = Pattern.compile("\"(now|today)((?:[+-]\\d+[dhm])*)\"").matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Each match reads the clock anew, so several tokens in one line may differ by a few
            // milliseconds.
            Calendar c = Calendar.getInstance();
            if ("today".equals(m.group(1))) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            }
            Matcher o = Pattern.compile("([+-]\\d+)([dhm])").matcher(m.group(2));
            while (o.find()) {
                // Offsets apply left to right: today+8h-30m is 07:30 today; d moves by days, h by
                // hours, m by minutes.
                c.add("d".equals(o.group(2)) ? Calendar.DAY_OF_YEAR : "h".equals(o.group(2)) ? Calendar.HOUR_OF_DAY : Calendar.MINUTE, Integer.parseInt(o.group(1)));
            }
            // The replacement is digits only, so it needs no quoting for appendReplacement.
            m.appendReplacement(sb, String.valueOf(c.getTimeInMillis()));
        }
        return m.appendTail(sb).toString();
    }

    /** A pk as given, or "this": the pk of the form open now. */
    private static Object pk(String s) {
        Object v = "this".equals(s) ? view.getModel().getDataEntity().getPkValue() : value(s);
        // Numeric pks are widened to long, so a script pk 5, parsed as an Integer, is passed as
        // 5L; text pks stay strings.
        return v instanceof Number ? (Object) ((Number) v).longValue() : v;
    }

    private static String rest(String line, int n) {
        // Everything after the first n tokens with inner spaces kept: rest("prop a.b x y", 2) is
        // "x y"; with too few tokens it is empty.
        return line.trim().split("\\s+", n + 1).length > n ? line.trim().split("\\s+", n + 1)[n] : "";
    }

    private static void out(String s) {
        System.out.println(s);
    }
}
