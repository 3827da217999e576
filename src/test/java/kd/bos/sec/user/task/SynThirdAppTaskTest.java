/*
 * Runs SynThirdAppTask on a fresh progress form for each third-party type and checks both what
 * ThirdPartyDirectory received and what the form shows. Only enabled users of type 1 with a phone
 * are pushed. At the end the bar stands stopped at 100 and a per-type finish label is set. On
 * failure the bar is stopped and hidden, and the message goes to the error label and to the view's
 * errors.
 */
package kd.bos.sec.user.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.host.ThirdPartyDirectory;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SynThirdAppTaskTest {
    /**
     * Key of the progress bar control on bos_user_synprogress.
     */
    private static final String BAR = "progressbarap";

    @BeforeEach
    void reset() {
        Store.reset();
        RequestContext.reset();
        CacheFactory.reset();
        ThirdPartyDirectory.reset();
    }

    @Test
    void enabledStaffArePushedAndTheFormShowsTheEnd() {
        user("U1", "1", 1L, "138");
        user("U2", "1", 1L, "139");
        // U3 is disabled ("0") and R1 has user type 6, so only U1 and U2 are pushed.
        user("U3", "0", 1L, "137");
        user("R1", "1", 6L, "136");
        Map<SynUserTypeEnum, String> finished = Map.of(SynUserTypeEnum.DINGDING, "同步钉钉人员信息完成。",
                SynUserTypeEnum.WXQYH, "同步“企业微信”人员信息完成。", SynUserTypeEnum.WELINK, "同步“华为WeLink”人员信息完成。");
        for (SynUserTypeEnum type : SynUserTypeEnum.values()) {
            // Each type gets its own form, so the labels and bar state of one run do not carry
            // into the next.
            IFormView view = FormHost.open("bos_user_synprogress", Map.of());
            new SynThirdAppTask(view, type).run();
            List<Map<String, Object>> pushed = ThirdPartyDirectory.users(type.getValue());
            assertEquals(List.of("U1", "U2"), pushed.stream().map(u -> u.get("number")).toList());
            assertEquals(100, FormHost.progressTick(view, BAR));
            assertFalse(((ProgressBar) view.getControl(BAR)).isRunning());
            assertEquals(finished.get(type), ((Label) view.getControl("syn_dingtalk_labelap")).getText());
        }
    }

    @Test
    void failuresShowTheErrorInsteadOfTheBar() {
        IFormView view = FormHost.open("bos_user_synprogress", Map.of());
        new SynThirdAppTask(view, SynUserTypeEnum.WELINK).run();
        // With no users at all, the task reports that there is no enabled staff to sync.
        assertError(view, "没有可同步的启用职员。");

        user("U1", "1", 1L, "138");
        user("U2", "1", 1L, null);
        view = FormHost.open("bos_user_synprogress", Map.of());
        new SynThirdAppTask(view, SynUserTypeEnum.WXQYH).run();
        // U2 has no phone, so it is named in the error, while U1 is still pushed, giving one wxqyh
        // user.
        assertError(view, "以下用户没有手机号码，未同步：U2");
        assertEquals(1, ThirdPartyDirectory.users("wxqyh").size());
    }

    private static void assertError(IFormView view, String message) {
        // Ticks the bar once and then expects it stopped and hidden, with the message in the error
        // label and among the view's errors.
        FormHost.progressTick(view, BAR);
        assertFalse(((ProgressBar) view.getControl(BAR)).isRunning());
        assertEquals(message, ((Label) view.getControl("syn_dingtalk_err_msg")).getText());
        assertEquals(Boolean.FALSE, ((FormView) view).isVisible(BAR));
        assertTrue(((FormView) view).getErrors().contains(message));
    }

    /**
     * enable is the string flag "1" or "0", and phone may be null.
     */
    private static void user(String number, String enable, long userType, String phone) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("enable", enable);
        user.set("phone", phone);
        user.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", userType);
        Store.save(user);
    }
}
