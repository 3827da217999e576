// Stand-in for the platform's StandardF7FormPlugin: a plug-in of an F7 list picker.
package kd.bos.form.plugin.list;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;

public class StandardF7FormPlugin extends AbstractListPlugin {
    // OK (btnok) returns the selected rows to the parent and closes the picker.
    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            getView().returnDataToParent(getSelectedRows());
            getView().close();
        }
    }
}
