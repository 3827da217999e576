/*
 * Runs the user operations through OperationServiceHelper against Store and checks which users the
 * validators let through and what the after steps record in the static recorders of licences, user
 * history, entity cache, main orgs and Yzj. Two tests call UserOperPlugin directly: one for the
 * partner user hand-off and one for gathering the Yzj users of a disable or enable change. Every
 * recorder is cleared before each test, so list indexes in the assertions count only that test's
 * entries.
 */
package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.user.cache.UserCache;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/** UserOperPlugin and its save subclass UserSaveServicePlugin. */
class UserOperPluginTest {

    /**
     * Current user 9 is the changer and disabler that the assertions expect.
     */
    @BeforeEach
    void reset() {
        Store.reset();
        RequestContext.reset().setCurrUserId(9L);
        YzjServiceFactory.reset();
        LicenseServiceHelper.REQUESTS.clear();
        UserHistoryUtils.HISTORY.clear();
        DataEntityCacheManager.REMOVED.clear();
        UserCache.MAIN_ORG.clear();
    }

    /**
     * A type of 0 adds no usertypes row and leaves usertype unset, giving a user that
     * UserOperationValidator rejects.
     */
    static DynamicObject user(String number, String name, long type, String phone) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("name", name);
        user.set("phone", phone);
        if (type > 0) {
            user.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", type);
        }
        return user;
    }

    static DynamicObject stored(String number, long type, String phone, String openId) {
        // The name is "N" plus the number, so U01 is named NU01, as the Yzj model assertion
        // expects.
        DynamicObject user = user(number, "N" + number, type, phone);
        user.set("useropenid", openId);
        return Store.save(user);
    }

    static OperationResult save(OperateOption option, DynamicObject... users) {
        return OperationServiceHelper.executeOperate("save", "bos_user", users, option);
    }

    static String error(OperationResult result) {
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    /**
     * Sync mode 3 turns on UserSyncYzjValidator's phone rule.
     */
    static void syncToYzj() {
        YzjConfig config = new YzjConfig();
        config.setSyncMode(3);
        YzjServiceFactory.setConfig(config);
    }

    @Test
    void saveStoresNewUsersAndRunsTheAfterSteps() {
        DynamicObject dpt = Store.save(BusinessDataServiceHelper.newDynamicObject("bos_org"));
        DynamicObject staff = user("U01", "张三", 1, "138");
        staff.getDynamicObjectCollection("entryentity").addNew().set("dpt", dpt);
        DynamicObject robot = user("U02", "机器人", 6, null);
        OperateOption option = OperateOption.create();
        // U03 has a blank name and fails UserSaveValidator; U02 has no phone but passes because
        // sync mode is not 3, so two of the three are saved, in input order.
        OperationResult result = save(option, staff, robot, user("U03", "", 1, "139"));

        Object id = staff.getPkValue();
        assertEquals(List.of(id, robot.getPkValue()), result.getSuccessPkIds());
        assertEquals("请填写用户的工号和姓名。", error(result));
        String params = option.getVariableValue("userSaveEventOperationParams", "");
        assertTrue(params.contains(id + "") && params.contains(robot.getPkValue() + ""), params);
        assertTrue(LicenseServiceHelper.REQUESTS.contains("addUserAllUserLicGroup [" + id + "]"));
        assertEquals(List.of("bos_userposition"), DataEntityCacheManager.REMOVED);
        assertEquals(dpt.getPkValue(), UserCache.MAIN_ORG.get(id + ""));
        DynamicObject change = Store.find("bos_user_change", new QFilter("user", "=", id))[0];
        // Change type "1" is an add, and 9 is the current user set in reset.
        assertEquals("1 9", change.get("changetype") + " " + change.get("changer.id"));
        assertEquals("add", UserHistoryUtils.HISTORY.get(0).kind());
    }

    @Test
    void updateRecordsAChangeAndAVanishedUserCancelsTheSave() {
        DynamicObject first = user("U01", "张三", 1, "138"), second = user("U02", "李四", 1, "139");
        save(OperateOption.create(), first, second);
        DynamicObject stored = Store.get("bos_user", first.getPkValue());
        stored.set("name", "张三丰");
        Store.delete("bos_user", second.getPkValue());

        // One vanished user cancels the whole save, so U01's new name is not stored either.
        assertEquals("用户“U02”已被删除，不能保存。", save(OperateOption.create(), stored, second).getMessage());
        assertEquals("张三", Store.get("bos_user", first.getPkValue()).getString("name"));
        assertTrue(save(OperateOption.create(), stored).isSuccess());
        // Only the later successful save writes a change record of type "2".
        assertEquals(1, Store.find("bos_user_change", new QFilter("changetype", "=", "2")).length);
        // Entries 0 and 1 are the two adds of the first save; the cancelled save added none, so
        // the update is entry 2.
        assertEquals("update", UserHistoryUtils.HISTORY.get(2).kind());
    }

    @Test
    void usersWithoutTypeOrWithoutPhoneForYzjAreKeptOut() {
        // Without Yzj sync, U02 is saved with no phone; only U01, lacking a type, is rejected.
        OperationResult result = save(OperateOption.create(), user("U01", "无类型", 0, null), user("U02", "张三", 1, null));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("用户“U01”没有用户类型。", error(result));

        syncToYzj();
        DynamicObject bound = user("U04", "王五", 1, null);
        bound.set("useropenid", "open-4");
        // Both lack a phone, but U04 has an openid, so only U03 is rejected.
        result = save(OperateOption.create(), user("U03", "李四", 1, null), bound);
        assertEquals(List.of(bound.getPkValue()), result.getSuccessPkIds());
        assertEquals("用户“U03”同步到云之家需要手机号码。", error(result));
    }

    @Test
    void deleteSavesHistoryAndDropsTheUsersSyncFailLogs() {
        List<Object> logs = new ArrayList<>();
        // Each stored user gets a sync failure log; logs keeps the user ids read back from the
        // logs.
        for (DynamicObject user : new DynamicObject[]{stored("U01", 1, null, null), stored("U02", 1, null, null),
                stored("U03", 1, null, null)}) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_user_syntoyptfaillog");
            log.set("user", user);
            logs.add(Store.save(log).get("user.id"));
        }
        // Deleting the first two users leaves only the third user and its failure log.
        assertTrue(OperationServiceHelper.executeOperate("delete", "bos_user", logs.subList(0, 2).toArray(),
                OperateOption.create()).isSuccess());
        assertEquals(logs.get(2), Store.find("bos_user")[0].getPkValue());
        assertEquals(List.of(logs.get(2)), List.of(Store.find("bos_user_syntoyptfaillog")[0].get("user.id")));
        assertEquals("delete", UserHistoryUtils.HISTORY.get(1).kind());
    }

    @Test
    void disableSetsEnableAndSavesHistoryButNoLicence() {
        // U03 has no type and is rejected, so it keeps enable "1" while U01 and U02 get "0".
        Object[] ids = {stored("U01", 1, null, null).getPkValue(), stored("U02", 6, null, null).getPkValue(),
                stored("U03", 0, null, null).getPkValue()};
        OperationResult result = OperationServiceHelper.executeOperate("disable", "bos_user", ids, OperateOption.create());
        assertEquals(List.of(ids[0], ids[1]), result.getSuccessPkIds());
        assertEquals("用户“U03”没有用户类型。", error(result));
        for (Object id : ids) {
            assertEquals(id == ids[2] ? "1" : "0", Store.get("bos_user", id).getString("enable"));
        }
        assertEquals("update update", UserHistoryUtils.HISTORY.get(0).kind() + " " + UserHistoryUtils.HISTORY.get(1).kind());
        assertTrue(LicenseServiceHelper.REQUESTS.isEmpty());
    }

    @Test
    void partnerUsersAreHandedOnOnlyFromTheUserPage() {
        DynamicObject partnerType = BusinessDataServiceHelper.newDynamicObject("bos_usertype");
        // The type has category "2", which makes U01 the partner user the assertion expects to be
        // handed on; U02 is staff.
        partnerType.set("category", "2");
        DynamicObject partner = stored("U01", (Long) Store.save(partnerType).getPkValue(), null, null);
        UserOperPlugin plugin = new UserOperPlugin() {
            @Override
            protected void operateBizPartnerUser(List<Long> userIds) {
                throw new IllegalStateException("绑定失败" + userIds);
            }
        };
        OperateOption option = OperateOption.create();
        // The option given here is the one getOption returns, so setting the page flag on it later
        // takes effect.
        plugin.setContext(option, new OperationResult());
        EndOperationTransactionArgs args = new EndOperationTransactionArgs("delete",
                new DynamicObject[]{partner, stored("U02", 1, null, null)});
        // Without the page flag the hand-off does not run, so this call does not throw.
        plugin.endOperationTransaction(args);
        option.setVariableValue("isFrom_bos_user_Page", "1");
        KDBizException e = assertThrows(KDBizException.class, () -> plugin.endOperationTransaction(args));
        // Only the partner's id is handed on, and the failure's message ends the KDBizException
        // text.
        assertTrue(e.getMessage().endsWith("处理：绑定失败[" + partner.getPkValue() + "]"), e.getMessage());
    }

    @Test
    void selectedUserChangeInfoGathersTheYzjUsersThatDelYzjUserDeletes() {
        syncToYzj();
        // Yzj gets two users: one found only by phone 139, whose returned openid is kept in found,
        // and one with openid open-1 and phone 138.
        YzjUserModel byPhone = new YzjUserModel();
        byPhone.setPhone("139");
        byPhone.setStatus("1");
        String found = YzjServiceFactory.addUser(byPhone);
        byPhone.setOpenId("open-1");
        byPhone.setPhone("138");
        YzjServiceFactory.addUser(byPhone);
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (DynamicObject user : new DynamicObject[]{stored("U01", 1, "138", "open-1"), stored("U02", 1, "139", ""),
                stored("U03", 6, null, "open-3")}) {
            rows.add(new ExtendedDataEntity(user));
        }
        List<String> openIds = new ArrayList<>();
        List<YzjUserModel> addUsers = new ArrayList<>();
        UserOperPlugin plugin = new UserOperPlugin();
        BeforeOperationArgs args = new BeforeOperationArgs(rows);
        DynamicObject[] users = plugin.genSelectedUserChangeInfo(args, "13", true, openIds, addUsers);
        // Openids taken from the users come first, in order; U02's, looked up by its phone, is
        // added after them.
        assertEquals(List.of("open-1", "open-3", found), openIds);
        // Change type "13" marks U03 forbidden with the current user 9 as disabler.
        assertEquals("true 9", users[2].getBoolean("isforbidden") + " " + users[2].getLong("userdisablerid"));
        assertEquals(2, addUsers.size());
        assertEquals("NU01 138 0", addUsers.get(0).getName() + " " + addUsers.get(0).getPhone() + " " + addUsers.get(0).getStatus());

        // open-3 is not in Yzj, so delYzjUser returns false and cancels naming that id, yet the
        // two known users are still removed.
        assertFalse(plugin.delYzjUser(args, openIds));
        assertEquals("删除云之家人员失败：云之家中不存在人员：open-3", args.getCancelMessage());
        assertTrue(YzjServiceFactory.users().isEmpty());
        addUsers.clear();
        plugin.genSelectedUserChangeInfo(args, "12", false, openIds, addUsers);
        // Change type "12" with false builds models with status "1".
        assertEquals("1", addUsers.get(0).getStatus());
    }
}
