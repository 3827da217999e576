// Stand-in for the platform's base-data helpers.
package kd.bos.base.utils;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class BaseUtils {
    private BaseUtils() {
    }

    // The form view that asked for the base-data filter: the event's source view (or its plug-in's view), else null.
    public static IFormView getFormViewByControllerEvent(BaseDataCustomControllerEvent event) {
        Object source = event.getSource();
        if (source instanceof IFormView view) {
            return view;
        }
        return source instanceof AbstractFormPlugin plugin ? plugin.getView() : null;
    }
}
