// Stand-in for the platform's FilterContainerSearchClickArgs: the filters chosen in a list's filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final List<QFilter> filters;

    public FilterContainerSearchClickArgs(Object source, List<QFilter> filters) {
        super(source);
        this.filters = filters;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
