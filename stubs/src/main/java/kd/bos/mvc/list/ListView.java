// Stand-in for the platform's list view: a form view with a BillList and, when the form has a tree, a tree list view.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.host.Metadata;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Reads the entity's metadata for a controller class name, takes the first BillList and the first
 * TreeView among the form's controls, and adds a BillList keyed "billlistap" when there is none.
 * loadData loads the tree and then calls refreshList. refreshList merges, in order, the show
 * parameter's filters, the controller's filters, the plug-ins' setFilter changes and the tree
 * filter, then refreshes the list. runOperation refreshes the list after running the operation on
 * the selected rows.
 */
public class ListView extends FormView implements IListView {
    private final BillList billList;
    private final TreeListView treeListView;
    // the basedata controller that the entity's metadata names ("controller"), or null
    private final String controller;

    public ListView(String formId, JSONObject meta, ListShowParameter param, DynamicObject data) {
        super(formId, meta, param, data);
        JSONObject entityMeta = entity == null ? null : Metadata.read("metadata/" + entity + ".json");
        controller = entityMeta == null ? null : entityMeta.getString("controller");
        BillList list = null;
        TreeView tree = null;
        for (Control c : getControls().values()) {
            list = list == null && c instanceof BillList ? (BillList) c : list;
            tree = tree == null && c instanceof TreeView ? (TreeView) c : tree;
        }
        if (list == null) {
            list = new BillList("billlistap", entity);
            addControl(list);
        }
        billList = list;
        treeListView = tree == null ? null : new TreeListView(this, tree);
    }

    public BillList getBillList() {
        return billList;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    // Host side: after binding, the tree gets its root and the list its filters.
    public void loadData() {
        if (treeListView != null) {
            treeListView.load();
        }
        refreshList();
    }

    // Gathers the list's filters (shown parameter, the entity's controller, setFilter, focused tree node) and
    // refreshes it.
    public List<QFilter> refreshList() {
        ListShowParameter lsp = (ListShowParameter) getFormShowParameter();
        ListFilterParameter lfp = lsp.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(lfp.getQFilters());
        if (lfp.getFilter() != null) {
            filters.add(lfp.getFilter());
        }
        if (controller != null) {
            try {
                ((AbstractBasedataController) Class.forName(controller).getDeclaredConstructor().newInstance())
                        .buildBaseDataCoreFilter(new BaseDataCustomControllerEvent(this, lsp, filters,
                                lsp.isLookUp() ? BasedataControllerSourceEnum.F7 : BasedataControllerSourceEnum.LIST));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(controller, e);
            }
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fire(AbstractListPlugin.class, p -> p.setFilter(e));
        billList.setListFilters(e.getQFilters());
        if (treeListView != null) {
            treeListView.buildTreeFilter();
        }
        billList.refresh();
        return billList.getFilters();
    }

    // A list runs the operation on its selected rows, then shows them afresh.
    @Override
    protected OperationResult runOperation(String key, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, getSelectedRows().getPrimaryKeyValues(), option);
        billList.refresh();
        return result;
    }
}
