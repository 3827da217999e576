// Stand-in for the platform's permission helpers used by forms.
package kd.bos.permission.cache.util;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class PermCommonUtil {
    private PermCommonUtil() {
    }

    // Stops the form from opening, with the reason, when the current user is not an admin.
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            e.setCancel(true);
            e.setCancelMessage("当前用户不是管理员，不能使用管理员功能。");
        }
    }
}
