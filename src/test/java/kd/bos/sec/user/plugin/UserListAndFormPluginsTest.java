/*
 * Drives user-related list and form plugins through FormHost against the in-memory Store and
 * checks what they show, refuse or save. Each test starts from a cleared Store and log list with
 * two users, U1 (the current user) and U2, and grants admin rights through PermissionServiceHelper
 * where it needs them. The info-clean test opens forms from a list view and then opens each shown
 * parameter again to read its filters, so the order of getShownForms matters. The sort, period and
 * import tests check validation tips, stored values, operation logs and per-row import failures.
 */
package kd.bos.sec.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.org.utils.Utils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class UserListAndFormPluginsTest {
    /**
     * Error text expected when a non-admin opens an admin-only list.
     */
    private static final String NOT_ADMIN = "当前用户不是管理员，不能使用管理员功能。";
    private long u1;
    private long u2;

    @BeforeEach
    void reset() {
        // The Store is cleared before the two users are saved, so each test sees only U1 and U2
        // until it adds more.
        Store.reset();
        LogServiceHelper.LOGS.clear();
        u1 = user("U1", "张三");
        u2 = user("U2", "李四");
        RequestContext.reset().setCurrUserId(u1);
    }

    @Test
    void ipManagementListOpensForAdminsOnlyAndCancelsChat() {
        // The null is cast so that the Map overload of open is chosen; without admin rights the
        // list closes itself, and NOT_ADMIN is its only error.
        FormView refused = (FormView) FormHost.open("bos_ipmanagement_list", (Map<String, Object>) null);
        assertTrue(refused.isClosed());
        assertEquals(List.of(NOT_ADMIN), refused.getErrors());

        PermissionServiceHelper.grantAdmin(u1, true, null, false);
        FormView list = (FormView) FormHost.open("bos_ipmanagement_list", (Map<String, Object>) null);
        assertFalse(list.isClosed());
        // Once the list is open for an admin, chat with U2 returns false for it.
        assertFalse(FormHost.chat(list, u2));
    }

    @Test
    void infoCleanSchemeListRefusesNonAdminsUnlessSpecial() {
        assertTrue(((FormView) FormHost.open("bos_user_infocleanscheme_list", (Map<String, Object>) null)).isClosed());
        // A non-admin is still let in when the show parameter FormShowParameter_ShowForSpecialUser
        // is "true".
        assertFalse(((FormView) FormHost.open("bos_user_infocleanscheme_list",
                Map.of("FormShowParam_ShowForSpecialUser", "true"))).isClosed());
    }

    @Test
    void infoCleanSchemeListShowsCleanedAndToCleanUsers() {
        PermissionServiceHelper.grantAdmin(u1, true, null, false);
        user("U3", "王五");
        long u4 = user("U4", "李七");
        // s1 matches names starting with 李 (李四 and 李七), s2 matches 王五 only, and s3 has an empty
        // rule.
        long s1 = scheme("[{\"field\":\"name\",\"cp\":\"like\",\"value\":\"李%\"}]");
        long s2 = scheme("[{\"field\":\"name\",\"cp\":\"=\",\"value\":\"王五\"}]");
        long s3 = scheme("");
        // U4 is already cleaned under s1, and U2 is cleaned under s3, which is not selected
        // together with s1 and s2.
        long mine = cleaned(u4, s1);
        cleaned(u2, s3);
        FormView view = (FormView) FormHost.open("bos_user_infocleanscheme_list", (Map<String, Object>) null);
        // Three forms are shown in this order: the cleaned list for s1 and s2 at index 0, the
        // to-clean list for s1 and s2 at index 1, and the to-clean list for s3 at index 2.
        FormHost.selectRows(view, s1, s2);
        FormHost.doOperation(view, "cleaneduser");
        FormHost.doOperation(view, "tocleanuser");
        FormHost.selectRows(view, s3);
        FormHost.doOperation(view, "tocleanuser");
        ListShowParameter cleanedList = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("bos_user_clean", cleanedList.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, cleanedList.getOpenStyle().getShowType());
        List<QFilter> filters = ((ListView) FormHost.open(view, cleanedList)).getBillList().getFilters();
        // The cleaned list's filters find only U4's record, because U2's record belongs to the
        // unselected s3.
        assertEquals(List.of(mine), List.of(Store.find("bos_user_clean", filters.toArray(new QFilter[0])))
                .stream().map(DynamicObject::getPkValue).toList());
        // U2 comes from s1 and U3 from s2; U4 drops out because it is already cleaned, and U1 (张三)
        // matches neither rule.
        assertEquals("[U2, U3]", numbers(view, 1));
        // a scheme whose rule gives no filter lists nobody, not everybody
        assertEquals("[]", numbers(view, 2));
    }

    /** The user numbers that the to-clean list the view showed in place i lists. */
    private static String numbers(FormView view, int i) {
        // Opens the shown parameter as a list, runs its entity and filters against Store, and
        // joins the numbers in the order Store returns them, for example "[U2, U3]".
        BillList list = ((ListView) FormHost.open(view, view.getShownForms().get(i))).getBillList();
        return List.of(Store.find(list.getEntity(), list.getFilters().toArray(new QFilter[0])))
                .stream().map(u -> u.getString("number")).toList().toString();
    }

    /**
     * Saves a clean scheme with the given rule JSON and returns its generated id.
     */
    private static long scheme(String rule) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bos_user_infocleanscheme");
        scheme.set("rule", rule);
        return (Long) Store.save(scheme).getPkValue();
    }

    /**
     * Records that a user was cleaned under a scheme and returns the record id.
     */
    private static long cleaned(long user, long scheme) {
        DynamicObject cleaned = BusinessDataServiceHelper.newDynamicObject("bos_user_clean");
        cleaned.set("user", user);
        cleaned.set("userinfocleanschemeid", scheme);
        return (Long) Store.save(cleaned).getPkValue();
    }

    @Test
    void sortListsUsersAndSavesNumbersInRange() {
        // U2 gets sortnumber 5 while U1 keeps the default 1000000, so U2's row comes first
        // although the ids are passed as u1, u2.
        DynamicObject second = Store.get("bos_user", u2);
        second.set("sortnumber", 5);
        Store.save(second);
        IFormView view = FormHost.open("bos_user_sort", Map.of("userIds", List.of(u1, u2)));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(List.of(u2, u1), List.of(rows.get(0).getLong("user"), rows.get(1).getLong("user")));
        assertEquals("李四", rows.get(0).getString("name"));
        assertEquals(5, rows.get(0).getInt("sortnumber"));

        rows.get(0).set("sortnumber", 10000000);
        // 10000000 is one past the allowed 9999999, so OK is refused with a tip and the stored 5
        // stays.
        assertFalse(FormHost.click(view, "btnok"));
        assertEquals(List.of("排序码只能是0到9999999的整数。"), ((FormView) view).getTips());
        assertEquals(5, Store.get("bos_user", u2).getInt("sortnumber"));

        // the untouched default row keeps its 1000000
        rows.get(0).set("sortnumber", 3);
        assertTrue(FormHost.click(view, "btnok"));
        assertEquals("save", ((FormView) view).getReturnData());
        assertEquals(3, Store.get("bos_user", u2).getInt("sortnumber"));
        assertEquals(1000000, Store.get("bos_user", u1).getInt("sortnumber"));
    }

    @Test
    void periodSavesTheStartOfTheDayThroughUserSave() {
        // This user has a null name and is opened together with U1 through the comma-separated
        // userids parameter.
        long nameless = user("U3", null);
        FormView view = (FormView) FormHost.open("bos_usergroup_userperiod", Map.of("userids", u1 + "," + nameless));
        // With two users selected the end date starts empty, and pressing OK without one only adds
        // the tip.
        assertNull(view.getModel().getValue("useenddate"));
        assertFalse(FormHost.click(view, "btnok"));
        assertEquals(List.of("请填写“有效期至”。"), view.getTips());

        Calendar day = Calendar.getInstance();
        // 15:30 on 4 March 2030 should be stored as 00:00:00.000 of that day.
        day.set(2030, Calendar.MARCH, 4, 15, 30, 0);
        view.getModel().setValue("useenddate", day.getTime());
        assertTrue(FormHost.click(view, "btnok"));
        assertTrue(view.isClosed());
        OperationResult result = (OperationResult) view.getReturnData();
        // Only U1 is reported as saved; the nameless user keeps a null end date and writes no log,
        // so there is exactly one log line.
        assertEquals(List.of(u1), result.getSuccessPkIds());
        day.set(2030, Calendar.MARCH, 4, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(day.getTime(), Store.get("bos_user", u1).getDate("useenddate"));
        assertNull(Store.get("bos_user", nameless).getDate("useenddate"));
        assertEquals(1, LogServiceHelper.LOGS.size());
        assertEquals("编号U1，用户时效设置成功。", LogServiceHelper.LOGS.get(0).getOpDescription());

        // one user shows its own end date, or the default one
        Date shown = (Date) FormHost.open("bos_usergroup_userperiod", Map.of("userids", String.valueOf(u1)))
                .getModel().getValue("useenddate");
        assertEquals(day.getTime(), shown);
        assertEquals(Utils.getEndDate(), FormHost.open("bos_usergroup_userperiod",
                Map.of("userids", String.valueOf(u2))).getModel().getValue("useenddate"));
    }

    @Test
    void importDropsRowsOfUnknownOrRobotUserTypes() {
        // A user type with number H and category 1 that is not visible, so rows naming it are
        // refused.
        DynamicObject hidden = BusinessDataServiceHelper.newDynamicObject("bos_usertype");
        hidden.set("number", "H");
        hidden.set("category", "1");
        hidden.set("isvisible", false);
        Store.save(hidden);
        List<ImportBillData> rows = new ArrayList<>();
        // The row indexes become the keys of the logger's log map. I1 (type 1 by number) and I4
        // (职员 by name) stay. I2 (id 6, a robot type), I3 (the invisible H) and the unnumbered row
        // with unknown type 99 fail.
        rows.add(row("I1", "number", "1", 2));
        rows.add(row("I2", "id", "6", 3));
        rows.add(row("I3", "number", "H", 4));
        rows.add(row("I4", "name", "职员", 5));
        rows.add(row("", "number", "99", 6));
        ImportContext ctx = new ImportContext("bos_user_import");
        ImportLogger logger = FormHost.batchImport(ctx, rows);
        // Failed rows are removed from the list in place, which leaves I1 and I4.
        assertEquals(List.of("I1", "I4"), rows.stream().map(r -> r.getData().getString("number")).toList());
        assertEquals(3, logger.getFailCount());
        assertEquals(List.of("I2:不能引入机器人类型的用户。"), logger.getLogs().get(3));
        assertEquals(List.of("I3:用户类型不存在、未启用或不可见，请检查。"), logger.getLogs().get(4));
        // A row with an empty number logs the message without a number prefix.
        assertEquals(List.of("用户类型不存在、未启用或不可见，请检查。"), logger.getLogs().get(6));
        // The import also sets the isNSCountryAllowedNull option on the context.
        assertEquals(Boolean.TRUE, ctx.getOption("isNSCountryAllowedNull"));
    }

    /**
     * Builds one import row whose usertypes object names, in importprop, the key (number, id or
     * name) that holds the type value.
     */
    private static ImportBillData row(String number, String prop, String value, int index) {
        JSONObject types = new JSONObject();
        types.put("importprop", prop);
        types.put(prop, value);
        JSONObject data = new JSONObject();
        data.put("number", number);
        data.put("usertypes", types);
        return new ImportBillData(data, index);
    }

    /**
     * Saves a user with one user-type entry pointing at type 1 and returns its id.
     */
    static long user(String number, String name) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        user.set("name", name);
        user.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", 1L);
        return (Long) Store.save(user).getPkValue();
    }
}
