// Stand-in for the platform's BillList: the rows of a list control, its selection and the filters it was given.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.Store;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final String entity;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private List<QFilter> listFilters = new ArrayList<>();
    private List<QFilter> treeFilters = new ArrayList<>();
    private List<QFilter> searchFilters = new ArrayList<>();

    public BillList(String key, String entity) {
        super(key);
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    // Host side: the rows a person ticked; the last one has the focus.
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        focusRowPkId = pks.length == 0 ? null : pks[pks.length - 1];
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public void setListFilters(List<QFilter> filters) {
        listFilters = new ArrayList<>(filters);
    }

    public void setTreeFilters(List<QFilter> filters) {
        treeFilters = new ArrayList<>(filters);
    }

    public void setSearchFilters(List<QFilter> filters) {
        searchFilters = new ArrayList<>(filters);
    }

    // Every filter the list query uses: list (setFilter), tree node and filter panel.
    public List<QFilter> getFilters() {
        List<QFilter> all = new ArrayList<>(listFilters);
        all.addAll(treeFilters);
        all.addAll(searchFilters);
        return all;
    }

    public int queryBillDataCount() {
        return entity == null ? 0 : Store.find(entity, getFilters().toArray(new QFilter[0])).length;
    }

    public void refresh() {
        LogFactory.getLog(BillList.class).info("list {} of {} refreshed with filters {}", key, entity, getFilters());
    }
}
