/*
 * Limits the IP management list to admin users: opening the form is cancelled with a message for
 * anyone else, and the chat action on rows is always cancelled.
 */
package kd.bos.sec.user.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * IP管理列表插件
 *
 */
public class IpManagementListPlugin extends AbstractListPlugin {
    /**
     * 取消点击用聊天
     *
     */
    @Override
    public void chat(ChatEvent e) {
        e.setCancel(true);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The current user id comes from the context as a string and is parsed to long for the
        // admin check.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
        if (!isAdmin) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。",
                "IpManagementListPlugin_0", "bos-sec-user"));
        }
    }



}
