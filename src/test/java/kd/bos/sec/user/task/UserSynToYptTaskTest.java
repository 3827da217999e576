/*
 * Tests syncing users to cloud accounts with UserSynToYptTask against a local CloudUserApiServer
 * and the in-memory Store. Before each test the Store, the request context (current user 99) and
 * the server are reset. After each test the server is stopped and the url, clientId and
 * clientSecret properties that licensedServer sets are cleared, so a later test sees no server
 * unless it calls licensedServer itself. The tests check which users end up registered with a fuid
 * and which get failure logs with a reason. They also check the result text counting successes and
 * failures, and the members the server received under the product instance code.
 */
package kd.bos.sec.user.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.CloudUserApiServer;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UserSynToYptTaskTest {

    @BeforeEach
    void reset() {
        Store.reset();
        RequestContext.reset().setCurrUserId(99L);
        CloudUserApiServer.reset();
    }

    @AfterEach
    void stopServer() {
        CloudUserApiServer.stop();
        System.clearProperty("url");
        System.clearProperty("clientId");
        System.clearProperty("clientSecret");
    }

    /** Stores the licence record (product instance PI-1) and points the task at the local server. */
    private static void licensedServer() {
        // The instance code PI-1 is also the key the server's members are read back under.
        DynamicObject licence = BusinessDataServiceHelper.newDynamicObject("lic_license");
        licence.set("prodinstcode", "PI-1");
        Store.save(licence);
        System.setProperty("url", CloudUserApiServer.start());
        System.setProperty("clientId", "cid");
        System.setProperty("clientSecret", "secret");
    }

    @Test
    void withoutLicenceEveryUserFails() {
        // No licence and no server properties here; u1 has only a phone and u2 only an email, and
        // both must fail with the same missing-instance-code reason.
        Object u1 = user(null, "N1", "138", null), u2 = user(null, "N2", null, "b@x.com");
        String text = new UserSynToYptTask().executeSynUser(RequestContext.get(), activeUsers(), SynTypeEnum.AUTO);
        assertEquals("同步成功0条，失败2条，详情请查看日志。", text);
        assertEquals("无产品实例码。", reason(u1));
        assertEquals("无产品实例码。", reason(u2));
        assertFalse(Store.get("bos_user", u1).getBoolean("isregisted"));
    }

    @Test
    void syncStoresUidsAndLogsTheRest() {
        licensedServer();
        // Each user aims at one case: admin has the preset id 1, noName an empty name, noContact
        // neither phone nor email, byPhone and byEmail are valid, and samePhone shares phone 138
        // with byPhone.
        Object admin = user(1L, "Admin", "137", null), noName = user(null, "", "136", null);
        Object noContact = user(null, "N0", null, null), byPhone = user(null, "N1", "138", null);
        Object byEmail = user(null, "N2", null, "b@x.com"), samePhone = user(null, "N3", "138", null);
        // samePhone also gets the username n3; the test expects it to stay unregistered.
        DynamicObject clash = Store.get("bos_user", samePhone);
        clash.set("username", "n3");
        Store.save(clash);
        // An earlier failure log for byEmail; after a successful sync its reasons must read "", so
        // the old log is expected to be gone.
        DynamicObject oldLog = BusinessDataServiceHelper.newDynamicObject("bos_user_syntoyptfaillog");
        oldLog.set("user", byEmail);
        oldLog.set("reason", "old");
        Store.save(oldLog);

        new UserSynToYptTask().execute(RequestContext.get(), new HashMap<>());
        for (Object id : new Object[]{byPhone, byEmail}) {
            DynamicObject user = Store.get("bos_user", id);
            assertTrue(user.getBoolean("isregisted"));
            assertTrue(user.getLong("fuid") > 0);
            assertEquals("", reason(id));
        }
        assertEquals("预置管理员数据不用同步。", reason(admin));
        assertTrue(reason(noName).startsWith("用户在当前语言"));
        assertEquals("手机邮箱不能都为空。", reason(noContact));
        assertFalse(Store.get("bos_user", samePhone).getBoolean("isregisted"));
        // Exactly two members reach the server: byPhone and byEmail.
        assertEquals(2, CloudUserApiServer.members("PI-1").size());

        // The users still unregistered are sent again; only the two synced ones count as done.
        String text = new UserSynToYptTask().executeSynUser(RequestContext.get(),
                new ArrayList<>(Arrays.asList(Store.get("bos_user", byPhone), Store.get("bos_user", noContact))),
                SynTypeEnum.AUTO);
        assertEquals("同步成功1条，失败1条，详情请查看日志。", text);
    }

    @Test
    void usersFailingTheChecksDoNotShiftLaterPages() {
        licensedServer();
        // Users 0 to 4 have neither phone nor email and fail the contact check; the other 100 get
        // the distinct phones "135" through "13104".
        for (int i = 0; i < 105; i++) {
            user(null, "N" + i, i < 5 ? null : "13" + i, null);
        }
        String text = new UserSynToYptTask().executeSynUser(RequestContext.get(), activeUsers(), SynTypeEnum.AUTO);
        assertEquals("同步成功100条，失败5条，详情请查看日志。", text);
        // All 100 valid users must reach the server even though five users in the same list
        // failed.
        assertEquals(100, CloudUserApiServer.members("PI-1").size());
    }

    private static List<DynamicObject> activeUsers() {
        // Arrays.asList alone is fixed-size; the ArrayList copy can grow or shrink if the callee
        // changes it.
        return new ArrayList<>(Arrays.asList(Store.find("bos_user", new QFilter("isactived", "=", true))));
    }

    /** The reasons of the user's failure logs, joined. */
    private static String reason(Object userId) {
        // With no logs for the user this stays empty, which is what the success assertions compare
        // against.
        StringBuilder reasons = new StringBuilder();
        for (DynamicObject log : Store.find("bos_user_syntoyptfaillog", new QFilter("user", "=", userId))) {
            reasons.append(log.getString("reason"));
        }
        return reasons.toString();
    }

    private static Object user(Long id, String name, String phone, String email) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // Only the admin case passes an id; other users leave it to the store.
        if (id != null) {
            user.set("id", id);
        }
        user.set("number", "U" + name);
        user.set("name", name);
        user.set("phone", phone);
        user.set("email", email);
        // usertype "1" and isactived true are set on every user, and activeUsers relies on the
        // isactived flag to find them.
        user.set("usertype", "1");
        user.set("isactived", true);
        return Store.save(user).getPkValue();
    }
}
