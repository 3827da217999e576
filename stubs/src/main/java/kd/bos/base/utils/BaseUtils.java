// Stand-in for the platform's base-data helpers.
package kd.bos.base.utils;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public final class BaseUtils {
    private BaseUtils() {
    }

    // The form view that asked for the base-data filter: the event's source view, else null.
    public static IFormView getFormViewByControllerEvent(BaseDataCustomControllerEvent event) {
        return event.getSource() instanceof IFormView view ? view : null;
    }
}
