/*
 * Checks the personal-settings entry to the user information form and that form's operations.
 * Opening bos_personalsettings and clicking the user-info label writes a query log and shows the
 * current user's own record as a modal, editable form with rights. On the information form, a
 * plugin added to the view records each operation, so the ishasright option of viewpiuserecords
 * can be compared with that of save. The usage-records form the view shows is opened to see which
 * entities refer to the user.
 */
package kd.bos.sec.user.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class PersonInformationTest {
    private long me;

    @BeforeEach
    void reset() {
        Store.reset();
        LogServiceHelper.LOGS.clear();
        // The current user has no disabler, and at this point nothing in bos_user refers to it.
        me = user("U1", null);
        RequestContext.reset().setCurrUserId(me);
    }

    @Test
    void userInfoLabelLogsAndOpensOwnRecordEditable() {
        FormView view = (FormView) FormHost.open("bos_personalsettings", (Map<String, Object>) null);
        FormHost.click(view, "labeluserinfo");
        assertEquals("个人信息查询", LogServiceHelper.LOGS.get(0).getOpDescription());
        BaseShowParameter shown = (BaseShowParameter) view.getShownForms().get(0);
        assertEquals("bos_user_information", shown.getFormId());
        assertEquals(me, shown.getPkId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertTrue(shown.isHasRight());
    }

    @Test
    void informationFormSavesWithRightAndShowsUsageRecords() {
        // U2's disabler field points at the current user; together with the admin grant, this
        // yields the two usage rows bos_user and perm_admin.
        DynamicObject other = Store.get("bos_user", user("U2", me));
        PermissionServiceHelper.grantAdmin(me, true, null, false);
        BaseShowParameter param = new BaseShowParameter();
        param.setPkId(me);
        param.setStatus(OperationStatus.EDIT);
        FormView view = (FormView) FormHost.open("bos_user_information", param);
        List<FormOperate> operates = new ArrayList<>();
        // Anonymous plugin that collects, in order, the FormOperate behind each completed
        // operation: index 0 is viewpiuserecords and index 1 is save.
        view.addPlugin(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs e) {
                operates.add((FormOperate) e.getSource());
            }
        });
        // The name is blanked before the non-saving operation and then restored before save runs.
        view.getModel().setValue("name", "");
        assertTrue(FormHost.doOperation(view, "viewpiuserecords").isSuccess());
        // a donothing operation stores nothing
        assertEquals("U1", Store.get("bos_user", me).getString("name"));
        view.getModel().setValue("name", "U1");
        // viewpiuserecords carries no ishasright option, while save later gets "true".
        assertNull(operates.get(0).getOption().getVariableValue("ishasright"));
        FormShowParameter shown = view.getShownForms().get(0);
        // The usage records open read-only in a modal.
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        IFormView records = FormHost.open(view, shown);
        List<String> entities = new ArrayList<>();
        records.getModel().getEntryEntity("applicationservices").forEach(r -> entities.add(r.getString("entity")));
        assertEquals(List.of("bos_user", "perm_admin"), entities);

        assertTrue(FormHost.doOperation(view, "save").isSuccess());
        assertEquals("true", operates.get(1).getOption().getVariableValue("ishasright"));
        // Save shows no further form, so only the usage-records form is listed.
        assertEquals(1, view.getShownForms().size());

        // a user that nothing refers to gets no rows
        RequestContext.get().setCurrUserId((Long) other.getPkValue());
        assertTrue(FormHost.open("bos_personinforuserecords", (Map<String, Object>) null).getModel()
                .getEntryEntity("applicationservices").isEmpty());
    }

    /**
     * Saves a user whose name equals its number and whose disabler is the given id or null.
     */
    private static long user(String number, Long disabler) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("name", number);
        user.set("disabler", disabler);
        user.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", 1L);
        return (Long) Store.save(user).getPkValue();
    }
}
