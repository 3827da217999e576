// Stand-in for the platform's form view: built from forms/<formId>.json; keeps what a person would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static final Log LOG = LogFactory.getLog(FormView.class);

    protected final String formId;
    protected final String entity;
    private final FormShowParameter param;
    private final FormDataModel model;
    private final String pageId;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };
    private final List<String> tips = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    // the listeners of the confirmations shown, which hear the answers
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<OperationResult> shownResults = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private FormView parent;
    private Object returnData;
    private boolean closed;

    public FormView(String formId, JSONObject meta, FormShowParameter param, DynamicObject data) {
        this.formId = formId;
        this.entity = meta.getString("entity");
        this.param = param;
        this.pageId = param.getPageId() != null ? param.getPageId() : UUID.randomUUID().toString().replace("-", "");
        this.model = new FormDataModel(data);
        model.setChangeListener(e -> fire(AbstractFormPlugin.class, p -> p.propertyChanged(e)));
        JSONObject kinds = meta.getJSONObject("controls");
        if (kinds != null) {
            kinds.forEach((key, kind) -> controls.put(key, newControl(key, String.valueOf(kind))));
        }
    }

    private Control newControl(String key, String kind) {
        switch (kind) {
            case "BillList": return new BillList(key, entity);
            case "TreeView": return new TreeView(key);
            case "CustomControl": return new CustomControl(key);
            case "BasedataEdit": return new BasedataEdit(key);
            case "OrgEdit": return new OrgEdit(key);
            case "ComboEdit": return new ComboEdit(key);
            case "ProgressBar": return new ProgressBar(key);
            case "Label": return new Label(key);
            case "Button": return new Button(key);
            default: return new Control(key);
        }
    }

    protected void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // Runs action on each plug-in of the kind, in the order the metadata names them.
    public <T> void fire(Class<T> kind, Consumer<T> action) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (kind.isInstance(p)) {
                action.accept(kind.cast(p));
            }
        }
    }

    private void fireTo(String className, Consumer<AbstractFormPlugin> action) {
        fire(AbstractFormPlugin.class, p -> {
            if (className == null || className.equals(p.getClass().getName())) {
                action.accept(p);
            }
        });
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * Tips, successes and errors are only recorded in lists and logged here; the platform shows
     * them to the person on the page.
     */
    @Override
    public void showTipNotification(String message) {
        tips.add(message);
        LOG.info("[{}] tip: {}", formId, message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
        LOG.info("[{}] success: {}", formId, message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
        LOG.info("[{}] error: {}", formId, message);
    }

    /**
     * Nothing is displayed and the options and confirm type are ignored: the listener is only
     * stored until answerConfirm, whereas the platform shows a message box with those buttons and
     * calls back when the person answers.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        confirms.add(listener);
        LOG.info("[{}] confirm: {}", formId, message);
    }

    /**
     * The form is only recorded and logged, not opened: no view is built and none of its plug-ins
     * run, unlike the platform, which opens the form for the person.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        LOG.info("[{}] shows form {}", formId, parameter.getFormId());
    }

    /**
     * The result is only recorded and logged here; the platform shows it to the person.
     */
    @Override
    public void showOperationResult(OperationResult result) {
        shownResults.add(result);
        LOG.info("[{}] operation result: {}", formId, result.getMessage());
    }

    /**
     * Only recorded for isVisible; no control is hidden or shown, unlike the platform.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    // Nothing is drawn here, so there is nothing to redraw.
    @Override
    public void updateView(String key) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    // Closing a form a parent showed tells the parent's plug-in named in the close callback.
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        LOG.info("[{}] closed", formId);
        CloseCallBack callBack = param.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.fireClosedCallBack(callBack.getClassName(), callBack.getActionId(), returnData);
        }
    }

    // Host side: a form that never opened (its preOpenForm was cancelled).
    public void cancelOpen(String message) {
        if (message != null) {
            showErrorNotification(message);
        }
        closed = true;
    }

    public void fireClosedCallBack(String className, String actionId, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        fireTo(className, p -> p.closedCallBack(e));
    }

    // Host side: the person answers the last confirmation.
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException(formId + " showed no confirmation");
        }
        ConfirmCallBackListener listener = confirms.get(confirms.size() - 1);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        fireTo(listener.getClassName(), p -> p.confirmCallBack(e));
    }

    // Runs a form operation: the entity's operation when its metadata has the key, else a form-only one.
    public OperationResult invokeOperation(String key) {
        MainEntityType type = entity == null ? null : Metadata.entity(entity);
        JSONObject op = type == null ? null : type.getOperations().getJSONObject(key);
        FormOperate operate = op != null && "save".equals(op.getString("type")) ? new Save(key) : new FormOperate(key);
        fire(AbstractFormPlugin.class, p -> p.initOperateOption(new InitOperateOptionEventArgs(operate)));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(AbstractFormPlugin.class, p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            LOG.info("[{}] operation {} cancelled", formId, key);
            return null;
        }
        OperationResult result = op == null ? new OperationResult() : runOperation(key, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        fire(AbstractFormPlugin.class, p -> p.afterDoOperation(after));
        return result;
    }

    // A bill runs the operation on the data it shows.
    protected OperationResult runOperation(String key, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(key, entity,
                new DynamicObject[] {model.getDataEntity()}, option);
        if (result.isSuccess()) {
            model.setDataChanged(false);
        }
        return result;
    }

    public void setParentView(FormView parent) {
        this.parent = parent;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<OperationResult> getShownResults() {
        return shownResults;
    }

    // null when the page never set it
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
