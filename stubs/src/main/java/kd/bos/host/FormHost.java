// Host side of the stand-in platform: opens forms from forms/<formId>.json and fires the events a person would cause.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

public final class FormHost {
    private static final Log LOG = LogFactory.getLog(FormHost.class);

    private FormHost() {
    }

    public static IFormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        if (customParams != null) {
            customParams.forEach(param::setCustomParam);
        }
        return open(formId, param);
    }

    public static IFormView open(String formId, FormShowParameter param) {
        return open(formId, param, null);
    }

    // Opens a form that parent showed; closing it calls the parent back.
    public static IFormView open(IFormView parent, FormShowParameter shown) {
        return open(formIdOf(shown), shown, (FormView) parent);
    }

    // The form file of a shown parameter: a list picker is <entity>_f7 (else <entity>_list), a list <entity>_list.
    public static String formIdOf(FormShowParameter param) {
        if (param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null) {
            ListShowParameter list = (ListShowParameter) param;
            String f7 = list.getBillFormId() + "_f7";
            return list.isLookUp() && Metadata.form(f7) != null ? f7 : list.getBillFormId() + "_list";
        }
        return param.getFormId();
    }

    private static IFormView open(String formId, FormShowParameter param, FormView parent) {
        JSONObject meta = Metadata.form(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata forms/" + formId + ".json");
        }
        boolean list = meta.getBooleanValue("list");
        String entity = meta.getString("entity");
        MainEntityType type = entity == null ? null : Metadata.entity(entity);
        param = param == null ? (list ? new ListShowParameter() : new FormShowParameter()) : param;
        if (list && !(param instanceof ListShowParameter)) {
            ListShowParameter lsp = new ListShowParameter();
            param.getCustomParams().forEach(lsp::setCustomParam);
            lsp.setCloseCallBack(param.getCloseCallBack());
            lsp.setAppId(param.getAppId());
            param = lsp;
        }
        if (param.getFormId() == null) {
            param.setFormId(formId);
        }
        if (param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() == null) {
            ((ListShowParameter) param).setBillFormId(entity);
        }
        DynamicObject data = null;
        if (!list && type != null) {
            Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
            if (pk != null && param.getStatus() != OperationStatus.ADDNEW) {
                data = Store.get(entity, pk);
            }
        }
        boolean isNew = data == null;
        if (isNew) {
            data = !list && type != null ? new DynamicObject(EntityMetadataCache.getDataEntityType(entity))
                    : new DynamicObject(Metadata.buildType(formId, meta.getJSONObject("fields")));
        }
        FormView view = list ? new ListView(formId, meta, (ListShowParameter) param, data)
                : new FormView(formId, meta, param, data);
        view.setParentView(parent);
        JSONArray plugins = meta.getJSONArray("plugins");
        for (Object name : plugins == null ? new JSONArray() : plugins) {
            Object plugin = newInstance(name.toString());
            if (plugin instanceof AbstractFormPlugin) {
                view.addPlugin((AbstractFormPlugin) plugin);
            }
        }
        EventObject e = new EventObject(view);
        view.fire(AbstractFormPlugin.class, AbstractFormPlugin::initialize);
        view.fire(AbstractFormPlugin.class, p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, param);
        view.fire(AbstractFormPlugin.class, p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            view.cancelOpen(pre.getCancelMessage());
            return view;
        }
        view.fire(StandardTreeListPlugin.class, p -> p.initializeTree(e));
        if (isNew) {
            view.fire(AbstractFormPlugin.class, p -> p.afterCreateNewData(e));
        }
        view.fire(AbstractFormPlugin.class, p -> p.beforeBindData(e));
        view.fire(AbstractFormPlugin.class, p -> p.afterBindData(e));
        if (view instanceof ListView) {
            ((ListView) view).loadData();
        }
        LOG.info("opened form {} (page {})", formId, view.getPageId());
        return view;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create plug-in " + className, ex);
        }
    }

    private static Control control(IFormView view, String key) {
        Control c = view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + ((FormView) view).getFormId());
        }
        return c;
    }

    // beforeClick then click, to the listeners of the control; false when cancelled.
    public static boolean click(IFormView view, String key) {
        Control c = control(view, key);
        List<ClickListener> listeners = new ArrayList<>(c.getClickListeners());
        BeforeClickEvent before = new BeforeClickEvent(c);
        listeners.forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            return false;
        }
        EventObject e = new EventObject(c);
        listeners.forEach(l -> l.click(e));
        return true;
    }

    // beforeItemClick then itemClick; a list's toolbar reaches every list plug-in.
    public static boolean itemClick(IFormView view, String toolbarKey, String itemKey) {
        Control bar = control(view, toolbarKey);
        Set<ItemClickListener> listeners = new LinkedHashSet<>(bar.getItemClickListeners());
        Control item = view.getControl(itemKey);
        if (item != null) {
            listeners.addAll(item.getItemClickListeners());
        }
        if (view instanceof ListView) {
            listeners.addAll(((ListView) view).getPlugins());
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent e = new ItemClickEvent(bar, itemKey);
        listeners.forEach(l -> l.itemClick(e));
        return true;
    }

    public static void treeToolbarClick(IFormView view, String key) {
        EventObject e = new EventObject(control(view, key));
        ((FormView) view).fire(StandardTreeListPlugin.class, p -> p.treeToolbarClick(e));
    }

    // initOperateOption, beforeDoOperation, the operation, afterDoOperation; null when cancelled.
    public static OperationResult doOperation(IFormView view, String key) {
        return ((FormView) view).invokeOperation(key);
    }

    // A person changes a field: the model fires propertyChanged.
    public static void propertyChanged(IFormView view, String field, Object newValue) {
        view.getModel().setValue(field, newValue);
    }

    // A person opens the F7 of a reference field: its listeners see the picker's parameter; shown unless cancelled.
    public static BeforeF7SelectEvent beforeF7Select(IFormView view, String fieldKey) {
        Control c = control(view, fieldKey);
        IDataEntityProperty property = view.getModel().getDataEntity().getDynamicObjectType().getProperty(fieldKey);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(property.getRefEntity(), false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, property, lsp);
        if (c instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
        }
        if (!e.isCancel()) {
            view.showForm(lsp);
        }
        return e;
    }

    // The person answers the view's last confirmation.
    public static void confirmCallBack(IFormView view, MessageBoxResult result) {
        ((FormView) view).answerConfirm(result);
    }

    private static TreeListView tree(IFormView view) {
        TreeListView tree = ((ListView) view).getTreeListView();
        if (tree == null) {
            throw new IllegalArgumentException(((FormView) view).getFormId() + " has no tree");
        }
        return tree;
    }

    public static void treeNodeClick(IFormView view, String parentId, String nodeId) {
        tree(view).getTreeView().treeNodeClick(parentId, nodeId);
    }

    public static void expandNode(IFormView view, String nodeId) {
        TreeListView tree = tree(view);
        TreeNode root = tree.getTreeModel().getRoot();
        TreeNode node = root == null ? null : root.getTreeNode(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(tree.getTreeView(), node == null ? null : node.getParentid(), nodeId);
        ((FormView) view).fire(StandardTreeListPlugin.class, p -> p.expendTreeNode(e));
    }

    public static void selectRows(IFormView view, Object... pks) {
        ((ListView) view).getBillList().select(pks);
    }

    public static boolean listRowClick(IFormView view, Object pk) {
        BillList list = ((ListView) view).getBillList();
        list.setFocusRowPkId(pk);
        ListRowClickEvent e = new ListRowClickEvent(list, new ListSelectedRow(pk));
        ((FormView) view).fire(AbstractListPlugin.class, p -> p.listRowClick(e));
        return !e.isCancel();
    }

    // The list opens a bill (pk null: a new one); returns the shown parameter, or null when cancelled.
    public static BillShowParameter showBill(IFormView view, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(((ListView) view).getBillList().getEntity());
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(view, p);
        ((FormView) view).fire(AbstractListPlugin.class, l -> l.beforeShowBill(e));
        if (e.isCancel()) {
            return null;
        }
        view.showForm(p);
        return p;
    }

    // A hyperlink cell of row pk clicked: the bill opens unless a plug-in cancels.
    public static boolean hyperLinkClick(IFormView view, Object pk) {
        BillList list = ((ListView) view).getBillList();
        list.setFocusRowPkId(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list));
        ((FormView) view).fire(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
        return !args.isCancel() && showBill(view, pk) != null;
    }

    public static void customEvent(IFormView view, String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(control(view, key), eventName, eventArgs);
        ((FormView) view).fire(AbstractFormPlugin.class, p -> p.customEvent(e));
    }

    // One poll of a progress bar; returns its progress.
    public static int progressTick(IFormView view, String key) {
        return ((ProgressBar) control(view, key)).tick();
    }

    public static DynamicObject packageData(IFormView view, DynamicObject row) {
        PackageDataEvent e = new PackageDataEvent(view, row);
        ((FormView) view).fire(AbstractFormPlugin.class, p -> p.packageData(e));
        return e.getRowData();
    }

    // The filter panel's search: the list takes the chosen filters and refreshes.
    public static List<QFilter> filterContainerSearchClick(IFormView view, QFilter... filters) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(view, new ArrayList<>(Arrays.asList(filters)));
        ((FormView) view).fire(AbstractListPlugin.class, p -> p.filterContainerSearchClick(args));
        ((ListView) view).getBillList().setSearchFilters(args.getFilters());
        return ((ListView) view).refreshList();
    }

    // Chat with the person of row pk; false when a plug-in cancels.
    public static boolean chat(IFormView view, Object pk) {
        ChatEvent e = new ChatEvent(((ListView) view).getBillList());
        ((FormView) view).fire(AbstractListPlugin.class, p -> p.chat(e));
        if (!e.isCancel()) {
            LOG.info("chat opened for row {}", pk);
        }
        return !e.isCancel();
    }

    // Hands one batch of imported rows to the form's import plug-ins, with the caller's import context (whose
    // options the plug-ins set); rows they drop leave the list.
    public static ImportLogger batchImport(ImportContext ctx, List<ImportBillData> rows) {
        String formId = ctx.getFormId();
        JSONObject meta = Metadata.form(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no form metadata forms/" + formId + ".json");
        }
        ImportLogger logger = new ImportLogger();
        for (Object name : meta.getJSONArray("plugins")) {
            Object plugin = newInstance(name.toString());
            if (plugin instanceof BatchImportPlugin) {
                ((BatchImportPlugin) plugin).setContext(ctx);
                ((BatchImportPlugin) plugin).importBatch(rows, logger);
            }
        }
        LOG.info("import into {}: {} rows kept, {} failed", formId, rows.size(), logger.getFailCount());
        return logger;
    }
}
