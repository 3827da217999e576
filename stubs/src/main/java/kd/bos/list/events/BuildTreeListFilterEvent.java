// Stand-in for the platform's BuildTreeListFilterEvent: the list filters for the focused tree node.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CancelableEvent;
import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends CancelableEvent {
    private final Object nodeId;
    private final List<QFilter> qFilters = new ArrayList<>();

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void addQFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
