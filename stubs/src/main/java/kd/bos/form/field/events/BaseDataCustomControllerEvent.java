// Stand-in for the platform's BaseDataCustomControllerEvent: the source is the asking form view (or the list parameter).
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {
    private final ListShowParameter listShowParameter;
    private final List<QFilter> qfilters;
    private final BasedataControllerSourceEnum sourceEnum;

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter, List<QFilter> qfilters,
            BasedataControllerSourceEnum sourceEnum) {
        super(source);
        this.listShowParameter = listShowParameter;
        this.qfilters = qfilters;
        this.sourceEnum = sourceEnum;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public BasedataControllerSourceEnum getSourceEnum() {
        return sourceEnum;
    }
}
