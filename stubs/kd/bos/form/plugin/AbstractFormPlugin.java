// Stand-in for the host platform: base of form plug-ins; event methods do nothing, the FormView calls them.
package kd.bos.form.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.*;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.*;

public class AbstractFormPlugin implements IDataModelListener {
    private IFormView view;
    private final Set<String> clickKeys = new HashSet<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public PageCache getPageCache() {
        return view.getPageCache();
    }

    public void addClickListeners(String... keys) {
        // Unlike the platform's base class, which registers the plug-in as the click listener of
        // each named control, this stub only adds the keys to a set, so a key given twice is kept
        // once.
        clickKeys.addAll(Arrays.asList(keys));
    }

    /** Keys given to addClickListeners: the view calls click only for these. */
    public Set<String> getClickKeys() {
        return clickKeys;
    }

    public String getPluginName() {
        return getClass().getName();
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void beforeItemClick(BeforeItemClickEvent e) {
    }

    public void itemClick(ItemClickEvent e) {
    }

    public void click(EventObject e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }
}
