// Stand-in for the platform's base-data message helpers.
package kd.bos.base.utils.msg;

import kd.bos.form.IFormView;
import kd.bos.logging.LogFactory;

public final class BaseMessageUtils {
    private BaseMessageUtils() {
    }

    // The platform shows a loading mask while the action runs; here the action just runs.
    public static void showLoading(IFormView view, Runnable action) {
        LogFactory.getLog(BaseMessageUtils.class).info("loading...");
        action.run();
    }
}
