// Stand-in for the host platform: the form the plug-ins run in; drives their events and records what it would show.
package kd.bos.form;

import java.util.*;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.EntityProperty;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.*;
import kd.bos.form.events.*;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
            "kd.bos.form.field.", "kd.bos.form.chart.", "kd.bos.ext.form.control."};
    private final FormShowParameter param;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>(), enabled = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>(), messages = new ArrayList<>(),
            confirms = new ArrayList<>(), downloads = new ArrayList<>(), operations = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<QFilter> listFilters = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private Object returnedData;
    private IFormView parentView;
    private String selectedEntry;

    public FormView(FormShowParameter param) {
        this.param = param;
        this.model = new DataModel(param.getFormId());
    }

    public void addPlugin(Object plugin) {
        AbstractFormPlugin p = (AbstractFormPlugin) plugin;
        p.setView(this);
        plugins.add(p);
        model.addListener(p);
    }

    // ---- lifecycle ----

    private void open() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, param);
        plugins.forEach(p -> p.preOpenForm(pre));
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
    }

    public void openNew() {
        open();
        model.createNewData();
        plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    public void openLoad(Object pk) {
        open();
        model.setDataEntity(load(pk));
        plugins.forEach(p -> p.afterLoadData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    /** Loads the record, clears its pk and status (entry rows keep theirs, as pid links point at them). */
    public void openCopy(Object pk) {
        open();
        DynamicObject obj = load(pk);
        obj.setPkValue(model.getDataEntityType().isStringPk() ? null : 0L);
        if (obj.containsProperty("status")) {
            obj.set("status", "");
        }
        model.setDataEntity(obj);
        plugins.forEach(p -> p.afterCopyData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    private DynamicObject load(Object pk) {
        DynamicObjectType type = model.getDataEntityType();
        Object key = pk instanceof String && !type.isStringPk() ? Long.valueOf((String) pk) : pk;
        DynamicObject obj = MemoryStore.load(type.getName(), key);
        if (obj == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with pk " + pk);
        }
        return obj;
    }

    public void openList() {
        model.createNewData();
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        fireSetFilter();
    }

    private void fireSetFilter() {
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(listFilters));
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
    }

    // ---- user actions ----

    /** Row -1 means the header, or the entry's current row; a row given becomes the current row. */
    public void userSetValue(String key, Object value, int row) {
        String entry = model.getDataEntityType().getEntryKeyOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(key, value, row);
    }

    public void selectRows(String entry, int... rows) {
        EntryGrid grid = getControl(entry);
        grid.setSelectRows(rows);
        selectedEntry = entry;
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entry, rows[rows.length - 1]);
            grid.cellClick(new CellClickEvent(grid, ""));
        }
    }

    public void clickControl(String key) {
        Control c = getControl(key);
        for (AbstractFormPlugin p : plugins) {
            if (p.getClickKeys().contains(key)) {
                p.click(new EventObject(c));
            }
        }
    }

    /** beforeItemClick, itemClick, then the operation the metadata gives the item, unless cancelled. */
    public void clickItem(String key) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, key);
        plugins.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        plugins.forEach(p -> p.itemClick(new ItemClickEvent(this, key)));
        String op = model.getDataEntityType().getItems().get(key);
        if (op != null) {
            invokeOperation(op);
        }
    }

    public void confirmResult(String callbackId, MessageBoxResult result) {
        plugins.forEach(p -> p.confirmCallBack(new MessageBoxClosedEvent(this, callbackId, result)));
    }

    public void formClosed(String actionId, Object returnData) {
        plugins.forEach(p -> p.closedCallBack(new ClosedCallBackEvent(this, actionId, returnData)));
    }

    public void treeNodeClick(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        tree.treeNodeClick(new TreeNodeEvent(tree, nodeId));
    }

    public void listboxClick(String key, String itemId) {
        Listbox box = getControl(key);
        box.listboxClick(new ListboxEvent(box, itemId));
    }

    /** The user filters the list on field by values: a ControlFilter and an "in" QFilter (none for no values), then setFilter. */
    public void setListFilter(String field, List<Object> values) {
        ControlFilter filter = values.isEmpty() ? null : new ControlFilter(field, values);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).getControlFilters().setCurrentControlFilter(filter);
            }
        }
        listFilters.clear();
        if (filter != null) {
            listFilters.add(new QFilter(field, "in", values));
        }
        fireSetFilter();
    }

    /** The user opens the reference list of field; shows it unless a listener cancels. */
    public void f7(String field, String billFormId) {
        BasedataEdit edit = getControl(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(billFormId);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, new EntityProperty(field), list, "click");
        edit.beforeF7Select(e);
        if (!e.isCancel()) {
            showForm(list);
        }
    }

    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        invokeOperation("close");
    }

    // ---- operations ----

    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, OperateOption.create());
    }

    public OperationResult invokeOperation(String key, OperateOption option) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(key) {
        });
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            operations.add(key + " cancelled");
            return new OperationResult(false);
        }
        operations.add(key);
        doOperation(key);
        OperationResult result = new OperationResult(true);
        plugins.forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(this, key, result)));
        return result;
    }

    /** The host's own part: save, and the entry row operations (new/delete/up/down[X]entry, child rows). */
    private void doOperation(String key) {
        DynamicObject data = model.getDataEntity();
        if ("save".equals(key)) {
            if (data.containsProperty("status") && "".equals(data.getString("status").trim())) {
                data.set("status", "A");
            }
            MemoryStore.save(data);
            model.setDataChanged(false);
            return;
        }
        if ("insertentry".equals(key) || "addrespchildentry".equals(key)) {
            addChildRows(key.equals("insertentry") ? "bodyentryentity" : "respentryentity");
            return;
        }
        String verb = key.startsWith("moveentryup") ? "up" : key.startsWith("moveentrydown") ? "down" : null;
        String entry = selectedEntry;
        for (String v : new String[]{"new", "delete", "up", "down"}) {
            if (verb == null && key.startsWith(v) && key.endsWith("entry")) {
                verb = v;
                String rest = key.substring(v.length(), key.length() - "entry".length());
                for (String e : model.getDataEntityType().getEntryKeys()) {
                    entry = e.startsWith(rest) && !rest.isEmpty() ? e : entry;
                }
            }
        }
        if (verb == null || entry == null) {
            return;
        }
        EntryGrid grid = getControl(entry);
        int[] rows = grid.getSelectRows();
        int count = model.getEntryRowCount(entry);
        if (verb.equals("new")) {
            int row = model.createNewEntryRow(entry);
            grid.setSelectRows(new int[]{row});
        } else if (verb.equals("delete") && rows.length > 0) {
            model.deleteEntryRows(entry, rows);
            grid.setSelectRows(new int[0]);
        } else if (rows.length == 1 && (verb.equals("up") ? rows[0] > 0 : rows[0] < count - 1)) {
            int to = rows[0] + (verb.equals("up") ? -1 : 1);
            model.moveEntryRow(entry, rows[0], to);
            grid.setSelectRows(new int[]{to});
        }
    }

    /** A new row under each selected row (pid = its id), placed after the selected row's subtree. */
    private void addChildRows(String entry) {
        EntryGrid grid = getControl(entry);
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (int sel : grid.getSelectRows()) {
            DynamicObject parent = rows.get(sel);
            Set<Object> ids = new HashSet<>(Collections.singleton(parent.getPkValue()));
            int at = sel + 1;
            while (at < rows.size() && ids.contains(rows.get(at).get("pid"))) {
                ids.add(rows.get(at++).getPkValue());
            }
            DynamicObject child = new DynamicObject(rows.getDynamicObjectType());
            child.set("pid", parent.getPkValue());
            model.insertEntryRow(entry, at, child);
        }
    }

    // ---- IFormView ----

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            String name = controlTypes().get(key);
            if (name == null && model.getDataEntityType().getEntryKeys().contains(key)) {
                name = "EntryGrid";
            }
            c = newControl(name);
            c.setKey(key);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Map<String, String> controlTypes() {
        try {
            return model.getDataEntityType().getControls();
        } catch (IllegalArgumentException e) {
            return Collections.emptyMap();
        }
    }

    private static Control newControl(String simpleName) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + simpleName).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // not in this package
            }
        }
        return new Control();
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    public void showTipNotification(String msg) {
        notifications.add("tip: " + msg);
    }

    public void showErrorNotification(String msg) {
        notifications.add("error: " + msg);
    }

    public void showSuccessNotification(String msg) {
        notifications.add("success: " + msg);
    }

    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add("message: " + msg + (detail == null ? "" : "\n" + detail));
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(listener.getCallBackId() + ": " + msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    public void showForm(FormShowParameter p) {
        shownForms.add(p);
    }

    /**
     * The data is only stored. Nothing passes it to the parent's closedCallBack, which on the
     * platform gets it when this form closes; here formClosed has to be called with it.
     */
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    public void download(String url) {
        downloads.add(url);
    }

    /**
     * This is an empty body here, while the platform's updateView sends the view's current state
     * to the client.
     */
    public void updateView() {
    }

    // ---- recorded state ----

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    /** The operations run, in order ("key", or "key cancelled"). */
    public List<String> getOperations() {
        return operations;
    }

    public List<String> getDownloads() {
        return downloads;
    }
}
