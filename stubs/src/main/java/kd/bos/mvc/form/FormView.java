// Stand-in for the host platform's API: a form view that keeps and prints every request made of it,
// and the host's side: attaching plugins and controls, opening, issuing operations, answering and closing.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private static int pageSeq;

    private final FormShowParameter showParameter;
    private final IDataModel model;
    private final String pageId;
    private final IPageCache pageCache = new PageCache();
    private final Container rootControl = new Container("root");
    private final Map<String, Control> controls = new HashMap<>();
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<Object[]> requests = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    private Object returnData;

    public FormView(FormShowParameter showParameter, IDataModel model) {
        this.showParameter = showParameter;
        this.model = model;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId("page" + (++pageSeq));
        }
        this.pageId = showParameter.getPageId();
        rootControl.setView(this);
        if (model != null) {
            // a combo field of the form's entity type gets its combo control
            model.getDataEntityType().getProperties().values().stream().filter(property -> property instanceof ComboProp)
                .forEach(property -> addControl(new ComboEdit(property.getName())));
        }
    }

    // ---- host side ----

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (model instanceof BillModel) {
            ((BillModel) model).addDataModelChangeListener(plugin);
        }
    }

    /** Adds a control under the root control; a container's child controls become reachable by key too. */
    public void addControl(Control control) {
        rootControl.getItems().add(control);
        register(control);
    }

    private void register(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
        if (control instanceof Container) {
            ((Container) control).getItems().forEach(this::register);
        }
    }

    /** Fires registerListener, preOpenForm, afterCreateNewData (new data only) and beforeBindData; false when the open was cancelled. */
    public boolean open() {
        EventObject event = new EventObject(this);
        plugins.forEach(plugin -> plugin.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(showParameter);
        plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            record("openCancelled", preOpen.getCancelMessage());
            return false;
        }
        if (model != null && !model.getDataEntity().getDataEntityState().getFromDatabase()) {
            plugins.forEach(plugin -> plugin.afterCreateNewData(event));
        }
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        return true;
    }

    /** Answers the last confirm box shown. */
    public void answerConfirm(MessageBoxResult result) {
        record("answerConfirm", result);
        confirmListener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, confirmListener.getCallBackId(), result));
    }

    /** Closes this form; the plugin of its close callback is told, with the data returned to the parent. */
    public void close() {
        record("close", returnData);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    public void record(String kind, Object detail) {
        requests.add(new Object[]{kind, detail});
        System.out.println("[" + pageId + "] " + kind + " " + detail);
    }

    /** What was asked of this view under one kind of request (showTipNotification, showForm, ...), in order. */
    public List<Object> getRequests(String kind) {
        return requests.stream().filter(request -> request[0].equals(kind)).map(request -> request[1]).collect(Collectors.toList());
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Object getReturnData() {
        return returnData;
    }

    // ---- operations ----

    @Override
    public Object invokeOperation(String opKey) {
        record("invokeOperation", opKey);
        FormOperate operate = new FormOperate(opKey, opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRowsForOperation());
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            record("operationCancelled", opKey);
            return null;
        }
        OperationResult result = OperationServiceHelper.perform(getEntityId(), getOperationPks());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** The pks the operation runs on: the model's saved object. */
    protected List<Object> getOperationPks() {
        Object pk = model == null ? null : model.getDataEntity().getPkValue();
        return pk == null || Long.valueOf(0L).equals(pk) ? List.of() : List.of(pk);
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model == null ? showParameter.getFormId() : model.getDataEntityType().getName();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public Container getRootControl() {
        return rootControl;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, method, args) -> record("invokeControlMethod", key + " " + method + " " + Arrays.deepToString(args));
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Arrays.stream(keys).forEach(key -> this.visible.put(key, visible));
        record("setVisible", visible + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Arrays.stream(keys).forEach(key -> this.enabled.put(key, enable));
        record("setEnable", enable + " " + Arrays.toString(keys));
    }

    @Override
    public void showTipNotification(String msg) {
        record("showTipNotification", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("showSuccessNotification", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("showErrorNotification", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options argument is ignored here, unlike the platform, which uses it to choose the
        // confirm box's buttons, such as OK and Cancel for OKCancel.
        confirmListener = listener;
        record("showConfirm", msg);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        record("showForm", parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnDataToParent", data);
    }
}
