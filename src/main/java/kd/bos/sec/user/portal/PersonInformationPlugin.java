/*
 * A click on the "labeluserinfo" control first writes an operation log entry and then opens the
 * current user's "bos_user_information" record in a modal edit view. A click only counts when its
 * source is a Button whose key matches. The log entry is written before the form opens.
 */
package kd.bos.sec.user.portal;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * @description: 个人信息处理类
 */
public class PersonInformationPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String LABEL_USERINFO = "labeluserinfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the click listener is what routes clicks on this control to click below;
        // without it the handler never runs.
        this.addClickListeners(LABEL_USERINFO);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Object source = evt.getSource();
        // Any source that is not a Button, or has another key, is ignored.
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if (LABEL_USERINFO.equals(key)) {
                addLog();
                showForm();
            }
        }
    }

    private void showForm() {
        BaseShowParameter fsp = new BaseShowParameter();
        fsp.setFormId("bos_user_information");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The record shown is always the logged-in user's own, taken from the request context, not
        // from the clicked control.
        long currUserId = RequestContext.get().getCurrUserId();
        fsp.setPkId(currUserId);
        fsp.setStatus(OperationStatus.EDIT);
        // setHasRight(true) is passed along with the edit status when the form opens.
        fsp.setHasRight(true);
        getView().showForm(fsp);
    }

    private void addLog() {
        // Records a query of personal information against the "bos_personalsettings" object, under
        // a fixed application id, with localized operation name and description.
        AppLogInfo log = new AppLogInfo();
        log.setBizObjID("bos_personalsettings");
        log.setOpName(ResManager.loadKDString("个人信息", "PersonInformationPlugin_0", "bos-sec-user"));
        log.setOpDescription(ResManager.loadKDString("个人信息查询", "PersonInformationPlugin_1", "bos-sec-user"));
        log.setBizAppID("2deb950100005dac");
        LogServiceHelper.addLog(log);
    }
}
