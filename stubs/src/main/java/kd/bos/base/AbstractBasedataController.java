// Stand-in for the platform's AbstractBasedataController: adds the filters of a basedata list or F7.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController {
    // The base adds no filter of its own; subclasses add to event.getQfilters().
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
